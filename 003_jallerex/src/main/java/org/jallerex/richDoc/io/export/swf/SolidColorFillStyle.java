/*
 * Solid fill style: writes fill type 0 and then the color, as RGBA in DefineShape3 output and as
 * RGB otherwise.
 */
package org.jallerex.richDoc.io.export.swf;

import java.awt.Color;
import java.io.IOException;

public class SolidColorFillStyle extends FillStyle {
	private Color color;
	public SolidColorFillStyle(Color color){
		this.color=color;
	}

	@Override
	public void write(BitFieldWriter writer,boolean shape3) throws IOException {
		writer.writeUI8(0);// solid fill
		if(shape3){
			writer.writeColorRgba(color);
		}else{
			writer.writeColorRgb(color);
		}

	}

	@Override
	public boolean needsShape3(){
		// Only translucent colors need DefineShape3, since RGB drops alpha.
		return color.getAlpha()!=255;
	}
}
