/*
 * Tracks a root job and the current job, and notifies registered listeners of changes.
 */
package org.jallerex.utils.gui.progress;

public interface JobModel {

	Job getRootJob();

	Job getCurrentJob();

	void nextJob();

	void setWorkDone(Job job, long value);

	void addListener(JobModelListener listener);

	void removeListener(JobModelListener listener);
}
