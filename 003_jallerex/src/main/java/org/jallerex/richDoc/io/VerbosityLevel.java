/*
 * Maps verbosity names to java.util.logging levels. It looks up the Level constant whose name is
 * the upper-cased enum name, e.g. fine gives Level.FINE, and caches each result in a static map on
 * first use.
 */
package org.jallerex.richDoc.io;

import java.util.HashMap;
import java.util.logging.Level;

import org.jallerex.utils.lang.Exceptions;

public enum VerbosityLevel
    {
    /**
     * Each of these nine names matches a public static Level constant when upper-cased (OFF
     * through ALL), so the reflective lookup finds one for each.
     */
    off, severe, warning, info, config, fine, finer, finest, all;
    
    private static HashMap<VerbosityLevel, Level> map = new HashMap<VerbosityLevel, Level>();
    
    public Level getLevel()
        {
        if (map.containsKey(this))
            return map.get(this);
            
        Level level = getLevelImpl();
        map.put(this, level);
        return level;
        }
        
    private synchronized Level getLevelImpl()
        {
        try
            {
            // The static field is read with a null target; any reflection failure is wrapped and
            // rethrown.
            return (Level)Level.class.getField(this.toString().toUpperCase()).get(null);
            }
        catch (Throwable e)
            {
            throw Exceptions.wrap(e);
            }
        }
    }
