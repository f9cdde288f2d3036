package app.nio;

import app.resource.DataResource;

import app.checks.Checks;

/**
 * Adapts a byte array to the {@link DataResource} interface.
 */
public class ByteArrayResource implements DataResource<byte[]> {
  private final byte[] data;

  public ByteArrayResource(byte[] data) {
    this.data = Checks.checkNotNull(data);
  }

  @Override public byte[] get() {
    return data;
  }

  @Override public int size() {
    return data.length;
  }
  
  @Override public void release() {
    // Do nothing.
  }

  @Override public Class<byte[]> getType() {
    return byte[].class;
  }
}
