/*
 * Holds one spell-checker dictionary entry as a record in the persistent store: a word, an
 * optional flag string and a user marker. The two texts live as separate DString records, and this
 * object keeps only their offsets. The public constructor writes those strings and then the entry
 * itself to the spell checker's store, while Load rebuilds an entry from its stored bytes.
 */
package org.jallerex.utils.spell;

import java.io.IOException;
import java.util.AbstractSet;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

import org.jallerex.utils.db.DObject;
import org.jallerex.utils.db.DOffset;
import org.jallerex.utils.db.DString;
import org.jallerex.utils.db.DbMgr;
import org.jallerex.utils.db.DbMgrObjectLoader;
import org.jallerex.utils.db.IRandomAccessFile;

public class PersistentEntry extends DObject
{

  private DOffset value = DOffset.ZERO;
  private DOffset flags = DOffset.ZERO;
  private boolean user;

  protected PersistentEntry(DOffset offset)
  {
    super(offset);
  }

  public PersistentEntry(String value, String flags, boolean user)
  {
    // The strings are created before createObject, so their offsets are set by the time this entry
    // is written.
    DbMgr db = SpellChecker.getDb();
    this.value = DString.createNew(db, value).getOffset();
    if (flags != null)
      this.flags = DString.createNew(db, flags).getOffset();
    this.user = user;
    createObject(db);
  }

  @Override
  public int binarySize()
  {
    // Two offsets plus one byte for the user boolean; this must match what save writes and Load
    // reads.
    return super._binarySize() + DOffset.binaryLength() * 2 + 1;
  }

  @Override
  public IRandomAccessFile save() throws IOException
  {
    IRandomAccessFile file = super.save();
    value.write(file);
    flags.write(file);
    file.writeBoolean(user);
    return file;
  }

  static class Load implements DbMgrObjectLoader
  {
    @Override
    public DObject load(DbMgr db, IRandomAccessFile f, DOffset offset) throws IOException
    {
      // Fields are read in the order save writes them, value, then flags, then user; changing one
      // order without the other corrupts every entry that is loaded.
      PersistentEntry entry = new PersistentEntry(offset);
      entry.value = DOffset.read(db, f);
      entry.flags = DOffset.read(db, f);
      entry.user = f.readBoolean();
      return entry;
    }

    @Override
    public Class<PersistentEntry> getHostClass()
    {
      return PersistentEntry.class;
    }
  }

  public String getValue()
  {
    return ((DString)value.get()).getValue();
  }

  public DString getValuePersistent()
  {
    return (DString)value.get();
  }

  /**
   * Entries stored without flags keep the default offset, and a null record from it is reported as
   * null flags.
   */
  public String getFlags()
  {
    DString flags = (DString)this.flags.get();
    return flags != null ? flags.getValue() : null;
  }

  public Set<Character> flagSet()
  {
    String flags = getFlags();
    if (flags == null)
      return Collections.emptySet();
    // The set is a live view over the characters of the flag string, not a copy, and a character
    // that occurs twice is counted twice by size.
    return new AbstractSet<Character>()
    {
      @Override
      public Iterator<Character> iterator()
      {
        return new Iterator<Character>()
        {
          int pos = 0;

          @Override
          public boolean hasNext()
          {
            return pos < flags.length();
          }

          @Override
          public Character next()
          {
            return flags.charAt(pos++);
          }

          @Override
          public void remove()
          {
            throw new UnsupportedOperationException();
          }
        };
      }

      @Override
      public int size()
      {
        return flags.length();
      }
    };
  }

  @Override
  public String toString()
  {
    // An entry with no flags, or an empty flag string, prints as the bare word; otherwise it
    // prints as word/flags.
    if (flagSet().isEmpty())
      return getValue();
    return getValue() + "/" + getFlags();
  }

  public boolean isUser()
  {
    return user;
  }

}
