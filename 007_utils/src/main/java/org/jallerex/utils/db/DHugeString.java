/*
 * A DString whose value is written and read with writeUTFHuge and readUTFHuge, which use an int
 * length prefix instead of the 16-bit one; binarySize counts those 4 bytes plus the encoded length
 * of the value.
 */
package org.jallerex.utils.db;

import java.io.IOException;

import org.jallerex.utils.io.IOUtils;

public class DHugeString extends DString {

	protected DHugeString(DOffset offset)
	{
		super(offset);
	}

	public DHugeString(String value) {
		super(value);
	}
	
	protected DHugeString()
	{		
	}

	protected DHugeString(DbMgr db,  String value)
	{
		super(db,value);
	}

	public static DHugeString createNew(DbMgr db, String value)
	{
		return new DHugeString(db,value);
	}
	
	@Override
	public IRandomAccessFile save() throws IOException {
		IRandomAccessFile stream = saveObject();
		stream.writeUTFHuge(this.value);
		return stream;
	}
	
	@Override
	public int binarySize() {
		return super._binarySize() + 4 + IOUtils.utfLength(value);
	}
	
	public static class Load implements DbMgrObjectLoader
	{

		public DObject load(DbMgr db, IRandomAccessFile stream, DOffset offset)
		throws IOException
		{
			DHugeString string = new DHugeString(offset);
			string.value = stream.readUTFHuge();			
			return string;
		}

		public Class<? extends IDObject> getHostClass() {
			return DHugeString.class;
		}
		
	}

	@Override
	public DHugeString commit(DbMgr db)
	{
		// Stores a new huge string with the same value in db and returns it.
		return createNew(db,value);
	}

	@Override
	public DHugeString increment()
	{
		// Returns an unsaved string whose last character is raised by one, so "abc" becomes "abd".
		return new DHugeString(value.substring(0, value.length()-1) + (char)(value.charAt(value.length()-1) + 1));
	}
	
}
