package org.jallerex.utils.logging;

/**
 * Five-level logging interface, implemented over java.util.logging or a bare handler.
 */
public interface ILogger
{
    public void info(String msg);
    public void severe(String msg);
    public void fine(String msg);
    public void finer(String msg);
    public void finest(String msg);
}
