/*
 * Base for one wizard step: a banner with the wizard and page titles sits above a padded area
 * filled by fillInnerPanel. WizardPanel calls beforeDisplay when the page is shown, asks
 * getNextPage and isFinish to choose what follows, and asks hasErrors before enabling Next. An
 * ErrorManager given through setManager drives hasErrors and re-enables the buttons whenever its
 * state changes.
 */
package org.jallerex.utils.gui.wizard;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.jallerex.utils.gui.error.ErrorManager;
import org.jallerex.utils.gui.error.Severity;
import org.jallerex.utils.gui.error.StateChangedListener;
import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.paragraph.Paragraph;
import org.jallerex.utils.swing.Banner;
import org.jallerex.utils.swing.MyDialog;
import org.jallerex.utils.swing.MySwingUtils;
import org.jallerex.utils.xml.rpc.ServerErrorException;

public abstract class WizardPage extends JPanel {
	protected WizardPanel wizard;
	private ErrorManager manager;

	/**
	 * Unwraps e first; a user-level server error shows only its message, wrapped at 60 columns,
	 * and any other throwable shows its toString plus the full stack trace.
	 */
	public static String extractErrorMessage(Throwable e) {
		String text;
		e = Exceptions.unwrap(e);
		if (ServerErrorException.isUser(e))
			text = Paragraph.format(e.getMessage(), 60);
		else
			text = e.toString() + "\n" + StringUtils.getStackTrace(e);
		return text;
	}

	public abstract String getTitle();

	protected Window getWizardWindow() {
		return MySwingUtils.getAncestorOfClass(wizard, Window.class);
	}

	protected WizardPanel getWizardPanel() {
		return wizard;
	}

	/**
	 * getTitle and fillInnerPanel are called here, before subclass fields are initialized, so
	 * overrides must not depend on them.
	 */
	public WizardPage(WizardPanel wizard) {
		this.wizard = wizard;
		setLayout(new BorderLayout());
		Banner banner = new Banner(new Banner.BannerSpec(wizard.getTitle(), getTitle(),
				wizard.getBannerIcon()));
		banner.setBorder(new EmptyBorder(0, 0, 30, 20));
		add(banner, BorderLayout.PAGE_START);

		JPanel inner = new JPanel(new BorderLayout());
		add(inner, BorderLayout.CENTER);
		inner.setBorder(new EmptyBorder(8, 0, 0, 0));
		JComponent yetInner = (JComponent) fillInnerPanel();
		yetInner.setBorder(new EmptyBorder(5, 30, 5, 30));
		inner.add(yetInner, BorderLayout.CENTER);
		inner.add(MyDialog.createVerticalPad(), BorderLayout.PAGE_END);
	}

	public Component fillInnerPanel() {
		return new JPanel();
	}

	/**
	 * Null makes WizardPanel fall back to the page that follows this one in its added order.
	 */
	public WizardPage getNextPage() {
		return null;
	}

	public void beforeDisplay() {
	}

	public boolean isFinish() {
		return false;
	}

	public boolean hasErrors() {
		if (manager != null) {
			manager.updateComponents();
			return manager.getSeverity() == Severity.ERROR;
		}
		return false;
	}

	protected void setManager(ErrorManager manager) {
		this.manager = manager;
		manager.addStateChangedListener(new StateChangedListener() {
			public void stateChanged() {
				wizard.enableButtons();
			}
		});
	}
}
