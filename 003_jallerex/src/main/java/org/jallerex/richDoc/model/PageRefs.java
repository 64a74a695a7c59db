package org.jallerex.richDoc.model;

import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.richDoc.view.PageRefsView;

/**
 * An inline element that contains list of references to numerous pages.
 * 
 */
public class PageRefs extends ContentElement implements IInlineElement {
	
	private String[] targets;

	/**
	 * Creates a page reference list containing references
	 * to given targets. 
	 * @param targets the targets to create reference to
	 */
	public PageRefs(String... targets) {
		// The array is stored as given and getTargets returns it. Called with no arguments, it is
		// empty and no target elements are written.
		this.targets = targets;
	}
	
	
	public boolean isBreakable() {
		return false;
	}

	
	/**
	 * The returned instance is whatever super.clone builds, so that step must yield a PageRefs for
	 * this cast to hold.
	 */
	@Override
	protected void writeXmlBody(WriteXmlContext context) {
		// Writes one "target" element per entry, in array order.
		for (String target : targets) {
			context.getWriter().writeElement("target", target);
		}
	}

	public IViewElement createView(ICompoundViewElement parent, IStyles styles) {
		return new PageRefsView( this, parent, styles);
	}


	public boolean areChildrenEditable() {
		return false;
	}
	
	
	public String[] getTargets() {
		return targets;
	}
	
	
	@Override
	public PageRefs clone(CloneContext context) {
		return (PageRefs) super.clone(context);
	}
}
