/*
 * Writes a count byte followed by each line style in order, and gives indexed access to the styles
 * through get.
 */
package org.jallerex.richDoc.io.export.swf;

import java.io.IOException;
import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Iterator;

public class LineStyleArray extends AbstractCollection<LineStyle> {

	private LineStyle[] styles;
	
	public LineStyleArray(LineStyle ...styles){
		this.styles=styles;
	}

	public void write(BitFieldWriter writer,boolean shape3)throws IOException{
		// Only the low 8 bits of the count are written, so 256 styles would write 0.
		writer.writeUI8(styles.length);
		for(LineStyle s:styles){
			s.write(writer, shape3);
		}
	}
	
	@Override
	public int size() {
		return styles.length;
	}

	@Override
	public Iterator<LineStyle> iterator() {
		return Arrays.asList(styles).iterator();
	}
	
	public LineStyle get(int i) {
		return styles[i];
	}
	
}
