/*
 * Holds a flat, insertion-ordered map of named StyleValue entries, a style name and the name of
 * the style it is based on, without looking anything up through that parent. write emits a style
 * element with name and basedOn attributes and one child per value. The inner XmlHandler reads
 * value child elements back into the same map. Both clone methods copy the map and clone each
 * value, so changing a value in a copy leaves the original's values untouched.
 */
package org.jallerex.richDoc.style;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jallerex.richDoc.model.CloneContext;
import org.jallerex.richDoc.model.DocumentBuildContext;
import org.jallerex.utils.lang.XmlMarkup;
import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.jallerex.utils.xml.IElementHandler;
import org.jallerex.utils.xml.RawElementHandler;
import org.jallerex.utils.xml.XmlWriter;
import org.xml.sax.Attributes;

/** This style object is a container of style values, 
 * with no extra interpretation. It is a mutable style,
 * so its values can change.
 */

public class MutableStyle implements Cloneable {
 private String parentName;
 /**
  * Keyed by each value's own name. A later value with the same name replaces the earlier one but
  * keeps the earlier position, since a LinkedHashMap keeps insertion order when an existing key is
  * put again.
  */
 private LinkedHashMap<String, StyleValue> nameToValue = new LinkedHashMap<String, StyleValue>();
 private String name;
 
 public MutableStyle() {
 }
 
 /**
  * With duplicate names only the last value survives; e.g. two values named color keep the second
  * one.
  */
 public MutableStyle(StyleValue... values) {
  for (int i = 0; i < values.length; i++) {
   nameToValue.put(values[i].getName(), values[i]);
  }
 }
 
 public MutableStyle(String name, StyleValue... values) {
  this (values);
  this.name = name;
 }

 public MutableStyle(String name, String parentName, StyleValue... values) {
  this (values);
  this.name = name;
  this.parentName = parentName;
 }

 public MutableStyle(String name, String parentName) {
  this.name = name;
  this.parentName = parentName;
 }

 public void setName(String name) {
  this.name = name;
 }

 public String getName() {
  return name;
 }

 public String getParentName() {
  return parentName;
 }
 
 public boolean hasValue(String name) {
  return nameToValue.containsKey(name);
 }
 
 public StyleValue getValue(String name) {
  return nameToValue.get(name);
 }

 /**
  * Returns null both when the name is absent and when its stored value is null; use hasValue to
  * tell the two apart.
  */
 public Object get(String name) {
  final StyleValue value = getValue(name);
  return value != null ? value.getValue() : null;
 }
 
 public boolean isInheritable(String name) {
  final StyleValue value = nameToValue.get(name);
  return value != null ? value.isInheritable() : false;
 }
 
 public void removeValue(String name) {
  nameToValue.remove(name);
 }
 
 public MutableStyle putValue(StyleValue value) {
  nameToValue.put(value.getName(), value);
  return this;
 }
 
 public MutableStyle putValue(String name, Object value) {
  putValue(new StyleValue(name, value, true));
  return this;
 }
 
 /**
  * Attributes are written only when set, so an unnamed style with no parent becomes a bare style
  * element holding its values in insertion order.
  */
 public void write(XmlWriter writer) {
  writer.writeStartElement("style");
  if (name != null) {
   writer.writeAttributeString("name", name);
  }
  if (parentName != null) {
   writer.writeAttributeString("basedOn", parentName);
  }
  for (StyleValue value : nameToValue.values()) {
   value.write(writer);
  }
  writer.writeEndElement("style");
 }
 
 public String toString() {
   return name + ": " + nameToValue.size() + " value(s)";
 }

 // XML data exchange
 public class XmlHandler extends ElementHandlerAdapter {
  private DocumentBuildContext context;
  
  public XmlHandler() {
  }
  
  public XmlHandler(DocumentBuildContext context) {
   this.context = context;
  }
  
  /**
   * raw and value carry state from startChildElement to endChildElement for the value currently
   * being captured as markup.
   */
  private RawElementHandler raw;
  private StyleValue value;

  public IElementHandler startChildElement(String tagName, Attributes attributes) {
   // Each value is put into the map at once. When its parsed content is XmlMarkup, a
   // RawElementHandler captures the child elements and endChildElement later replaces the content
   // on that same object. Any other value skips its children.
   if ("value".equals(tagName)) {
     final StyleValue value = new StyleValue(attributes, context);
     nameToValue.put(value.getName(), value);
     if (value.getValue() instanceof XmlMarkup) {
      this.value = value;
      return raw = new RawElementHandler();
     } else {
      raw = null;
      return NOP;	// Skip the child hierarchy.
     }
   } 
   throw unexpectedTag(tagName);
  }
  
  @Override
  public void endChildElement(String tagName) {
   // Only a value that started a raw capture is updated; raw is then cleared so the next child's
   // end does not overwrite it.
   if (raw != null) {
    value.setValue(new XmlMarkup(raw.toString()));
    raw = null;
   }
  }
 }

 public Set<String> keys() {
  return nameToValue.keySet();
 }
 
 public Collection<StyleValue> values() {
  return nameToValue.values();
 }
 
 public MutableStyle clone() {
  try {
   final MutableStyle clone = (MutableStyle)super.clone();
   // Object.clone copies only field references, so the map is cloned and each entry is pointed at
   // a cloned StyleValue. Setting values through entrySet keeps the keys and their order.
   clone.nameToValue = (LinkedHashMap<String, StyleValue>)nameToValue.clone();
   for (Map.Entry<String, StyleValue> e : clone.nameToValue.entrySet()) {
    e.setValue(e.getValue().clone());
   }
   return clone;
  } catch (CloneNotSupportedException e) {
   throw new InternalError();
  }
 }

 public MutableStyle clone(CloneContext context) {
  try {
   final MutableStyle clone = (MutableStyle)super.clone();
   clone.nameToValue = (LinkedHashMap<String, StyleValue>)nameToValue.clone();
   for (Map.Entry<String, StyleValue> e : clone.nameToValue.entrySet()) {
    // Same as clone(), except each value is cloned with the given context.
    e.setValue(e.getValue().clone(context));
   }
   return clone;
  } catch (CloneNotSupportedException e) {
   throw new InternalError();
  }
 }
}
