/*
 * Shows the document in a ModelBrowserPanel in TARGETS mode so that the user can pick a link
 * target. In modal use the dialog adds an OK panel and fully expands the tree. A double-click on a
 * row or the Enter key confirms, and Escape cancels. show() builds the dialog, preselects the
 * given element and shows it. It returns null unless the return code is OK; otherwise it returns
 * the selected element, or the selected ID when there is no element.
 */
package org.jallerex.richDoc.modelBrowser;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.tree.TreePath;

import org.jallerex.richDoc.model.ContentElement;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.utils.swing.MyDialog;
import org.jallerex.utils.swing.MySwingUtils;
import org.jallerex.utils.swing.TreeUtils;

public class LinkTargetsDialog extends MyDialog
{
	private ModelBrowserPanel panel;

	public LinkTargetsDialog(String title, Document document, boolean modal)
	{
		getContentPane().setLayout(MySwingUtils.createGapBorderLayout());

		setTitle(title);
		setModal(modal);

		getContentPane().add(
				panel = new ModelBrowserPanel(document, ModelBrowserType.TARGETS));
		// Only modal use gets confirm and cancel handling, because only then does show wait for a
		// return code.
		if (modal)
		{
			getContentPane().add(createOkPanel(), "Last");

			panel.getTree().addMouseListener(new MouseAdapter()
			{
				@Override
				public void mouseClicked(MouseEvent e)
				{
					TreePath path = panel.getTree().getPathForLocation(e.getX(), e.getY());
					// Requiring a path means a double-click on empty space below the rows does not
					// confirm.
					if (e.getClickCount() > 1 && path != null)
					{
						endDialog(OK);
					}
				}
			});

			panel.getTree().addKeyListener(new KeyAdapter()
			{
				@Override
				public void keyPressed(KeyEvent e)
				{
					if (e.getKeyCode() == KeyEvent.VK_ENTER)
					{
						endDialog(OK);
					}
					else if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
					{
						endDialog(CANCEL);
					}
				}
			});
		}

		if (modal)
		{
			TreeUtils.expandAllChildren(panel.getTree(), panel.getRootNode());
		}
		pack();
		// Focus on the tree lets the key listener receive Enter and Escape at once.
		panel.getTree().requestFocusInWindow();
	}

	public void setDocument(Document document)
	{
		panel.setDocument(document);
	}

	public static Object show(String title, IContentElement model, boolean modal)
	{
		Document document = ContentElement.getDocument(model);
		LinkTargetsDialog dialog = new LinkTargetsDialog(title, document, modal);
		// The selection is made before setVisible, because for a modal dialog that call blocks
		// until the dialog closes.
		dialog.selectNode(model);
		dialog.setVisible(true);
		if (dialog.getReturnCode() != OK)
		{
			return null;
		}
		return dialog.getSelectedElement() != null ? dialog.getSelectedElement() : dialog
				.getSelectedElementId();
	}

	public void selectNode(IContentElement model)
	{
		panel.selectNode(model);
	}

	private String getSelectedElementId()
	{
		return panel.getSelectedElementId();
	}

	private IContentElement getSelectedElement()
	{
		return panel.getSelectedElement();
	}
}
