/*
 * Formats a value through a discrete index that resists creeping up by one step. Subclasses map
 * values to indexes and back, and setValue ignores a new index exactly one above the current one,
 * so index 3 stays 3 for a value at 4 but moves to 5 or 2.
 */
package org.jallerex.utils.lang;

public abstract class HysteresisFormatter
{
    private int index;

    public abstract String format(long value);

    protected abstract long getValueForIndex(int index);
    
    protected abstract int getIndexForValue(long value);

    public HysteresisFormatter() {}

    public HysteresisFormatter(long value)
    {
        index = getIndexForValue(value);
    }

    public String format()
    {
        return format(getValueForIndex(index));
    }

    public void setValue(long value)
    {
        int index = getIndexForValue(value);
        if(index != this.index + 1)
            this.index = index;
    }
}
