/*
 * Integer counter that also reports its growth since the previous difference query.
 */
package org.jallerex.utils.lang;

import org.jallerex.utils.text.Format;

public class IntGauge
{
    private int lastValue;
    private int value;

    /**
     * Returns the change since the last call and makes the current value the new baseline; value
     * 10 over a baseline of 7 returns 3.
     */
    public int diffenence()
    {
        int dif = value - lastValue;
        lastValue = value;
        return dif;
    }

    public void increment()
    {
        ++value;
    }

    public int getValue()
    {
        return value;
    }

    /**
     * Calls diffenence, so each call also advances the baseline.
     */
    public String valueDiffAsString()
    {
        return Format.formatNum(value) + "+" + Format.formatNum(diffenence());
    }
}
