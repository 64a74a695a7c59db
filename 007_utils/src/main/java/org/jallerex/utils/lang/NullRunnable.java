/*
 * Does nothing in either run form, for callers that need such a callback.
 */
package org.jallerex.utils.lang;

public class NullRunnable implements Runnable, RunnableArg {

    @Override
    public void run(Object arg) {
    }

    @Override
    public void run() {
    }
    
}
