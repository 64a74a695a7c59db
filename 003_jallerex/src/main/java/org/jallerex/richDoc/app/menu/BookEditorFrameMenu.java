/*
 * Builds the book editor's menu bar by filling the base editor menu's hooks with calls on the
 * frame's manager. Document commands, open and save items, print, preview, import and export all
 * go through frame.getManager(), and most failures are shown with ProgressDialog.reportException.
 * Printing and preview first render the book to a print file on a thread from printToFile. A
 * second thread waits for it, then the file is read on the Swing event thread. Instances must come
 * from create, so build() runs only after the frame field is set.
 */
package org.jallerex.richDoc.app.menu;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.app.BookEditorFrame;
import org.jallerex.richDoc.app.BookPrinter;
import org.jallerex.richDoc.gui.textFileEditor.TextFileEditorFrame;
import org.jallerex.richDoc.io.export.ExporterBase;
import org.jallerex.richDoc.io.imPort.ImporterBase;
import org.jallerex.richDoc.model.Document;
import org.jallerex.utils.concurrent.Concurrents;
import org.jallerex.utils.gui.progress.ProgressDialog;
import org.jallerex.utils.gui.progress.ProgressRunable;
import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.printing.FilePlaybackPageable;
import org.jallerex.utils.printing.PrintPreviewFrame;
import org.jallerex.utils.swing.MyAbstractAction;
import org.jallerex.utils.swing.MyDialog;
import org.jallerex.utils.swing.MyMenu;
import org.jallerex.utils.swing.lang.SelectLanguageDialog;

public class BookEditorFrameMenu extends RichDocEditorFrameMenu {

	/**
	 * Kept as BookEditorFrame so the overrides can reach getManager, save and the book-level
	 * commands.
	 */
	private BookEditorFrame frame;
	
	public BookEditorFrameMenu(BookEditorFrame frame) {
		super(frame);
		this.frame = frame;
	}

	/**
	 * build() is called here, after the constructor has stored frame, because the actions it
	 * creates read that field.
	 */
	public static BookEditorFrameMenu create(BookEditorFrame frame) {
		BookEditorFrameMenu bar = new BookEditorFrameMenu(frame);
		bar.build();
		return bar;
	}

	@Override
	protected boolean isDocumentAvailable() {
		// Returns false until the frame holds a manager, which getDocument and most actions need.
		return frame.getManager() != null;
	}
	
	@Override
	protected Document getDocument() {
		// Precondition: isDocumentAvailable() is true, otherwise getManager() returns null and
		// this throws.
		return frame.getManager().getDocument();
	}

	@Override
	protected MyMenu buildDocumentMenu() {
		MyMenu menu = new MyMenu("Document");
		menu.add(new DocumentAction("Re-number Global Table of Contents") {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					frame.getManager().renumberGlobalToc();
				} catch (IOException ex) {
					ProgressDialog.reportException(BookEditorFrameMenu.this, ex);
				}
			}
		});
		menu.add(new DocumentAction("Re-number Local Table of Contents") {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					// Renumbers only the loaded document, while the global action above goes
					// through the manager and can raise IOException.
					frame.getManager().getDocument().updateNumbers();
				} catch (Throwable ex) {
					ProgressDialog.reportException(BookEditorFrameMenu.this, ex);
				}
			}
		});
		menu.add(new DocumentAction("Edit embedded files") {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					// The book is saved before the embedded-file editor opens.
					frame.save();
					TextFileEditorFrame.launch(frame);
				} catch (Throwable ex) {
					ProgressDialog.reportException(BookEditorFrameMenu.this, ex);
				}
			}
		});
		menu.add(new DocumentAction("Change Document Language") {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					frame.save();
					Locale language = SelectLanguageDialog.askForLanguage(frame, frame.getManager().getLanguage());
					// A null answer, or the language already in use, leaves the book unchanged.
					if (language != null && !language.equals(frame.getManager().getLanguage())) {
						frame.getManager().changeLanguage(language);
					}
				} catch (Throwable ex) {
					ProgressDialog.reportException(BookEditorFrameMenu.this, ex);
				}
			}
		});
		menu.add(new DocumentAction("Update Embedded Files") {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					// The runnable declares IOException, which the catch below reports against the
					// frame.
					ProgressDialog.doLengthyOperationDlg(frame, "Updating Files", new ProgressRunable<IOException>() {
						@Override
						public void run(ProgressDialog dialog) throws IOException {
							frame.getManager().updateEmbeddedFiles(dialog);
						}
						
					});
				} catch (IOException ex) {
					ProgressDialog.reportException(frame, ex);
				}
			}
		});
		menu.add(new DocumentAction("Scan Abbreviations") {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					// Filled by the scan inside the progress dialog and read after it returns.
					final ArrayList<String> list = new ArrayList<>();
					ProgressDialog.doLengthyOperationDlg(frame, "Scan Abbreviations", new ProgressRunable<IOException>() {
						@Override
						public void run(ProgressDialog dialog) throws IOException {
							frame.getManager().scanAbbreviations(list, dialog);
						}
						
					});
					// An empty result shows nothing; otherwise each abbreviation is on its own
					// CRLF-separated line in a scrollable 200 by 200 pane.
					if (!list.isEmpty()) {
						JTextPane pane = new JTextPane();
						pane.setText(StringUtils.join(list, "\r\n"));
						pane.setPreferredSize(new Dimension(200, 200));
						MyDialog.launchOkDialog(frame, "Abbreviations", new JScrollPane(pane));
					}
				} catch (IOException ex) {
					ProgressDialog.reportException(frame, ex);
				}
			}
		});
		return menu;
	}
	
	@Override
	protected void print() {
		// The waiting thread keeps the event thread free while the print file is written; the
		// print dialog then runs on the event thread.
		final Thread thread = frame.getManager().printToFile(RichView.StyleCategory.PRINT);
		new Thread() {
			@Override
			public void run() {
				Concurrents.join(thread);
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						PrinterJob job = PrinterJob.getPrinterJob();
						// Plays back the file just written, at the path getPrintFile derives.
						FilePlaybackPageable pageable = new FilePlaybackPageable(getPrintFile());
						job.setPageable(pageable);
						// printDialog returns false when the user cancels, and then nothing is
						// printed.
						if (job.printDialog()) {
							try {
								job.print();
							} catch (PrinterException e) {
								ProgressDialog.reportException(BookEditorFrameMenu.this, e);
							}
						}
					}
				});
			}
		}.start();
	}
	
	@Override
	protected void printPreview() {
		final Thread thread = frame.getManager().printToFile(RichView.StyleCategory.PRINT);
		new Thread() {
			@Override
			public void run() {
				// Runs before the wait, so an open preview shows it is busy while the file is
				// produced.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						if (preview != null) {
							preview.setSubTitle("printing");
						}
					}
				});
				Concurrents.join(thread);
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						// preview is created once and reused; closing its window clears the field,
						// so the next call opens a new one.
						if (preview == null) {
							preview = new PrintPreviewFrame();
							preview.addWindowListener(new WindowAdapter() {
								@Override
								public void windowClosed(WindowEvent e) {
									preview = null;
								}
								// refresh the preview whenever its window is activated
								@Override
								public void windowActivated(WindowEvent e) {
									// Each activation starts a new printToFile run and reloads the
									// file.
									printPreview();
								}
							});
						}
						// Clears the busy subtitle set before the wait, then loads the finished
						// file.
						preview.setSubTitle(null);
						preview.setFile(getPrintFile());
					}
				});
			}
		}.start();
	}
	
	private File getPrintFile() {
		// Derived from the book's own file, so print and preview read the same path.
		return BookPrinter.getPrintFileName(frame.getManager().getFile());
	}

	@Override
	protected void exportTo(Class<? extends ExporterBase> clazz) {
		try {
			frame.getManager().exportTo(clazz);
		} catch (IOException e) {
			// The overridden method declares no checked exceptions, so the IOException is wrapped
			// by Exceptions.wrap and thrown.
			throw Exceptions.wrap(e);
		}
	}
	
	@Override
	protected void importFrom(Class<? extends ImporterBase> clazz) {
		frame.importFrom(clazz);
	}

	@Override
	protected void buildOpenSaveMenu(MyMenu menu) {
		// New and Open use MyAbstractAction, while Save and Save As below use DocumentAction and
		// call on the open book.
		menu.add(new MyAbstractAction(b("new") + "...", KeyStroke.getKeyStroke("control N")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				frame.newBook();
			}
		});
		menu.add(new MyAbstractAction(b("open") + "...", KeyStroke.getKeyStroke("control O")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				frame.openBook();
			}
		});
		menu.addSeparator();
		menu.add(new DocumentAction(b("save") + "...", KeyStroke.getKeyStroke("control S")) {
			@Override
			public void actionPerformed(ActionEvent e) {
				frame.save();
			}
		});
		menu.add(new DocumentAction(b("saveAs") + "...") {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					frame.getManager().saveAs();
				} catch (IOException ex) {
					// Save As failures are shown through the base class's error method rather than
					// ProgressDialog.
					BookEditorFrameMenu.this.error(ex);
				}
			}
		});
		menu.addSeparator();
	}
}
