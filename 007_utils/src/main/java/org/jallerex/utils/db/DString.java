/*
 * Holds a text value that is either light (kept only in memory, usable as a lookup key) or stored,
 * with equality and ordering by text. createNew and commit produce stored instances and switch to
 * DHugeString when the modified UTF-8 form exceeds 65535 bytes. save writes the text with writeUTF
 * after the base data, and Load reads it back in that order.
 */
package org.jallerex.utils.db;

import java.io.IOException;
import java.util.Objects;

import org.jallerex.utils.algorithms.DefaultComparator;
import org.jallerex.utils.io.IOUtils;

public class DString
    extends DObject
    implements ILightObject
{
    protected String value;
    private boolean light;

    protected DString(DOffset offset)
    {
        super(offset);
    }

    public DString(String value)
    {
        this.value = value;
        // The public constructor marks the instance light, with no offset.
        light = true;
    }

    protected DString()
    {
    }

    protected DString(DbMgr db, String value)
    {
        this.value = value;
        createObject(db);
    }

    public String getValue()
    {
        return value;
    }

    /**
     * writeUTF cannot hold more than 65535 encoded bytes. Texts longer than 65535 encoded bytes go
     * to DHugeString.
     */
    public static DString createNew(DbMgr db, String value)
    {
        // Longer strings are stored as DHugeString
        if (IOUtils.utfLength(value) > 65535)
            return new DHugeString(db, value);
        else
            return new DString(db, value);
    }

    @Override
    public IRandomAccessFile save()
        throws IOException
    {
        final IRandomAccessFile stream = super.save();
        stream.writeUTF(value);

        return stream;
    }

    public int binarySize()
    {
        // Adds 2 bytes for writeUTF's length prefix plus the encoded length, so "abc" adds 5.
        return super._binarySize() + 2 + IOUtils.utfLength(value);
    }

    static class Load implements DbMgrObjectLoader
    {
        public DObject load(DbMgr db, IRandomAccessFile file, DOffset offset)
            throws IOException
        {
            final DString string = new DString(offset);
            string.value = file.readUTF();
            return string;
        }

        public Class<? extends IDObject> getHostClass()
        {
            return DString.class;
        }
    }

    public String toString()
    {
        return value != null? value : "<null>";
    }

    public int compareTo(IDObject o)
    {
        if (o instanceof DString)
            return DefaultComparator.compareTo(value, ((DString)o).value);
        else
            throw new IllegalArgumentException("cannot compare DString with " + o);
    }

    public DString commit(DbMgr db)
    {
        return createNew(db, value);
    }

    public boolean isLight()
    {
        return light;
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj != null &&
            obj.getClass() == getClass() &&
            DefaultComparator.equal(((DString)obj).value, value);
    }

    public int hashCode()
    {
        // Mixing in the class hash keeps hashCode in line with equals, which also requires the
        // same class.
        return Objects.hashCode(value) ^ getClass().hashCode();
    }

    @Override
    public DString clone()
    {
        try
        {
            final DString clone = (DString) super.clone();
            // The copy is light with a zero offset, so it is not tied to the stored record.
            clone.light = true;
            clone.offset = DOffset.ZERO;

            return clone;
        }
        catch (CloneNotSupportedException e)
        {
            throw new RuntimeException(e); // Can't happen
        }
    }

    public DString increment()
    {
        // Raises the last character by one, so "abc" becomes light "abd". An empty value throws
        // StringIndexOutOfBoundsException.
        return new DString(value.substring(0, value.length()-1) + (char)(value.charAt(value.length()-1)+1));
    }
}
