/*
 * A named style property with a typed value and an inheritable flag, built either from XML
 * attributes during document loading or directly in code. The XML constructor parses the value
 * through the template item of the same name, or through an ad-hoc item when the template lacks
 * that name. write emits XmlMarkup values as the raw element body and all other values as a value
 * attribute. Equality and hashing use the name, the value and the flag.
 */
package org.jallerex.richDoc.style;

import org.jallerex.richDoc.model.CloneContext;
import org.jallerex.richDoc.model.DocumentBuildContext;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.utils.algorithms.DefaultComparator;
import org.jallerex.utils.lang.XmlMarkup;
import org.jallerex.utils.math.MathUtils;
import org.jallerex.utils.xml.XmlContentType;
import org.jallerex.utils.xml.XmlWriter;
import org.xml.sax.Attributes;

public class StyleValue implements Cloneable {

	private String name;

	private Object value;

	private boolean inheritable;

	StyleValue(Attributes attributes, DocumentBuildContext context) {
		this.name = attributes.getValue("name");
		// Passing this lets a reference value later set the resolved element as this object's
		// value.
		StyleTemplateItem templateValue = StyleTemplate.getInstance().getItem(attributes.getValue("name"));
		if (templateValue == null) {
			templateValue = new StyleTemplateItem(null, name, StyleTemplateItem.parseType(attributes.getValue("type")), "true".equals(attributes.getValue("inheritable")),
					null, null);
		}
		this.value = templateValue.getValueFromString(this, attributes.getValue("value"), context);
		// The flag is true unless the attribute is exactly "false", whatever the template item
		// says.
		this.inheritable = !"false".equals(attributes.getValue("inheritable"));
	}
	
	public StyleValue(String name, Object value, boolean inheritable) {
		this.name = name;
		this.value = value;
		this.inheritable = inheritable;
	}

	public StyleValue(String name, Object value) {
		this(name, value, true);
	}

	public final String getName() {
		return name;
	}

	public final boolean isInheritable() {
		return inheritable;
	}

	public final Object getValue() {
		return value;
	}

	public void write(XmlWriter writer) {
		writer.writeStartElement("value", XmlContentType.MIXED, "name", name);
		if (!isInheritable()) {
			writer.writeAttributeString("inheritable", "false");
		}
		if (value instanceof XmlMarkup) {
			writer.writeRaw(value.toString());
		} else {
			writer.writeAttributeString("value", StyleTemplateItem.getValueAsString(value));
		}
		writer.writeEndElement("value");
	}
	
	public void setValue(Object value) {
		this.value = value;
	}

	public void setInheritable(boolean inheritable) {
		this.inheritable = inheritable;
	}

	public String toString() {
		return name + "->" + StyleTemplateItem.getValueAsString(value);
	}

	public StyleValue clone() {
		try {
			return (StyleValue)super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError();
		}
	}

	/**
	 * Like clone, but a style-element value is replaced by the context's copy so the clone points
	 * into the cloned document; other values stay shared.
	 */
	public StyleValue clone(CloneContext context) {
		try {
			StyleValue clone = (StyleValue)super.clone();
			if (value instanceof IStyleElement) {
				clone.value = context.cloneObject((IStyleElement)value);
			}
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new InternalError();
		}
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof StyleValue)) {
			return false;
		}
		StyleValue peer = (StyleValue) obj;
		return DefaultComparator.equal(name, peer.name) && DefaultComparator.equal(value, peer.value) && inheritable == peer.inheritable;
	}

	public int hashCode() {
		// Built from the same three fields that equals compares, so equal values give equal hash
		// codes.
		int code = MathUtils.hashCode(name);
		code += 31 * code + MathUtils.hashCode(value);
		code += 31 * code + MathUtils.hashCode(inheritable);
		return code;
	}

}
