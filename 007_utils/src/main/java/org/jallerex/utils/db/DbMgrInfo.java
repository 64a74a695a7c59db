package org.jallerex.utils.db;

/**
 * Gives DbMgr its loaders, the setup it runs for new files, and its shutdown callback.
 */
public interface DbMgrInfo {
	public DbMgrObjectLoader[] getLoaders();
	
	public void initialize(DbMgr db) throws DbInitException;
	public void finalize(DbMgr db);

}
