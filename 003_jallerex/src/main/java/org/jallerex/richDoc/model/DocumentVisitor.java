package org.jallerex.richDoc.model;

/**
 * A visitor to a document.
 */
public interface DocumentVisitor
{

	/**
	 * Visit a document.
	 */
	boolean visitDocument(Document document);
}
