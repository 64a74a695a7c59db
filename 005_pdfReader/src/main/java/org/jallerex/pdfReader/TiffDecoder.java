/*
 * Decodes CCITT fax data into a packed one-bit-per-pixel buffer with TIFFFaxDecoder, choosing the
 * decoding scheme by the sign of /K and inverting the output unless /BlackIs1 is true.
 */
package org.jallerex.pdfReader;

import java.util.Map;

import com.lowagie.text.pdf.codec.TIFFFaxDecoder;

public class TiffDecoder {

  /** Read CCITTFax image */
  public byte[] ccittDecode(byte[] filterData, Map parms, int width,
      int height) throws Exception {
    boolean BlackIs1 = false;
    int K = 0;
    byte[] dstData;
    int Columns;
    int Rows = height;

    K = parms.get("/K") == null ? 0 : (Integer) parms.get("/K");
    // String.valueOf turns either a Boolean or a String into text, and a missing entry becomes
    // "null", which counts as false.
    BlackIs1 = "true".equals(String.valueOf(parms.get("/BlackIs1")));
    Columns = (Integer) parms.get("/Columns");
    if (Columns < 0 || Rows < 0) {
      throw new IllegalArgumentException("Invalid CCITT image size: "
          + Columns + "x" + Rows);
    }
    // bytes in a row
    long rowBytes = (((long) Columns + 7) >> 3);
    // Each row is padded to whole bytes: 10 columns give (10+7)>>3 = 2 bytes, so 20 rows need 40;
    // long arithmetic lets the check below catch sizes beyond an int.
    long totalBytes = rowBytes * Rows;
    if (totalBytes > Integer.MAX_VALUE) {
      throw new IllegalArgumentException("CCITT image too large: "
          + Columns + "x" + Rows);
    }
    dstData = new byte[(int) totalBytes];

    TIFFFaxDecoder decoder = new TIFFFaxDecoder(1, Columns, Rows);

    if (K == 0) {
      // 1-D encoding: CCITT Group 3
      decoder.decode1D(dstData, filterData, 0, Rows);
    } else if (K > 0) {
      // 2-D encoding: CCITT Group 3
      decoder.decode2D(dstData, filterData, 0, Rows, 0L);
    } else if (K < 0) {
      // 2-D encoding: CCITT Group 4
      decoder.decodeT6(dstData, filterData, 0, Rows, 0L);
    }

    // 255 - b flips every bit of a byte: 0x0F becomes 0xF0 and 0x00 becomes 0xFF.
    if (BlackIs1 == false) {
      // flip all bytes
      for (int i = 0; i < dstData.length; i++)
        dstData[i] = (byte) (255 - dstData[i]);
    }

    return dstData;
  }

}
