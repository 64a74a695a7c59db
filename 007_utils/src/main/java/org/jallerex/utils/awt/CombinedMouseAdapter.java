package org.jallerex.utils.awt;

import java.awt.event.MouseAdapter;

/**
 * One listener for both mouse and mouse-motion events; the caller registers it for each.
 */
public class CombinedMouseAdapter extends MouseAdapter {
}
