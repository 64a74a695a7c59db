/*
 * Holds the class, ids and style read from a clip's geometry element and acts as the style parent
 * for the children read inside it, while those children stay in the DrawingClip's own child list.
 * Its handler builds the fragment, stores it in the clip's geometry field and keeps the clip as
 * the element that receives children. After each nested child finishes, the handler gives the
 * clip's most recently added child the fragment as its style parent.
 */
package org.jallerex.richDoc.drawing.model;

import java.util.List;
import java.util.Locale;

import org.jallerex.richDoc.drawing.view.DrawingClipGeometryView;
import org.jallerex.richDoc.model.CloneContext;
import org.jallerex.richDoc.model.ContentElement;
import org.jallerex.richDoc.model.DocumentBuildContext;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.model.StyleElement;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.IViewStyleElement;
import org.jallerex.utils.lang.StringUtils;
import org.xml.sax.Attributes;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class DrawingClipGeometry extends StyleElement {
	public DrawingClipGeometry(String tagName, String clazz, String id,
			String userId, IStyleElement parent) {
		super(tagName, clazz, id, userId, parent);
	}
	
	public static class XmlHandler extends ContentElement.XmlHandlerBase {
		protected DrawingClipGeometry fragment;

		public XmlHandler(DocumentBuildContext context, IStyleElement parent,
				String tagName, Attributes attributes) 
		{
			super(context, tagName, attributes);
			String locale = attributes.getValue("language");			
			// The language attribute becomes a Locale when present and null otherwise;
			// createFragment does not use it.
			fragment = createFragment(parent, tagName, attributes.getValue("class"), attributes.getValue("id"),
					attributes.getValue("userId"), locale != null ? StringUtils.getLocale(locale) : null);
			// Children read inside geometry are added to the clip itself; the parent must be a
			// DrawingClip or the cast below fails.
			element = (ContentElement)parent;
			((DrawingClip)parent).geometry = fragment;
		}
		
		protected DrawingClipGeometry createFragment(IStyleElement parent,
				String tagName, String clazz, String id, String userId,
				Locale locale) 
		{
			return new DrawingClipGeometry(tagName, clazz, id, userId, parent);
		}

		@Override
		protected StyleElement getStyleElement() {
			return fragment;
		}
		
		// the child just read belongs to the geometry, so it takes the geometry as style parent
		@Override
		public void endChildElement(String tagName) {
			// Depends on the finished child being the last one the clip added; the fragment's
			// style parent is the clip given to the constructor.
			List<IDrawingElement> children = ((DrawingClip)fragment.getStyleParent()).getChildren();
			children.get(children.size() - 1).setStyleParent(fragment, false);
		}
		
		protected IStyleElement getStyleParent() {
			return fragment;
		}
	}
	
	@Override
	public IViewStyleElement createView(IViewStyleElement parent, IStyles styles) {
		return new DrawingClipGeometryView(this, parent, styles);
	}
	
	@Override
	public DrawingClipGeometry clone(CloneContext context) {
		DrawingClipGeometry clone = (DrawingClipGeometry)super.clone(context);
		return clone;
	}
}
