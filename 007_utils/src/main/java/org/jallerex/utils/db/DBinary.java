/*
 * A stored object holding an opaque byte array. save writes it after the base object data as a
 * 4-byte length followed by the bytes, and the nested Load reads the same layout back into an
 * object built from its offset.
 */
package org.jallerex.utils.db;

import java.io.IOException;

import org.jallerex.utils.lang.HexEncoder;

public class DBinary extends DObject
{
	private byte[] data;

	private DBinary(DOffset offset)
	{
		super(offset);
	}
	
	private DBinary(DbMgr db, byte[] data)
	{
		this.data = data;
		createObject(db);
	}
	
	public byte [] getData()
	{
		// Returns a copy, so changing the result does not change the stored bytes.
		return data.clone();
	}
	
	@Override
	public IRandomAccessFile save() throws IOException
	{
		IRandomAccessFile stream = super.save();
		stream.writeInt(data.length);
		stream.write(data);
		return stream;
	}

	@Override
	public int binarySize()
	{
		// The base part, plus 4 bytes for the length prefix, plus the data itself.
		return super._binarySize() + 4 + data.length;
	}

	public static DBinary createNew(DbMgr db, byte [] data)
	{
		return new DBinary(db, data);
	}
	
	static class Load implements DbMgrObjectLoader
	{

		public DObject load(DbMgr db, IRandomAccessFile stream, DOffset offset) throws IOException
		{
			// Loading uses the offset constructor, so no createObject call is made for an object
			// that already exists.
			DBinary binary = new DBinary(offset);
			int size = stream.readInt();
			binary.data = new byte [size];
			stream.read(binary.data);
			return binary;
		}

		public Class<? extends IDObject> getHostClass()
		{
			return DBinary.class;
		}
	}
	
	@Override
	public String toString()
	{
		byte[] data = getData();
		return "binary data ("+ data.length + "): " + HexEncoder.encode(data);
	}
}
