/*
 * Models a named math symbol as a glyph whose text is the symbol's name. The name drives all
 * non-view behaviour. It keys TEXT_REPRESENTATION for text and HTML output, and when it starts
 * with a letter it also names the icon file.
 */
package org.jallerex.richDoc.math.model;

import java.util.Hashtable;
import java.util.Locale;

import javax.swing.Icon;

import org.jallerex.richDoc.math.view.InlineMathView;
import org.jallerex.richDoc.math.view.SymbolBoxView;
import org.jallerex.richDoc.model.ContentElement;
import org.jallerex.richDoc.model.DocumentBuildContext;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.lang.StringUtils;
import org.xml.sax.Attributes;

public class SymbolBox extends GlyphBox {


	public SymbolBox() {
		super("sym");
	}
	
	public static class XmlHandler extends GlyphBox.XmlHandler {

		public XmlHandler(DocumentBuildContext context, IStyleElement parent,
				String tagName, Attributes attributes) {
			super(context, parent, tagName, attributes);
		}
		
		@Override
		protected ContentElement createElement(String tagName, String clazz,
				String id, String userId, Locale locale) {
			return new SymbolBox();
		}}

	public static SymbolBox createNew(String text) {
		SymbolBox box = new SymbolBox();
		// The name is stored as StringUtils.removeHead leaves it when given a backslash. The table
		// and icon lookups compare against that stored form.
		box.text = StringUtils.removeHead(text,"\\");
		return box;
	}
	
	@Override
	public IViewElement createView(ICompoundViewElement parent, IStyles styles) {
		return new SymbolBoxView(this,parent, styles);
	}
	
	/**
	 * Maps a symbol name to its plain-text replacement. Only surd, mapped to v, has a text form.
	 */
	private static final Hashtable<String, String> TEXT_REPRESENTATION = 
		CollectionUtils.constructHashtable(new String[]{"surd"}, new String[]{"v"});
	
	@Override
	public boolean hasTextRepresentation() {
		return TEXT_REPRESENTATION.containsKey(text);
	}
	
	@Override
	public void copySelectionAsText(StringBuilder buffer, int width) {
		// Relies on text being a key of the table, which hasTextRepresentation checks. For surd
		// this appends v.
		buffer.append(TEXT_REPRESENTATION.get(text));
	}
	
	@Override
	public Icon getIcon() {
		// Only names beginning with a letter get an icon, loaded as the name plus .png next to
		// InlineMathView; for example, surd gives surd.png.
		return Character.isLetter(text.charAt(0)) ? 
				ResourceManager.getIcon(text + ".png",InlineMathView.class) : null;
	}
	
	@Override
	public boolean hasHtmlRepresentation() {
		return hasTextRepresentation();
	}
}
