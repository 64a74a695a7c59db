/*
 * Carries the graphics and rich view that an action works with. It never reports printing, and it
 * gives "??" for every page number. With a null view, getRichView falls back to the toolbar's
 * current view, while isEditable returns false.
 */
package org.jallerex.richDoc.view;

import java.awt.Graphics2D;

import org.jallerex.richDoc.RichDocEditorToolbar;
import org.jallerex.richDoc.RichView;

public class ActionContext implements Cloneable, IMeasureContext {

	private Graphics2D graphics;

	private RichView richView;

	public ActionContext(Graphics2D graphics,
			RichView richView) {
		this.graphics = graphics;
		this.richView = richView;
	}

	public boolean isPrinting() {
		return false;
	}
	
	public final Graphics2D getGraphics() {
		return graphics;
	}

	public RichView getRichView() {
		if (richView != null) {
			return richView;
		}
		return RichDocEditorToolbar.getRichView();
	}

	public boolean isEditable() {
		return richView != null && richView.isEditable();
	}

	/**
	 * Object.clone makes a shallow copy, so the clone shares the same graphics and view.
	 */
	protected ActionContext clone() {
		try {
			return (ActionContext) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError();
		}
	}

	public String getPageNumber(String elementId) {
		return "??";
	}
}
