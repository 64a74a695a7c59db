/*
 * Writes one action as a byte holding the action code's ordinal, optionally followed by a length
 * of 2 and a 16-bit argument.
 */
package org.jallerex.richDoc.io.export.swf;

import java.io.IOException;

public class ActionRecord {

	private SwfWriter.ActionCode code;
	private int arg=-1;
	
	public ActionRecord(SwfWriter.ActionCode code,int arg){
		this.code=code;
		this.arg=arg;
	}
	
	public ActionRecord(SwfWriter.ActionCode code){
		this(code,-1);
	}
	
	public void write(SwfWriter.TagWriter writer) throws IOException{
		writer.writeUI8(code.ordinal());
		// -1 means "no argument", so -1 itself can never be sent as an argument.
		if(arg!=-1){
			writer.writeUI16(2);
			writer.writeUI16(arg);
		}
	}
	
	
}
