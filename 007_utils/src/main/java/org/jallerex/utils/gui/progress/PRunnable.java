/*
 * Runnable whose run calls innerRun and hands any Throwable, errors included, to
 * ProgressDialog.reportException along with the given component.
 */
package org.jallerex.utils.gui.progress;

import java.awt.Component;

public abstract class PRunnable implements Runnable {
	
	private Component parent;
	
	public PRunnable(Component parent) {
		this.parent = parent;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		try {
			innerRun();
		} catch (Throwable e) {
			ProgressDialog.reportException(parent, e);
		}
	}

	public abstract void innerRun() throws Throwable;

}
