package org.jallerex.utils.io;

import java.util.Arrays;

/**
 * Byte array that can be used as a key in Map - i.e. that overrides properly equals and hashcode methods.
 */
public class Bytes {

  private byte[] data;

  public Bytes(byte[] data) {
    this.data = data;
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof Bytes && Arrays.equals(data, ((Bytes) obj).data);
  }

  /**
   * Mixes the length with the first, middle and last bytes only, so arrays that are equal by
   * content always hash alike.
   */
  @Override
  public int hashCode() {
    if (data.length == 0) return 1;
    else return data.length ^ data[0] ^ data[data.length / 2] ^ data[data.length - 1];
  }
}
