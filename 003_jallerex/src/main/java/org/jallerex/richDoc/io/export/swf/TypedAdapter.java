/*
 * Encodes values as SWF binary primitives and passes each byte separately to an Output sink, which
 * StreamOutput backs with an OutputStream. Multi-byte integers go out least significant byte first
 * through a buffer kept on the adapter, and the fixed-point writers build on them. Rectangles are
 * packed as bit fields, with a 5-bit width header followed by four coordinates in twips, and the
 * static helpers work out how many bits those fields need.
 */
package org.jallerex.richDoc.io.export.swf;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;

import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.math.MathUtils;

public class TypedAdapter {
    private byte[] writeBuffer = new byte[8];
    /**
     * Coordinates are multiplied by this before bit packing, so 1.5 becomes 30.
     */
    public static final int TWIP = 20;
    
    public static class StreamOutput implements Output {
	private OutputStream stream;
	public StreamOutput(OutputStream stream) {
	    this.stream = stream;
	}

	@Override
	public void write(int b) throws IOException {
	    stream.write(b);
	}
	
    }
    public static interface Output {
	public void write(int b) throws IOException;
    }
    
    private Output output;
    public TypedAdapter(Output output) {
	this.output = output;
    }

    /**
     * Low byte first: 0x12345678 is written as 78 56 34 12.
     */
    public void writeUI32(int v) throws IOException {
	writeBuffer[3] = (byte) ((v >>> 24) & 0xff);
	writeBuffer[2] = (byte) ((v >>> 16) & 0xff);
	writeBuffer[1] = (byte) ((v >>> 8) & 0xff);
	writeBuffer[0] = (byte) ((v >>> 0) & 0xff);
	write(writeBuffer, 4);
    }

    public void writeUI16(int v) throws IOException {
	writeBuffer[1] = (byte) ((v >>> 8) & 0xff);
	writeBuffer[0] = (byte) ((v >>> 0) & 0xff);
	write(writeBuffer, 2);
    }

    private void write(byte[] writeBuffer, int len) throws IOException {
	for (int i = 0; i < len; i++) {
	    output.write(writeBuffer[i]);
	}
    }

    public void writeUI8(char c) throws IOException {
	writeUI8((int) c);
    }

    public void writeUI8(byte b) throws IOException {
	output.write(b);
    }

    public void writeUI8(int b) throws IOException {
	writeUI8((byte) b);
    }

    /**
     * 8.8 fixed point, fraction byte first; a fraction that rounds to 256 carries into the integer
     * byte, so 1.999 writes 0x00 then 2.
     */
    public void writeFixed8(float f) throws IOException {
	int whole = MathUtils.ifloor(f);
	int frac = Math.round((f - whole) * 256);
	writeUI8(frac & 0xff);
	writeUI8(whole + (frac >> 8));
    }

    /**
     * The 16.16 version of writeFixed8, written as two little-endian halves.
     */
    public void writeFixed(double f) throws IOException {
	int whole = MathUtils.ifloor(f);
	int frac = (int) Math.round((f - whole) * 65536);
	writeUI16(frac & 0xffff);
	writeUI16(whole + (frac >> 16));
    }

    /**
     * The caller's width must hold every coordinate in twips and fit the 5-bit header, so it can
     * be at most 31.
     */
    public void writeRectangle(Rectangle rect, int width) throws IOException {
	BitFieldWriter builder = new BitFieldWriter();
	builder.writeUnsigned(width, 5);
	builder.writeSigned(toTwip(rect.getLeft()), width);
	builder.writeSigned(toTwip(rect.getRight()), width);
	builder.writeSigned(toTwip(rect.getTop()), width);
	builder.writeSigned(toTwip(rect.getBottom()), width);
	builder.flush(output);
    }
    
    public void writeRectangle(Rectangle rect) throws IOException {
	BitFieldWriter builder = new BitFieldWriter();

	int nums [] = new int[] { toTwip(rect.getLeft()),
		toTwip(rect.getRight()),
		toTwip(rect.getTop()),
		toTwip(rect.getBottom()) };
	// One width field covers all four values, so it is taken from the widest of them.
	int width = getSignedWidth(nums);
	builder.writeUnsigned(width, 5);
	for (int n: nums) {
	    builder.writeSigned(n, width);
	}
	builder.flush(output);
    }

    public static int getSignedWidth(int[] nums) {
	int w = 0;
	for (int n: nums) {
	    w = Math.max(getSignedWidth(n), w);
	}
	return w;
    }
    
    /**
     * Bits for a two's-complement field, never fewer than 2: 5 needs log2cl(6)+1 = 4, and -8 needs
     * log2cl(8)+1 = 4, which fits the range -8..7.
     */
    public static int getSignedWidth(int num) {
	if (num == 0) {
	    return 2;
	} else if (num > 0) {
	    return Math.max(2, log2cl(num + 1) + 1);
	} else {
	    return Math.max(2, log2cl(-num) + 1);
	}
    }
    /**
     * Zero takes no bits, while 4 takes log2cl(5) = 3.
     */
    public static int getUnsignedWidth(int num) {
	if (num == 0) {
	    return 0;
	} else {
	    return log2cl(num + 1);
	}
    }
    public static int getFloatingWidth(double[] nums) {
	int w = 0;
	for (double n: nums) {
	    w = Math.max(getFloatingWidth(n), w);
	}
	return w;
    }

    /**
     * The cast drops the fraction, so 3.7 is sized as 3.
     */
    public static int getFloatingWidth(double num) {
	return getSignedWidth((int) num);
    }
    

    /**
     * Floor of log2 by repeated halving: 5 gives 2, and anything up to 1 gives 0.
     */
    public static int log2fl(int num) {
	if (num <= 1) {
	    return 0;
	} else {
	    int log = 0;
	    while (num > 1) {
		num = num >> 1;
		log++;
	    } 
	    return log;
	}
    }
    /**
     * Ceiling of log2: 6 gives log2fl(5)+1 = 3, and 8 stays at 3.
     */
    public static int log2cl(int num) {
	if (num <= 1) {
	    return 0;
	} else {
	    return log2fl(num - 1) + 1;
	}
    }

    private int toTwip(double x) {
	return MathUtils.round(x * (double) TWIP);
    }

    public void writeColorRgb(Color color) throws IOException {
	writeUI8(color.getRed());
	writeUI8(color.getGreen());
	writeUI8(color.getBlue());
    }

    public void writeColorRgba(Color color) throws IOException {
	writeUI8(color.getRed());
	writeUI8(color.getGreen());
	writeUI8(color.getBlue());
	writeUI8(color.getAlpha());
    }
}
