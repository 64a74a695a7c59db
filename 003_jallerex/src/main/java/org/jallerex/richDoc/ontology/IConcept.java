/*
 * Describes an ontology concept by its URI, ID, tooltip text and a resolution hook.
 */
package org.jallerex.richDoc.ontology;

public interface IConcept
{
	String getUri();
	String getID();
	String getTooltipText();
	
	Object resolveConcept();
}
