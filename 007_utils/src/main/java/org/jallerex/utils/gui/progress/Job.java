/*
 * A node in a progress tree with a parent link, sub jobs, weight, size and work done, all
 * settable.
 */
package org.jallerex.utils.gui.progress;

public interface Job {
	
	Job getParent();
	
	void setParent(Job job);
	
	Job[] getSubJobs();
	
	double getWeight();
	
	long getSize();
	
	long getWorkDone();
	
	void setWorkDone(long value);
	
	void setSize(long value);
	
	void setWeight(double value);
	
}
