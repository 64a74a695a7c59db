/*
 * Models a radio button inside a paragraph and keeps only one button per name selected across the
 * document's root section. When it is read from XML, the handler fills its fields and adds a
 * circle icon, a space and the parsed label text to the paragraph, with the button as their style
 * parent. openXml writes the same attributes back out.
 */
package org.jallerex.richDoc.forms;

import java.util.Locale;

import org.jallerex.richDoc.model.DocumentBuildContext;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.richDoc.model.ParagraphFragment;
import org.jallerex.richDoc.model.Space;
import org.jallerex.richDoc.model.WriteXmlContext;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.IViewStyleElement;
import org.jallerex.utils.algorithms.DefaultComparator;
import org.xml.sax.Attributes;

public class RadioButton extends ParagraphFragment {

	/**
	 * Label text; it stays null with the tag-name constructor until XmlHandler sets it.
	 */
	private String text;
	public boolean selected;
	public String name;
	public String value;

	public RadioButton(String tagName, String clazz, IStyleElement parent) {
		super(tagName, clazz, parent);
	}

	public RadioButton(String text, IStyleElement parent) {
		super("radioButton", parent);
		this.text = text;
	}

	public boolean isSelected() {
		return selected;
	}


	/**
	 * Selecting a button clears every other RadioButton in the root section whose name
	 * DefaultComparator considers equal. Those calls pass false, so the loop never runs again
	 * inside them. A content-changed event fires for each button whose state is set.
	 */
	public void setSelected(boolean selected) {
		this.selected = selected;
		if (selected)
			for (IStyleElement e : getDocument().getRootSection()
					.getStyleElements())
				if (e != this && e instanceof RadioButton
						&& DefaultComparator.equal(getName(), ((RadioButton) e)
								.getName()))
					((RadioButton) e).setSelected(false);
		fireContentChanged();
	}

	public static class XmlHandler extends ParagraphFragment.XmlHandler {

		public XmlHandler(DocumentBuildContext context, IStyleElement parent,
				String tagName, Attributes attributes) {
			super(context, parent, tagName, attributes);
			// Assumes the base handler made the fragment through createFragment, so it is a
			// RadioButton.
			RadioButton widget = (RadioButton) fragment;
			Paragraph para = getParagraph(fragment);
			widget.text = attributes.getValue("text");
			widget.selected = "true".equals(attributes.getValue("selected"));
			widget.name = attributes.getValue("name");
			widget.value = attributes.getValue("value");
			// The icon's style parent is the widget, so WidgetIconType.RADIO can reach this
			// button's selected state when drawing.
			para.addChild(new WidgetIcon(WidgetIconType.RADIO, widget));
			para.addChild(new Space(widget, false));
			para.parseLine(widget.text, widget);
		}

		protected ParagraphFragment createFragment(IStyleElement parent,
				String tagName, String classTag, String id, String userId,
				Locale locale) {
			return new RadioButton(tagName, null, parent);
		}
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	@Override
	public void openXml(WriteXmlContext context) {
		super.openXml(context);
		context.getWriter().writeAttrs(new String[] {
				"text", text, "name", name, "value", value,
				"selected", selected ? "true" : null });
	}

	public String getString() {
		return text;
	}

	@Override
	public boolean areChildrenEditable() {
		return false;
	}

	public IViewStyleElement createView(IViewStyleElement parent, IStyles styles) {
		return new RadioButtonView(this, parent, styles);
	}
}
