/*
 * Logging sink for conversion jobs: level-specific message methods, an action hook on message and
 * warning, a completion report, exception reporting and capture of process output.
 */
package org.jallerex.richDoc.io;

import java.util.logging.Level;

public interface IProfileLogger
    {
    void message(Level level, String message, Runnable action);
    void severe(String message);
    void warning(String message, Runnable action);
    void info(String message);
    void fine(String message);
    void finer(String message);
    void finest(String message);
    void finish(boolean success, String message);
    void exception(Throwable e);
    void logProcess(Process process, Level level);
    }
