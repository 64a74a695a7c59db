package org.jallerex.richDoc.model;

import java.io.File;
import java.io.IOException;

import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.style.IStyles;

/**
 * An interface for external books management.
 */
public interface DocumentExternalsManager
{
	/**
	 * Visit the document with given name.
	 * @param reload - load document
	 */
	public void visitDocument(String name, DocumentVisitor documentVisitor, boolean reload)
		throws IOException;

	/**
	 * Visit the documents with given names.
	 */
	public void visitDocuments(Iterable<String> names, DocumentVisitor documentVisitor)
		throws IOException;

	public void setActiveDocument(String documentName);

	/**
	 * The document is passed because one manager serves several documents.
	 */
	public IStyles getStyles(Document document, RichView.StyleCategory category);

	public File getBookPath();
}
