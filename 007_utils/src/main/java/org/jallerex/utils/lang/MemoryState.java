/*
 * Takes a snapshot of the JVM's memory figures right after requesting garbage collection.
 * printMemoryDifference measures a drop between two snapshots and returns the new one, so calls
 * can be chained.
 */
package org.jallerex.utils.lang;

import org.jallerex.utils.text.Format;

public class MemoryState
{
	private long maxMemory;
	private long totalMemory;
	private long freeMemory;

	private final static Runtime runtime = Runtime.getRuntime();

	public MemoryState()
	{
		System.gc();
		maxMemory = runtime.maxMemory();
		totalMemory = runtime.totalMemory();
		freeMemory = runtime.freeMemory();
	}

	public long getMaxMemory()
	{
		return maxMemory;
	}

	public long getTotalMemory()
	{
		return totalMemory;
	}

	public long getFreeMemory()
	{
		return freeMemory;
	}

	public long getAvailableMemory()
	{
		// Free space in the current heap plus headroom not yet claimed: max 1024, total 256, free
		// 100 gives 868.
		return maxMemory - totalMemory + freeMemory;
	}

	public static long getAvailableMemoryS()
	{
		System.gc();
		return runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory();
	}

	public static MemoryState printMemoryDifference(MemoryState prevState)
	{
		MemoryState thisState = new MemoryState();
		// Positive output means available memory shrank since prevState.
		System.out.println(Format.formatBytes(prevState.getAvailableMemory() - thisState.getAvailableMemory()));
		return thisState;
	}

}
