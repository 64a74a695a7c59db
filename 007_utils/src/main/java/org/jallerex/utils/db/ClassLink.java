/*
 * Holds a pair of endpoints describing a link from one class field to another. matches compares
 * only the two endpoint classes, by identity, and toString renders the link as from --> to.
 */
package org.jallerex.utils.db;

public class ClassLink {
	private ClassLinkEndpoint from;
	private ClassLinkEndpoint to;
	
	public ClassLink(ClassLinkEndpoint from, ClassLinkEndpoint to)
	{
		this.from = from;
		this.to = to;
	}
	
	public final ClassLinkEndpoint getFrom()
	{
		return from;
	}

	public final ClassLinkEndpoint getTo() {
		return to;
	}
	
	public boolean matches(Class classFrom, Class classTo)
	{
		return (from.getClazz() == classFrom) && (to.getClazz() == classTo);
	}
	
	@Override
	public String toString()
	{
		return from.toString() + " --> " +
				to.toString();
	}
}
