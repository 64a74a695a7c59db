/*
 * Holds counters per key, each tagged with a scope level, plus a record per group of the number
 * first given to that group. increment returns the value before bumping it, and unknown keys read
 * as 0. resetScope zeroes every counter whose scope is deeper than the given level but keeps the
 * entry and its scope.
 */
package org.jallerex.richDoc.model;

import java.util.Hashtable;

public class StructuredCounter
{
	private static class Value
	{
		private int value;
		private int scope;

		public Value(int scope, int value)
		{
			super();
			this.scope = scope;
			this.value = value;
		}

		@Override
		public String toString()
		{
			return value + "[" + scope + "]";
		}
	}

	private Hashtable<Object, Value> values;

	private Hashtable<String, Integer> groupIdToNumber;

	public StructuredCounter()
	{
		values = new Hashtable<Object, Value>();
		groupIdToNumber = new Hashtable<String, Integer>();
	}

	public int getValue(Object key)
	{
		Value v = values.get(key);
		return v != null ? v.value : 0;
	}

	public void setValue(Object key, int scope, int value)
	{
		values.put(key, new Value(scope, value));
	}

	public int increment(Object key, int scope)
	{
		int oldValue = getValue(key);
		setValue(key, scope, oldValue + 1);
		return oldValue;
	}

	/**
	 * Example: key at 3, first call with group "g" returns {3,0}, moves key to 4 and remembers
	 * g→3; a second call returns {3,1}. The per-group count lives in the same map under the
	 * groupId itself at scope 0, so resetScope with any non-negative level leaves it alone.
	 */
	public int[] increment(Object key, int scope, String groupId)
	{
		if (groupId == null)
			return new int[] { increment(key, scope) };
		Integer number = groupIdToNumber.get(groupId);
		if (number != null)
		{
			return new int[] { number.intValue(), increment(groupId, 0) };
		}
		else
		{
			int oldValue = getValue(key);
			setValue(key, scope, oldValue + 1);
			groupIdToNumber.put(groupId, oldValue);
			return new int[] { oldValue, increment(groupId, 0) };
		}
	}

	public void resetScope(int scope)
	{
		for (Value v : values.values())
		{
			if (v.scope > scope)
			{
				v.value = 0;
			}
		}
	}
}
