package org.jallerex.utils.misc.textEditor;

/**
 * Operations an editor controller offers: caret and anchor, the model, moving by lines or pages,
 * character size, visible line count and editability.
 */
public interface ControllerInterface {

	public abstract Caret getCaret();

	public abstract Caret getAnchor();

	public abstract void setCaret(Caret caret, boolean dragging);

	public abstract void setAnchor(Caret caret);

	public abstract TextEditorModel getModel();
	
	public abstract void lineUpDown( boolean down, int pageSize );

	public abstract int getCharHeight();
	public abstract int getCharWidth();
	public abstract int getVisibleLinesCount();

	public abstract boolean isEditable();

}
