/*
 * Implements the level methods of IProfileLogger on top of one abstract hook. Each of severe,
 * warning, info, fine, finer and finest calls message with its java.util.logging level, and
 * message forwards to messageImpl. Only warning passes a caller's action; the others pass null.
 * finish, exception and logProcess are left to subclasses.
 */
package org.jallerex.richDoc.io;

import java.util.logging.Level;

public abstract class ProfileLoggerBase implements IProfileLogger
    {
    public void message(final Level level, final String message, final Runnable action)
        {
        messageImpl(level, message, action);
        }
       
    protected abstract void messageImpl(final Level level, final String message, final Runnable action);

    public void severe(String message)
        {
        message(Level.SEVERE, message, null);
        }
        
    public void warning(String message, Runnable action)
        {
        message(Level.WARNING, message, action);
        }
        
    public void info(String message)
        {
        message(Level.INFO, message, null);
        }

    public void fine(String message)
        {
        message(Level.FINE, message, null);
        }
        
    public void finer(String message)
        {
        message(Level.FINER, message, null);
        }
        
    public void finest(String message)
        {
        message(Level.FINEST, message, null);
        }
    }
