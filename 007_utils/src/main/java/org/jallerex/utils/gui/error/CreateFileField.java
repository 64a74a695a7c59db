/*
 * Validates a text field holding the path of a file to be created. Blank input and an existing
 * directory count as errors, and an existing file as a warning. Each edit restarts a 100 ms
 * one-shot timer, so validation runs once typing pauses, and then the owning ErrorManager
 * refreshes every managed panel.
 */
package org.jallerex.utils.gui.error;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.Timer;
import javax.swing.event.DocumentEvent;

import org.jallerex.utils.swing.MySwingUtils;
import org.jallerex.utils.swing.MyTextField;
import org.jallerex.utils.swing.SimpleDocumentAdapter;

public class CreateFileField extends MyTextField implements ErrorManageable {

	private String message;

	private Timer timer;

	private ErrorManager manager;

	private Severity severity = Severity.NONE;

	/**
	 * Leaves the timer and manager null, so no validation runs; removeNotify checks for that.
	 */
	public CreateFileField() {
	}

	public CreateFileField(ErrorManager manager) {
		this(manager, null);
	}

	public CreateFileField(ErrorManager manager, String value) {
		super(value);
		this.manager = manager;
		timer = new Timer(100, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				update();
			}
		});
		timer.setRepeats(false);
		getDocument().addDocumentListener(new SimpleDocumentAdapter() {
			@Override
			public void update(DocumentEvent e) {
				timer.restart();
			}
		});
		// Runs one check right away so an initial value is rated too.
		timer.start();
	}

	@Override
	public void removeNotify() {
		super.removeNotify();
		if (timer != null) {
			timer.stop();
		}
	}

	protected void update() {
		File f = new File(getText());

		// Whitespace-only text counts as blank.
		if (getText().trim().length() == 0) {
			message = "No file specified";
			severity = Severity.ERROR;
		} else if (f.isFile()) {
			message = "File already exists";
			severity = Severity.WARNING;
		} else if (f.isDirectory()) {
			message = "Directory already exists";
			severity = Severity.ERROR;
		} else {
			message = null;
			severity = Severity.NONE;
		}

		// The manager's refresh runs on the AWT event thread.
		MySwingUtils.invokeInAwt(new Runnable() {

			@Override
			public void run() {
				manager.updateComponents();
			}

		});
	}

	@Override
	public Severity getSeverity() {
		return severity;
	}

	@Override
	public String getMessage() {
		return message;
	}

}
