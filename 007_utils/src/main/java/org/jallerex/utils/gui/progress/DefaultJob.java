/*
 * A progress job with a size, work done and weight, which may hold sub jobs. Leaf jobs get a size
 * and weight. Composite ones either wrap given jobs, setting each one's parent to this, or build
 * one leaf per size, pairing sizes and weights by index.
 */
package org.jallerex.utils.gui.progress;

import java.util.ArrayList;

import org.jallerex.utils.lang.ArrayUtils;

public class DefaultJob implements Job {

	private long size;

	private long workDone;

	private double weight = 1;

	private ArrayList<Job> jobs = null;
	
	private Job parent;

	public DefaultJob(long size) {
		this(size, 1);
	}

	public DefaultJob(Job... jobs) {
		this.jobs = new ArrayList<Job>(jobs.length);
		for (int i = 0; i < jobs.length; i++) {
			this.jobs.add(jobs[i]);
			jobs[i].setParent(this);
		}
	}

	public DefaultJob(long size, double weight) {
		this.size = size;
		this.weight = weight;
	}

	public DefaultJob(long size, double weight, Job parent) {
		this.size = size;
		this.weight = weight;
		this.parent = parent;
	}

	public DefaultJob(long... sizes) {
		this(sizes, ArrayUtils.createDoubleSeries(1, 0, sizes.length));
	}

	/**
	 * Throws IllegalArgumentException when the lengths differ. Each leaf gets this as its parent
	 * through the three-argument constructor.
	 */
	public DefaultJob(long sizes[], double weights[]) {
		if (sizes.length != weights.length) {
			throw new IllegalArgumentException("sizes.length != weights.length");
		}
		this.jobs = new ArrayList<Job>(sizes.length);

		for (int i = 0; i < sizes.length; i++) {
			jobs.add(new DefaultJob(sizes[i], weights[i], this));
		}
	}

	public Job[] getSubJobs() {
		// A leaf returns an empty array, never null. toArray builds a new array each call, so
		// callers cannot change the list through it.
		return jobs != null ? jobs.toArray(new Job[jobs.size()]) : new Job[0];
	}

	public double getWeight() {
		return weight;
	}

	public long getSize() {
		return size;
	}

	public long getWorkDone() {
		return workDone;
	}

	public void setWorkDone(long value) {
		workDone = value;
	}

	public void setSize(long value) {
		size = value;
	}

	public Job getParent() {
		return parent;
	}

	public void setWeight(double value) {
		weight = value;
	}

	public void setParent(Job job) {
		parent = job;
	}

}
