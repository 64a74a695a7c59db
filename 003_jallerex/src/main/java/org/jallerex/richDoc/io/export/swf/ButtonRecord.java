/*
 * Writes one button record: a flag byte, the character id and depth as 16-bit values, then the
 * placement matrix.
 */
package org.jallerex.richDoc.io.export.swf;

import java.awt.geom.AffineTransform;
import java.io.IOException;

public class ButtonRecord {

	private boolean stateHitTest;
	private boolean stateUp;
	private boolean stateDown;
	private boolean stateOver;
	private int characterId;
	private int placeDepth;
	private AffineTransform matrix;

	/**
	 * The flag parameters follow the order in which the flags are written, with hit-test first,
	 * not the order of the fields.
	 */
	public ButtonRecord(boolean stateHitTest,boolean stateDown,boolean stateOver,boolean stateUp
			,int characterId, int placeDepth, AffineTransform matrix){
		this.stateHitTest=stateHitTest;
		this.stateDown=stateDown;
		this.stateOver=stateOver;
		this.stateUp=stateUp;
		this.characterId=characterId;
		this.placeDepth=placeDepth;
		this.matrix=matrix;
	}

	public void write(SwfWriter.TagWriter writer) throws IOException{
		// The flags are two zero bits, two false bits, then the hit-test, down, over and up
		// states, eight bits in all.
		writer.writeUnsigned(0,2);
		writer.writeBit(false);
		writer.writeBit(false);
		writer.writeBit(stateHitTest);
		writer.writeBit(stateDown);
		writer.writeBit(stateOver);
		writer.writeBit(stateUp);
		
		writer.writeUI16(characterId);
		writer.writeUI16(placeDepth);
		
		new Matrix(matrix).write(writer);
		
	}
	
}
