/*
 * Walks a job tree from the root, or from its first sub job when the root has size zero and has
 * sub jobs. nextJob advances the current job and notifies listeners.
 */
package org.jallerex.utils.gui.progress;

public class DefaultJobModel extends AbstractJobModel {

	private Job currentJob;

	private Job rootJob;

	public DefaultJobModel(Job root) {
		this.rootJob = root;
		currentJob = root.getSize() == 0 && root.getSubJobs().length > 0 ? root.getSubJobs()[0] : root;
	}

	public Job getRootJob() {
		return rootJob;
	}

	public Job getCurrentJob() {
		return currentJob;
	}

	public void setCurrentJob(Job job) {
		currentJob = job;
	}

	public void nextJob() {
		currentJob = nextJob(currentJob);
		fireProgressChanged();
	}
}
