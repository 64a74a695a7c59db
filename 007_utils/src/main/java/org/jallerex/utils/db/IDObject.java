/*
 * Contract for stored objects: offset, binary size, save and dirty state, and follow-up offsets
 * with names.
 */
package org.jallerex.utils.db;

import java.io.IOException;

public interface IDObject extends Comparable<IDObject>{
	DOffset  getOffset(); 
	
	DOffset[] getFollowUps(); 
	Boolean hasFollowUps();
	String[] getFollowUpNames(); 
	
	int binarySize(); 
	IRandomAccessFile save() throws IOException;
	void resetDirty();
	boolean isDirty();
}
