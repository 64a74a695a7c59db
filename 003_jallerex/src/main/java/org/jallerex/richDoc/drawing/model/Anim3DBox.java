/*
 * Content element that holds a compressed 3D model and a preview image, sized in font-size units.
 * In XML the payloads are written inline as BASE64, or for multifile output as separate embedded
 * files by a deferred operation. XmlHandler reads either form, falling back to the embedded files
 * at endElement. The view paints the preview only when printing to an AbstractFileGraphics. HTML
 * export writes a div with a script built from a template and queues jobs that copy the model, the
 * image and the shared displayX3d.js.
 */
package org.jallerex.richDoc.drawing.model;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

import org.jallerex.richDoc.model.ContentElement;
import org.jallerex.richDoc.model.DocumentBuildContext;
import org.jallerex.richDoc.model.HorizontalAlignment;
import org.jallerex.richDoc.model.ICompoundContentElement;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.model.WriteHtmlContext;
import org.jallerex.richDoc.model.WriteXmlContext;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.DrawContext;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IMeasureContext;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.richDoc.view.ViewElement;
import org.jallerex.utils.bitmap.BitmapUtils;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.geom.geom2d.Size;
import org.jallerex.utils.io.IInputStreamFactory;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.lang.BASE64;
import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.math.MathUtils;
import org.jallerex.utils.printing.AbstractFileGraphics;
import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.jallerex.utils.xml.IElementHandler;
import org.jallerex.utils.xml.XmlContentType;
import org.jallerex.utils.xml.XmlWriter;
import org.xml.sax.Attributes;

public class Anim3DBox extends ContentElement {
    /**
     * Compressed model bytes: setFile compresses them, and writeHtml decompresses them before
     * export.
     */
    private byte[] data;
    /**
     * Width and height in font-size units; measure scales them by the current font size.
     */
    private Size dimension = new Size(10, 6);
    /**
     * Image bytes stored as loaded, decoded with ImageIO when printing and exported under a .png
     * name.
     */
    private byte[] image;

    public Anim3DBox(String tagName, String clazz, String id, String userId, Locale locale) {
        super(tagName, clazz, id, userId);
    }
    
    public Anim3DBox() {
        super("anim3d");
    }

    @Override
    protected void writeStartElementAttributes(WriteXmlContext context) {
        super.writeStartElementAttributes(context);
        // XmlHandler parses both attributes back as doubles, so both must always be written.
        context.getWriter().writeAttrs(new String[]{
                "width", Drawing.format(dimension.getWidth()),
                "height", Drawing.format(dimension.getHeight())
        });
    }
    @Override
    protected void writeXmlBody(WriteXmlContext context) {
        // Payloads go inline only for single-file output that is not a dummy pass; multifile
        // output writes them as separate files below.
        if(!context.isMultifile() && !context.isDummy()) {
            if(data != null) {
                context.getWriter().writeElement("data", new String[] {
                        BASE64.encode(data, 256)
                });
            }
            if(image != null) {
                context.getWriter().writeElement("image", new String[] {
                        BASE64.encode(image, 256)
                });
            }
        }
        // The model's file name is registered in every mode, even when data is null.
        context.registerEmbeddedFile(getID() + ".x3d.def");
        if(context.isMultifile()) {
            // Runs later as a context operation; each payload is written with its length and CRC32
            // checksum so the container entry can be declared before the bytes are written.
            context.addOperation(new Runnable() { public void run() {
                OutputStream stream = null;
                try {
                    if(image != null) {
                        CRC32 crc = new CRC32();
                        crc.update(image);
                        stream = context.createFile(getID() + ".png", image.length, crc.getValue());
                        stream.write(image);
                        context.closeStream(stream);
                    }
                    if(data != null) {
                        CRC32 crc = new CRC32();
                        crc.update(data);
                        stream = context.createFile(getID() + ".x3d.def", data.length, crc.getValue());
                        stream.write(data);
                        context.closeStream(stream);
                    }
                } catch(IOException e) {
                    // Runnable.run cannot throw checked exceptions, so the IOException is rethrown
                    // unchecked.
                    throw Exceptions.wrap(e);
                } finally {
                    if(stream != null) {
                        try {
                            context.closeStream(stream);
                        } catch(IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }});
        }
    }

    public IViewElement createView(ICompoundViewElement parent, IStyles styles) {
        return new ViewElement(this, parent, styles) {
            public void draw(Point location, DrawContext context) {
                // The parent's location plus this element's offset gives the bounds; the size was
                // cached by the last measure call.
                Rectangle bounds = new Rectangle(location.plus(getLocation()), size);
                // Nothing is drawn on screen; only a printing pass to file graphics shows the
                // preview image.
                if(context.isPrinting()) {
                    if(image != null && context.getGraphics() instanceof AbstractFileGraphics) {
                        AffineTransform transform = new AffineTransform();
                        transform.translate(bounds.getLeft(), bounds.getTop());
                        try {
                            BufferedImage bimage = ImageIO.read(new ByteArrayInputStream(image));
                            // The top-left pixel's color is taken as the background and replaced
                            // with white.
                            BitmapUtils.substituteColor(bimage, new Color(bimage.getRGB(0, 0)), Color.WHITE);
                            // Maps image pixels onto the bounds; for example, a 240-pixel-wide
                            // image in a 120-wide box scales by 0.5.
                            transform.scale(bounds.getWidth() / bimage.getWidth(), bounds.getHeight() / bimage.getHeight());
                            ByteArrayOutputStream ostream = new ByteArrayOutputStream();
                            // The image is encoded back to PNG because the file graphics draw from
                            // encoded bytes.
                            ImageIO.write(bimage, "png", ostream);
                            ((AbstractFileGraphics)context.getGraphics()).drawImage(ostream.toByteArray(), transform);
                        } catch(IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            public Size measure(double width, IMeasureContext context) {
                // Assigns the cached size that draw uses for its bounds.
                return size = dimension.scale(getFontSize(context));
            }
            public Size measure(IMeasureContext context) {
                return size = dimension.scale(getFontSize(context));
            }
            public double maxWidth(IMeasureContext context) {
                // Reports no width demand, whatever the dimension.
                return 0;
            }
        };
    }

    public void writeHtml(WriteHtmlContext context) throws IOException {
        XmlWriter writer = context.getWriter();
        // Alignment comes from the custom style and defaults to left; only a non-left value adds
        // an align attribute.
        HorizontalAlignment ha = getCustomStyleValue("horizontalAlignment", HorizontalAlignment.left);
        context.getWriter().writeStartElement("div", XmlContentType.VERBOSE_SYNTAX, new String[] {
                "class", "anim3d"
        });
        if(ha != HorizontalAlignment.left)
            context.getWriter().writeAttributeString("align", ha.toString());
        String id = getID();
        // The template is loaded beside this class, and its {id}, {width} and {height}
        // placeholders are filled in.
        String javascript = ResourceManager.loadTextFile("x3dJavascript.txt", getClass());
        javascript = javascript.replaceAll("\\{id\\}", id);
        // Converts the font-size units to pixels with a fixed factor of 16.6, rounding each side.
        Size pdim = dimension.scale(16.6);
        javascript = javascript.replaceAll("\\{width\\}", String.valueOf(MathUtils.round(pdim.getWidth())));
        javascript = javascript.replaceAll("\\{height\\}", String.valueOf(MathUtils.round(pdim.getHeight())));
        writer.writeElement("script", new String[] {
                "language", "JavaScript",
                javascript
        });
        // The job runs after the page is written and reads the fields at that time; the model is
        // exported decompressed as "<id>.x3d", unlike the ".x3d.def" name used in multifile books.
        context.getPendingJobs().add(new Runnable() { public void run() {
            try {
                if(data != null) {
                    IOUtils.copyStream(context.getFactory(), id + ".x3d", new ByteArrayInputStream(ArrayUtils.decompress(data)));
                }
                if(image != null) {
                    IOUtils.copyStream(context.getFactory(), id + ".png", new ByteArrayInputStream(image));
                }
            } catch(IOException e) {
                throw new RuntimeException(e);
            }
        }});
        // The user value marks the context, so the shared script is queued once however many boxes
        // the page contains.
        if(context.getUserValue("displayX3d.js") == null) {
            context.putUserValue("displayX3d.js", true);
            context.getPendingJobs().add(new Runnable() { public void run() {
                try {
                    IOUtils.copyStream(context.getFactory(), "displayX3d.js", ResourceManager.getReader("displayX3d.js", Anim3DBox.class));
                } catch(IOException e) {
                    throw new RuntimeException(e);
                }
            }});
        }
        context.getWriter().writeEndElement("div");
    }

    public static class XmlHandler extends ContentElement.XmlHandlerBase {
        public XmlHandler(DocumentBuildContext context, IStyleElement parent, String tagName, Attributes attributes) {
            // The base handler creates the element through createElement below.
            super(context, tagName, attributes, (ICompoundContentElement)parent);
            Anim3DBox box = (Anim3DBox)element;
            // A missing or non-numeric width or height makes parseDouble throw and stops the load.
            box.dimension = new Size(
                    Double.parseDouble(attributes.getValue("width")), 
                    Double.parseDouble(attributes.getValue("height")));
        }

        protected ContentElement createElement(String tagName, String clazz, String id, String userId, Locale locale) {
            return new Anim3DBox(tagName, clazz, id, userId, locale);
        }
        public IElementHandler startChildElement(String tagName, Attributes attributes) {
            // Inline data and image children are decoded from BASE64 into the fields; any other
            // child goes to the base handler.
            if("data".equals(tagName)) {
                return new ElementHandlerAdapter() {
                    public void characters(String characters) {
                        Anim3DBox b = (Anim3DBox)element;
                        b.data = BASE64.decode(characters);
                    }
                };
            } else if("image".equals(tagName)) {
                return new ElementHandlerAdapter() {
                    public void characters(String characters) {
                        Anim3DBox b = (Anim3DBox)element;
                        b.image = BASE64.decode(characters);
                    }
                };
            } else 
                return super.startChildElement(tagName, attributes);
        } 
        /**
         * A multifile book holds the data and the image as "<id>.x3d.def" and "<id>.png" instead
         * of inline; each is read when it exists.
         */
        public void endElement(String tagName) {
            Anim3DBox b = (Anim3DBox)element;
            // Inline content read earlier takes precedence over embedded files.
            if(b.data == null) b.data = loadEmbeddedFile(b.getID() + ".x3d.def");
            if(b.image == null) b.image = loadEmbeddedFile(b.getID() + ".png");
        }
        private byte[] loadEmbeddedFile(String localPath) {
            IInputStreamFactory factory = context.getFactory();
            // With no factory, or no such file, null is returned and the field stays empty.
            if(factory == null || !factory.hasInputStream(localPath)) return null;
            InputStream stream = null;
            try {
                try {
                    stream = factory.getInputStream(localPath);
                    return IOUtils.loadBinaryFile(stream);
                } finally {
                    // The stream is closed through the factory before the bytes are returned; read
                    // errors are rethrown unchecked.
                    if(stream != null) factory.closeStream(stream);
                }
            } catch(IOException e) {
                throw Exceptions.wrap(e);
            }
        }
    }
    
    public void setFile(File f) throws IOException {
        // Compressed here to match the decompression in writeHtml.
        this.data = ArrayUtils.compress(IOUtils.loadBinaryFile(f));
    }
    public void setImageFile(File f) throws IOException {
        this.image = IOUtils.loadBinaryFile(f);
    }
    
    public void setDimension(Size dimension) {
        this.dimension = dimension;
    }
}
