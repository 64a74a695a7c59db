package org.jallerex.utils.swing;

import javax.swing.Action;
import javax.swing.JRadioButtonMenuItem;

/**
 * Для корректной работы требует наличия MyAbstractAction в Action, а там и в нем - переопределения метода isSelected().
 */
public class MyCheckBoxMenuItem extends JRadioButtonMenuItem{

	public MyCheckBoxMenuItem(Action action){
		super(action);
	}
		
	/**
	 * The check always comes from the action, not the button model. With any other action the item
	 * shows unchecked, whatever is clicked.
	 */
	@Override
	public boolean isSelected() {			
		Action action = getAction();
		if(action instanceof MyAbstractAction)
			return ((MyAbstractAction)action).isSelected();
		return false;
	}
}
