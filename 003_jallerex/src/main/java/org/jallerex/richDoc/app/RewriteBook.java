/*
 * Loads the book named by the first argument, prints each document's title markup and returns true
 * from the visitor; the process then ends with System.exit(0).
 */
package org.jallerex.richDoc.app;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.DocumentVisitor;

public class RewriteBook
{

  public static void main(String[] args) throws IOException
  {
    new RewriteBook().rewrite(new File(args[0]));
    System.exit(0);
  }

  public void rewrite(File file) throws IOException
  {
    BookManager.visitBook(file, new DocumentVisitor()
    {

      @Override
      public boolean visitDocument(Document document)
      {
        System.out.println(document.getTitleMarkup());
        return true;
      }
    }, Locale.ENGLISH);
  }

}
