package org.jallerex.utils.lang;

public class FloatingAverage
{
    private double mean;
    private int shift = 1;

    public FloatingAverage()
    {
    }


    /**
     * New samples get weight shift/(2*shift-1): the first is taken whole, the second gets 2/3, the
     * third 4/7, tending to one half. Past 0x10000000 the weights stay at one half and shift stops
     * doubling.
     */
    public void addSample(double sample)
    {
        if(shift > 0x10000000)
            mean = sample/2.0 + mean/2.0;
        else
        {
            int nextShift = (shift << 1);
            int denom = nextShift - 1;
            mean = (double) shift/denom * sample + (double) (shift-1)/denom * mean;
            shift = nextShift;
        }
    }

    public double mean()
    {
        return mean;
    }

    public void reset()
    {
        shift = 1;
        mean = 0;
    }
}
