/*
 * Writes a count byte followed by each fill style in order, and exposes the styles as a collection
 * backed by the array.
 */
package org.jallerex.richDoc.io.export.swf;

import java.io.IOException;
import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Iterator;

public class FillStyleArray extends AbstractCollection<FillStyle> {

	private FillStyle[] styles;
	
	public FillStyleArray(FillStyle ...styles){
		this.styles=styles;
	}

	public void write(BitFieldWriter writer,boolean shape3)throws IOException{
		// writeUI8 keeps only the low 8 bits, so 256 styles would write a count of 0.
		writer.writeUI8(styles.length);
		for(FillStyle s:styles){
			s.write(writer, shape3);
		}
	}
	
	@Override
	public int size() {
		return styles.length;
	}

	@Override
	public Iterator<FillStyle> iterator() {
		return Arrays.asList(styles).iterator();
	}
	
}
