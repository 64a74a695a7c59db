/*
 * Holds the file, document class, language and optional title for a new book; NewBookCreator's
 * first constructor reads all four.
 */
package org.jallerex.richDoc.app;

import java.io.File;
import java.util.Locale;

import org.jallerex.richDoc.model.DocumentClass;

public class NewBookSpec
{
  private File file;
  private DocumentClass clazz;
  private Locale language;
  private String title;

  public NewBookSpec(File file, DocumentClass clazz, Locale language, String title)
  {
    this.clazz = clazz;
    this.file = file;
    this.language = language;
    this.title = title;
  }

  public DocumentClass getClazz()
  {
    return clazz;
  }

  public File getFile()
  {
    return file;
  }

  public Locale getLanguage()
  {
    return language;
  }

  public String getTitle()
  {
    return title;
  }
}
