/*
 * Runs a page's work off the event thread and shows its outcome in place of user input.
 * beforeDisplay marks the page WORKING and starts a thread that calls the subclass run(). On
 * success the state becomes SUCCESS and the wizard moves on; any Throwable is shown in the text
 * pane and the state becomes FAILURE. WizardPanel.enableButtons reads getState to set the Back and
 * Next buttons, so every state change is followed by a queued enableButtons call.
 */
package org.jallerex.utils.gui.wizard;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagLayout;
import java.io.IOException;

import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

import org.jallerex.utils.paragraph.Paragraph;
import org.jallerex.utils.swing.GBContext;
import org.jallerex.utils.swing.MySwingUtils;

public abstract class NoninteractivePage extends WizardPage {
	/**
	 * Assigned in fillInnerPanel, which runs from WizardPage's constructor before this class's
	 * field initializers, so giving this field an initializer would overwrite the pane it created.
	 */
	protected JTextPane error;
	private NoninteractivePageState state;

	public NoninteractivePage(WizardPanel wizard) {
		super(wizard);
	}

	protected abstract String getMessage();

	@Override
	public Component fillInnerPanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		GBContext c = new GBContext(1);
		panel.add(
				MySwingUtils.createMultilineLabel(getMessage(), 60),
				c.fillBoth().next());

		panel.add(Box.createVerticalStrut(20), c.fillBoth().next());

		JScrollPane scroll = new JScrollPane(error = new JTextPane() {
			// Returning false stops lines from wrapping to the view width, so long stack trace
			// lines scroll sideways instead of folding.
			public boolean getScrollableTracksViewportWidth() {
				return false;
			}
		});
		error.setEditable(false);
		error.setOpaque(false);
		scroll.setBorder(null);

		panel.add(scroll, c.weighty(1).weightx(1).fillBoth().next());
		return panel;
	}

	@Override
	public void beforeDisplay() {
		super.beforeDisplay();

		state = NoninteractivePageState.WORKING;
		setNormalText("Please wait...");

		final Runnable enableButtons = new Runnable() {
			public void run() {
				wizard.enableButtons();
			}
		};
		// Only the work runs on this thread. The state, the buttons, the texts and the page switch
		// change on the event thread, in the order they are queued here.
		new Thread(getTitle()) {
			public void run() {
				try {
					MySwingUtils.invokeInAwt(enableButtons);
					NoninteractivePage.this.run();
					MySwingUtils.invokeInAwt(new Runnable() {
						public void run() {
							state = NoninteractivePageState.SUCCESS;
							wizard.goNext();
						}
					});
				} catch (final Throwable e) {
					MySwingUtils.invokeInAwt(new Runnable() {
						public void run() {
							reportThrowable(e);
							state = NoninteractivePageState.FAILURE;
						}
					});
				} finally {
					MySwingUtils.invokeInAwt(enableButtons);
				}
			}
		}.start();
	}

	protected void setNormalText(final String text) {
		MySwingUtils.invokeInAwt(new Runnable() {
			public void run() {
				error.setForeground(Color.BLACK);
				error.setText(text);
			}
		});
	}

	/**
	 * Changes the text pane directly, so it must run on the event thread, as the failure handler
	 * in beforeDisplay does; setUserError queues its own update instead and can be called from
	 * run().
	 */
	protected void reportThrowable(Throwable e) {
		setErrorColor();
		setError(extractErrorMessage(e));
		e.printStackTrace();
	}

	protected abstract void run() throws IOException;

	private void setError(String error) {
		this.error.setText(error);
	}

	private void setErrorColor() {
		error.setForeground(new Color(0x80, 0, 0));
	}

	protected void setUserError(final String message) {
		MySwingUtils.invokeInAwt(new Runnable() {
			public void run() {
				setErrorColor();
				setError(Paragraph.format(message, 60));
			}
		});
	}

	public NoninteractivePageState getState() {
		return state;
	}
}
