/*
 * Writes one SWF PlaceObject2 tag that places a character at a depth, with an optional transform.
 * Callers chain setCharacterId and setMatrix and then call write once, which emits the flags,
 * depth, id and matrix in that order.
 */
package org.jallerex.richDoc.io.export.swf;

import java.awt.geom.AffineTransform;
import java.io.IOException;

public class PlaceObject2 {
	private SwfWriter.TagWriter writer;
	private int depth;
	private Integer charId;
	private AffineTransform matrix;

	public PlaceObject2(SwfWriter sw, int depth) {
		this.writer=sw.new TagWriter(SwfWriter.Tag.PlaceObject2);
		this.depth=depth;
	}

	public PlaceObject2 setCharacterId(int charId) {
		this.charId=charId;
		return this;
	}

	public void write() throws IOException {
		// An id of -1 suppresses the whole tag, so nothing is placed.
		if(charId!=null && charId==-1){
			return;
		}
		writer.writeBit(false); // PlaceFlagHasClipActions
		writer.writeBit(false); // PlaceFlagHasClipDepth
		writer.writeBit(false); // PlaceFlagHasName
		writer.writeBit(false); // PlaceFlagHasRatio
		writer.writeBit(false); // PlaceFlagHasColorTransform
		writer.writeBit(matrix!=null);
		writer.writeBit(charId!=null);
		writer.writeBit(false); // placeFlagMove

		writer.writeUI16(depth);

		if (charId!=null) {
			writer.writeUI16(charId);
		}
		if (matrix!=null) {
			new Matrix(matrix).write(writer);
		}
		writer.flush();
	}

	public PlaceObject2 setMatrix(AffineTransform matrix) {
		// Identity transforms are dropped so the matrix flag stays off.
		this.matrix=matrix==null||matrix.isIdentity()?null:matrix;
		return this;
	}
}
