/*
 * run measures free memory around object creation through createObject, which subclasses
 * implement. It reports the cost of the first object and the average cost of eight further ones,
 * each measurement after a GC request.
 */
package org.jallerex.utils.bench;

import org.jallerex.utils.lang.RuntimeUtils;

public abstract class MemoryBenchmark {

	private static final int COUNT = 8;

	public MemBenchmarkResult run() {
		// warm up
		System.gc();
		// Allocated before the baseline so the array itself is not charged to the objects, and it
		// keeps them reachable across the final GC.
		Object[] next = new Object[COUNT];
		System.gc();
		RuntimeUtils.getFreeMemory();
		System.gc();
		long base = RuntimeUtils.getFreeMemory(); // includes all the machinery around

		createObject(); // warm up

		System.gc();
		long afterFirst = RuntimeUtils.getFreeMemory();
		for (int i = 0; i < COUNT; i++) {
			next[i] = createObject();
		}
		System.gc();
		long afterNext = RuntimeUtils.getFreeMemory();
		// The first value includes one-time costs; the second is the average, e.g. 1600 bytes over
		// 8 objects gives 200.
		return new MemBenchmarkResult(base - afterFirst, (afterFirst - afterNext) / COUNT, getClass()); 
	}

	protected abstract Object createObject();

}
