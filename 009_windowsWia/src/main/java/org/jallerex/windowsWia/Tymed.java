/*
 * Storage medium kinds, each returning an integer code from getValue; the codes are single bits
 * from 1 to 64, and NULL returns 0.
 */
package org.jallerex.windowsWia;

public enum Tymed
{
    HGLOBAL    {public int getValue() {return 1; }},
    FILE       {public int getValue() {return 2;}},
    ISTREAM    {public int getValue() {return 4;}},
    ISTORAGE   {public int getValue() {return 8;}},
    GDI        {public int getValue() {return 16;}},
    MFPICT     {public int getValue() {return 32;}},
    ENHMF      {public int getValue() {return 64;}},
    NULL       {public int getValue() {return 0;}};

    public abstract int getValue();
}
