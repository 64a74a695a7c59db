/*
 * Callbacks from a job model; AbstractJobModel fires only progressChanged.
 */
package org.jallerex.utils.gui.progress;

public interface JobModelListener {

	public void modelChanged(JobModel model);

	public void progressChanged(JobModel model);
}
