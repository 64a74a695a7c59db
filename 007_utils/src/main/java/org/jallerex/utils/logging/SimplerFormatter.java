/*
 * Formats each record as one line: the level's first letter, milliseconds since the first
 * formatted record, the part of the logger name after the last dot, and the message.
 */
package org.jallerex.utils.logging;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

import org.jallerex.utils.lang.StringUtils;

public class SimplerFormatter extends Formatter
{
    private static long millisAtStart = 0;

    public String format(LogRecord record)
    {
        // The start time is static and shared by all formatters. A record 250 ms after the first
        // one, from LoggerUtils at INFO, gives "[i] 250ms: (LoggerUtils) text".
        if (millisAtStart == 0) {
            millisAtStart = record.getMillis();
        }

        StringBuffer b = new StringBuffer();
        String loggerName = record.getLoggerName();
        String name = StringUtils.getAfterLast(loggerName, ".", loggerName);
        b.append('[').append(record.getLevel().toString().toLowerCase().charAt(0)).append("] ")
         .append(record.getMillis() - millisAtStart).append("ms: ")
         .append("(").append(name).append(") ")
         .append(record.getMessage())
         .append(StringUtils.getSystemEol());
        return b.toString();
    }

}
