package net.ralvazo.jdc;

import java.awt.event.ActionEvent;

import net.ralvazo.jdc.tree.RalvazoTree;

import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.swing.MyAbstractAction;

/**
 * Actions for the Ralvazo tree
 */
public class JdcTreeActions
{
	private MyAbstractAction actionRefresh;

	@SuppressWarnings("serial")
	public JdcTreeActions(final RalvazoTree tree)
	{
		// The icon is loaded relative to RalvazoTree. The action re-synchronizes the tree captured
		// here.
		actionRefresh = new MyAbstractAction("Refresh", ResourceManager.getIcon("refresh.png", RalvazoTree.class),
				"Refresh Tree")
		{
			public void actionPerformed(ActionEvent e)
			{
				tree.synchronize();
			}
		};
	}

	public MyAbstractAction getActionRefresh()
	{
		return actionRefresh;
	}
}
