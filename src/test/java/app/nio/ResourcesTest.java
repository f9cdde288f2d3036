/*
 * Tests the two Glide resource types: a byte-array resource and the rewinder factory for
 * ByteBuffer data.
 */
package app.nio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.junit.Test;

import com.bumptech.glide.load.data.DataRewinder;

public class ResourcesTest {
    @Test
    public void byteArrayResourceGivesItsBytes() {
        byte[] data = {1, 2, 3};
        ByteArrayResource resource = new ByteArrayResource(data);
        // get() returns the very array passed in, not a copy, and the size is its length.
        assertSame(data, resource.get());
        assertEquals(3, resource.getSize());
        assertEquals(byte[].class, resource.getResourceClass());
    }

    @Test(expected = NullPointerException.class)
    public void byteArrayResourceRefusesNull() {
        new ByteArrayResource(null);
    }

    @Test
    public void byteBufferRewinderReadsFromTheStartEachTime() throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(new byte[] {7, 8, 9});
        DataRewinder<ByteBuffer> rewinder = new ByteBufferResource.Factory().build(buffer);
        // Each rewindAndGet moves the shared buffer back to position 0. After it yields 7, the
        // test's own get() reads 8, and the next rewind gives 7 again.
        assertEquals(7, rewinder.rewindAndGet().get());
        assertEquals(8, buffer.get());
        assertEquals(7, rewinder.rewindAndGet().get());
        assertEquals(ByteBuffer.class, new ByteBufferResource.Factory().getDataClass());
    }
}
