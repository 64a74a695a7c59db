/*
 * Base for job models: keeps the listener list, notifies listeners of progress, and offers a
 * static walk over a job tree. nextJob steps from a job to its next sibling, or back up to its
 * parent after the last sibling. A job with no parent yields null, which ends the walk.
 */
package org.jallerex.utils.gui.progress;

import java.util.ArrayList;

public abstract class AbstractJobModel implements JobModel {

	public static Job nextJob(Job curr) {
		Job parent = curr.getParent();
		if (parent == null) {
			return null;
		}
		Job[] subs = parent.getSubJobs();
		for (int i = 0; i < subs.length; i++) {
			if (subs[i] == curr) {
				if (i + 1 < subs.length) {
					return subs[i + 1];
				} else {
					return parent;
				}
			}
		}
		return parent;
	}

	private ArrayList<JobModelListener> listeners = new ArrayList<JobModelListener>();

	/**
	 * Snapshot used by fireProgressChanged and rebuilt lazily after each add or remove, so a
	 * listener that changes the list during notification does not disturb the loop in progress.
	 */
	private ArrayList<JobModelListener> listenersCopy;

	public void addListener(JobModelListener listener) {
		listenersCopy = null;
		listeners.add(listener);
	}

	public void removeListener(JobModelListener listener) {
		listenersCopy = null;
		listeners.remove(listener);
	}

	public void setWorkDone(Job job, long value) {
		job.setWorkDone(value);
		fireProgressChanged();
	}

	public void fireProgressChanged() {
		for (JobModelListener listener : getListenersCopy()) {
			listener.progressChanged(this);
		}
	}

	private ArrayList<JobModelListener> getListenersCopy() {
		if (listenersCopy == null) {
			listenersCopy = new ArrayList<JobModelListener>(listeners);
		}
		return listenersCopy;
	}

}
