/*
 * Renderer component set up through init with JTree's per-cell rendering arguments.
 */
package org.jallerex.utils.swing;

import javax.swing.JTree;

public interface TreeRendererComponent extends RendererComponent
{
	void init(JTree tree, Object value, boolean selected, boolean expanded, int row, boolean leaf, boolean hasFocus);
}
