/*
 * Unit tests for the asset-pack helpers: a stream that reads several files back to back, a filter
 * on .apk file names, and the two factories that hand out background executors. Files come from a
 * JUnit temporary folder.
 */
package app.assetpack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ExecutorService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import app.internal.ExecutorRegistry;

public class AssetPackTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private File file(String name, String text) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    @Test
    public void concatenatedStreamReadsFilesInOrderSkippingEmptyOnes() throws Exception {
        File a = file("a", "ab"), empty = file("e", ""), b = file("b", "cde");
        ConcatenatedFileStream in = new ConcatenatedFileStream(Collections.enumeration(Arrays.asList(a, empty, b)));
        byte[] buf = new byte[10];
        // With the files "ab", "" and "cde", the first bulk read returns only the 2 bytes of the
        // first file, so a read never crosses a file boundary. The empty file is skipped, the next
        // single read yields 'c', the next bulk read gets the remaining "de" (2 bytes), and both
        // read forms then give -1.
        int n = in.read(buf, 0, 10);
        assertEquals("ab", new String(buf, 0, n, "UTF-8"));
        assertEquals('c', in.read());
        assertEquals(2, in.read(buf, 0, 10));
        assertEquals(-1, in.read());
        assertEquals(-1, in.read(buf, 0, 10));
        in.close();

        in = new ConcatenatedFileStream(Collections.enumeration(Arrays.asList(empty, a)));
        assertEquals('a', in.read());
        // A zero-length request returns 0 without consuming anything.
        assertEquals(0, in.read(buf, 0, 0));
        try {
            // Offset 8 plus length 5 reaches 13, beyond the 10-byte buffer, so the range check
            // must throw IndexOutOfBoundsException.
            in.read(buf, 8, 5);
            throw new AssertionError("bad range accepted");
        } catch (IndexOutOfBoundsException expected) {
        }
    }

    /**
     * The constructor already opens the first file, so a missing one fails at construction rather
     * than on the first read.
     */
    @Test(expected = FileNotFoundException.class)
    public void missingFirstFileFailsInConstructor() throws Exception {
        new ConcatenatedFileStream(Collections.enumeration(Arrays.asList(new File(tmp.getRoot(), "none"))));
    }

    @Test
    public void apkNameFilterNeedsPrefixDashAndApkEnding() {
        // Only names of the form prefix, dash, anything, ".apk" pass. "base.apk" lacks the dash,
        // and "other-base-master.apk" does not start with the prefix.
        ApkNameFilter filter = new ApkNameFilter("base");
        assertTrue(filter.accept(null, "base-master.apk"));
        assertFalse(filter.accept(null, "base.apk"));
        assertFalse(filter.accept(null, "base-master.zip"));
        assertFalse(filter.accept(null, "other-base-master.apk"));
    }

    @Test
    public void executorFactoriesHandOutNewRegisteredExecutors() throws Exception {
        // Each get() must return a new executor that is also recorded in
        // ExecutorRegistry.registered. The executors are shut down so their threads do not outlive
        // the test.
        for (app.internal.ExecutorSupplier factory : Arrays.asList(new AssetPackExecutorFactory(), new UpdateListenerExecutorFactory())) {
            ExecutorService first = (ExecutorService) factory.get();
            ExecutorService second = (ExecutorService) factory.get();
            assertNotSame(first, second);
            assertTrue(ExecutorRegistry.registered.contains(first));
            assertTrue(ExecutorRegistry.registered.contains(second));
            first.shutdown();
            second.shutdown();
        }
        ExecutorService executor = (ExecutorService) new AssetPackExecutorFactory().get();
        assertEquals("AssetPackBackgroundExecutor", executor.submit(() -> Thread.currentThread().getName()).get());
        executor.shutdown();
        executor = (ExecutorService) new UpdateListenerExecutorFactory().get();
        assertEquals("UpdateListenerExecutor", executor.submit(() -> Thread.currentThread().getName()).get());
        executor.shutdown();
    }
}
