/*
 * Closed interval of doubles whose from never exceeds to, since the main constructor swaps
 * reversed bounds. Most operations return new ranges, while adjustInPlace changes this one. The
 * shared EMPTY instance is recognised by identity in the adjust methods, where it acts as no range
 * at all, so a separately built <0,0> still counts as the point 0.
 */
package org.jallerex.utils.lang;

import org.xml.sax.Attributes;

public class DoubleRange
{
    private double from;
    private double to;
    /**
     * Shared sentinel compared by identity; adjustInPlace returns a new range instead of changing
     * it.
     */
    public static DoubleRange EMPTY = new DoubleRange(0, 0);

    public DoubleRange(double from, double to)
    {
        this.from = Math.min(from, to);
        this.to = Math.max(from, to);
    }

    /**
     * Copies the bounds as they are; a copy of EMPTY is not EMPTY for the identity checks.
     */
    public DoubleRange(DoubleRange range)
    {
        from = range.getFrom();
        to = range.getTo();
    }

    public double getFrom()
    {
        return from;
    }

    public double getTo()
    {
        return to;
    }

    public double center() { return (from + to)/2; }

    public double getWidth()
    {
        return to - from;
    }

    public boolean equals(Object obj)
    {
        if(!(obj instanceof DoubleRange))
            return false;
        DoubleRange i = (DoubleRange) obj;
        return from == i.from && to == i.to;
    }

    public int hashCode()
    {
        // Equal ranges have equal bounds and therefore equal Double hash codes.
        return new Double(from).hashCode() ^ new Double(to).hashCode();
    }

    /**
     * Widens the range to include a: <2,5> adjusted by 7 gives <2,7>, by 3 an equal copy; EMPTY
     * gives the point range <a,a>.
     */
    public DoubleRange adjust(double a)
    {
        double from = this.from;
        double to = this.to;
        if(this == EMPTY)
            return new DoubleRange(a, a);

        if(a < this.from)
            from = a;
        if(a >= this.to)
            to = a;
        return new DoubleRange(from, to);
    }

    public DoubleRange adjustInPlace(double a)
    {
        double from = this.from;
        double to = this.to;
        if(this == EMPTY)
            return adjust(a);

        if(a < this.from)
            from = a;
        if(a >= this.to)
            to = a;
        this.from = from;
        this.to = to;
        return this;
    }

    /**
     * Smallest range covering both; EMPTY on either side returns the other operand itself, not a
     * copy.
     */
    public DoubleRange adjust(DoubleRange b)
    {
        double from = this.from;
        double to = this.to;
        if(this == EMPTY)
            return b;
        if(b == EMPTY)
            return this;
        return new DoubleRange(Math.min(from, b.from), Math.max(to, b.to));
    }

    public boolean contains(double a)
    {
        return a >= from && a <= to;
    }

    /**
     * Passes start from, step width/count and count+1 values, so both ends are included; <0,10>
     * with count 5 steps by 2.
     */
    public double[] values(int count)
    {
        return ArrayUtils.createDoubleSeries(getFrom(), getWidth() / count, count+1);
    }

    public DoubleRange inflate(double d)
    {
        return new DoubleRange(from - d, to + d);
    }

    public DoubleRange plus(double d)
    {
        return new DoubleRange(from + d, to + d);
    }

    public String toString()
    {
        return "<" + from + ", " + to + ">";
    }

    /**
     * Folds the ranges with adjust, so EMPTY entries drop out; no arguments give null.
     */
    public static DoubleRange union(DoubleRange ... ranges)
    {
        DoubleRange range = null;
        for(DoubleRange r : ranges)
                range = range != null ? r.adjust(range) : r;
        return range;
    }

    /**
     * Gives a zero or near-zero-width range usable width; a width at most the larger magnitude
     * over 1e13 counts as singular. <5,5> becomes <0,10>, <-3,-3> becomes <-6,0> and <0,0> becomes
     * <-1e-30,1e-30>; wider ranges come back as equal copies.
     */
    public DoubleRange fixSingularRange()
    {
        double from = this.from;
        double to = this.to;

        if(from > to)
            from = to;

        if(to - from <= Math.max(Math.abs(from), Math.abs(to))/1E13)
        {
            if(from == 0)
            {
                from = -1e-30;
                to = 1e-30;
            }
            else if(from < 0)
            {
                from *= 2.0;
                to = 0;
            }
            else
            {
                from = 0;
                to *= 2.0;
            }
        }

        return new DoubleRange(from, to);
    }

    /**
     * Reads the "from" and "to" attributes; a missing or non-numeric one makes Double.parseDouble
     * throw.
     */
    public static DoubleRange parse(Attributes attributes)
    {
        return new DoubleRange(Double.parseDouble(attributes.getValue("from")), Double.parseDouble(attributes.getValue("to")));
    }

    /**
     * Maps from to 0 and to to 1, so 7 in <5,10> gives 0.4; a zero-width range gives 0 for every
     * value.
     */
    public double relativize(double absoluteValue)
    {
        double w = getWidth();
        if(w == 0)
            return 0;
        return (absoluteValue - getFrom())/w;
    }

    /**
     * Inverse of relativize: 0.4 in <5,10> gives 7.
     */
    public double absolutize(double relativeValue)
    {
        return getFrom() + relativeValue * getWidth();
    }

    public double fix(double value)
    {
        if(value < getFrom()) return getFrom();
        if(value > getTo()) return getTo();
        return value;
    }

    /**
     * Transforms both ends; the constructor reorders them when the transform reverses direction.
     */
    public DoubleRange transform(LinearTransform transform)
    {
        return new DoubleRange(transform.transform(getFrom()), transform.transform(getTo()));
    }
}
