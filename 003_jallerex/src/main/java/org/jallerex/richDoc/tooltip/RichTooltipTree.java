/*
 * A JTree whose tooltips are RichTooltip instances bound to this tree.
 */
package org.jallerex.richDoc.tooltip;

import javax.swing.JToolTip;
import javax.swing.JTree;

public class RichTooltipTree extends JTree {

	public JToolTip createToolTip() {
		RichTooltip tool = new RichTooltip();
		tool.setComponent(this);
		return tool;
	}
	
}
