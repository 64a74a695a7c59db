package org.jallerex.utils.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A database whose root is a DTreeMap, filled, closed and opened again.
 */
public class DTreeMapTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static DbMgr open(File file, String name) {
		return new DbMgr(file, name, new DbMgrInfo() {
			public DbMgrObjectLoader[] getLoaders() {
				return DbMgr.COMMON_LOADERS;
			}

			public void initialize(DbMgr db) {
				DTreeMap.createNew(db);
			}

			public void finalize(DbMgr db) {
			}
		}, false);
	}

	private static String key(int i) {
		return String.format("k%03d", i);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void entriesSurviveClosingAndReopening() {
		File file = new File(folder.getRoot(), ".database");
		DbMgr db = open(file, "DTreeMapTest1");
		DTreeMap<DString, IDObject> root = (DTreeMap<DString, IDObject>) db.getRoot();
		// inserted out of order, then every third removed, so the tree rebalances both ways
		for (int i = 0; i < 200; i++) {
			int k = i * 37 % 200;
			root.put(DString.createNew(db, key(k)), DLong.createNew(db, k));
		}
		for (int k = 0; k < 200; k += 3)
			assertEquals(k, ((DLong) root.remove(new DString(key(k)))).getValue());
		GenericList<DLong> list = GenericList.createNew(db, 0);
		for (int i = 0; i < 10; i++)
			list.add(DLong.createNew(db, i));
		root.put(DString.createNew(db, "list"), list);
		db.shutDown(false);

		db = open(file, "DTreeMapTest2");
		root = (DTreeMap<DString, IDObject>) db.getRoot();
		assertEquals(200 - 67 + 1, root.size());
		for (int k = 0; k < 200; k++) {
			DLong value = (DLong) root.get(new DString(key(k)));
			if (k % 3 == 0)
				assertNull(value);
			else
				assertEquals(k, value.getValue());
		}
		String previous = "";
		for (DString key : root.keySet()) {
			assertTrue(previous.compareTo(key.getValue()) < 0);
			previous = key.getValue();
		}
		list = (GenericList<DLong>) root.get(new DString("list"));
		assertEquals(10, list.size());
		assertEquals(7, list.get(7).getValue());
		db.shutDown(false);
	}
}
