/*
 * One recorded drawing step that can be replayed onto a PlaybackContext and serialized to a
 * stream.
 */
package org.jallerex.utils.printing;

import java.io.IOException;
import java.io.OutputStream;

public interface PlaybackAction {
	void apply(PlaybackContext context);

	void write(OutputStream stream) throws IOException;
}
