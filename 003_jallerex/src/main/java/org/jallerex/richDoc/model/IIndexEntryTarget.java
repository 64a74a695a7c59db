package org.jallerex.richDoc.model;

import org.jallerex.richDoc.docStructure.SectionProxy;

/**
 * A place an index entry points to: the element id, the ids of the sections around it and a
 * text fragment shown in the index.
 */
public interface IIndexEntryTarget {
	String getID();

	String getInnerSectionID();

	String getOuterSectionID();

	String getSectionTitle(SectionProxy toc);

	String getFragment();
}
