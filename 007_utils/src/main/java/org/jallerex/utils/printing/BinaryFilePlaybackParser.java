/*
 * Reads one recorded page of Graphics2D drawing commands from a binary stream and turns it into an
 * ordered list of replayable actions. The constructors call parse right away. A file source is
 * opened as a zip whose entry named pageNo+1 holds the page. An in-memory source is read from its
 * entry "1" if it carries the zip signature, and is inflated otherwise. The page data starts with
 * a version record, followed by records that each lead with a zero-terminated type code, up to the
 * endOfFile code; parseItem reads each record's big-endian fields and adds the matching inner
 * action, while a format record updates the PageFormat directly. Each action applies itself to a
 * PlaybackContext and can write itself back in the same layout through AbstractAction's helpers,
 * which share the parser's 8-byte scratch buffer with the read helpers.
 */
package org.jallerex.utils.printing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Image;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.jallerex.utils.colors.ColorManager;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.io.MyByteArrayInputStream;
import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.lang.NotImplementedException;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.swing.GrUtils;

/**
 * Holds the parsed actions, page format and version of one page; every parsing step runs inside
 * the constructor, so a built instance is fully populated.
 */
public class BinaryFilePlaybackParser {
    
    //
    // Instance Data
    //
    
    protected int pageNo;
    /**
     * Zip archive the page and its images come from; when parsing from a stream it is replaced by
     * a temporary path that loadImage opens while parsing runs.
     */
    protected File file;
    
    //
    // Inner classes
    //
    
    private abstract class AbstractDrawingAction extends AbstractAction implements PlaybackDrawingAction {
}   // AbstractDrawingAction
    
    /**
     * Base of every action. Its helpers write big-endian values that mirror the parser's read
     * helpers byte for byte, and most of them wrap IOException in RuntimeException so callers need
     * not declare it.
     */
    private abstract class AbstractAction implements PlaybackAction {
        
        //
        // Protected: write methods
        //
        
        protected void writeType(OutputStream stream, ActionType type) throws IOException {
            // readUtfZeroPad reads this code back by collecting bytes up to a zero byte, so the
            // encoding must end with one.
            writeUTFZeroPad(stream, type.getCode());
        }   // writeType

        /**
         * Writes the six values from getMatrix in AffineTransform's flat order, which
         * readTransform passes back to the AffineTransform(double[]) constructor. A null type
         * omits the code so the matrix can be embedded inside another record.
         */
        protected void writeTransform(OutputStream stream, ActionType type, AffineTransform Tx) throws IOException {
            if (type != null) writeType(stream,type);
            double[] matrix = new double[6];
            Tx.getMatrix(matrix);
            for (int i=0; i<matrix.length; i++) {
                writeDouble(stream, matrix[i]);
            }
        }   // writeTransform
        
        /**
         * Uses the shared writeBuffer, so writes from different threads on actions of one parser
         * would overwrite each other's bytes.
         */
        public void writeByte(OutputStream stream, byte b) {
            writeBuffer[0] = b;
            write(stream,writeBuffer,1);
        }   // writeByte

        public void writeBoolean(OutputStream stream, boolean b) {
            writeBuffer[0] = b ? (byte)1 : (byte)0;
            write(stream,writeBuffer,1);
        }   // writeBoolean

        /**
         * High byte first: 0x1234 is written as 0x12 then 0x34, matching readShort.
         */
        public void writeShort(OutputStream stream, short v) {
            writeBuffer[0] = (byte)((v >>> 8) & 0xFF);
            writeBuffer[1] = (byte)((v >>> 0) & 0xFF);
            write(stream,writeBuffer,2);
        }   // writeShort

        /**
         * Most significant byte first: 0x01020304 is written as 01 02 03 04, matching readInt.
         */
        public void writeInt(OutputStream stream, int v) {
            writeBuffer[0] = (byte)((v >>> 24) & 0xFF);
            writeBuffer[1] = (byte)((v >>> 16) & 0xFF);
            writeBuffer[2] = (byte)((v >>>  8) & 0xFF);
            writeBuffer[3] = (byte)((v >>>  0) & 0xFF);
            write(stream,writeBuffer,4);
        }   // writeInt

        /**
         * Stored as the raw IEEE bits; doubleToLongBits maps every NaN to one canonical pattern.
         */
        public final void writeDouble(OutputStream stream, double v) {
            writeLong(stream,Double.doubleToLongBits(v));
        }   // writeDouble

        public final void writeFloat(OutputStream stream, float v) {
            writeInt(stream,Float.floatToIntBits(v));
        }   // writeFloat

        /**
         * Writes only the first length entries, so a larger scratch array such as the six-slot
         * path coordinate buffer can be passed.
         */
        public final void writeFloats(OutputStream stream, float[] values, int length) {
            for (int i=0; i<length; i++) {
                writeInt(stream,Float.floatToIntBits(values[i]));
            }
        }   // writeFloats

        /**
         * Eight bytes, most significant first, read back by readLong.
         */
        public void writeLong(OutputStream stream, long v) {
            writeBuffer[0] = (byte)((v >>> 56) & 0xFF);
            writeBuffer[1] = (byte)((v >>> 48) & 0xFF);
            writeBuffer[2] = (byte)((v >>> 40) & 0xFF);
            writeBuffer[3] = (byte)((v >>> 32) & 0xFF);
            writeBuffer[4] = (byte)((v >>> 24) & 0xFF);
            writeBuffer[5] = (byte)((v >>> 16) & 0xFF);
            writeBuffer[6] = (byte)((v >>>  8) & 0xFF);
            writeBuffer[7] = (byte)((v >>>  0) & 0xFF);
            write(stream,writeBuffer,8);
        }   // writeLong

        /**
         * Converts IOException to RuntimeException so the primitive helpers can be called without
         * a throws clause.
         */
        private void write(OutputStream stream, byte[] data, int length) {
            try {
                stream.write(data,0,length);
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        }   // write
        
        /**
         * readUTF reads this back as an unsigned 16-bit byte count followed by that many bytes.
         */
        public void writeUTF(OutputStream stream, String text) {
            try {
                stream.write(IOUtils.toUtfSmall(text));
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        }   // writeUTF
        
        public void writeUTFZeroPad(OutputStream stream, String text) {
            try {
                stream.write(IOUtils.toUtfZeroPad(text));
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        }   // writeUTFZeroPad
        
        /**
         * A null type writes only the shape body; SaveShape uses that because its own header
         * precedes the shape.
         */
        protected void writeShape(OutputStream stream, ActionType type, Shape shape) throws IOException {
            if (type != null) writeType(stream, type);
            // Record layout: winding rule byte, then per segment a type byte and 2, 4 or 6 floats
            // (SEG_CLOSE has none), then a 0xFF terminator. Shapes that are not a GeneralPath get
            // WIND_EVEN_ODD.
            writeByte(stream, (shape instanceof GeneralPath) ? (byte) ((GeneralPath) shape).getWindingRule() : (byte) PathIterator.WIND_EVEN_ODD);
            // A null transform yields the path in its own untransformed coordinates.
            PathIterator it = shape.getPathIterator(null);
            // One array is reused for every segment; currentSegment fills only as many slots as
            // the segment needs.
            float[] coords = new float[6];
            while (!it.isDone()) {
                int t = it.currentSegment(coords);
                // SEG_CLOSE matches no case below, so it is written as its type byte alone, which
                // readShape expects.
                writeByte(stream, (byte)t);
                switch (t) {
                    case PathIterator.SEG_MOVETO:
                    case PathIterator.SEG_LINETO:
                        writeFloats(stream, coords, 2);
                        break;
                    case PathIterator.SEG_QUADTO:
                        writeFloats(stream, coords, 4);
                        break;
                    case PathIterator.SEG_CUBICTO:
                        writeFloats(stream, coords, 6);
                        break;
                } // switch
                it.next();
            } // while
            // The terminator reads back as byte -1, the value that ends the loop in readShape.
            writeByte(stream, (byte) 0xFF);
        }   // writeShape

    }   // AbstractAction
    
    /**
     * Record is the type code plus one double; on playback the scale is handed to the context
     * rather than the graphics.
     */
    private final class ShapeScale extends AbstractAction {
        private final double scale;
        private ShapeScale(double scale) {
            this.scale = scale;
        }
        @Override
        public void apply(PlaybackContext context) {
            context.setShapeScale(scale);
        }   // apply

        @Override
        public String toString() {
            return "shapeScale "+scale;
        }   // toString
        
        public void write(OutputStream stream) throws IOException {
            writeType(stream, ActionType.shapeScale);
            writeDouble(stream, scale);
        }   // write
        
    }   // ShapeScale
    
    /**
     * Only the image id is written, not the pixels; the parser reloads the picture from the id +
     * ".png" entry of the zip.
     */
    private final class DrawImage extends AbstractAction {
        private final int iy;
        private final Image image;
        private final int ix;
        private String id;
        /**
         * The constructor argument order differs from the wire order, which is id, ix, iy.
         */
        private DrawImage(String id, int ix, int iy, Image image) {
            this.iy = iy;
            this.image = image;
            this.ix = ix;
            this.id = id;
        }
        @Override
        public void apply(PlaybackContext context) {
            // No ImageObserver is passed; loadImage has already waited on the image before it
            // reaches here.
            context.getGraphics().drawImage(this.image, this.ix, this.iy, null);
        }   // apply

        @Override
        public String toString() {
            return "drawTransformedImage " + image.getWidth(null) + "x" + image.getHeight(null) + " @ " + ix + " " + iy;
        }   // toString

        public void write(OutputStream stream) throws IOException {
            writeType(stream, ActionType.drawImage);
            writeUTF(stream,id);
            writeInt(stream,ix);
            writeInt(stream,iy);
        }   // write
    }   // DrawImage

    /**
     * Record holds the image id followed by six matrix doubles written without a second type code.
     */
    private final class DrawTransformedImage extends AbstractAction {
        private final Image image;
        private final AffineTransform tx;
        private String id;
        private DrawTransformedImage(String id, Image image, AffineTransform tx) {
            this.id = id;
            this.image = image;
            this.tx = tx;
        }
        @Override
        public void apply(PlaybackContext context) {
            context.getGraphics().drawImage(this.image, this.tx, null);
        }   // apply

        @Override
        public String toString() {
            return "drawTransformedImage " + image.getWidth(null) + "x" + image.getHeight(null) + " " + BinaryFilePlaybackParser.this.toString(tx);
        }   // toString
        
        public void write(OutputStream stream) throws IOException {
            writeType(stream, ActionType.drawTransformedImage);
            writeUTF(stream,id);
            writeTransform(stream, null, tx);
        }   // write
    }   // DrawTransformedImage
    
    /**
     * Keeps the current font name and replaces only style and size; style is stored as a single
     * byte.
     */
    private final class SetFontVariant extends AbstractAction {
        private final int style;
        private final float size;
        private SetFontVariant(int style, float size) {
            this.style = style;
            this.size = size;
        }
        @Override
        public void apply(PlaybackContext context) {
            // The name comes from the graphics font at apply time, so the result depends on the
            // SetFont or SetFontTransformed applied before it.
            context.getGraphics().setFont(FontFactory.createFont(context.getGraphics().getFont().getName(), style, size, 1, 0));
        }   // apply

        @Override
        public String toString() {
            return "setFontVariant "+style+" "+size;
        }   // toString
        
        public void write(OutputStream stream) throws IOException {
            writeType(stream, ActionType.setFontVariant);
            writeByte(stream,(byte)style);
            writeFloat(stream,size);
        }   // write
    }   // SetFontVariant

    /**
     * Wire order is name, style byte, size float; the constructor takes name, size, style.
     */
    private final class SetFont extends AbstractAction {
        private final float size;
        private final String name;
        private final int style;
        private SetFont(String name, float size, int style) {
            this.name = name;
            this.size = size;
            this.style = style;
        }
        @Override
        public void apply(PlaybackContext context) {
            context.getGraphics().setFont(FontFactory.createFont(this.name,this.style,this.size,1,0));
        }   // apply

        @Override
        public String toString() {
            return "setFont \""+name+"\" "+style+" "+size;
        }   // toString
        
        public void write(OutputStream stream) throws IOException {
            writeType(stream, ActionType.setFont);
            writeUTF(stream,name);
            writeByte(stream,(byte)style);
            writeFloat(stream,size);
        }   // write
    }   // SetFont

    /**
     * Builds the font like SetFont, then deriveFont applies the stored transform to the glyphs;
     * the record is SetFont's layout plus six matrix doubles.
     */
    private final class SetFontTransformed extends AbstractAction {
        private final int style;
        private final float size;
        private final AffineTransform tx;
        private final String name;
        private SetFontTransformed(int style, float size, AffineTransform tx, String name) {
            this.style = style;
            this.size = size;
            this.tx = tx;
            this.name = name;
        }
        @Override
        public void apply(PlaybackContext context) {
            context.getGraphics().setFont(FontFactory.createFont(this.name, this.style, this.size, 1, 0).deriveFont(this.tx));
        }   // apply

        @Override
        public String toString() {
            return "setFontTransformed \""+name+"\" "+style+" "+size+" "+BinaryFilePlaybackParser.this.toString(tx);
        }   // toString
        
        public void write(OutputStream stream) throws IOException {
            writeType(stream, ActionType.setFontTransformed);
            writeUTF(stream,name);
            writeByte(stream,(byte)style);
            writeFloat(stream,size);
            writeTransform(stream, null, tx);
        }   // write
    }   // SetFontTransformed

    /**
     * getRGB packs alpha into the top byte, and the parser rebuilds the colour with new Color(int,
     * true) so transparency survives.
     */
    private final class SetColor extends AbstractAction {
        private final Color c;
        private SetColor(Color c) {
            this.c = c;
        }
        @Override
        public void apply(PlaybackContext context) {
            context.getGraphics().setColor(c);
        }   // apply

        @Override
        public String toString() {
            return "setColor "+BinaryFilePlaybackParser.this.toString(c);
        }   // toString
        
        public void write(OutputStream stream) throws IOException {
            writeType(stream, ActionType.setColor);
            writeInt(stream,c.getRGB());
        }   // write
    }   // SetColor
    
    /**
     * Has no payload; matching it to an earlier SaveClip is left to the PlaybackContext.
     */
    public class RestoreClip extends AbstractAction {
        @Override
        public void apply(PlaybackContext context) {
            context.restoreClip();
        }   // apply

        @Override
        public String toString() {
            return "restoreClip";
        }   // toString
        
        public void write(OutputStream stream) throws IOException {
            writeType(stream, ActionType.restoreClip);
        }   // write
    }   // RestoreClip

    /**
     * Has no payload; it only tells the context to remember the current clip.
     */
    public class SaveClip extends AbstractAction {
        @Override
        public void apply(PlaybackContext context) {
            context.saveClip();
        }   // apply

        @Override
        public String toString() {
            return "saveClip";
        }   // toString
        
        public void write(OutputStream stream) throws IOException {
            writeType(stream, ActionType.saveClip);
        }   // write
    }   // SaveClip

    /**
     * Shapes built by readShape are always GeneralPath instances, which the cast in toString
     * depends on.
     */
    public class Clip extends AbstractAction {
        private final Shape shape;
        private Clip(Shape shape) {
            this.shape = shape;
        }
        @Override
        public void apply(PlaybackContext context) {
            context.clip(this.shape);
        }   // apply

        @Override
        public String toString() {
            return "clip "+BinaryFilePlaybackParser.this.toString((GeneralPath)(shape));
        }   // toString
        
        public void write(OutputStream stream) throws IOException {
            writeShape(stream, ActionType.clip, shape);
        }   // write
    }   // Clip

    /**
     * Has no payload; the context undoes transforms applied by earlier DoTransform actions.
     */
    private final class RestoreTransform extends AbstractAction {
        @Override
        public void apply(PlaybackContext context) {
            context.restoreTransform();
        }   // apply

        @Override
        public String toString() {
            return "restoreTransform";
        }   // toString
        
        public void write(OutputStream stream) throws IOException {
            writeType(stream, ActionType.restoreTransform);
        }   // write
    }   // RestoreTransform

    /**
     * The matrix goes to the context rather than straight to the graphics, so the context can
     * track it for RestoreTransform.
     */
    private final class DoTransform extends AbstractAction {
        private final AffineTransform tx;
        private DoTransform(AffineTransform tx) {
            this.tx = tx;
        }
        @Override
        public void apply(PlaybackContext context) {
            context.transform(tx);
        }   // apply

        @Override
        public String toString() {
            return "transform "+BinaryFilePlaybackParser.this.toString(this.tx);
        }   // toString
        
        public void write(OutputStream stream) throws IOException {
            writeTransform(stream, ActionType.transform, tx);
        }   // write
    }   // DoTransform

    /**
     * Has no payload; the context decides which paint to restore.
     */
    private final class ResetPaint extends AbstractAction {
        @Override
        public void apply(PlaybackContext context) {
            context.resetPaint();
        }   // apply

        @Override
        public String toString() {
            return "resetPaint";
        }   // toString
        
        public void write(OutputStream stream) throws IOException {
            writeType(stream, ActionType.resetPaint);
        }   // write
    }   // ResetPaint

    /**
     * Unlike SetColor this calls setPaint, although the stored record has the same layout: code
     * plus one ARGB int.
     */
    private final class SetColorPaint extends AbstractAction {
        private final Color color;
        private SetColorPaint(Color color) {
            this.color = color;
        }
        @Override
        public void apply(PlaybackContext context) {
            context.getGraphics().setPaint(color);
        }   // apply

        @Override
        public String toString() {
            return "setColorPaint "+BinaryFilePlaybackParser.this.toString(color);
        }   // toString
        
        public void write(OutputStream stream) throws IOException {
            writeType(stream, ActionType.setColorPaint);
            writeInt(stream,color.getRGB());
        }   // write
    }   // SetColorPaint

    /**
     * The constructor takes (p1, c2, p2, c1), while the record stores p1, c1, p2, c2; apply builds
     * an acyclic gradient from c1 at p1 to c2 at p2.
     */
    private final class SetGradientPaint extends AbstractAction {
        private final Point2D.Float p1;
        private final Color c2;
        private final Point2D.Float p2;
        private final Color c1;
        private SetGradientPaint(Point2D.Float p1, Color c2, Point2D.Float p2, Color c1) {
            this.p1 = p1;
            this.c2 = c2;
            this.p2 = p2;
            this.c1 = c1;
        }
        @Override
        public void apply(PlaybackContext context) {
            context.getGraphics().setPaint(new GradientPaint(this.p1,this.c1,this.p2,this.c2));
        }   // apply

        @Override
        public String toString() {
            return "setGradientPaint "+p1+"/"+BinaryFilePlaybackParser.this.toString(c1)+" "+p2+"/"+BinaryFilePlaybackParser.this.toString(c2);
        }   // toString

        public void write(OutputStream stream) throws IOException {
            writeType(stream, ActionType.setGradientPaint);
            writeFloat(stream,p1.x);
            writeFloat(stream,p1.y);
            writeInt(stream,c1.getRGB());
            writeFloat(stream,p2.x);
            writeFloat(stream,p2.y);
            writeInt(stream,c2.getRGB());
        }   // write
    }   // SetGradientPaint

    /**
     * A fill covers exactly the shape's interior, so the shape itself serves as its bounding
     * shape.
     */
    private final class FillShape extends AbstractDrawingAction {
        
        private final Shape shape;
        private FillShape(Shape shape) {
            this.shape = shape;
        }
        
        @Override
        public void apply(PlaybackContext context) {
            context.getGraphics().fill(shape);
        }   // apply

        public Shape getBoundingShape(PlaybackContext context) {
            return this.shape;
        }   // getBoundingShape
    
        @Override
        public String toString() {
            return "fill "+BinaryFilePlaybackParser.this.toString((GeneralPath)shape);
        }   // toString
        
        public void write(OutputStream stream) throws IOException {
            writeShape(stream,ActionType.fillShape,shape);
        }   // write
    }   // FillShape

    /**
     * Record layout: width float, cap byte, join byte, miter float, dash count short; the dash
     * values and phase follow only when the count is non-zero.
     */
    private final class SetStroke extends AbstractAction {
        private final BasicStroke stroke;
        private SetStroke(BasicStroke stroke) {
            this.stroke = stroke;
        }
        @Override
        public void apply(PlaybackContext context) {
            context.getGraphics().setStroke(stroke);
        }   // apply

        @Override
        public String toString() {
            return "setStroke "+BinaryFilePlaybackParser.this.toString(stroke);
        }   // toString
        
        public void write(OutputStream stream) throws IOException {
            writeType(stream,ActionType.setStroke);
            writeFloat(stream,stroke.getLineWidth());
            writeByte(stream,(byte)stroke.getEndCap());
            writeByte(stream,(byte)stroke.getLineJoin());
            writeFloat(stream,stroke.getMiterLimit());
            float[] dash = stroke.getDashArray();
            // A null dash array is written as count 0 with no phase, which readStroke turns back
            // into a solid stroke.
            if (dash == null) {
                writeShort(stream, (short)0);
            } else {
                writeShort(stream,(short)dash.length);
                writeFloats(stream,dash,dash.length);
                writeFloat(stream,stroke.getDashPhase());
            }
        }   // write
    }   // SetStroke

    /**
     * The area a stroke touches depends on its width, so the bounding shape is the outline
     * produced by the stroke current in the context when it is asked.
     */
    private final class DrawShape extends AbstractDrawingAction {
        private final Shape shape;
        private DrawShape(Shape shape) {
            this.shape = shape;
        }
        @Override
        public void apply(PlaybackContext context) {
            context.getGraphics().draw(shape);
        }   // apply
        
        public Shape getBoundingShape(PlaybackContext context) {
            return context.getGraphics().getStroke().createStrokedShape(this.shape);
        }   // getBoundingShape
        
        @Override
        public String toString() {
            return "draw "+BinaryFilePlaybackParser.this.toString((GeneralPath)shape);
        }   // toString
        
        public void write(OutputStream stream) throws IOException {
            writeShape(stream,ActionType.drawShape,shape);
        }   // write
    }   // DrawShape

    /**
     * The constructor takes (fy, text, fx); the record order is text, fx, fy.
     */
    private final class DrawStringFloat extends AbstractAction {
        private final float fy;
        private final String text;
        private final float fx;
        private DrawStringFloat(float fy, String text, float fx) {
            this.fy = fy;
            this.text = text;
            this.fx = fx;
        }
        @Override
        public void apply(PlaybackContext context) {
            context.getGraphics().drawString(this.text,this.fx,this.fy);
        }   // apply

        @Override
        public String toString() {
            return "drawStringFloat \""+text+"\" @ "+fx+" "+fy;
        }   // toString

        public void write(OutputStream stream) throws IOException {
            writeType(stream, ActionType.drawStringFloat);
            writeUTF(stream,text);
            writeFloat(stream,fx);
            writeFloat(stream,fy);
        }   // write
    }   // DrawStringFloat

    /**
     * The constructor takes (text, iy, ix); the record order is text, ix, iy.
     */
    private final class DrawStringInt extends AbstractAction {
        private final int iy;
        private final String text;
        private final int ix;
        private DrawStringInt(String text, int iy, int ix) {
            this.iy = iy;
            this.text = text;
            this.ix = ix;
        }
        @Override
        public void apply(PlaybackContext context) {
            context.getGraphics().drawString(this.text,this.ix,this.iy);
        }   // apply

        @Override
        public String toString() {
            return "drawStringInt \""+text+"\" @ "+ix+" "+iy;
        }   // toString
        
        public void write(OutputStream stream) throws IOException {
            writeType(stream, ActionType.drawStringInt);
            writeUTF(stream,text);
            writeInt(stream,ix);
            writeInt(stream,iy);
        }   // write
    }   // DrawStringInt

    /**
     * Registering and using the shape in one step draws it immediately at p; later UseShape
     * actions refer to it by the same id.
     */
    private final class SaveShape extends AbstractAction {
        private final Shape shape;
        private final Point p;
        private final boolean mirror;
        private final String id;
        private SaveShape(Shape shape, Point p, boolean mirror, String id) {
            this.shape = shape;
            this.p = p;
            this.mirror = mirror;
            this.id = id;
        }
        /**
         * saveShape must come first, because useShape looks the shape up by id in the context.
         */
        public void apply(PlaybackContext context) {
            context.saveShape(this.id, this.shape);
            context.useShape(this.id, this.p,mirror);
        }   // apply

        @Override
        public String toString() {
            return "saveUseShape "+id+" "+BinaryFilePlaybackParser.this.toString((GeneralPath)shape);
        }   // toString
        
        /**
         * Header is id, x, y, mirror, the same as UseShape, so saveUseShape can read both kinds
         * the same way before deciding whether a shape follows.
         */
        public void write(OutputStream stream) throws IOException {
            writeType(stream, ActionType.saveShape);
            writeUTF(stream,id);
            writeDouble(stream,p.getX());
            writeDouble(stream,p.getY());
            writeBoolean(stream,mirror);
            writeShape(stream, null, shape);
        }   // write
    }   // SaveShape
    
    /**
     * Carries no geometry; it depends on an earlier SaveShape having registered the id in the same
     * context.
     */
    public class UseShape extends AbstractAction {
        private final boolean mirror;
        private final String id;
        private final Point p;
        public UseShape(boolean mirror, String id, Point p) {
            this.mirror = mirror;
            this.id = id;
            this.p = p;
        }
        public void apply(PlaybackContext context) {
            context.useShape(this.id, this.p, mirror);
        }   // apply

        @Override
        public String toString() {
            return "useShape "+id;
        }   // toString
        
        public void write(OutputStream stream) throws IOException {
            writeType(stream, ActionType.useShape);
            writeUTF(stream,id);
            writeDouble(stream,p.getX());
            writeDouble(stream,p.getY());
            writeBoolean(stream,mirror);
        }   // write
    }   // UseShape
    
    //
    // Instance Data
    //
    
    protected ArrayList<PlaybackAction> actions = new ArrayList<PlaybackAction>();
    /**
     * Starts as a clone so format records never alter the shared ZERO_FORMAT constant.
     */
    protected PageFormat format = (PageFormat) BinaryFileGraphics.ZERO_FORMAT.clone();
    /**
     * Set only by the stream constructor; the file branch of parse never reads it.
     */
    private InputStream mainStream;
    private ZipInputStream zipStream;
    /**
     * Stream the read helpers pull from; parse(InputStream) points it at the current page data.
     */
    private InputStream stream;
    /**
     * Two values from the version record; null until parsing reaches it.
     */
    private short[] version;
    
    //
    // Access and CTOR
    //
    
    public PlaybackAction[] getActionQueue() {
        // Returns a new array, so callers cannot change the parser's list through it.
        return actions.toArray(new PlaybackAction[actions.size()]);
    }

    public short[] getVersion() {
        return version;
    }

    public PageFormat getFormat() {
        return format;
    }
    
    /**
     * pageNo is zero-based: page 0 is read from zip entry "1".
     */
    public BinaryFilePlaybackParser(File file, int pageNo) throws IOException {
        this.file = file;
        this.pageNo = pageNo;
        this.parse();
    }   // BinaryFilePlaybackParser
    
    /**
     * file stays null here, so parse takes its in-memory branch.
     */
    public BinaryFilePlaybackParser(InputStream mainStream) throws IOException {
        this.mainStream = mainStream;
        this.parse();
    }   // BinaryFilePlaybackParser
    
    //
    // Methods
    //
    
    protected void parse() throws IOException {
        // A null file means the data came from a stream.
        if (file == null) {
            file = new File(IOUtils.getTempFilePath());
            // A MyByteArrayInputStream hands over its backing array directly instead of being read
            // into a new one.
            byte[] data =
                mainStream instanceof MyByteArrayInputStream ?
                ((MyByteArrayInputStream)mainStream).getBuf() :
                IOUtils.loadBinaryFile(mainStream);
            // 'P','K',3,4 is the zip local file header signature.
            if (IOUtils.hasSignature(new ByteArrayInputStream(data), 'P', 'K', 3, 4)) {
                try {
                // The bytes are saved to the temporary path so loadImage can open them as a
                // ZipFile while records are being parsed.
                IOUtils.saveBinaryFile(file,data);
                zipStream = new ZipInputStream(new ByteArrayInputStream(data));
                ZipEntry e;
                while ((e=zipStream.getNextEntry()) != null) {
                    // Only the first page, entry "1", is parsed from an in-memory zip.
                    if ("1".equals(e.getName())) {
                        parse(zipStream);
                        break;
                    }
                }   // while
                } finally {
                    // Runs after parsing, even when it fails; every image has already been loaded
                    // by then, because loadImage is called from parseItem.
                    file.delete();
                }
                return;
            }
            // Data without the zip signature is treated as a zlib-compressed page.
            parse(new InflaterInputStream(new ByteArrayInputStream(data)));
            return;
        } else {
            ZipFile zipFile = null;
            try {
                zipFile = new ZipFile(file);
                // The entry name is the one-based page number, for example pageNo 2 reads entry
                // "3".
                InputStream stream = zipFile.getInputStream(new ZipEntry(String.valueOf(pageNo + 1)));
                // Buffered because the read helpers request only one to eight bytes per call.
                parse(new BufferedInputStream(stream));
            } finally {
                if (zipFile != null) {
                    // Closed only after parse returns, because the entry stream reads through the
                    // zip file.
                    zipFile.close();
                }
            }
        }
    }

    //
    // Image managing

    protected Image loadImage(String id) throws IOException {
        // Reopens the archive on every call and closes it again in the finally block.
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(file);
            ZipEntry entry = zipFile.getEntry(id + ".png");
            // Toolkit.createImage may produce its pixels asynchronously; the image then goes
            // through GrUtils.waitForImage before being returned.
            Image image = Toolkit.getDefaultToolkit().createImage(IOUtils.loadBinaryFile(zipFile.getInputStream(entry)));
            GrUtils.waitForImage(image);
            return image;
        } finally {
            if (zipFile != null) {
                zipFile.close();
            }
        }
    }   // loadImage
    
    /**
     * The version record must come first. A stream that ends before the endOfFile code fails with
     * EOFException from read.
     */
    protected void parse(InputStream stream) throws IOException {
        this.stream = stream;
        this.parseVersion();
        ActionType type;
        while ((type = this.parseType()) != ActionType.endOfFile) {
            parseItem(type);
        }
    }   // parse

    private void parseVersion() throws IOException {
        ActionType type = this.parseType();
        // Any other first record rejects the whole stream.
        if (type != ActionType.version) throw new RuntimeException("invalid graphics file");
        // The two shorts are read in order, so the first element of the array is the first value
        // in the stream.
        version = new short[]{readShort(),readShort()};
    }   // parseVersion

    private void parseItem(ActionType type) throws IOException {
        switch (type) {
            case format:
                // Layout is orientation byte, paper width and height, then imageable x, y, width
                // and height, all doubles.
                format.setOrientation(readByte());
                Paper paper = new Paper();
                // Java evaluates arguments left to right, so these reads consume the stream in the
                // written order; reordering arguments here would scramble fields.
                paper.setSize(readDouble(),readDouble());
                paper.setImageableArea(readDouble(), readDouble(), readDouble(), readDouble());
                format.setPaper(paper);
                break;
            case drawStringInt:
                {
                    String text = readUTF();
                    int ix = readInt();
                    int iy = readInt();
                    actions.add(new DrawStringInt(text, iy, ix));
                }
                break;
            case drawStringFloat:
                {
                    String text = readUTF();
                    float fx = readFloat();
                    float fy = readFloat();
                    actions.add(new DrawStringFloat(fy, text, fx));
                }
                break;
            case fillShape:
                {
                    Shape shape = readShape();
                    actions.add(new FillShape(shape));
                }
                break;
            case drawShape:
                {
                    Shape shape = readShape();
                    actions.add(new DrawShape(shape));
                }
                break;
            case setStroke:
                {
                    BasicStroke stroke = readStroke();
                    actions.add(new SetStroke(stroke));
                }
                break;
            case setColorPaint:
                {
                    // The true flag keeps the alpha stored in the top byte of the int.
                    Color color = new Color(readInt(),true);
                    actions.add(new SetColorPaint(color));
                }
                break;
            case setGradientPaint:
                {
                    // Relies on left-to-right argument evaluation: x then y, matching the order
                    // SetGradientPaint writes.
                    Point2D.Float p1 = new Point2D.Float(readFloat(), readFloat());
                    Color c1 = new Color(readInt(), true);
                    Point2D.Float p2 = new Point2D.Float(readFloat(), readFloat());
                    Color c2 = new Color(readInt(), true);
                    // Arguments follow the constructor's (p1, c2, p2, c1) order, not the stream
                    // order.
                    actions.add(new SetGradientPaint(p1, c2, p2, c1));
                }
                break;
            case resetPaint:
                actions.add(new ResetPaint());
                break;
            case transform:
                {
                    AffineTransform tx = readTransform();
                    actions.add(new DoTransform(tx));
                }
                break;
            case restoreTransform:
                actions.add(new RestoreTransform());
                break;
            case clip:
                {
                    Shape shape = readShape();
                    actions.add(new Clip(shape));
                }
                break;
            case saveClip:
                actions.add(new SaveClip());
                break;
            case restoreClip:
                actions.add(new RestoreClip());
                break;
            case setColor:
                {
                    Color c = new Color(readInt(),true);
                    actions.add(new SetColor(c));
                }
                break;
            case setFontTransformed:
                {
                    String name = readUTF();
                    int style = readByte();
                    float size = readFloat();
                    AffineTransform tx = readTransform();
                    actions.add(new SetFontTransformed(style, size, tx, name));
                }
                break;
            case setFont:
                {
                    String name = readUTF();
                    int style = readByte();
                    float size = readFloat();
                    actions.add(new SetFont(name,size,style));
                }
                break;
            case setFontVariant:
                {
                    int style = readByte();
                    float size = readFloat();
                    actions.add(new SetFontVariant(style, size));
                }
                break;
            case drawTransformedImage:
                {
                    String id = readUTF();
                    // loadImage reads from the zip file rather than from stream, so the transform
                    // bytes that follow are still next in the stream.
                    Image image = loadImage(id);
                    AffineTransform tx = readTransform();
                    actions.add(new DrawTransformedImage(id, image, tx));
                }
                break;
            case drawImage:
                {
                    String id = readUTF();
                    Image image = loadImage(id);
                    int ix = readInt();
                    int iy = readInt();
                    actions.add(new DrawImage(id, ix, iy, image));
                }
                break;
            // saveShape and useShape share a header, so one method parses both and checks the type
            // to decide whether a shape follows.
            case saveShape:
                this.saveUseShape(type);
                break;
            case useShape:
                this.saveUseShape(type);
                break;
            case shapeScale:
                {
                    double scale = readDouble();
                    actions.add(new ShapeScale(scale));
                }
                break;
            default:
                // Reached by any code without a case here, such as a second version record.
                throw new NotImplementedException("parseItem("+type+")");
        }
    }   // parseItem
    
    /**
     * Debug text, for example width 2, join 0, cap 1, miter 10 gives "2.0 j0 c1 m10.0"; a
     * non-empty dash array adds the phase and the values in brackets.
     */
    private String toString(BasicStroke stroke) {
        String s = stroke.getLineWidth()+" j"+stroke.getLineJoin()+" c"+stroke.getEndCap()+" m"+stroke.getMiterLimit();
        float[] dashArray = stroke.getDashArray();
        if (dashArray != null && dashArray.length > 0) {
            s += " "+stroke.getDashPhase()+"[ "+StringUtils.join(ArrayUtils.asList(stroke.getDashArray())," ")+" ]";
        }
        return s;
    }
    
    /**
     * Prints the six matrix values as floats, so the identity reads "[1.0 0.0 0.0 1.0 0.0 0.0]".
     */
    private String toString(AffineTransform tx) {
        double[] flat = new double[6];
        tx.getMatrix(flat);
        return 
                "[" +
                (float)flat[0] +" "+
                (float)flat[1] +" "+
                (float)flat[2] +" "+
                (float)flat[3] +" "+
                (float)flat[4] +" "+
                (float)flat[5] +
                "]";
    }
    
    /**
     * Prefers a name from ColorManager; otherwise prints r,g,b and adds /alpha only when not
     * opaque, so (10,20,30,128) gives "10,20,30/128".
     */
    private String toString(Color color) {
        String name = ColorManager.getNameOfColor(color);
        if (name != null) return name;
        if (color.getAlpha() == 255) {
            return color.getRed()+","+color.getGreen()+","+color.getBlue();
        } else {
            return color.getRed()+","+color.getGreen()+","+color.getBlue()+"/"+color.getAlpha();
        }
    }
    
    /**
     * Debug text for a path: a unit square becomes "0.0,0.0 -- 1.0,0.0 -- 1.0,1.0 -- 0.0,1.0 /",
     * with ".." and "..." marking quadratic and cubic segments.
     */
    private String toString(GeneralPath shape) {
        StringBuilder b = new StringBuilder();
        PathIterator it = shape.getPathIterator(null);
        while (!it.isDone()) {
            float[] coords = new float[6];
            int type = it.currentSegment(coords);
            switch (type) {
                case PathIterator.SEG_CLOSE:
                    b.append(" /");
                    break;
                case PathIterator.SEG_MOVETO:
                    // Separates a second subpath from the text before it; the first move gets no
                    // leading space.
                    if (b.length() > 0) b.append(" ");
                    b.append(coords[0]+","+coords[1]);
                    break;
                case PathIterator.SEG_LINETO:
                    b.append(" -- "+coords[0]+","+coords[1]);
                    break;
                case PathIterator.SEG_QUADTO:
                    b.append(" .. "+coords[0]+","+coords[1]+".."+coords[2]+","+coords[3]);
                    break;
                case PathIterator.SEG_CUBICTO:
                    b.append(" ... "+coords[0]+","+coords[1]+".."+coords[2]+","+coords[3]+".."+coords[4]+","+coords[5]);
                    break;
            }
            it.next();
        }   // while
        return b.toString();
    }
    
    /**
     * Reads id, x and y doubles and the mirror flag in the order both write methods emit them.
     */
    private void saveUseShape(ActionType type) throws IOException {
        String id = readUTF();
        Point p = new Point(readDouble(),readDouble());
        boolean mirror = readBoolean();
        if (type == ActionType.saveShape) {
            Shape shape = readShape();
            actions.add(new SaveShape(shape,p,mirror,id));
        } else {
            actions.add(new UseShape(mirror,id,p));
        }
    }   // saveUseShape
    
    /**
     * Mirrors SetStroke.write field by field; the count is masked to unsigned, so up to 65535 dash
     * entries can be read.
     */
    private BasicStroke readStroke() throws IOException {
        float width = readFloat();
        byte cap = readByte();
        byte join = readByte();
        float mitter = readFloat();
        int dashLength = readShort() & 0xFFFF;
        // A count of 0 means no dash array and no phase in the stream.
        if (dashLength == 0) {
            return new BasicStroke(width,cap,join,mitter);
        }
        float[] dash = new float[dashLength];
        for (int i=0; i<dash.length; i++) {
            dash[i] = readFloat();
        }
        float dashPhase = readFloat();
        return new BasicStroke(width,cap,join,mitter,dash,dashPhase);
    }   // readStroke
    
    private Shape readShape() throws IOException {
        // The first byte is the winding rule written by writeShape.
        GeneralPath path = new GeneralPath(readByte());
        byte type;
        // The 0xFF terminator reads as -1 and ends the path; any other unknown type byte throws
        // below.
        while ((type = readByte()) != -1) {
            switch (type) {
                case PathIterator.SEG_CLOSE:
                    path.closePath();
                    break;
                case PathIterator.SEG_MOVETO:
                    path.moveTo(readFloat(), readFloat());
                    break;
                case PathIterator.SEG_LINETO:
                    path.lineTo(readFloat(), readFloat());
                    break;
                case PathIterator.SEG_QUADTO:
                    path.quadTo(readFloat(), readFloat(), readFloat(), readFloat());
                    break;
                case PathIterator.SEG_CUBICTO:
                    path.curveTo(readFloat(), readFloat(), readFloat(), readFloat(), readFloat(), readFloat());
                    break;
                default:
                    throw new IllegalArgumentException("PathIterator.type: " + type);
            }
        }
        return path;
    }   // readShape
    
    /**
     * Reads six doubles in getMatrix order, as writeTransform stores them.
     */
    protected AffineTransform readTransform() throws IOException {
        double[] matrix = new double[6];
        for (int i=0; i<matrix.length; i++) {
            matrix[i] = readDouble();
        }
        return new AffineTransform(matrix);
    }   // readTransform
    
    /**
     * The code string is mapped to an ActionType by ActionTypeCodes; the loop in parse stops when
     * that gives endOfFile.
     */
    private ActionType parseType() throws IOException {
        String code = this.readUtfZeroPad();
        return ActionTypeCodes.getActionForCode(code);
    }   // parseType
    
    /**
     * Caps a type code at 100 bytes; a longer one is rejected as an invalid file.
     */
    byte[] operatorBuffer = new byte[100];
    private String readUtfZeroPad() throws IOException {
        int x = 0;
        byte b;
        // The zero terminator is consumed but not stored, so x counts only the code's own bytes.
        while ((b=readByte()) != (byte)0x00) {
            if (x >= operatorBuffer.length) throw new IOException("invalid graphics file");
            operatorBuffer[x++] = b;
        }
        return IOUtils.decodeUtf(operatorBuffer,x);
    }   // readUtfZeroPad

    /**
     * Turns a signed byte into 0..255, for example -1 becomes 255.
     */
    private int ubyte(byte b) {
        return b < 0 ? (256+b) : (int)b;
    }
    
    /**
     * Eight bytes is enough for a long; the inner actions' write helpers use this same buffer.
     */
    private byte[] writeBuffer = new byte[8];
    /**
     * For example the bytes FF FE give 65534, which the cast turns into -2.
     */
    private short readShort() throws IOException {
        read(writeBuffer,2);
        return (short)
                (
                    ( ubyte(writeBuffer[0]) << 8) +
                    ( ubyte(writeBuffer[1]) << 0)
                );
    }   // readShort

    private byte readByte() throws IOException {
        read(writeBuffer,1);
        return writeBuffer[0];
    }   // readByte

    private boolean readBoolean() throws IOException {
        read(writeBuffer,1);
        // Only 0 and 1 are accepted; any other byte throws IllegalArgumentException.
        if (writeBuffer[0] != 0 && writeBuffer[0] != 1) throw new IllegalArgumentException();
        return writeBuffer[0] != 0;
    }   // readBoolean
    
    /**
     * The sum overflows on purpose into the right signed value: FF FF FF FF gives 0xFF000000 plus
     * 0x00FFFFFF, which is -1.
     */
    private int readInt() throws IOException {
        read(writeBuffer,4);
        return
                ( ubyte(writeBuffer[0]) << 24) +
                ( ubyte(writeBuffer[1]) << 16) +
                ( ubyte(writeBuffer[2]) <<  8) +
                ( ubyte(writeBuffer[3]) <<  0);
    }   // readInt

    /**
     * InputStream.read may return fewer bytes than asked, so the loop keeps reading until length
     * bytes have arrived or the stream ends.
     */
    private void read(byte[] buffer, int length) throws IOException {
        int offset = 0;
        while (length > 0) {
            int r = stream.read(buffer,offset,length);
            if (r == -1) throw new EOFException();
            offset += r;
            length -= r;
        }
    }   // read

    /**
     * Builds two ints the same way readInt does, then joins them into one long.
     */
    public long readLong() throws IOException {
        read(writeBuffer,8);
        int h =
                ( ubyte(writeBuffer[0]) << 24) +
                ( ubyte(writeBuffer[1]) << 16) +
                ( ubyte(writeBuffer[2]) <<  8) +
                ( ubyte(writeBuffer[3]) <<  0);
        int l =
                ( ubyte(writeBuffer[4]) << 24) +
                ( ubyte(writeBuffer[5]) << 16) +
                ( ubyte(writeBuffer[6]) <<  8) +
                ( ubyte(writeBuffer[7]) <<  0);
        // The low half is masked so its sign is not extended: h = 0 with l = -1 gives 4294967295,
        // not -1.
        return ((long)h << 32) + ((long)l & 0xFFFFFFFFL);
    }   // readLong
    
    private double readDouble() throws IOException {
        return Double.longBitsToDouble(readLong());
    }   // readDouble
    
    private float readFloat() throws IOException {
        float f = Float.intBitsToFloat(readInt());
        // NaN only triggers a message on standard error; the value is still returned.
        if (Float.isNaN(f)) {
            System.err.println("NaN float");
        }
        return f;
    }   // readFloat
    
    /**
     * The length is an unsigned 16-bit byte count, so a zero length yields an empty array before
     * decoding.
     */
    private String readUTF() throws IOException {
        int utflen = readShort() & 0xFFFF;
        byte[] bytearr = new byte[utflen];
        this.read(bytearr,utflen);
        return IOUtils.decodeUtf(bytearr);
    }   // readUTF
    
}
