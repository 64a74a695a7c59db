/*
 * A playback action that can also report the area it would draw, computed against a given context.
 */
package org.jallerex.utils.printing;

import java.awt.Shape;

public interface PlaybackDrawingAction extends PlaybackAction {
	Shape getBoundingShape(PlaybackContext context);
}
