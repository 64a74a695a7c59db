/*
 * Collects jobs under integer priorities and runs them in one pass. The TreeMap yields its
 * priority groups in ascending key order, so priority 0 runs before 5. run stops at the first job
 * that throws, while runChecked still runs every job and then rethrows only the first failure.
 */
package org.jallerex.utils.lang;

import java.util.ArrayList;
import java.util.TreeMap;

public class BatchManager<T extends Throwable> implements Runnable<T>
{

	TreeMap<Integer, ArrayList<Runnable>> jobs = new TreeMap<Integer, ArrayList<Runnable>>();

	public BatchManager()
	{
	}

	public void add(Runnable runnable, int priority)
	{
		CollectionUtils.addToArrayListMap(jobs, priority, runnable);
	}

	public void add(Runnable runnable)
	{
		add(runnable, 0);
	}

	@Override
	public void run() throws T
	{
		run(false);
	}
	
	public void runChecked() throws T
	{
		run(true);
	}

	public void run(boolean checked) throws T
	{
		if (checked)
			runImplChecked();
		else runImpl();
	}

	public void runImpl() throws T
	{
		for (Runnable<T> r : CollectionUtils.flattenArrayListIterables(this.jobs.values()))
			r.run();
	}

	public void runImplChecked() throws T
	{
		Throwable firstException = null;

		for (Runnable<T> r : CollectionUtils.flattenArrayListIterables(this.jobs.values()))
		{
			try
			{
				r.run();
			}
			catch (Throwable e)
			{
				if (firstException == null)
					firstException = e;
			}
		}
		if (firstException != null)
		{
			if (firstException instanceof Error)
				throw (Error) firstException;
			// Errors and runtime exceptions are rethrown as they are; anything else is cast to T
			// unchecked, and the JVM does not verify that cast.
			if (firstException instanceof RuntimeException)
				throw (RuntimeException) firstException;
			else
				throw (T) firstException;
		}
	}
}
