/*
 * Stores named MutableStyle entries in insertion order, plus nested unnamed groups keyed by
 * document class, and carries its own name and the name it is based on. XmlHandler fills both maps
 * while parsing. A style child becomes a MutableStyle whose own handler reads its values. A group
 * child becomes a nested MutableStyles that is read recursively with the same handler. write emits
 * a styles element containing the entries of nameToStyle.
 */
package org.jallerex.richDoc.style;

import java.util.LinkedHashMap;
import java.util.Set;

import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.jallerex.utils.xml.IElementHandler;
import org.jallerex.utils.xml.XmlWriter;
import org.xml.sax.Attributes;

/** This is just a style repository, without hierarchy
 * or inheritance of the style values.
 */
public class MutableStyles implements Cloneable {
 /**
  * Filled only by XmlHandler from group elements and read by getGroup; the keys are documentClass
  * attribute values.
  */
 private LinkedHashMap<String, MutableStyles> groups = new LinkedHashMap<String, MutableStyles>();
 private LinkedHashMap<String, MutableStyle> nameToStyle = new LinkedHashMap<String, MutableStyle>();
 private String name;
 private String parentName;
 
 public MutableStyles(String name, String parentName, MutableStyle... styles) {
  this.name = name;
  this.parentName = parentName;
  for (MutableStyle style : styles) {
   put(style.getName(), style);
  }
 }
 
 void write(XmlWriter writer) {
  // basedOn is written only when a parent name is set.
  writer.writeStartElement("styles", "name", name);
  if (parentName != null) {
   writer.writeAttributeString("basedOn", parentName);
  }
  for (MutableStyle style : nameToStyle.values()) {
   style.write(writer);
  }
  writer.writeEndElement("styles");
 }

 /**
  * Keys by the given name, which may differ from the style's own name; put(MutableStyle) uses the
  * style's name instead.
  */
 public void put(String name, MutableStyle style) {
  nameToStyle.put(name, style);
 }

 public void put(MutableStyle style) {
  nameToStyle.put(style.getName(), style);
 }

 public String getName() {
  return name;
 }
 
 public String getParentName() {
  return parentName;
 }

 public MutableStyle get(String name) {
  return nameToStyle.get(name);
 }
 
 public Set<String> keys() {
  return nameToStyle.keySet();
 }

 public String toString() {
   return name + ": " + nameToStyle.size() + " value(s)";
 }
 
 public boolean containsKey(String styleName) {
  return nameToStyle.containsKey(styleName);
 }

 class XmlHandler extends ElementHandlerAdapter {
  public IElementHandler startChildElement(String tagName, Attributes attributes) {
   if ("style".equals(tagName)) {
    final MutableStyle style = new MutableStyle(
      attributes.getValue("name"),
      attributes.getValue("basedOn"));
    put(style.getName(), style);
    return style.new XmlHandler();
   }
   if ("group".equals(tagName)) {
    // A group has no name of its own. A second group with the same documentClass replaces the
    // first in the map.
    final MutableStyles inner = new MutableStyles(null, null);
    groups.put(attributes.getValue("documentClass"), inner);
    return inner.new XmlHandler();
   }
   throw unexpectedTag(tagName);
  }
 }

 /**
  * Object.clone copies field references only, so the copy shares both maps, and the styles in
  * them, with this instance.
  */
 protected MutableStyles clone() {
  try {
   return (MutableStyles)super.clone();
  } catch (CloneNotSupportedException e) {
   throw new InternalError();
  }
 }

 public void setName(String name) {
  this.name = name;
 }

 public MutableStyles getGroup(String documentClass) {
  return groups.get(documentClass);   
 }
}
