/*
 * Base for conversion jobs that holds a locale and an IProfileLogger and offers level-named
 * helpers that take MessageFormat patterns with arguments. Each helper runs its pattern and
 * arguments through format and passes the text to the logger method of the same level. message and
 * warning pass a null action. Subclasses still have to supply run from IPorter.
 */
package org.jallerex.richDoc.io;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.logging.Level;

import org.jallerex.utils.i18n.MyLocalizable;

public abstract class PorterBase extends MyLocalizable implements IPorter
    {
    /**
     * Stored by the constructor as given; every helper dereferences it, so it must be set before
     * any helper is called.
     */
    protected IProfileLogger logger;
    
    public PorterBase(Locale locale, IProfileLogger logger)
        {
        super(locale);
        
        this.logger = logger;
        }
        
    protected void message(Level level, String message, Object ... args)
        {
        logger.message(level, format(message, args), null);
        }
        
    private static String format(String message, Object[] args)
        {
        // Without arguments the text is returned unchanged, so braces and apostrophes in plain
        // messages are not read as MessageFormat syntax. With arguments, "{0} files" and 3 gives
        // "3 files".
        return (args == null || args.length == 0) ? message : MessageFormat.format(message, args);
        }
        
    protected void severe(String message, Object ... args)
        {
        logger.severe(format(message, args));
        }
        
    protected void warning(String message, Object ... args)
        {
        logger.warning(format(message, args), null);
        }
        
    protected void info(String message, Object ... args)
        {
        logger.info(format(message, args));
        }
        
    protected void fine(String message, Object ... args)
        {
        logger.fine(format(message, args));
        }

    protected void finer(String message, Object ... args)
        {
        logger.finer(format(message, args));
        }
        
    protected void finest(String message, Object ... args)
        {
        logger.finest(format(message, args));
        }
    }
