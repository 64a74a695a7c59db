/*
 * A callback for a loaded document that receives both the replaced and the new Document.
 */
package org.jallerex.richDoc;

import org.jallerex.richDoc.model.Document;

public interface INewDocumentListener {
	void documentLoaded(Document oldDocument, Document document);
}
