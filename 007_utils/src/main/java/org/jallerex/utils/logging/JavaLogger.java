/*
 * Adapts a java.util.logging Logger to ILogger by forwarding each call to the method of the same
 * name. The Logger's own level and handlers then decide what is output.
 */
package org.jallerex.utils.logging;

import java.util.logging.Logger;

public class JavaLogger implements ILogger
{
    private Logger inner;

    public JavaLogger(Logger inner)
    {
        this.inner = inner;
    }

    public void info(String msg)
    {
        inner.info(msg);
    }

    public void severe(String msg)
    {
        inner.severe(msg);
    }

    public void fine(String msg)
    {
        inner.fine(msg);
    }

    public void finer(String msg)
    {
        inner.finer(msg);
    }

    public void finest(String msg)
    {
        inner.finest(msg);
    }
}
