/*
 * Space is one inline space character whose breakable flag picks its form in every output.
 * Breakable spaces come out as " ", and non-breaking ones as U+00A0 in XML and copied text, as the
 * nbsp entity in HTML, and with their own icon. It always counts as white space.
 */
package org.jallerex.richDoc.model;

import javax.swing.Icon;

import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.richDoc.view.SpaceView;
import org.jallerex.utils.lang.ResourceManager;

/**
 * A character representing breaking space (SPACE) or non-breaking space (NB-SPACE).
 */
public class Space extends ContentElement implements IInlineElement {
    
	/**
	 * True for an ordinary space, false for a non-breaking one. setBreakable can change it after
	 * construction.
	 */
	private boolean breakable;

    public Space(boolean breakable) {
        this.breakable = breakable;
    }

    public Space(IStyleElement styleParent, boolean breakable) {
    	// A style parent that is itself a content element is not stored here, so styleParent keeps
    	// whatever value it had before this constructor ran.
    	if (!(styleParent instanceof IContentElement))
    		this.styleParent = styleParent;
        this.breakable = breakable;
    }
    
    @Override
    public boolean isBreakable() {
        return breakable;
    }

    public void setBreakable(boolean breakable) {
        this.breakable = breakable;
    }

    @Override
    public void writeXml(WriteXmlContext context) {
    	// Nothing is written unless auto text or uneditable content is being written, or the style
    	// parent allows editing of its children. In that last case getStyleParent() must not be
    	// null.
    	if (context.writeAutoText() || context.isWriteUneditable() || getStyleParent().areChildrenEditable())
    		context.getWriter().writeString(breakable? " ": "\u00A0");       
    }

    @Override
    public void writeHtml(WriteHtmlContext context) {
    	// When the element's class is hidden in this HTML context, no character is written at all.
    	if (!context.isHiddenClass(getClazz())) {
            if (breakable)
                context.getWriter().writeString(" ");
            else
                context.getWriter().writeEntityRef("nbsp");
    	}
    }

    @Override
    public Icon getIcon() {
        return ResourceManager.getIcon(isBreakable()? "space.png": "nbSpace.png", Space.class);
    }

    @Override
    public IViewElement createView(ICompoundViewElement parent, IStyles styles) {
    	return new SpaceView(this, parent, styles);
    }

    @Override
    public Space clone(CloneContext context) {
    	return (Space) super.clone(context);
    }
    
    /**
     * Gives false for null or any element that is not a Space.
     */
    public static boolean isBreakableSpace(IInlineElement child) {
    	return child instanceof Space && ((Space) child).isBreakable();
    }
    
    @Override
    public String toString() {
    	// Gives a plain space even for a non-breaking Space, unlike copySelectionAsText, which
    	// keeps U+00A0.
    	return " ";
    }

	@Override
	public void copySelectionAsText(StringBuilder buffer, int width) {
		buffer.append(isBreakable()? " ": "\u00A0");
	}

	@Override
	public boolean isWhite() {
		return true;
	}
}
