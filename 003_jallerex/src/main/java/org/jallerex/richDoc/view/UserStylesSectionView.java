/*
 * A section view whose look comes from its UserStylesSection model before the inherited style
 * tree. getFont takes the model's section font or falls back to the look-and-feel label font.
 * getStyleValue, getAccumulatedFloatStyleValue and getFontSize derive font name, size, bold and
 * italic from that resolved font. Colours come from the model and fall back to the superclass
 * lookup. Full-width layout for the section and its children follows the model's flag.
 */
package org.jallerex.richDoc.view;

import java.awt.Color;
import java.awt.Font;

import javax.swing.UIManager;

import org.jallerex.richDoc.model.Section;
import org.jallerex.richDoc.model.UserStylesSection;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.lang.FontFamily;

public class UserStylesSectionView extends SectionView {

	public UserStylesSectionView(Section contentElement, ICompoundViewElement parent, IStyles styles) {
		super(contentElement, parent, styles);
	}

	@Override
	public boolean childrenAreFullWidth() {
		return getModel().isFullWidth();
	}

	@Override
	public boolean isFullWidth(IMeasureContext context) {
		return getModel().isFullWidth();
	}

	@Override
	public UserStylesSection getModel() {
		return (UserStylesSection) super.getModel();
	}

	@Override
	public Font getFont(IMeasureContext context) {
		Font font = getModel().getSectionFont();
		return font != null ? font : UIManager.getFont("Label.font");
	}

	@Override
	public Object getStyleValue(String name, IMeasureContext context) {
		// The font name is answered as a FontFamily; the superclass lookup is used only when no
		// font resolves.
		if (name.equals("fontName")) {
			Font sectionFont = getFont(context);
			return sectionFont != null ? new FontFamily(sectionFont.getName()) : super.getStyleValue(name, context);
		}

		if (name.equals("foreColor")) {
			Color foreground = getModel().getForeground();
			return foreground != null ? foreground : super.getStyleValue(name, context);
		}

		// Bold and italic are read straight from the resolved font, with no superclass fallback.
		if (name.equals("bold")) {
			Font sectionFont = getFont(context);
			return sectionFont.isBold();
		}

		if (name.equals("italic")) {
			Font sectionFont = getFont(context);
			return sectionFont.isItalic();
		}
		if (name.equals("backColor")) {
			Color background = getModel().getBackground();
			return background != null ? background : super.getStyleValue(name, context);
		}
		return super.getStyleValue(name, context);
	}

	@Override
	public boolean isStyleInheritable(String name) {
		// The five names answered specially in getStyleValue count as inheritable here, on top of
		// any the superclass accepts.
		return ArrayUtils.contains(name, new String[] { "fontName", "foreColor", "backColor", "bold", "italic" })
				|| super.isStyleInheritable(name);
	}

	@Override
	public Float getAccumulatedFloatStyleValue(String name, IMeasureContext context) {
		// The size is the resolved font's point size as a float, for example 12.0 for a 12-point
		// font, in place of the superclass's accumulated value.
		if (name.equals("fontSize")) {
			Font sectionFont = getFont(context);
			return sectionFont != null ? sectionFont.getSize2D() : super.getAccumulatedFloatStyleValue(name, context);
		}

		return super.getAccumulatedFloatStyleValue(name, context);
	}

	@Override
	public float getFontSize(IMeasureContext context) {
		return getFont(context).getSize2D();
	}

}
