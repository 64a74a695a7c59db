/*
 * Drives a wizard inside a window: it holds the pages in the order they were added, shows one at a
 * time and keeps a history stack for Back. setPage swaps the shown page, runs its beforeDisplay
 * and refreshes the buttons. goNext takes the page's own next page or the following one in the
 * list, and closes the window after the last. Pages must be added with addPages before
 * setFirstPage is called.
 */
package org.jallerex.utils.gui.wizard;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Stack;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;

import org.jallerex.utils.lang.IconProvider;
import org.jallerex.utils.swing.MyDialog;
import org.jallerex.utils.swing.MySwingUtils;

public class WizardPanel extends JPanel {
	private ArrayList<WizardPage> pages = new ArrayList<WizardPage>();
	protected WizardPage page;
	private int width, height;
	private JButton back, next;
	private String title;
	private JPanel panel;

	public WizardPanel(String title) {
		setTitle(title);
		this.title = title;
		panel = new JPanel(new BorderLayout());
		setLayout(new BorderLayout());
		add(panel, BorderLayout.CENTER);
		add(MyDialog.createButtonPanel(
				back = new JButton(new AbstractAction("Back") {
					@Override
					public void actionPerformed(ActionEvent e) {
						// Noninteractive pages are skipped, so going back never reruns their work;
						// the page below them on the stack is shown again.
						while (pageStack.peek() instanceof NoninteractivePage)
							pageStack.pop();
						setPage(pageStack.pop());
						back.setEnabled(!pageStack.isEmpty());
					}
				}), next = new JButton(new AbstractAction("Next") {
					@Override
					public void actionPerformed(ActionEvent e) {
						goNext();
					}
				}), new JButton(new AbstractAction("Cancel") {
					@Override
					public void actionPerformed(ActionEvent e) {
						dispose();
					}
				})), BorderLayout.PAGE_END);
		back.setEnabled(false);
	}

	protected void dispose() {
		Window w = MySwingUtils.getAncestorOfClass(this, Window.class);
		w.dispose();
	}

	protected void addPage(WizardPage page) {
		pages.add(page);
		// Width and height keep the largest preferred size seen, which addPages applies to the
		// content area so the window does not resize between pages.
		width = Math.max(width, page.getPreferredSize().width);
		height = Math.max(height, page.getPreferredSize().height);
	}

	private Stack<WizardPage> pageStack = new Stack<WizardPage>();

	public void setNextPage(WizardPage page) {
		// The current page goes on the history stack before the switch, so Back can return to it.
		pageStack.push(this.page);
		back.setEnabled(true);
		setPage(page);
	}

	private void setPage(WizardPage page) {
		if (this.page != null) {
			this.panel.remove(this.page);
		}
		this.page = page;
		setTitle(title + " - " + page.getTitle());
		panel.add(page, BorderLayout.CENTER);
		page.revalidate();
		repaint();
		page.beforeDisplay();
		if (page.isFinish())
			this.next.setText("Finish");
		enableButtons();
		MySwingUtils.focusFirst(panel);
	}

	/**
	 * Does nothing until the panel sits inside a Frame or Dialog, as is the case when the
	 * constructor calls it before the panel is added to a window.
	 */
	private void setTitle(String title) {
		Window w = MySwingUtils.getAncestorOfClass(this, Window.class);
		if (w instanceof Frame)
			((Frame) w).setTitle(title);
		else if (w instanceof Dialog)
			((Dialog) w).setTitle(title);
	}

	public void enableButtons() {
		if (page instanceof NoninteractivePage) {
			NoninteractivePage nipage = (NoninteractivePage) page;
			// While a background page works, both buttons are off; Back comes back once it
			// finishes either way, and Next only after success.
			back.setEnabled(nipage.getState() != NoninteractivePageState.WORKING);
			next.setEnabled(nipage.getState() == NoninteractivePageState.SUCCESS);
		} else {
			back.setEnabled(!pageStack.isEmpty() && !page.isFinish());
			next.setEnabled(page != null
					&& !page.hasErrors()
					&& (page.isFinish() || getNextPage(page) != null));
		}
	}

	public void goNext() {
		WizardPage next = getNextPage(page);
		if (next != null) {
			setNextPage(next);
		} else {
			// At the last page the wizard closes: a MyDialog ends with code OK, and any other
			// window is disposed.
			MyDialog dlg = MySwingUtils.getAncestorOfClass(this,
					MyDialog.class);
			if (dlg != null)
				dlg.endDialog(MyDialog.OK);
			else
				dispose();
		}
	}

	/**
	 * A page's own getNextPage wins; otherwise the following entry in pages is used. With pages
	 * [A, B, C], B gives C and C gives null; a page not in the list gives index -1 and so null.
	 */
	private WizardPage getNextPage(WizardPage page) {
		WizardPage next = page.getNextPage();
		if (next == null) {
			int index = pages.indexOf(page);
			next = index >= 0 && index < pages.size() - 1 ? pages.get(index + 1) : null;
		}
		return next;
	}

	public Icon getBannerIcon() {
		Window w = MySwingUtils.getAncestorOfClass(this, Window.class);
		if (w instanceof IconProvider)
			return ((IconProvider) w).getIcon();
		else if (w instanceof Frame)
			return new ImageIcon(((Frame) w).getIconImage());
		else
			return null;
	}

	public String getTitle() {
		return title;
	}

	public void setFirstPage() {
		// Throws IndexOutOfBoundsException if no pages were added.
		setPage(pages.get(0));
	}

	public void addPages(WizardPage[] pages) {
		for (WizardPage page : pages) {
			addPage(page);
		}
		panel.setPreferredSize(new Dimension(width, height));
	}

	public JButton getNext() {
		return next;
	}
}
