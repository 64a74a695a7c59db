/*
 * Loads, saves and clones a file of named MutableStyles sets kept in insertion order. load parses
 * XML with a SAX parser through a RecursiveDescentSaxHandler. The root must be styleFile, whose
 * handler from createHandler turns each styles child into a MutableStyles that reads its own style
 * and group children. Saving writes the same structure back through an XmlWriter in UTF-8, with
 * the schema location on the root element. The static loadFile methods build a StyleFile from a
 * stream factory, a stream or a File, and close any stream they open themselves.
 */
package org.jallerex.richDoc.style;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.jallerex.richDoc.model.Document;
import org.jallerex.utils.io.IInputStreamFactory;
import org.jallerex.utils.io.IOutputStreamFactory;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.jallerex.utils.xml.IElementHandler;
import org.jallerex.utils.xml.RecursiveDescentSaxHandler;
import org.jallerex.utils.xml.XmlWriter;
import org.xml.sax.Attributes;

/**The style file is the highest level of style organization. 
 * It is a set of style sets, each identified by its name.
 */

public class StyleFile implements Cloneable {
 /**
  * Keyed by each set's name. putStyles with an existing name replaces that set but keeps its
  * original position.
  */
 private LinkedHashMap<String, MutableStyles> nameToStyles 
  = new LinkedHashMap<String, MutableStyles>();
 private String name; 
 
 public StyleFile(String name) {
  this.name = name;
 }
 
 /**
  * Leaves the file name null; only the sets are stored.
  */
 public StyleFile(MutableStyles... styles) {
  for (MutableStyles style : styles) {
   putStyles(style);
  }
 }

 public String getName() {
  return name;
 }
 
 public void load(InputStream stream) throws LoadException {
  try {
   final SAXParserFactory factory = SAXParserFactory.newInstance();
   // Do not resolve external entities or DTDs.
   factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
   factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
   factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
   final SAXParser parser = factory.newSAXParser();
   // The outer handler accepts only a styleFile root element; anything else throws from
   // unexpectedTag.
   parser.parse(stream, new RecursiveDescentSaxHandler(new ElementHandlerAdapter() {
	public IElementHandler startChildElement(String tagName, Attributes attributes) {
	 if ("styleFile".equals(tagName)) {
	  return createHandler();
	 }
	 throw unexpectedTag(tagName);
	}
   }));
  } catch(Throwable e) {
   // Every failure, including parser configuration, I/O, parse errors and unexpected tags, is
   // rethrown as the unchecked LoadException.
   throw new LoadException(e);
  }
 }
 
 /**
  * Returns a handler for the content of a styleFile element. Each styles child is stored via
  * putStyles before its own handler fills it, so a set with an empty body is still registered.
  */
 public ElementHandlerAdapter createHandler() {
  return new ElementHandlerAdapter() {
   public IElementHandler startChildElement(String tagName, Attributes attributes) {
    if ("styles".equals(tagName)) {
     final String basedOn = attributes.getValue("basedOn");
     final MutableStyles styles = new MutableStyles(attributes.getValue("name"), basedOn);
     putStyles(styles);
     return styles.new XmlHandler();
    }
    throw unexpectedTag(tagName);
   }
  };
 }

 public void save(OutputStream stream) {
  XmlWriter writer = null;
  // The text goes through UTF-8 writers. Flushing pushes it into the stream, but the stream is
  // left open for the caller to close.
  writer = new XmlWriter(new PrintWriter(new OutputStreamWriter(stream, StringUtils.UTF8)));
  writeXml(writer);
  writer.flush();
 }
  
 public void save(IOutputStreamFactory factory, String fileName) throws IOException {
  OutputStream stream = null;
  try {
   // The factory's stream is buffered here and passed to the factory's closeStream even when
   // writing throws.
   stream = new BufferedOutputStream(factory.createFile(fileName));
   save(stream);
  } finally {
   if (stream != null) {
    factory.closeStream(stream);
   }
  }
 }

 public void save(String fileName) throws IOException {
  FileOutputStream stream = null;
  try {
   // The file stream is closed in finally, so it is released on failure too.
   stream = new FileOutputStream(fileName);
   save(stream);
  } finally {
   if (stream != null) {
    stream.close();
   }
  }
 }
 
 public void writeXml(XmlWriter writer) {
  writer.writeStartElement("styleFile");
  // Sets the schema location, then writes the sets through writeXml(writer, null) with no extra
  // wrapping element.
  writer.writeNoNamespaceSchemaLocation(Document.getRichdocSchemaNamespace("styleFile"));
  writeXml(writer, null);
  writer.writeEndElement("styleFile");
 }

 /**Writes all the style sets, wrapped in the given tag if it is not null.
  * Does not set schema location, which is to be set by caller in advance.
  */
 public void writeXml(XmlWriter writer, String tagName) {
  // With a non-null tagName the styles elements are enclosed in an element of that name; with null
  // they are written directly into the current element.
  if (tagName != null) {
   writer.writeStartElement(tagName);
  }
  for (MutableStyles styles : nameToStyles.values()) {
   styles.write(writer);
  }
  if (tagName != null) {
   writer.writeEndElement(tagName);
  }
 }

 /**Writes the style file to a stream created by the given factory.
  */
 public void writeXml(IOutputStreamFactory factory, String fileName) throws IOException {
  OutputStream stream = null;
  try {
   stream = factory.createFile(fileName);
   // The buffer sits inside the writer chain while only the factory's raw stream is closed. flush
   // must therefore run first, or buffered bytes are lost.
   final XmlWriter writer = new XmlWriter(new PrintWriter(new OutputStreamWriter(new BufferedOutputStream(stream), StringUtils.UTF8)));
   writeXml(writer);
   writer.flush();
  } finally {
   if (stream != null) {
    factory.closeStream(stream);
   }
  }
 }

 public MutableStyles getStyles(String name) {
  return nameToStyles.get(name);
 }

 public static StyleFile loadFile(IInputStreamFactory factory, String fileName) throws IOException {
  // A null factory, or a FileNotFoundException while opening, yields null instead of an exception.
  // Other I/O errors propagate, and parse failures surface as LoadException.
  if (factory == null) {
   return null;
  }
  InputStream stream = null;
  try {
   stream = factory.getInputStream(fileName);
   return loadFile(stream, fileName);
  } catch (FileNotFoundException e) {
   return null;
  } finally {
   if (stream != null) {
    factory.closeStream(stream);
   }
  }
 }
 
 public static StyleFile loadFile(InputStream stream, String name) throws LoadException {
  // The given name becomes the file's name, not the name of any style set.
  final StyleFile file = new StyleFile(name);
  file.load(stream);
  return file;
 }

 public static StyleFile loadFile(File file) throws LoadException {
  FileInputStream stream = null;
  try {
   try {
    // An open failure is wrapped in LoadException. The loaded file is named after the last element
    // of the path.
    stream = new FileInputStream(file);
   } catch (IOException e) {
    throw new LoadException(e);
   }
   return loadFile(stream, file.getName());
  } finally {
   if (stream != null) {
    try {
     // A failure while closing is printed rather than thrown, so it neither replaces the loaded
     // result nor hides a load error.
     stream.close();
    } catch (IOException e) {
     e.printStackTrace();
    }
   }
  }
 }

 public Set<String> keys() {
   return nameToStyles.keySet();
 }
 
 public String toString() {
  return nameToStyles.size() + " value(s)";
 }

 public void putStyles(MutableStyles styles) {
  // A null name is accepted as a key, e.g. for a styles element without a name attribute.
  nameToStyles.put(styles.getName(), styles);
 }

 public StyleFile clone() {
  try {
   final StyleFile clone = (StyleFile)super.clone();
   // The map is copied, then each entry is replaced with a clone of its set; putting an existing
   // key again keeps the LinkedHashMap order. MutableStyles.clone copies field references, so each
   // cloned set still shares its styles and groups with the original.
   clone.nameToStyles = (LinkedHashMap<String, MutableStyles>)nameToStyles.clone();
   for (String name : nameToStyles.keySet()) {
    clone.nameToStyles.put(name, nameToStyles.get(name).clone());
   }
   return clone;
  } catch (CloneNotSupportedException e) {
   throw new InternalError();
  }
 }
}
