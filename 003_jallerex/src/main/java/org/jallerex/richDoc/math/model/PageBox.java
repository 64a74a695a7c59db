/*
 * Page-level math container whose children are Rows. It is built on PageBase and parsed with the
 * page XML handler, except that createElement returns a PageBox. createEmpty makes one tagged
 * "mpage" with no class or id. It is drawn by PageBoxView and reports neither an HTML nor a text
 * form.
 */
package org.jallerex.richDoc.math.model;

import java.util.Locale;

import org.jallerex.richDoc.math.view.PageBoxView;
import org.jallerex.richDoc.model.ContentElement;
import org.jallerex.richDoc.model.DocumentBuildContext;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.model.Page;
import org.jallerex.richDoc.model.PageBase;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IViewElement;
import org.xml.sax.Attributes;

public class PageBox extends PageBase<Row> implements IMathBox {

	public PageBox(String tagName, String clazz, String id) {
		super(tagName, clazz, id);
	}

	public static class XmlHandler extends Page.XmlHandler {

		public XmlHandler(DocumentBuildContext _context,
				IStyleElement _parent,
				String _xmlElement,
				Attributes _attrs) {
			super(_context, _parent, _xmlElement, _attrs);
		}

		@Override
		protected ContentElement createElement(
				String tagName,
				String clazz,
				String id,
				String userId,
				Locale locale) {
			// Passes the parsed tag, class and id through; user id and locale are dropped.
			return new PageBox(tagName, clazz, id);
		}

	}

	public static PageBox createEmpty() {
		return new PageBox("mpage", null, null);
	}

	public boolean hasHtmlRepresentation() {
		return false;
	}

	@Override
	public boolean hasTextRepresentation() {
		return false;
	}

	@Override
	public IViewElement createView(ICompoundViewElement parent, IStyles ruleStore) {
		return new PageBoxView(this, parent, ruleStore);
	}

}
