/*
 * Adapts an IAction to a Swing Action. The constructor copies title, accelerator, icon and tooltip
 * into the action's properties, and actionPerformed calls run with the component the action was
 * made for.
 */
package org.jallerex.utils.actions;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.lang.ref.WeakReference;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class SwingAction extends AbstractAction {

    /**
     * Held weakly so the action does not keep its component alive; once the component is
     * collected, performing the action does nothing.
     */
    private WeakReference<Component> component;
	private IAction inner;
	/**
	 * Only stored and returned here.
	 */
	private boolean checked;


    public SwingAction(IAction inner, Component component) {
		this.inner = inner;
		this.component = new WeakReference<Component>(component);
		
		putValue(Action.NAME, inner.getTitle());
		putValue(Action.ACCELERATOR_KEY, inner.getAcc());
		putValue(Action.SMALL_ICON, inner.getIcon());
		putValue(Action.SHORT_DESCRIPTION, inner.getTooltipText());
    }

    @Override
    public void actionPerformed(ActionEvent e) {
    	Component component = getComponent();
        if(component != null) {
            inner.run(component);
        }
    }
    
	private Component getComponent() {
		return component.get();
	}

	
	public void setChecked(boolean checked) {
		this.checked = checked;
	}
	
	public boolean isChecked() {
		return checked;
	}
}
