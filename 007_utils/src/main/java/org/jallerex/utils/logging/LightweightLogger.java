/*
 * Implements ILogger by building LogRecords and passing them straight to a StreamHandler, with no
 * Logger lookup or logger-level check. Only the handler's own level filters records.
 */
package org.jallerex.utils.logging;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

public class LightweightLogger implements ILogger
{
    private StreamHandler handler;
    private String name;

    /**
     * Named copies reuse the handler of the given logger, so all of them write to one stream, and
     * the name is set as the record's logger name.
     */
    public LightweightLogger(String name, LightweightLogger inner)
    {
        this.name = name;
        this.handler = inner.handler;
    }

    public LightweightLogger(StreamHandler handler)
    {
        // This root instance has no name, so its records keep their default logger name.
        this.handler = handler;
    }

    public void info(String msg)
    {
        publish(msg, Level.INFO);
    }

    public void severe(String msg)
    {
        publish(msg, Level.SEVERE);
    }

    public void fine(String msg)
    {
        publish(msg, Level.FINE);
    }

    public void finer(String msg)
    {
        publish(msg, Level.FINER);
    }

    public void finest(String msg)
    {
        publish(msg, Level.FINEST);
    }

    private void publish(String msg, Level level)
    {
        LogRecord rec = new LogRecord(level, msg);
        if (name != null) {
            rec.setLoggerName(name);
        }
        handler.publish(rec);
    }
}
