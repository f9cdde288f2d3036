/*
 * Wraps a non-null byte array as a Glide resource whose class is byte[]; get always returns that
 * same array.
 */
package app.nio;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.util.Preconditions;

/**
 * Adapts a byte array to the {@link Resource} interface.
 */
public class ByteArrayResource implements Resource<byte[]> {
  private final byte[] data;

  public ByteArrayResource(byte[] data) {
    this.data = Preconditions.checkNotNull(data);
  }

  @Override public byte[] get() {
    return data;
  }

  /**
   * Reported size is the array length, so an empty array counts as 0.
   */
  @Override public int getSize() {
    return data.length;
  }
  
  @Override public void recycle() {
    // Do nothing.
  }

  @Override public Class<byte[]> getResourceClass() {
    return byte[].class;
  }
}
