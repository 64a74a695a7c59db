package org.jallerex.utils.db;

import java.io.IOException;

/**
 * Reads one stored object of the host class; its position in DbMgr's registration order becomes
 * that class's type code.
 */
public interface DbMgrObjectLoader {
	public DObject load(DbMgr db, IRandomAccessFile f, DOffset offset) throws IOException;
	public Class<? extends IDObject> getHostClass();
}
