package org.jallerex.utils.db;

import org.jallerex.utils.lang.PublicCloneable;

/**
 * A cloneable IDObject whose commit takes a DbMgr and returns an IDObject.
 */
public interface ILightObject extends IDObject, PublicCloneable {
	IDObject commit(DbMgr db);
	boolean isLight();
	public ILightObject clone();
}
