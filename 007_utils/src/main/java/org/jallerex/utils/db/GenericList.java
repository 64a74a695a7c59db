/*
 * A DList of IDObject elements whose elements can be removed by object as well as by offset. Its
 * loader lets DbMgr read stored lists back. The createNew factories size a new list up front, and
 * one of them also adds a collection's elements in iteration order.
 */
package org.jallerex.utils.db;

import java.io.IOException;
import java.util.Collection;

public class GenericList<T extends IDObject> extends DList<T> {

	protected GenericList(DOffset offset) {
		super(offset);
	}

	protected GenericList(DbMgr db, int size) {
		initialize(db, size);
	}
	
	public void remove(T object) {
		remove(object.getOffset());
	}
	
	static class Load implements DbMgrObjectLoader {
		public DObject load(DbMgr db, IRandomAccessFile f, DOffset offset) throws IOException {
			GenericList list = new GenericList(offset);
			list.loadImpl(db, f);
			return list;
		}
	
		public Class<? extends IDObject> getHostClass() {
			return GenericList.class;
		}
	}

	
	public static GenericList createNew(DbMgr db, int size) {
		return new GenericList(db, size);
	}

	public static<T extends IDObject> GenericList createNew(DbMgr db, Collection<T> values) {
		GenericList<T> list = new GenericList<T>(db, values.size());
		for (T v: values) {
			list.add(v);
		}
		return list;
	}

}
