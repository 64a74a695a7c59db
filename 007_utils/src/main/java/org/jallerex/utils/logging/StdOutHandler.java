package org.jallerex.utils.logging;

import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

/**
 * Writes records to standard output in the SimplerFormatter format, flushing each one.
 */
public class StdOutHandler extends StreamHandler
{
    public StdOutHandler()
    {
        super(System.out, new SimplerFormatter());
    }

    @Override
    public synchronized void publish(LogRecord record)
    {
        super.publish(record);
        flush();
    }

    /**
     * Flushes only: closing would close System.out.
     */
    @Override
    public synchronized void close()
    {
        flush();
    }
}
