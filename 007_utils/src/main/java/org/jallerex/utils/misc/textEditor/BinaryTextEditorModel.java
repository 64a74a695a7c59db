/*
 * Read-only model that shows a byte array as a hex dump, 32 bytes per line. Each line holds the
 * padded decimal offset, then the bytes in hex, then the same bytes as characters. The offset part
 * is blue and the rest black. The editing, listener and save methods do nothing, and the text
 * getters return null.
 */
package org.jallerex.utils.misc.textEditor;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.DecimalFormat;

import org.jallerex.utils.lang.HexEncoder;
import org.jallerex.utils.lang.StringUtils;

public class BinaryTextEditorModel implements TextEditorModel {
  private static final DecimalFormat DF = new DecimalFormat("0");
  private byte[] data;
  private int columns = 32, groups = 4;

  public BinaryTextEditorModel(byte[] data) {
    this.data = data;
  }

  public int getLineCount() {
    return (data.length + columns - 1) / columns;
  }

  public ILine getLine(int index) {
    final int offset = index * columns;
    int length = Math.min(columns, data.length - offset);
    // The offset column is as wide as the largest possible offset. For example, 100 bytes make 4
    // lines, and 4*32+31=159 gives a width of 3.
    final int indexWidth = DF.format(getLineCount() * columns + columns - 1).length();
    StringBuilder b = new StringBuilder();
    b.append(StringUtils.padLeft(DF.format(index * columns), indexWidth));
    for (int i = 0; i < length; i++) {
      b.append(' ').append(HexEncoder.toHex(data[offset + i]));
    }
    // A short last line gets three spaces for each missing byte, so its character column lines up
    // with the full lines.
    b.append(StringUtils.createString(' ', (columns - length) * 3));
    b.append(" ");
    for (int i = 0; i < length; i++) {
      // Masking with 0xff turns a negative byte into 0..255. Only values 32 to 127 print as
      // themselves, and all others print as a middle dot.
      char c = (char)(data[offset + i] & 0xff);
      b.append((c >= 32) && (c < 128) ? c : '\u00b7');
    }
    return new Line(b.toString(), new Attribute[] {
        new BasicAttribute(new Color(0, 0, 192)),
        new BasicAttribute(Color.BLACK) }, new int[] { indexWidth });
  }

  public void insertText(Caret caret, String text) {}

  public void addListener(TextEditorModelListener listener) {}

  public void removeListener(TextEditorModelListener listener) {}

  public void deleteAfter(Caret caret) {}

  public void deleteText(Caret caret, Caret anchor) {}

  public String getAsText(Caret caret, Caret anchor) {
    return null;
  }

  public String getText() {
    return null;
  }

  public void save(File file, String lineSeparator, Charset charset) throws IOException {}


}
