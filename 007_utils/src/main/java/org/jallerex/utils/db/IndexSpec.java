/*
 * Names one indexed field of a DSimpleCompoundObject subclass, and serves as a map or set key
 * through getMapName, equals and hashCode.
 */
package org.jallerex.utils.db;

public class IndexSpec {

	private Class<? extends DSimpleCompoundObject> clazz;
	private String fieldName;

	public IndexSpec(Class<? extends DSimpleCompoundObject> clazz, String fieldName) {
		super();
		this.clazz = clazz;
		this.fieldName = fieldName;
	}

	public final Class<? extends DSimpleCompoundObject> getClazz() {
		return clazz;
	}

	public final String getFieldName() {
		return fieldName;
	}

	public String getMapName() {
			// Joins the fully qualified class name and the field, e.g. a.b.Person with field "id"
			// gives "a.b.Person#id".
			return clazz.getName() + "#" + fieldName;
	}

	@Override
	public String toString() {
		return getMapName();
	} 

	public boolean equals(Object obj) {
		if (!(obj instanceof IndexSpec)) {
			return false;
		}
		IndexSpec peer = (IndexSpec) obj;
		// Classes are compared by identity, and hashCode mixes the same two parts, so equal specs
		// always hash alike.
		return this.clazz == peer.clazz && this.fieldName.equals(peer.fieldName);
	}
	
	public int hashCode() {
		return clazz.hashCode() ^ fieldName.hashCode();
	}
	
}
