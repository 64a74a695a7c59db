/*
 * Describes an EPS image source by its name, size and raw bytes, and reads and writes it as a
 * sourceInfo XML element. In a multifile context the element carries only an id, and the bytes are
 * written later into a separate file by an operation queued on the context. Otherwise the bytes
 * are embedded as base64, unless the context is a dummy one. The attribute constructor reads the
 * embedded form back.
 */
package org.jallerex.richDoc.model;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;

import org.jallerex.richDoc.drawing.model.Drawing;
import org.jallerex.utils.lang.BASE64;
import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.jallerex.utils.xml.IElementHandler;
import org.xml.sax.Attributes;

public class EpsImageSourceInfo extends ImageSourceInfo {

  private double width;

  private double height;
  private String name;
  private byte[] data;
  public double getWidth() {
    return width;
  }

  public double getHeight() {
    return height;
  }

  public void writeXml(final WriteXmlContext context, final String id) {
    context.getWriter().writeStartElement("sourceInfo",
        new String[] { "type", getType().toString(), "name", this.name });
    // A zero width or height is not written, so reading the element back leaves that field at its
    // default of zero.
    if (width != 0) {
      context.getWriter().writeAttributeString("width",
          Drawing.format(width));
    }
    if (height != 0) {
      context.getWriter().writeAttributeString("height",
          Drawing.format(height));
    }
    if (context.isMultifile()) {
      context.getWriter().writeAttributeString("id", id);
    }
    else if (!context.isDummy()) {
      if (data != null) {
        context.getWriter().writeAttributeString("data",
            BASE64.encode(data));
      }
    }
    context.getWriter().writeEndElement("sourceInfo");
    // The file is written by a queued operation, so the bytes go out only when the context runs
    // its operations, not while this element is written.
    if (context.isMultifile()) {
      if (data != null) {
        context.addOperation(new Runnable() {
          @Override
          public void run() {
            OutputStream stream = null;
            try {
              // The length and CRC32 of the bytes are passed to createFile together with the file
              // name, which joins the id, the type and "zip" with dots.
              CRC32 crc = new CRC32();
              crc.update(data);
              stream = context.createFile(id + "."
                  + getType() + ".zip", data.length, crc.getValue());
              stream.write(data);
            }
            catch (IOException e) {
              Exceptions.wrap(e);
            }
            finally {
              // The stream is closed through the context. A failure to close fails the save.
              if (stream != null) {
                try {
                  context.closeStream(stream);
                }
                catch (IOException e) {
                  throw Exceptions.wrap(e);
                }
              }
            }
          }
        });

      }
    }
  }

  @Override
  public BitmapSourceType getType() {
    return BitmapSourceType.eps;
  }

  public byte[] getData() {
    return data;
  }

  public EpsImageSourceInfo(String name, double width, double height, byte[] data) {
    this.name = name;
    this.width = width;
    this.height = height;
    this.data = data;
  }

  @Override
  public byte[] createImageData() throws IOException {
    // This source produces no image data; callers get null.
    return null;
  }

  public EpsImageSourceInfo(Attributes attributes) {
    this.name = attributes.getValue("name");
    String width = attributes.getValue("width");
    if (width != null) {
      this.width = Double.parseDouble(width);
    }
    String height = attributes.getValue("height");
    if (height != null) {
      this.height = Double.parseDouble(height);
    }
    final String dataString = attributes.getValue("data");
    if (dataString != null) {
        this.data = BASE64.decode(dataString);
    }
  }

  @Override
  public IElementHandler createXmlHandler() {
    return ElementHandlerAdapter.NOP;
  }
}
