/*
 * Case-insensitive DString: ordering and equality use String.CASE_INSENSITIVE_ORDER, so "Abc" and
 * "aBC" are the same key. createNew always builds a plain DStringNC, even for text beyond
 * writeUTF's limit. Storage and loading use the same writeUTF and readUTF layout as DString.
 */
package org.jallerex.utils.db;

import java.io.IOException;

public class DStringNC
    extends DString
{
    protected DStringNC(DOffset offset)
    {
        super(offset);
    }

    public DStringNC(String value)
    {
        super(value);
    }

    protected DStringNC()
    {
    }

    protected DStringNC(DbMgr db, String value)
    {
        super(db, value);
    }

    public static DStringNC createNew(DbMgr db, String value)
    {
        return new DStringNC(db, value); // No huge string support
    }

    static class Load implements DbMgrObjectLoader
    {
        public DObject load(DbMgr db, IRandomAccessFile file, DOffset offset)
            throws IOException
        {
            final DStringNC string = new DStringNC(offset);
            string.value = file.readUTF();
            return string;
        }

        public Class<? extends IDObject> getHostClass()
        {
            return DStringNC.class;
        }
    }

    public int compareTo(IDObject o)
    {
        // Casts the argument, so comparing with a DString of another class throws
        // ClassCastException.
        return String.CASE_INSENSITIVE_ORDER.compare(getValue(), ((DStringNC) o).getValue());
    }

    @Override
    public boolean equals(Object obj)
    {
        return (obj instanceof DStringNC) &&
            String.CASE_INSENSITIVE_ORDER.compare(getValue(), ((DStringNC) obj).getValue()) == 0;
    }

    public int hashCode()
    {
        // Folding each char as the case-insensitive compare does keeps hashCode consistent with equals.
        int h = 0;
        for (int i = 0; i < value.length(); i++)
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(value.charAt(i)));
        return h ^ getClass().hashCode();
    }

    @Override
    public DStringNC clone()
    {
        // The copy comes from DString.clone, so it is light with a zero offset.
        return (DStringNC)super.clone();
    }
}
