/*
 * Stores one persistent map entry as database offsets for its key, value, parent, left child and
 * right child, plus a color flag that toString prints as B when true and R when false. Null
 * references are kept as DOffset.ZERO, and linked objects are resolved only when a getter passes
 * the offset to getObject. save writes the record and the nested Load class reads it back in the
 * same field order. getFollowUps and getFollowUpNames expose the same five offsets, paired by
 * position.
 */
package org.jallerex.utils.db;

import java.io.IOException;
import java.util.Map;

public class DTreeMapEntry<K extends IDObject, V extends IDObject> extends DObject implements Map.Entry<K, V> {

	@Override
	public DOffset[] getFollowUps() {
		return new DOffset[] { key, value, parent, left, right };
	}

	@Override
	public String[] getFollowUpNames() {
		return new String[] { "key", "value", "parent", "left", "right" };
	}

	DOffset key = DOffset.ZERO;
	DOffset value = DOffset.ZERO;

	DOffset left = DOffset.ZERO;
	DOffset right = DOffset.ZERO;
	DOffset parent = DOffset.ZERO;
	boolean color = true;

	private DTreeMapEntry(DOffset offset) {
		super(offset);
	}

	/**
	 * A null key, value or parent is stored as DOffset.ZERO, and all three offsets are set before
	 * createObject(db) runs.
	 */
	private DTreeMapEntry(DbMgr db, IDObject key, IDObject value, DTreeMapEntry parent) {
		this.key = key != null ? key.getOffset() : DOffset.ZERO;
		this.value = value != null ? value.getOffset() : DOffset.ZERO;
		this.parent = parent != null ? parent.getOffset() : DOffset.ZERO;
		createObject(db);
	}

	boolean isLeaf() {
		return left == DOffset.ZERO && right == DOffset.ZERO;
	}

	public void setParent(DTreeMapEntry<K, V> value) {
		parent = (value != null ? value.getOffset() : DOffset.ZERO);
		setDirty();
	}

	public void setLeft(DTreeMapEntry<K, V> value) {
		this.left = (value != null ? value.getOffset() : DOffset.ZERO);
		setDirty();
	}

	public void setRight(DTreeMapEntry<K, V> value) {
		this.right = (value != null ? value.getOffset() : DOffset.ZERO);
		setDirty();
	}

	public void setColor(boolean value) {
		this.color = value;
		setDirty();
	}

	public boolean getColor() {
		return color;
	}

	public DTreeMapEntry<K, V> getLeft() {
		return (DTreeMapEntry<K, V>) getObject(left);
	}

	public DTreeMapEntry<K, V> getRight() {
		return (DTreeMapEntry<K, V>) getObject(right);
	}

	public DTreeMapEntry<K, V> getParent() {
		return (DTreeMapEntry<K, V>) getObject(parent);
	}

	@Override
	public IRandomAccessFile save() throws IOException {
		IRandomAccessFile file = super.save();
		// The field order here (key, value, left, right, parent, then color) must match Load.load
		// exactly; it differs from the getFollowUps order.
		key.write(file);
		value.write(file);
		left.write(file);
		right.write(file);
		parent.write(file);

		file.writeBoolean(color);
		return file;
	}

	public static <KK extends IDObject, VV extends IDObject> DTreeMapEntry<KK, VV> createNew(DbMgr db, KK key, VV value, DTreeMapEntry<KK, VV> parent)
	{
		return new DTreeMapEntry<KK, VV>(db, key, value, parent);
	}
	
	static class Load implements DbMgrObjectLoader {
		@Override
		public DObject load(DbMgr db, IRandomAccessFile f, DOffset offset) throws IOException {
			DTreeMapEntry<IDObject, IDObject> entry = new DTreeMapEntry<IDObject, IDObject>(offset);
			// Reads the fields back in the order save wrote them, with the color boolean last.
			entry.key = DOffset.read(db, f);
			entry.value = DOffset.read(db, f);
			entry.left = DOffset.read(db, f);
			entry.right = DOffset.read(db, f);
			entry.parent = DOffset.read(db, f);

			entry.color = f.readBoolean();
			return entry;
		}

		@Override
		public Class<? extends IDObject> getHostClass() {
			return DTreeMapEntry.class;
		}
	}

	@Override
	public int binarySize() {
		// The size is five offsets plus one byte for the color boolean; for example, with an
		// 8-byte offset the entry adds 5*8+1 = 41 bytes to the base size.
		return super._binarySize() + DOffset.binaryLength() * 5 + 1;
	}

	@Override
	public V getValue() {
		return (V) getObject(value);
	}

	public DOffset getValueOffset() {
		return value;
	}

	public K getKey() {
		return (K) getObject(key);
	}

	/**
	 * The previous value is resolved before its offset is overwritten, so it can be returned; a
	 * null argument clears the value to DOffset.ZERO.
	 */
	public V setValue(V object) {
		V oldValue = getValue();
		value = object != null ? object.getOffset() : DOffset.ZERO;
		setDirty();
		return oldValue;
	}

	/**
	 * Unlike setValue, a null key is not mapped to ZERO; it throws a NullPointerException at
	 * getOffset().
	 */
	public void setKey(K object) {
		key = object.getOffset();
		setDirty();
	}

	public String toString() {
		return "" + getKey() + "=" + getValue() + "[" + (color ? "B" : "R") + "]";
	}

}
