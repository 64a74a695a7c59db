package org.jallerex.utils.concurrent;

/**
 * Prints whole lines to standard output from several threads without interleaving them.
 */
public class SynchronizedPrinter
{
    public static synchronized void println(String message)
    {
        System.out.println(message);
    }
}
