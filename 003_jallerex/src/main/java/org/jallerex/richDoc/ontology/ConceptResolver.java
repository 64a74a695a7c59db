/*
 * Holds one global, replaceable resolver in a public static field; resolveConcept returns null
 * while none is installed.
 */
package org.jallerex.richDoc.ontology;

public abstract class ConceptResolver
{
	public static ConceptResolver resolver;
	
	protected abstract IConcept resolveConceptImpl(String uri);
	
	public static IConcept resolveConcept(String uri)
	{
		return resolver != null ? resolver.resolveConceptImpl(uri) : null;
	}
}
