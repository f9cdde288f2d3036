/*
 * Reads a sequence of files as one continuous byte stream. The constructor opens the first file at
 * once. When the current file is exhausted, each read moves to the next one through advance, which
 * closes the old file. A null current stream marks the end of all files, and close shuts whatever
 * file is still open.
 */
package app.assetpack;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Objects;

public final class ConcatenatedFileStream extends InputStream {
    private InputStream current;
    private final Enumeration<File> files;

    public ConcatenatedFileStream(Enumeration<File> enumeration) throws IOException {
        this.files = enumeration;
        advance();
    }

    @Override
    public final void close() throws IOException {
        super.close();
        if (this.current != null) {
            this.current.close();
            this.current = null;
        }
    }

    final void advance() throws IOException {
        if (this.current != null) {
            this.current.close();
        }
        if (this.files.hasMoreElements()) {
            this.current = new FileInputStream(this.files.nextElement());
        } else {
            this.current = null;
        }
    }

    @Override
    public final int read() throws IOException {
        while (true) {
            if (this.current == null) {
                return -1;
            }
            int read = this.current.read();
            if (read != -1) {
                return read;
            }
            // An empty file gives -1 at once, so the loop keeps advancing until it reads a byte or
            // runs out of files.
            advance();
        }
    }

    @Override
    public final int read(byte[] b, int off, int len) throws IOException {
        if (this.current == null) {
            return -1;
        }
        Objects.requireNonNull(b);
        if (off < 0 || len < 0 || len > b.length - off) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return 0;
        } else {
            do {
                int read = this.current.read(b, off, len);
                // A result of zero from the underlying read is handled like end of file. One call
                // only ever returns bytes from a single file and never spans two.
                if (read > 0) {
                    return read;
                }
                advance();
            } while (this.current != null);
            return -1;
        }
    }
}
