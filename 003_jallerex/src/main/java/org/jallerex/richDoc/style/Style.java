/*
 * Holds a named, ordered set of StyleValue entries and resolves missing values through a parent
 * style. The parent is either passed in directly or, for styles created with a StylesRoot, looked
 * up lazily on the first getParent call, by name or through the root's getSubordinateOf. hasValue,
 * getValue, isInheritable and getNames search this style first and then recurse up the parent
 * chain.
 */
package org.jallerex.richDoc.style;

import java.io.PrintStream;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

import org.jallerex.utils.xml.XmlWriter;

/** A named set of style values that may inherit
 * values from a parent style.
 */
public class Style {
 private String parentName;
 private Style parent;
 private LinkedHashMap<String, StyleValue> nameToValue = new LinkedHashMap<String, StyleValue>();
 private String name;
 /**
  * Set once a root lookup finds no parent, so later getParent calls return null without repeating
  * the lookup.
  */
 private boolean parentLookupFailed;
 private StylesRoot root;
 
 public Style() {
 }
 
 public Style(StyleValue... values) {
  for (StyleValue value : values) {
   putValue(value);
  }
 }
 
 public Style(String name, Style parent, StyleValue... values) {
  this.parent = parent;
  this.name = name;
  for (StyleValue value : values) {
   putValue(value);
  }
 }

 /**
  * The parent is resolved later from root, so the named parent need not exist yet when this style
  * is created.
  */
 Style(String name, String parentName, StylesRoot root) {
  this.name = name;
  this.parentName = parentName;
  this.root = root;
 }

 public String getName() {
  return name;
 }

 public Style getParent() {
  // A parent supplied directly, or a null root, skips the lookup. With a null parentName, the root
  // chooses the parent through getSubordinateOf.
  if (parent == null && root != null && !parentLookupFailed) {
   parent = parentName != null ? root.getRoot().get(parentName) : root.getRoot().getSubordinateOf(this);
   if (parent == null) {
    parentLookupFailed = true; // prevent repeated lookups
   }
  }
  return parent;
 }
 
 public boolean hasValue(String name) {
  if (hasSelfValue(name)) {
   return true;
  };
  // Only a style that is its own parent is detected here; it throws instead of recursing forever.
  if (getParent() == this) { // a style referencing itself as parent, e.g. due to
    // an erroneous style tree reference
   throw new IllegalStateException("infinite loop");
  }
  return getParent() != null && getParent().hasValue(name);
 }

 public boolean hasSelfValue(String name) {
  return nameToValue.containsKey(name);
 }

 public Object getValue(String name) {
  final StyleValue value = nameToValue.get(name);
  if (value != null) {
   return value.getValue();
  }
  // An entry in this style hides the parent's, even when its stored value is null; the parent is
  // consulted only when the name is absent.
  return getParent() != null ? getParent().getValue(name) : null;
 }
 
 public boolean isInheritable(String name) {
  final StyleValue value = nameToValue.get(name);
  if (value != null) {
   return value.isInheritable();
  }
  return getParent() != null ? getParent().isInheritable(name) : false;
 }

 public void putValue(StyleValue value) {
  nameToValue.put(value.getName(), value);
 }

 public void removeValue(String key) {
  nameToValue.remove(key);
 }

 public Style putValue(String name, Object value) {
  putValue(new StyleValue(name, value, true));
  return this; 
 }
 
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

 public Set getSelfNames() {
  return nameToValue.keySet();
 }

 /**
  * Without a parent, the live key set of this style is returned. With a parent, a new unordered
  * HashSet holds the union of this style's names and all ancestors' names.
  */
 public Set<String> getNames() {
  Set<String> names = nameToValue.keySet();
  if (getParent() != null) {
   names = new HashSet<String>(names);
   names.addAll(getParent().getNames());
  }
  return names;
 }

 public int size() {
  return nameToValue.size();
 }

 public String toString() {
  return name + ": " + nameToValue.size() + " value(s)";
 }

 public void print(PrintStream out) {
  for (StyleValue value : nameToValue.values()) {
   out.println("  " + value.toString());
  }
 }
 
 public void debugPrint() {
  System.out.println(" Style: " + getName() + (parentName != null ? " [" + parentName + "]" : ""));
  // getNames includes inherited names, but only this style's own map is read here, so inherited
  // keys print as key->null.
  for (String key : getNames()) {
   if (nameToValue.get(key) != null){
	System.out.println("  " + nameToValue.get(key).toString());
   } else {
	System.out.println("  " + key + "->null");
   }
  }
 }
}
