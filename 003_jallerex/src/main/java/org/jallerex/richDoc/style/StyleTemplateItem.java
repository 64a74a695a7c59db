/*
 * Leaf of the style template tree: a property name with a value class, an inheritable flag, a
 * variant and an optional default value. It converts between text and typed values. parseType maps
 * the type names used in the XML to classes, getValueFromString parses text by that class, and
 * getValueAsString formats values back to text. During filtering an item survives only if the
 * model reports its name as relevant.
 */
package org.jallerex.richDoc.style;

import java.awt.Color;
import java.awt.Font;
import java.util.Collections;
import java.util.List;

import org.jallerex.richDoc.drawing.model.DrawingPattern;
import org.jallerex.richDoc.drawing.model.DrawingShape;
import org.jallerex.richDoc.model.DocumentBuildContext;
import org.jallerex.richDoc.model.ElementReference;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.utils.colors.ColorManager;
import org.jallerex.utils.lang.ClassUtils;
import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.lang.FontFamily;
import org.jallerex.utils.lang.Percentage;
import org.jallerex.utils.lang.Serializer;
import org.jallerex.utils.lang.XmlMarkup;
import org.jallerex.utils.xml.XmlWriter;

public class StyleTemplateItem extends StyleTemplateNode {

	private Class type;
	
	private boolean inheritable;
	
	private String variant;

	private Object defValue;	

	public StyleTemplateItem(StyleTemplateGroup parent, String name, Class type, boolean inheritable, String variant, String defValue) {
		// The type must be assigned before the default text is parsed, so the other constructor
		// runs first with a null default.
		this(parent, name, type, inheritable, variant, (Object)null);
		if (defValue != null) {
			this.defValue = getValueFromString(defValue);
		}
	}

	public StyleTemplateItem(StyleTemplateGroup parent, String name, Class type, boolean inheritable, String variant, Object defValue) {
		super(parent, name);
		this.type = type;
		this.inheritable = inheritable;
		this.variant = variant;
		this.defValue = defValue;
	}
	
	public Object getDefValue() {
		return defValue;
	}

	public void write(XmlWriter writer) {
		throw new UnsupportedOperationException();
	}

	/**
	 * @return the type
	 */
	public Class getType() {
		return type;
	}
	
	public String getVariant() {
		return variant;
	}

	/**
	 * @return the inheritable
	 */
	public boolean isInheritable() {
		return inheritable;
	}

	private String formatType() {
		if (type instanceof Class) {
			Class clazz = type;
			if (clazz.isEnum()) {
				return "Enum#"+ClassUtils.getShortClassName(type);
			} else {
				return ClassUtils.getShortClassName(type);
			}
		} else {
			throw new IllegalArgumentException();
		}
	}
	
	/**
	 * An "Enum#" prefix must be followed by a fully qualified class name, which is loaded with
	 * Class.forName; an unmatched name throws IllegalArgumentException.
	 */
	public static Class parseType(String type) {
		if ("Boolean".equals(type)) {
			return Boolean.class;
		} else if ("Float".equals(type)) {
			return Float.class;
		} else if ("Percentage".equals(type)) {
			return Percentage.class;
		} else if ("Integer".equals(type)) {
			return Integer.class;
		} else if ("FontFamily".equals(type)) {
			return FontFamily.class;
		} else if ("Color".equals(type)) {
			return Color.class;
		} else if ("Font".equals(type)) {
			return Font.class;
		} else if ("String".equals(type)) {
			return String.class;
		} else if ("Xml".equals(type)) {
			return XmlMarkup.class;
		} else if ("DrawingPattern".equals(type)) {
			return DrawingPattern.class;
		} else if ("DrawingShape".equals(type)) {
			return DrawingShape.class;
		} else if (type.startsWith("Enum#")) {
			try {
				return Class.forName(type.substring("Enum#".length()));
			} catch (ClassNotFoundException e) {
				throw Exceptions.wrap(e);
			}
		} else {
			throw new IllegalArgumentException();
		}
	}
	
	public boolean isLeaf() {
		return true;
	}
	
	public boolean hasValue(String propertyName) {
		return propertyName.equals(getName());
	}

	public List<StyleTemplateNode> getChildren() {
		return Collections.emptyList();
	}
	
	public Object getValueFromString(String value) {
		return getValueFromString(null, value, null);
	}
	
	/**
	 * Boolean gives true only for the exact text "true". Float, Integer and enum values throw on
	 * text they cannot parse, and any type without a branch yields null. For content-element
	 * types, the result is a reference whose update looks up the target id in the serializer and
	 * stores the object into the given StyleValue, so that branch needs a non-null style and
	 * context.
	 */
	public Object getValueFromString(final StyleValue style, String value, DocumentBuildContext context) {
		if (type == Float.class) {
			return Float.valueOf(value);
		} else if (type == FontFamily.class) {
			return new FontFamily(value);
		} else if (type == Percentage.class) {
			return Percentage.valueOf(value);
		} else if (type == Integer.class) {
			return Integer.valueOf(value);
		} else if (type == String.class) {
			return value;
		} else if (type == XmlMarkup.class) {
			return new XmlMarkup(value);

		} else if (type == Boolean.class) {
			return "true".equals(value);
		} else if (type == Color.class) {
			return ColorManager.colorFromString(value);
			
		} else if (type.isEnum()) {
			return Enum.valueOf(type, value);
		} else if (IContentElement.class.isAssignableFrom(type)) {
			return new ElementReference(value, context.getReferences()) {
				public void update(Serializer serializer) {
					style.setValue(serializer.getObject(targetId));
                }			
			};
		} else {
			return null;
		}
	}
	
	protected boolean filterImpl(IStyleElement model) {
		return model.relevantProperty(getName());
	}
	
	protected StyleTemplateItem clone() {
		StyleTemplateItem clone = (StyleTemplateItem)super.clone();
		clone.parent = null;
		return clone;
	}

	/**
	 * Colours go through ColorManager and style elements become their ID, matching how they are
	 * parsed back; anything else uses String.valueOf, so null becomes "null".
	 */
	public static String getValueAsString(Object value) {
		if (value instanceof Color) {
			return ColorManager.toString((Color)value);
		} else if (value instanceof IStyleElement) {
			return ((IStyleElement)value).getID();
		} else {
			return String.valueOf(value);
		}
	}

		
}
