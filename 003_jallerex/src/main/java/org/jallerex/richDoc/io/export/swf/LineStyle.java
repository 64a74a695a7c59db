/*
 * Writes a line style as a 16-bit width, scaled by TypedAdapter.TWIP and rounded, followed by its
 * color, which carries alpha only in the shape3 format.
 */
package org.jallerex.richDoc.io.export.swf;

import java.awt.Color;
import java.io.IOException;

public class LineStyle implements SwfStyle{

	private float width;
	private Color color;
	
	/**
	 * @param width
	 * @param color
	 */
	public LineStyle(float width, Color color) {
		super();
		this.width = width;
		this.color = color;
	}
	
	public void write(BitFieldWriter writer,boolean shape3) throws IOException{
		writer.writeUI16(Math.round(width*TypedAdapter.TWIP));
		if(shape3){
			writer.writeColorRgba(color);
		}else{
			writer.writeColorRgb(color);
		}
	}
	
	@Override
	public boolean needsShape3() {
		// Any alpha below 255 needs the RGBA color that only the shape3 format writes.
		return color.getAlpha()!=255;
	}

	/**
	 * @return the width
	 */
	public float getWidth() {
		return width;
	}
	
}
