/*
 * Provides base Swing actions that set name, icon, tooltip and accelerator in their constructors.
 * A localized form looks up the name and tooltip through a MyLocalizable and loads the icon as a
 * resource next to its class. In that form the icon and the tooltip are optional, while the name
 * lookup has no fallback. isSelected gives false unless a subclass overrides it, and
 * MyCheckBoxMenuItem reads it.
 */
package org.jallerex.utils.swing;

import java.io.FileNotFoundException;
import java.util.MissingResourceException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;

import org.jallerex.utils.i18n.MyLocalizable;
import org.jallerex.utils.lang.ResourceManager;

public abstract class MyAbstractAction extends AbstractAction{

	public MyAbstractAction(Icon icon) {
		super(null, icon);
	}

	public MyAbstractAction(String name, Icon icon, String toolTipText) {
		super(null, icon);
        putValue(Action.NAME, name);
        putValue(Action.SHORT_DESCRIPTION, toolTipText);
	}

	public MyAbstractAction(String name, Icon icon) {
		super(name, icon);
	}

	public MyAbstractAction(String name, String toolTipText) {
        putValue(Action.NAME, name);
        putValue(Action.SHORT_DESCRIPTION, toolTipText);
	}

	public MyAbstractAction(String name, KeyStroke key) {
		super(name);
        putValue(Action.ACCELERATOR_KEY,key);
	}

	public MyAbstractAction(String name, Icon icon, KeyStroke key) {
		super(name, icon);
		putValue(Action.ACCELERATOR_KEY,key);
	}

	public MyAbstractAction(Icon icon, String tooltip) {
		super(null, icon);
        putValue(Action.SHORT_DESCRIPTION, tooltip);
	}

	/**
	 * Главный конструктор. Берет иконку по заданному ключу в текущем пакете
	 * @param key
	 * @param ml
	 */
	public MyAbstractAction(String key, MyLocalizable ml) {
		super((String)null);
		try{
			// The icon is key + ".png" next to ml.getClazz(); an error whose cause is
			// FileNotFoundException is dropped, so the action may have no icon, and any other
			// error is rethrown.
			putValue(SMALL_ICON, ResourceManager.getIcon(key+".png",ml.getClazz()));
		}catch(RuntimeException e){
			if(!(e.getCause() instanceof FileNotFoundException))
				throw e;
		}

		// Unlike the hint below, a failure of this lookup is not caught.
		putValue(NAME, ml.s(key));

		try{
			putValue(SHORT_DESCRIPTION, ml.s(key+"Hint"));
		}catch(MissingResourceException mre){
			// хинта нет, ну и фиг с ним
		}
	}

	public MyAbstractAction(String key, Class clazz) {
	}

	/**
	 * Главный конструктор. Берет иконку по заданному ключу в текущем пакете
	 * @param key
	 * @param ml
	 */
	public MyAbstractAction(String key, MyLocalizable ml, Object...args) {
		super((String)null);
		try{
			putValue(SMALL_ICON, ResourceManager.safeGetIcon(key+".png",ml.getClazz()));
		}catch(RuntimeException e){
			if(!(e.getCause() instanceof FileNotFoundException))
				throw e;
		}

		// args go only to the name lookup; the hint lookup gets none.
		putValue(NAME, ml.s(key,args));

		try{
			putValue(SHORT_DESCRIPTION, ml.s(key+"Hint"));
		}catch(MissingResourceException mre){
			// хинта нет, ну и фиг с ним
		}
	}

	public MyAbstractAction(String name) {
		super(name);
	}

	public boolean isSelected() {
		return false;
	}
}
