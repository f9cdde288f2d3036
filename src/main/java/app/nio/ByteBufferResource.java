package app.nio;

import app.rewind.Rewinder;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ByteBufferResource implements Rewinder<ByteBuffer> {
  private final ByteBuffer buffer;

  public ByteBufferResource(ByteBuffer buffer) {
    this.buffer = buffer;
  }

  @Override public ByteBuffer get() {
    // Rewind so the buffer is read from the start.
    ((Buffer) buffer).position(0);
    return buffer;
  }

  @Override public void release() {

  }

  public static class Factory implements Rewinder.Factory<ByteBuffer> {

    @Override public Class<ByteBuffer> getType() {
      return ByteBuffer.class;
    }

    @Override public Rewinder<ByteBuffer> wrap(ByteBuffer data) {
      return new ByteBufferResource(data);
    }
    
  }
}
