/*
 * Glide data rewinder for ByteBuffers: each rewindAndGet call sets the wrapped buffer's position
 * back to 0 and returns the same buffer, and the nested factory builds one rewinder per buffer.
 */
package app.nio;

import com.bumptech.glide.load.data.DataRewinder;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ByteBufferResource implements DataRewinder<ByteBuffer> {
  private final ByteBuffer buffer;

  public ByteBufferResource(ByteBuffer buffer) {
    this.buffer = buffer;
  }

  @Override public ByteBuffer rewindAndGet() {
    // Rewind so the buffer is read from the start.
    ((Buffer) buffer).position(0);
    // Only the position changes; the limit stays where it was.
    return buffer;
  }

  @Override public void cleanup() {

  }

  public static class Factory implements DataRewinder.Factory<ByteBuffer> {

    @Override public Class<ByteBuffer> getDataClass() {
      return ByteBuffer.class;
    }

    @Override public DataRewinder<ByteBuffer> build(ByteBuffer data) {
      return new ByteBufferResource(data);
    }
    
  }
}
