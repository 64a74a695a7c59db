/*
 * Supplies Swing actions for action classes looked up by class name. A Bundle loaded from the
 * current directory yields the IAction instance for a name, and each instance is wrapped once per
 * component into a SwingAction. The wrappers are cached per component, so asking again for the
 * same action and component returns the same SwingAction. The constructor is private, so the
 * shared instance is obtained through getBundle.
 */
package org.jallerex.utils.actions;

import java.awt.Component;
import java.io.IOException;
import java.util.Hashtable;
import java.util.WeakHashMap;

import org.jallerex.utils.bundle.Bundle;
import org.jallerex.utils.io.DirectoryInputStreamFactory;

public class ActionsBundle {
	
	private static ActionsBundle actionsBundle;
	private Bundle bundle;
	
	/**
	 * Keys are held weakly, so a component's cache can be dropped once nothing else refers to the
	 * component; each value maps an action to its wrapper.
	 */
	private WeakHashMap<Component, Hashtable<IAction, SwingAction>> componentToActions;
	
	private ActionsBundle() {
		componentToActions = new WeakHashMap<Component, Hashtable<IAction, SwingAction>>();
		try {
			// A load failure is rethrown unchecked, so the first getBundle call fails with the
			// cause attached.
			bundle = new Bundle(new DirectoryInputStreamFactory("."), IAction.class);
		} catch (IOException e) {
			e.printStackTrace();
			Integer.valueOf(1);
			throw new RuntimeException("action bundle could not be loaded", e);
		}
	}
	
	public static ActionsBundle getBundle() {
		if(actionsBundle == null) {
			actionsBundle = new ActionsBundle();
		}
		return actionsBundle;
	}

	@SuppressWarnings("unchecked")
	public SwingAction getSwingActionByName(Class clazz, Component component) {
		return getSwingActionByName(clazz.getName(), component);		
	}
	
	@SuppressWarnings("unchecked")
	public SwingAction getSwingActionByName(String className, Component component) {
		// An unknown name yields null here and becomes a RuntimeException naming the class.
		IAction action = (IAction) bundle.getInstanceByName(className);
		if(action == null) 
			throw new RuntimeException("no action class " + className);
		SwingAction swingAction = getSwingAction(action, component);
		return swingAction;
	}

	public SwingAction getSwingAction(IAction action, Component component) {
		// Two-level lookup: the component's table is created on first use, then the wrapper, so
		// repeated calls share one instance.
		Hashtable<IAction,SwingAction> actionToSwingAction = componentToActions.get(component);
		if(actionToSwingAction == null) {
			actionToSwingAction = new Hashtable<IAction, SwingAction>();
			componentToActions.put(component, actionToSwingAction);
		}
		SwingAction swingAction = actionToSwingAction.get(action);
		if(swingAction == null) {
			swingAction = new SwingAction(action, component);
			actionToSwingAction.put(action, swingAction);
		}
		return swingAction;
	}
	
}
