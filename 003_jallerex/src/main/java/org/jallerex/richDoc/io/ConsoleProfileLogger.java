/*
 * Prints logger messages to the console, sending SEVERE messages and unsuccessful finish messages
 * to standard error and everything else to standard output. The inherited level helpers all end in
 * messageImpl. severe is overridden so that each message passed to it is first kept in a list,
 * which getSevereErrors returns as an array. logProcess starts a background thread that copies a
 * process's output to standard output.
 */
package org.jallerex.richDoc.io;

import java.io.IOException;
import java.util.LinkedList;
import java.util.logging.Level;

import org.jallerex.utils.io.IOUtils;

public class ConsoleProfileLogger extends ProfileLoggerBase
    {
    /**
     * Grows by one entry for each call to severe. Messages sent through message(Level.SEVERE, ...)
     * go straight to messageImpl and are not added.
     */
    private LinkedList<String> severeErrors = new LinkedList<String>();

    @Override
    protected void messageImpl(final Level level, final String message, final Runnable action)
        {
        (level == Level.SEVERE ? System.err : System.out).println("[" + level.toString() + "] " + message);
        }

    public void exception(Throwable e)
        {
        e.printStackTrace();
        }
        
    @Override
    public void finish(boolean success, String message)
        {
        if (message != null)
            (success ? System.out : System.err).println(message);
        }

	  @Override
    public void severe(String message)
        {
        severeErrors.add(message);
        super.severe(message);
        }
        
    public String[] getSevereErrors()
        {
        // Returns an array sized to the list, so callers cannot change the stored list.
        return severeErrors.toArray(new String[severeErrors.size()]);
        }

	@Override
    public void logProcess(final Process p, Level level)
        {
        // Runs on its own thread so the caller is not blocked while the process output is copied.
        new Thread()
            {
            @Override
            public void run()
                {
                try
                    {
                    IOUtils.copyStream(System.out, p.getInputStream());
                    } catch (IOException e)
                    {
                    e.printStackTrace();
                    }
                }
            }.start();
        }
    }
