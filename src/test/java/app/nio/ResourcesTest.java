package app.nio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.nio.ByteBuffer;

import org.junit.Test;

import app.rewind.Rewinder;

public class ResourcesTest {
    @Test
    public void byteArrayResourceGivesItsBytes() {
        byte[] data = {1, 2, 3};
        ByteArrayResource resource = new ByteArrayResource(data);
        assertSame(data, resource.get());
        assertEquals(3, resource.size());
        assertEquals(byte[].class, resource.getType());
    }

    @Test(expected = NullPointerException.class)
    public void byteArrayResourceRefusesNull() {
        new ByteArrayResource(null);
    }

    @Test
    public void byteBufferRewinderReadsFromTheStartEachTime() {
        ByteBuffer buffer = ByteBuffer.wrap(new byte[] {7, 8, 9});
        Rewinder<ByteBuffer> rewinder = new ByteBufferResource.Factory().wrap(buffer);
        assertEquals(7, rewinder.get().get());
        assertEquals(8, buffer.get());
        assertEquals(7, rewinder.get().get());
        assertEquals(ByteBuffer.class, new ByteBufferResource.Factory().getType());
    }
}
