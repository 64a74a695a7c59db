/*
 * Toolbar that reuses the Insert menu's diagram, symbol, plot and sites actions, then after a
 * separator the PDF, HTML, animation and 3D animation view actions.
 */
package net.ralvazo.jdc;

import javax.swing.JToolBar;

/**
 * Models toolbar
 */
public class JdcToolbar extends JToolBar
{
	public JdcToolbar(JdcActions actions)
	{
		add(actions.getActionDiagram());
		add(actions.getActionSymbol());
		add(actions.getActionPlot());
		add(actions.getActionSites());
		addSeparator();
		add(actions.getActionViewPdf());
		add(actions.getActionViewHtml());
		add(actions.getActionViewAnimation());
		add(actions.getActionView3DAnimation());
	}
}
