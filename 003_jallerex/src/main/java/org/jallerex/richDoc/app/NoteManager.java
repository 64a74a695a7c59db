/*
 * Loads one note file as a Document and passes it to the visitor once; the visitor's return value
 * is ignored.
 */
package org.jallerex.richDoc.app;

import java.io.File;
import java.io.IOException;

import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.DocumentBuildContext;
import org.jallerex.richDoc.model.DocumentVisitor;

public class NoteManager implements IContentManager
{
  public static void visitNote(File file, DocumentVisitor visitor) throws IOException
  {
    DocumentBuildContext context = new DocumentBuildContext(file);
    Document document = Document.load(context);
    visitor.visitDocument(document);
  }

}
