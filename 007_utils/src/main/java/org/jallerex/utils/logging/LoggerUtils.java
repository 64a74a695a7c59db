/*
 * Static entry points that log on behalf of a class. getLogger uses the lightweight logger once
 * setStreamOutput(stream, level) has installed one, and otherwise a java.util.logging Logger named
 * after the class. The setup methods attach handlers. Each stream handler is registered in
 * handlersToFlush, and one daemon thread flushes the registered handlers every second.
 */
package org.jallerex.utils.logging;

import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

import org.jallerex.utils.concurrent.Concurrents;
import org.jallerex.utils.text.Format;

public class LoggerUtils
{
    /**
     * Adds happen under the LoggerUtils.class lock, the same lock flushStreams takes as a static
     * synchronized method, so iteration and adding never overlap.
     */
    private static HashSet<StreamHandler> handlersToFlush = new HashSet<StreamHandler>();
    private static Thread flushThread;
    private static LightweightLogger lightLogger;

    public static ILogger getLogger(Class clazz)
    {
        if (lightLogger != null) {
            return new LightweightLogger(clazz.getName(), lightLogger);
        }
        else {
            return new JavaLogger(Logger.getLogger(clazz.getName()));
        }
    }

    public static void info(Class clazz, String msg)
    {
        getLogger(clazz).info(msg);
    }

    public static void severe(Class clazz, String msg)
    {
        getLogger(clazz).severe(msg);
    }

    public static void fine(Class clazz, String msg)
    {
        getLogger(clazz).fine(msg);
    }

    /**
     * Uses MessageFormat placeholders: pattern "read {0} files" with argument 3 gives "read 3
     * files".
     */
    public static void fine(Class clazz, String pattern, Object ... args)
    {
        getLogger(clazz).fine(MessageFormat.format(pattern, args));
    }

    public static void finer(Class clazz, String msg)
    {
        getLogger(clazz).finer(msg);
    }

    public static void finest(Class clazz, String msg)
    {
        getLogger(clazz).finest(msg);
    }

    public static void setConsoleOutput(Logger logger)
    {
        setConsoleOutput(logger, null);
    }

    public static void setConsoleOutput(Logger logger, Level level)
    {
        // Turning off parent handlers keeps the same record from also reaching the root logger's
        // handlers.
        logger.setUseParentHandlers(false);
        StdOutHandler handler = new StdOutHandler();
        logger.addHandler(handler);
        // A null level leaves both the logger and handler levels unchanged.
        if (level != null) {
            logger.setLevel(level);
            handler.setLevel(level);
        }
    }

    public static void setStreamOutput(final Logger logger, final OutputStream stream, Level level)
    {
        logger.setUseParentHandlers(false);
        final StreamHandler handler = new StreamHandler(stream, new SimplerFormatter());
        logger.addHandler(handler);
        synchronized (LoggerUtils.class) {
            handlersToFlush.add(handler);
        }

        // Only the first call starts the thread; handlers added later are picked up through the
        // shared set.
        if (flushThread == null) {
            flushThread = new Thread("Log Flusher") {
                @Override
                public void run()
                {
                    while (true) {
                        flushStreams(stream);
                        Concurrents.sleep(1000);
                    }
                }
            };
            // As a daemon the flusher does not keep the JVM running.
            flushThread.setDaemon(true);
            flushThread.start();
        }

        if (level != null) {
            logger.setLevel(level);
            handler.setLevel(level);
        }
    }

    public static void setStreamOutput(final OutputStream stream, Level level)
    {
        final StreamHandler handler = new StreamHandler(stream, new SimplerFormatter());
        // Replaces any earlier lightweight logger: later getLogger calls route through this
        // handler, while loggers made earlier keep the old one.
        lightLogger = new LightweightLogger(handler);

        if (level != null) {
            handler.setLevel(level);
        }
        synchronized (LoggerUtils.class) {
            handlersToFlush.add(handler);
        }

        if (flushThread == null) {
            flushThread = new Thread("Log Flusher") {
                @Override
                public void run()
                {
                    while (true) {
                        flushStreams(stream);
                        Concurrents.sleep(1000);
                    }
                }
            };
            flushThread.setDaemon(true);
            flushThread.start();
        }

        // Goes through the new lightweight logger, so it appears only if the handler level admits
        // FINE.
        fine(LoggerUtils.class, "logging set up: " + Format.formatDateSec(new Date()));
    }

    protected static synchronized void flushStreams(OutputStream stream)
    {
        for (StreamHandler h : handlersToFlush) {
            h.flush();
        }
    }

}
