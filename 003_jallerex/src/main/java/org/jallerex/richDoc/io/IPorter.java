/*
 * Contract for a conversion job: RichDocIoManager creates an implementation and calls run, which
 * may throw IOException.
 */
package org.jallerex.richDoc.io;

import java.io.IOException;

public interface IPorter
    {
    void run() throws IOException;
    }
