/*
 * An IndexSpec, that is a class plus a field name, extended with two flags: whether this side of a
 * link holds multiple values and whether it is weak.
 */
package org.jallerex.utils.db;

public class ClassLinkEndpoint extends IndexSpec {

	private boolean multiple;
	private boolean weak;
	
	public ClassLinkEndpoint(Class<? extends DSimpleCompoundObject> clazz,
			String fieldName, boolean multiple) {
		this(clazz,fieldName,multiple, false);
	}

	public ClassLinkEndpoint(Class<? extends DSimpleCompoundObject> clazz,
			String fieldName, boolean multiple, boolean weak) {
		super(clazz, fieldName);
		this.multiple = multiple;
		this.weak = weak;
	}

	public final boolean isMultiple() {
		return multiple;
	}
	
	@Override
	public String toString()
	{
		// Shown with a leading dot when weak and a trailing star when multiple.
		return (weak?".":"") + super.toString() + (multiple?"*":"");
	}
	
	public IndexSpec getIndexSpec()
	{
		// Returns a plain IndexSpec with the same class and field name but without the two flags.
		return new IndexSpec(getClazz(), getFieldName()); 
	}
	
	@Override
	public boolean equals(Object obj) {
		// Compares class identity, field name and multiple but not weak, and hashCode also leaves
		// weak out, so endpoints differing only in weak are equal.
		if (!(obj instanceof ClassLinkEndpoint))
			return false;
		ClassLinkEndpoint peer = (ClassLinkEndpoint) obj;
		return getClazz() == peer.getClazz() &&
			getFieldName().equals(peer.getFieldName()) &&
			multiple == peer.multiple;
	}
	
	@Override
	public int hashCode() {
		return super.hashCode() ^ (multiple ? 1231 : 1237);
	}

	public boolean isWeak() {
		return weak;
	}
}
