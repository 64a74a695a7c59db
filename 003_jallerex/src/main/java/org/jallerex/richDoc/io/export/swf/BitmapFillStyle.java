/*
 * Writes a bitmap fill as the type byte 0x41, the 16-bit bitmap id, then the transform as a
 * matrix; shape3 does not change the output.
 */
package org.jallerex.richDoc.io.export.swf;

import java.awt.geom.AffineTransform;
import java.io.IOException;

public class BitmapFillStyle extends FillStyle {

	private int bitmapId;
	private AffineTransform transform;

	public BitmapFillStyle(int bitmapId,AffineTransform transform){
		this.bitmapId=bitmapId;
		this.transform=transform;
	}
	
	@Override
	public void write(BitFieldWriter writer, boolean shape3) throws IOException{
		writer.writeUI8(0x41);
		writer.writeUI16(bitmapId);
		new Matrix(transform).write(writer);
	}
	
}
