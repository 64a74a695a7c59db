/*
 * Placeholder IDObject that carries only an offset. Only getOffset and compareTo work, ordering by
 * offset against any IDObject; every other method throws UnsupportedOperationException.
 */
package org.jallerex.utils.db;

public class DDummyObject implements IDObject
{
	DOffset offset;

	public DDummyObject(DOffset offset)
	{
		this.offset = offset;
	}
	
	public DOffset getOffset()
	{
		return offset;
	}

	public DOffset[] getFollowUps()
	{
		throw new UnsupportedOperationException();
	}

	public Boolean hasFollowUps()
	{
		throw new UnsupportedOperationException();
	}

	public String[] getFollowUpNames()
	{
		throw new UnsupportedOperationException();
	}

	public int binarySize()
	{
		throw new UnsupportedOperationException();
	}

	public IRandomAccessFile save()
	{
		throw new UnsupportedOperationException();
	}

	public void resetDirty()
	{
		throw new UnsupportedOperationException();
	}

	public boolean isDirty()
	{
		throw new UnsupportedOperationException();
	}

	public int compareTo(IDObject o)
	{
		return offset.compareTo(o.getOffset());
	}
}
