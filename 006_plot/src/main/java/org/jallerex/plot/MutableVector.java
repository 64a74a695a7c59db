/*
 * Appends samples to a growable list and updates the count and value range as each point arrives.
 * The primitive array is built only when points are requested, and it is cached until the next
 * add.
 */
package org.jallerex.plot;

import java.util.ArrayList;

import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.lang.DoubleRange;
import org.jallerex.utils.lang.StringUtils;

public class MutableVector implements IVector
{
	private ArrayList<Double> list = new ArrayList<Double>();
	private double[] array;
	
	private int size;
	private String name;
	private DoubleRange range = DoubleRange.EMPTY;
	
	public MutableVector(String name)
	{
		this.name = name;
	}
	
	public String getName()
	{
		return name;
	}
	public String getBareName()
	{
		// The whole name is passed as the third argument so a name with no space still yields a
		// bare name.
		return StringUtils.getBefore(name, " ", name);
	}
	
	public double[] getPoints()
	{
		if(array == null)
			array = ArrayUtils.toDoubleArray(list);
		
		return array;
	}
	
	
	public int size()
	{
		return size;
	}
	
	public void add(double point)
	{
		// Drops the cached array so the next getPoints call rebuilds it with this point included.
		array = null;
		list.add(point);
		size++;
		range = range.adjustInPlace(point);
	}
	
	public DoubleRange getRange()
	{
		return range;
	}
	
	
	
	public String toString()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
}
