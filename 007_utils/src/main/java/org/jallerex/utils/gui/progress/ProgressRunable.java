/*
 * Work body that doLengthyOperationDlg runs, given the dialog to report progress through.
 */
package org.jallerex.utils.gui.progress;

public interface ProgressRunable<T extends Throwable>
{
	public void run(ProgressDialog dialog) throws T;
}
