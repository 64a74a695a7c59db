/*
 * Runs subclass work from innerRun on a thread at minimum priority. When given a ProgressDialog,
 * it waits for the dialog to become visible, reports any failure other than InterruptException to
 * it, and disposes it when done. Without a dialog, failures are swallowed.
 */
package org.jallerex.utils.lang;

import org.jallerex.utils.gui.progress.InterruptException;
import org.jallerex.utils.gui.progress.ProgressDialog;

public class LowPriorityThread extends Thread
{
	protected ProgressDialog dialog;

	public LowPriorityThread()
	{
		setPriority(MIN_PRIORITY);
	}

	public LowPriorityThread(String title)
	{
		super(title);
		setPriority(MIN_PRIORITY);
	}
	
	public LowPriorityThread(ProgressDialog dialog)
	{
		super(dialog != null ? dialog.getTitle() : "Worker Thread");
		this.dialog = dialog;
		setPriority(MIN_PRIORITY);
	}

	public void run()
	{
		try
		{
			if (dialog != null)
				dialog.waitForVisible();
			innerRun();
		}
		catch (Throwable e)
		{
			// Unwrapping lets a wrapped InterruptException still count as a cancellation and not
			// be reported.
			Throwable e1 = Exceptions.unwrap(e);
			if (!(e1 instanceof InterruptException))
			{
				if (dialog != null)
					dialog.signalException(e1);
			}
		}
		finally
		{
			// Runs in finally so the dialog closes after success, cancellation or failure.
			if (dialog != null)
				dialog.dispose();
		}
	}

	protected void innerRun() throws Exception
	{
		
	}
}
