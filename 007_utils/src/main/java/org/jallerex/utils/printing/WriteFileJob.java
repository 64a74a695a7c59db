/*
 * Single-method callback that writes its content to the stream it is given.
 */
package org.jallerex.utils.printing;

import java.io.OutputStream;

public interface WriteFileJob {
	void writeFile(OutputStream out);
}
