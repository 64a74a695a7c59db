package org.jallerex.richDoc.io;

import java.util.Locale;
import java.util.logging.Level;

import org.jallerex.utils.i18n.MyLocalizable;

/**
 * Base for porters. It carries the locale for localized text and the logger that every message
 * helper forwards to.
 */
public abstract class PorterBase extends MyLocalizable implements IPorter
    {
    protected IProfileLogger logger;
    
    public PorterBase(Locale locale, IProfileLogger logger)
        {
        super(locale);
        
        this.logger = logger;
        }
        
    /**
     * These helpers pass null as the action, so no callback is ever attached to their messages.
     */
    protected void message(Level level, String message, Object ... args)
        {
        logger.message(level, message, null);
        }
        
    protected void severe(String message, Object ... args)
        {
        logger.severe(message);
        }
        
    protected void warning(String message, Object ... args)
        {
        logger.warning(message, null);
        }
        
    protected void info(String message, Object ... args)
        {
        logger.info(message);
        }
        
    protected void fine(String message, Object ... args)
        {
        logger.fine(message);
        }

    protected void finer(String message, Object ... args)
        {
        logger.finer(message);
        }
        
    protected void finest(String message, Object ... args)
        {
        logger.finest(message);
        }
    }
