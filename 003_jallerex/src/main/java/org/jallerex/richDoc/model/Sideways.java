/*
 * Sideways is a compound content element with the fixed tag "sideways" that can hold any content
 * children. XmlHandler creates it while an XML document is read, and createNew builds one from
 * given content. HTML output goes through writeHtmlImage, and editing goes through a SidewaysView.
 */
package org.jallerex.richDoc.model;

import java.io.IOException;
import java.util.Locale;

import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.richDoc.view.SidewaysView;
import org.xml.sax.Attributes;

/**
 * A compound element that can be rotated (sideways).
 */
public class Sideways extends CompoundContentElement<IContentElement> {

    public Sideways() {
        super("sideways");
    }

    public Sideways(String clazz, String id) {
        super("sideways", clazz, id);
    }

    public static class XmlHandler extends XmlHandlerBase {
        
    	public XmlHandler(DocumentBuildContext context, IStyleElement parent, String tagName, Attributes attributes) {
            super(context, tagName, attributes, (ICompoundContentElement) parent);
        }

        /**
         * Creates the Sideways element read by this handler.
         */
        @Override
		protected ContentElement createElement(String tagName, String clazz, String id, String userId, Locale locale) {
        	// Only clazz and id reach the new element. tagName, userId and locale are dropped,
        	// because the constructor always uses the tag "sideways".
        	return new Sideways(clazz, id);
        }
    }

    @Override
    public void writeHtml(WriteHtmlContext context) throws IOException {
    	writeHtmlImage(context, this);
    }

    @Override
    public IViewElement createView(ICompoundViewElement parent, IStyles styles) {
    	return new SidewaysView(this, parent, styles);
    }

	public static Sideways createNew(IContentElement... content) {
		Sideways s = new Sideways();
		// Children are inserted from index 0 in the order given, so an empty call leaves the
		// element with no children.
		s.addChildren(content, 0);
		return s;
	}

	/**
	 * Needs at least one child, because getChild(0) is called without a check.
	 */
	@Override
	public void copySelectionAsText(StringBuilder buffer, int width) {
		// only the first child is copied
		getChild(0).copySelectionAsText(buffer, width);
	}
}
