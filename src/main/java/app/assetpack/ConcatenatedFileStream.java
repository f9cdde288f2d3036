package app.assetpack;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Objects;

/**
 * Reads a sequence of files as one stream, opening each only when the previous one is exhausted.
 */
public final class ConcatenatedFileStream extends InputStream {
    private InputStream current;
    private final Enumeration<File> files;

    public ConcatenatedFileStream(Enumeration<File> enumeration) throws IOException {
        this.files = enumeration;
        // Opens the first file at once, so a missing first file fails in the constructor.
        advance();
    }

    @Override
    public final void close() throws IOException {
        super.close();
        InputStream inputStream = this.current;
        if (inputStream != null) {
            inputStream.close();
            this.current = null;
        }
    }

    /**
     * Closes the current file before opening the next; once the enumeration is empty, current
     * stays null and reads return -1.
     */
    final void advance() throws IOException {
        InputStream inputStream = this.current;
        if (inputStream != null) {
            inputStream.close();
        }
        if (this.files.hasMoreElements()) {
            this.current = new FileInputStream(this.files.nextElement());
        } else {
            this.current = null;
        }
    }

    @Override
    public final int read() throws IOException {
        // Loops so an empty file is skipped instead of ending the whole stream early.
        while (true) {
            InputStream inputStream = this.current;
            if (inputStream == null) {
                return -1;
            }
            int read = inputStream.read();
            if (read != -1) {
                return read;
            }
            advance();
        }
    }

    @Override
    public final int read(byte[] bArr, int i, int i2) throws IOException {
        if (this.current == null) {
            return -1;
        }
        Objects.requireNonNull(bArr);
        // A null current returns -1 before these argument checks run, so bad arguments go
        // unreported after the end.
        if (i < 0 || i2 < 0 || i2 > bArr.length - i) {
            throw new IndexOutOfBoundsException();
        } else if (i2 == 0) {
            return 0;
        } else {
            // A zero-byte read from one file moves on to the next rather than returning 0.
            do {
                int read = this.current.read(bArr, i, i2);
                if (read > 0) {
                    return read;
                }
                advance();
            } while (this.current != null);
            return -1;
        }
    }
}
