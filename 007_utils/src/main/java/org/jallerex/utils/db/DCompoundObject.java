/*
 * Base for stored objects that point to other stored objects through a fixed-size array of
 * offsets, one slot per reference index. Subclasses size the array with constructReferences, where
 * every slot starts as DOffset.ZERO meaning empty, or fill an already sized array from a stream
 * with loadReferences. Slots are then read and changed through typed accessors, and setObject
 * marks the object dirty only when a slot really changes. save appends every slot after the base
 * data, and binarySize counts each slot at DOffset.binaryLength().
 */
package org.jallerex.utils.db;

import java.io.IOException;
import java.lang.reflect.Field;

public abstract class DCompoundObject extends DObject
{
	protected DOffset references[];
	
	protected DCompoundObject(DOffset offset)
	{
		super(offset);
	}

	protected DCompoundObject()
	{
	}	
	
	private String getNameForReference(int ref)
	{
		// Looks for a public field whose name starts with R_ and whose static int value equals
		// ref. Fields that are not static ints throw and are skipped; null means no such field was
		// found.
		Field fields[] = getClass().getFields();
		for(int i=0; i<fields.length; i++)
		{
			try {
				if (fields[i].getName().startsWith("R_") &&
					(fields[i].getInt(null)==ref)
						)
					return fields[i].getName(); 
			} catch (Exception e) {
			}
		}

		return null;
	}
	
	@Override
	public DOffset [] getFollowUps()
	{
		return references;
	}

	@Override
	public String [] getFollowUpNames()
	{
		String names[] = new String [references.length];
		for(int i=0; i<names.length; i++)
			names[i] = getNameForReference(i);
		return names;
	}
	
	protected void constructReferences(int count)
	{
		references = new DOffset [count];
		for(int i=0; i<count; i++)
			references[i] = DOffset.ZERO;
	}
	
	protected String getString(int index)
	{
		DString string = (DString)getObject(references[index]);
		return string!=null ? string.getValue() : null;
	}

	protected byte [] getBinary(int index)
	{
		DBinary binary = (DBinary)getObject(references[index]);
		return binary!=null ? binary.getData() : null;
	}
	
	protected void setObject(int index, DObject object)
	{
		DOffset oldOfffset = references[index];
		// Storing null into an empty slot, or the object already referenced there, returns early
		// without marking the object dirty.
		if (oldOfffset.longValue()==0 && object==null)
			return;
		if (
				object!=null
				&&
				object.getOffset().equals(oldOfffset))
			return;
		references[index] = (object!=null?object.getOffset():DOffset.ZERO);
		setDirty();
	}
	
	protected void setString(int index, String value)
	{
		// Null clears the slot; any other value creates a new DString in this object's database.
		if (value==null)
			setObject(index, null);
		else
			setObject(index, DString.createNew(offset.getDb(),value));
	}

	protected DList getList(int index)
	{
		return (DList)getList(references[index]);
	}

	protected <T extends IDObject> DList <T> getList(DOffset offset)
	{
		DList<T> list = (DList<T>) offset.getDb().getObject(offset, false);
		// The list records this object as its owner on every lookup.
		list.owner = this;
		return list;
	}

	
	protected IDObject getObject(int index)
	{
		return getObject(references[index]);
	}
	  
	@Override
	public IRandomAccessFile save() throws IOException
	{
		IRandomAccessFile stream = super.save();
		for(int i=0; i<references.length; i++)
			references[i].write(stream);
		return stream;
	}
	
	protected void loadReferences(IRandomAccessFile stream) throws IOException
	{
		for(int i=0; i<references.length; i++)
			references[i] = DOffset.read(offset.getDb(), stream);
	}
	
	public int binarySize()
	{
		return super._binarySize() + references.length * DOffset.binaryLength();
	}
}
