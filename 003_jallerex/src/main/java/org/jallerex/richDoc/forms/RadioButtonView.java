package org.jallerex.richDoc.forms;

import java.awt.event.MouseEvent;

import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.view.ActionContext;
import org.jallerex.richDoc.view.IViewStyleElement;
import org.jallerex.richDoc.view.ParagraphFragmentView;
import org.jallerex.utils.geom.geom2d.Point;

/**
 * Turns a mouse click on a radio button's view into a selection on its model. A click always
 * selects the button and never clears it, so clicking a button that is already selected leaves it
 * as it is. Returns true in every case.
 */
public class RadioButtonView extends ParagraphFragmentView {

	public RadioButtonView(IStyleElement modelElement,
			IViewStyleElement styleParent, IStyles styles) {
		super(modelElement, styleParent, styles);
	}

	@Override
	public RadioButton getModel() {
		return (RadioButton) super.getModel();
	}
	
	public boolean processMouseClick(Point point, MouseEvent event, ActionContext context) {
		getModel().setSelected(true);
		return true;
	}
}
