/*
 * Base for fill styles: each subclass writes its own encoding, and by default a fill does not
 * require the shape3 format.
 */
package org.jallerex.richDoc.io.export.swf;

import java.io.IOException;

public abstract class FillStyle implements SwfStyle{

	public abstract void write(BitFieldWriter writer, boolean shape3) throws IOException;
	
	/*
	 * (non-Javadoc)
	 * @see org.jallerex.richDoc.io.export.swf.SwfStyle#needsShape3()
	 */
	@Override
	public boolean needsShape3(){
		return false;
	}

}
