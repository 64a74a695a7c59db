/*
 * Writes a gradient as one byte holding spread mode, interpolation mode and record count, then
 * each record's ratio and color.
 */
package org.jallerex.richDoc.io.export.swf;

import java.awt.Color;
import java.io.IOException;

public class Gradient {

	/**
	 * Constants are written by ordinal, so their order fixes the encoded value: Pad is 0 and
	 * Reserved is 3; the same holds for InterpolationMode.
	 */
	public static enum SpreadMode{
		Pad,Reflect, Repeat, Reserved
	}
	
	public static enum InterpolationMode{
		Normal,Linear, Reserved0, Reserved1
	}
	
	public static class GradRecord{
		
		private int ratio;
		private Color color;
		
		public GradRecord(Color color,int ratio){
			this.color=color;
			this.ratio=ratio;
		}

		/**
		 * Ratio is one byte, 0 to 255, followed by the color, with alpha in the shape3 format.
		 */
		public void write(BitFieldWriter writer,boolean shape3) throws IOException{
			writer.writeUI8(ratio);
			if(shape3){
				writer.writeColorRgba(color);
			}else{
				writer.writeColorRgb(color);
			}
		}
	}

	private SpreadMode spreadMode;
	private InterpolationMode interpolationMode;
	private GradRecord records[];
	
	public Gradient(SpreadMode spreadMode,InterpolationMode interpolationMode,GradRecord...records){
		this.spreadMode=spreadMode;
		this.interpolationMode=interpolationMode;
		this.records=records;
	}
	
	public void write(BitFieldWriter writer,boolean shape3) throws IOException{
		
		writer.writeUnsigned(spreadMode.ordinal(),2);
		writer.writeUnsigned(interpolationMode.ordinal(),2);
		// Four bits hold the count, so only 0 to 15 records fit; 16 records would write 0.
		writer.writeUnsigned(records.length,4);
		
		for(GradRecord r:records){
			r.write(writer,shape3);
		}
		
	}
	
}
