/*
 * A read-only RichView whose document holds one root section that takes its colors and font from
 * this component; callers replace what it shows through setContent. The constructor puts a
 * "display" style file, holding an "hr" color blended from the look-and-feel foreground and
 * background, at the front of the default chain. It keeps that style set in renderingStyles so
 * initFormStyles can extend it later. Subclasses can override uiName to change the UIManager key
 * prefix and createSectionView to supply their own root view.
 */
package org.jallerex.richDoc.swing;

import java.awt.Color;
import java.awt.Font;

import javax.swing.UIManager;

import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.Section;
import org.jallerex.richDoc.model.UserStylesSection;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.style.MutableStyle;
import org.jallerex.richDoc.style.MutableStyles;
import org.jallerex.richDoc.style.Style;
import org.jallerex.richDoc.style.StyleFile;
import org.jallerex.richDoc.style.StyleFileChain;
import org.jallerex.richDoc.style.StyleValue;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.SectionView;
import org.jallerex.utils.colors.ColorManager;

public class RichViewRendererBase extends RichView {

	protected Section rootSection;

	protected int formatWidth;

	protected SectionView sectionView;

	/**
	 * Prefix for the UIManager keys read in the constructor: "TextArea" gives
	 * "TextArea.foreground" and "TextArea.background". It is called from the constructor, so an
	 * override runs before any subclass fields are initialized.
	 */
	protected String uiName() {
		return "TextArea";
	}

	private MutableStyles renderingStyles;

	public MutableStyles getRenderingStyles() {
		return renderingStyles;
	}

	public RichViewRendererBase() {
		this(false);
	}
	
	public RichViewRendererBase(boolean fullWidth) {
		setEditable(false);
		StyleFileChain chain = getDefaultStyleChain();
		// The rule color comes from mixColors with weight 0.3 on the look-and-feel foreground and
		// background.
		MutableStyle hr = new MutableStyle("hr", new StyleValue("foreColor",
				ColorManager.mixColors(UIManager.getColor(uiName()
						+ ".foreground"), UIManager.getColor(uiName()
						+ ".background"), 0.3f), true));
		// The file goes at the front of the chain, and its MutableStyles stays reachable through
		// renderingStyles for later edits.
		chain.addFirst(new StyleFile(renderingStyles = new MutableStyles(
				"display",

				"common", hr)));
		setStyles(chain);
		setBackground(UIManager.getColor(uiName() + ".background"));
		setForeground(UIManager.getColor(uiName() + ".foreground"));

		Document doc = Document.createNew(false);

		// Colors and font are read from this component on every call, so later setForeground,
		// setBackground or setFont calls reach the section without rebuilding it.
		rootSection = new UserStylesSection("section", fullWidth) {

			@Override
			public Color getForeground() {
				return RichViewRendererBase.this.getForeground();
			}

			@Override
			public Color getBackground() {
				return RichViewRendererBase.this.getBackground();
			}

			@Override
			public Font getSectionFont() {
				return RichViewRendererBase.this.getFont();
			}

			@Override
			public SectionView createView(ICompoundViewElement parent,
					IStyles styles) {
				// Subclasses get the first chance to build the view. A null result falls back to
				// the default view, and either result is kept in sectionView.
				sectionView = RichViewRendererBase.this.createSectionView(this,
						parent, styles);
				if (sectionView == null) {
					sectionView = super.createView(parent, styles);
				}
				return sectionView;
			}

		};

		doc.addChild(rootSection);
		setDocument(doc);

	}

	/**
	 * Returning null here makes the root section use its default view.
	 */
	protected SectionView createSectionView(UserStylesSection section,
			ICompoundViewElement parent, IStyles styles) {
		return null;
	}

	public Section getRootSection() {
		return rootSection;
	}

	/**
	 * Clears the root section, then hands the children of section to moveChildrenTo with the root
	 * as target. The passed section itself is never added.
	 */
	public void setContent(Section section) {
		rootSection.removeAllChildren();
		section.moveChildrenTo(rootSection);
	}

	/**
	 * Restyles the view as a form. It uses the control background, makes table borders match it,
	 * and adds boxed "input" variants of td.p, page and p that are built from one StyleValue
	 * array.
	 */
	public void initFormStyles() {

		Color background = UIManager.getColor("control");
		setBackground(background);
		MutableStyles styles = getRenderingStyles();

		styles.put(new MutableStyle("table", new StyleValue("borderColor",
				background)));
		// Shared left indent, in the same units as the other style margins, for input paragraphs
		// and for p and pre inside page#input.
		float marginLeft = 0.3f;

		StyleValue[] styleValues = {
				new StyleValue("backColor", UIManager
						.getColor("TextField.background")),
				new StyleValue("borderWidth", 0.1f, false),
				new StyleValue("borderColor", UIManager
						.getColor("TextField.shadow")),
				new StyleValue("marginTop", 0.2f, false),
				new StyleValue("marginBottom", 0.2f, false) };
		styles.put(new MutableStyle("td.p#input", "td.p", styleValues));

		styles.put(new MutableStyle("td", new StyleValue("marginTop", 0.3f, false)));

		styles.put(new MutableStyle("page#input", "page", styleValues));

		styles.put(new MutableStyle("p#input", "p", styleValues));


		styles.put(new MutableStyle("page#input.p", "p", new StyleValue(
				"marginLeft", marginLeft, false)));
		styles.put(new MutableStyle("page#input.pre", "pre", new StyleValue(
				"marginLeft", marginLeft, false)));
		
		styles.get("p#input").putValue(new StyleValue("marginLeft", marginLeft, false));
		styles.get("td.p#input").putValue(new StyleValue("minWidth",30f, false));
		
		// Runs after the edits to renderingStyles. The print style p#desc is then added to the
		// print category on top of its own p style, with italic turned on.
		resetStyleChain();

		IStyles printStyles = getStyles(StyleCategory.PRINT);
		printStyles.add(new Style("p#desc", printStyles.get("p"), 
				new StyleValue("italic", true)));
		
	}
}
