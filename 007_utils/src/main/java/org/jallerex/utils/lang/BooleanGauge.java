/*
 * Mutable boolean holder whose setters return the previous value, so "if (!g.set())" tests and
 * flips it in one call.
 */
package org.jallerex.utils.lang;

public class BooleanGauge
{
	private boolean value;

	public BooleanGauge()
	{
		this(false);
	}
	
	public BooleanGauge(boolean value)
	{
		this.value = value;
	}

	public boolean getValue()
	{
		return value;
	}

	public boolean set(boolean value)
	{
		boolean oldValue = this.value;
		this.value = value;
		return oldValue;
	}
	
	public boolean set()
	{
		return set(true);
	}
	
	public boolean reset()
	{
		return set(false);
	}

}
