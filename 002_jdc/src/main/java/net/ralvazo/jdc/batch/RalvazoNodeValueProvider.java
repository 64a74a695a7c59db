/*
 * Lets the user choose either the whole tree or one node in a borderless dialog placed just below
 * the edited component. The dialog shows two exclusive radio buttons and a tree that shares the
 * model of the enclosing manager frame's tree. provideValue returns RalvazoPath.ALL, the chosen
 * node, or null on cancel. valueOf and valueFromString convert between a choice and its text form,
 * and the b helpers localize labels.
 */
package net.ralvazo.jdc.batch;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.text.MessageFormat;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.border.LineBorder;
import javax.swing.tree.TreePath;

import net.ralvazo.jdc.JdcManagerFrame;
import net.ralvazo.jdc.tree.RalvazoNode;
import net.ralvazo.jdc.tree.RalvazoPath;

import org.jallerex.i18n.I18nBundle;
import org.jallerex.utils.swing.BLPanel;
import org.jallerex.utils.swing.DragDropTree;
import org.jallerex.utils.swing.LeftPanel;
import org.jallerex.utils.swing.MyDialog;
import org.jallerex.utils.swing.MySwingUtils;
import org.jallerex.utils.swing.SimpleTreeCellRenderer;
import org.jallerex.utils.swing.TreeUtils;
import org.jallerex.utils.swing.cellEditors.UserValueProvider;

/**
 * Edits a tree selection, either RalvazoPath.ALL or a single node. Its text form is "all" or the
 * node file's absolute path.
 */
public class RalvazoNodeValueProvider implements UserValueProvider
{
	public Object provideValue(Component component, Object oldValue)
	{
		final JdcManagerFrame frame = MySwingUtils.getAncestorOfClass(component, JdcManagerFrame.class);
		final JTree tree = new DragDropTree();
		// Sharing the frame tree's model shows the same nodes without copying them.
		tree.setModel(frame.getTree().getModel());
		tree.setCellRenderer(new SimpleTreeCellRenderer());
		tree.setShowsRootHandles(true);
		tree.setRootVisible(false);
		// The previously chosen node is selected and scrolled into view.
		if (oldValue != null)
			TreeUtils.scrollToAndSelect(tree, (RalvazoNode)oldValue);
		final JRadioButton rAll = new JRadioButton(b("all"));
		final JRadioButton rSelection = new JRadioButton(b("selection"));
		MySwingUtils.createGroup(new AbstractButton[]{rAll, rSelection});
		ActionListener lstnr = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// The tree is usable only while "selection" is chosen.
				tree.setEnabled(rSelection.isSelected());
			}
		};
		rAll.addActionListener(lstnr);
		rSelection.addActionListener(lstnr);
		if (oldValue == null || oldValue == RalvazoPath.ALL)
		{
			rAll.setSelected(true);
			tree.setEnabled(false);
		}
		else
			rSelection.setSelected(true);
		JPopupMenu menu = new JPopupMenu();
		final BLPanel panel = new BLPanel().center(new JScrollPane(tree)).top(new LeftPanel(new Component[]{rAll, rSelection}));
		menu.add(panel);
		tree.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				// A left-button double-click confirms the dialog as if OK had been pressed.
				if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() > 1)
					MySwingUtils.getAncestorOfClass(tree, MyDialog.class).endDialog(MyDialog.OK);
			}
		});
		MyDialog dialog = new MyDialog().setCenter(false);
		dialog.getContentPane().add(panel);
		panel.bottom(dialog.createOkCancelPanel());
		panel.setBorder(new LineBorder(Color.GRAY));
		dialog.setUndecorated(true);
		// Places the dialog's top-left corner at the component's bottom-left corner on screen.
		dialog.setLocation(component.getLocationOnScreen().x, component.getLocationOnScreen().y + component.getHeight());
		if (dialog.launchModal())
		{
			// "all" returns ALL whatever the tree selection; "selection" with no node selected
			// returns null, just as cancel does.
			if (rAll.isSelected())
				return RalvazoPath.ALL;
			else
			{
				TreePath path = tree.getSelectionPath();
				if (path != null)
					return path.getLastPathComponent();
			}
		}
		return null;
	}

	public String valueOf(Object value)
	{
		if (value == RalvazoPath.ALL)
			return "all";
		// Any value other than ALL must be a RalvazoPath, or the cast fails.
		return ((RalvazoPath)value).getFile().getAbsolutePath();
	}

	public Object valueFromString(String text)
	{
		if ("all".equals(text))
			return RalvazoPath.ALL;
		// Any other text is treated as a file path and looked up as a node key, reversing valueOf.
		return RalvazoPath.getNodeByKey(new File(text));
	}

	public String b(String key)
	{
		return I18nBundle.localize(key, JComponent.getDefaultLocale());
	}

	public String b(String key, Object... args)
	{
		// The key is looked up first, then the arguments are formatted into the translated text.
		return MessageFormat.format(b(key), args);
	}
}
