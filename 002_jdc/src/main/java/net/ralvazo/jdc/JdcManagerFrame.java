/*
 * A Swing main window for a documentation manager. A file tree on the left picks the document, and
 * the right side edits it in either a WYSIWYG editor or a LaTeX text editor, chosen by docMode; a
 * batch processor sits in a second tab. Selecting a tree node goes through updateDocumentByTree,
 * which first saves the outgoing file via maybeSaveOldFile and then loads the new one. currentFile
 * is the state that links loading, saving, reloading and title refresh. Doc mode, last file and
 * selected tab are read from OptionsCache at construction and written back in dispose, and
 * createNewLogger adds tabs that show log output gathered from any thread.
 */
package net.ralvazo.jdc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import net.ralvazo.jdc.animTool.AnimToolFrame;
import net.ralvazo.jdc.batch.BatchProcessorBase;
import net.ralvazo.jdc.batch.BatchProcessorFrame;
import net.ralvazo.jdc.g3d.Anim3DMenuBar;
import net.ralvazo.jdc.g3d.Anim3DPanel;
import net.ralvazo.jdc.tree.RalvazoFile;
import net.ralvazo.jdc.tree.RalvazoNode;
import net.ralvazo.jdc.tree.RalvazoPath;
import net.ralvazo.jdc.tree.RalvazoShortcut;
import net.ralvazo.jdc.tree.RalvazoTree;

import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.io.IProfileLogger;
import org.jallerex.richDoc.io.ProfileLoggerBase;
import org.jallerex.richDoc.io.VerbosityLevel;
import org.jallerex.richDoc.model.HyperLink;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.richDoc.model.RunnableHyperlinkTarget;
import org.jallerex.richDoc.model.Section;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.style.Style;
import org.jallerex.richDoc.style.StyleValue;
import org.jallerex.richDoc.swing.RichBaloon;
import org.jallerex.richDoc.swing.RichViewRendererBase;
import org.jallerex.utils.concurrent.Concurrents;
import org.jallerex.utils.gui.progress.ProgressDialog;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.io.ProcessInputStreamFilter;
import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.lang.EnumUtils;
import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.lang.OptionsCache;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.logging.LoggerUtils;
import org.jallerex.utils.math.MathUtils;
import org.jallerex.utils.misc.console.ConsoleDialog;
import org.jallerex.utils.misc.console.ConsoleIcon;
import org.jallerex.utils.swing.BLPanel;
import org.jallerex.utils.swing.DoubleClickTrigger;
import org.jallerex.utils.swing.LeftPanel;
import org.jallerex.utils.swing.LowButton;
import org.jallerex.utils.swing.MyComboBox;
import org.jallerex.utils.swing.MyDialog;
import org.jallerex.utils.swing.MyFrame;
import org.jallerex.utils.swing.MySplitPane;
import org.jallerex.utils.swing.MySwingUtils;
import org.jallerex.utils.swing.SimpleTreeCellRenderer;
import org.jallerex.utils.swing.StatusBar;
import org.jallerex.utils.swing.ToolbarButton;
import org.jallerex.utils.swing.TreeUtils;
import org.jallerex.utils.xml.XmlWriter;

public class JdcManagerFrame extends MyFrame {

	private JdcEditor wysiwygEditor;
	/**
	 * The file loaded in the active editor, or null when none is open; saving, reloading and the
	 * persisted lastFile all depend on it.
	 */
	private File currentFile;
	private MyTabbedPane mainTab;
	private RalvazoTree tree;
	private StatusBar status;
	/**
	 * The active editor kind; change it through setDocMode so the old file is saved through the
	 * editor that owns it.
	 */
	private DocMode docMode;
	private BLPanel editorPanel;
	private RalvazoTextArea latexEditor;
	/**
	 * How tree cells are labelled; set from the combo box in createTreePanel and read by the cell
	 * renderer on every repaint.
	 */
	protected TitleMode titleMode;
	/**
	 * Held for the frame's lifetime and released by the exit hook passed to makeMainWindow.
	 */
	private MyFileLock lock;

	public JdcEditor getEditor() {
		return wysiwygEditor;
	}

	/**
	 * The order matters: the lock check runs first so a second instance exits before building
	 * anything, docMode is read before createRightPane uses it, and createTreePanel must run
	 * before createRightPane because the latter reaches updateDocumentByTree, which reads the tree
	 * field.
	 */
	public JdcManagerFrame() throws IOException {
		createLock();
		this.setIconImages(new Image[] {
				ResourceManager.getImage("frame16.png", this.getClass()),
				ResourceManager.getImage("frame32.png", this.getClass()) });
		// The stored docMode option is parsed into the enum with latex as the fallback.
		docMode = EnumUtils.valueOf(DocMode.class, OptionsCache.get(this
				.getClass(), "docMode"), DocMode.latex);
		setTitle("RALVAZO Documentation System");
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(mainTab = new MyTabbedPane(SwingConstants.TOP),
				BorderLayout.CENTER);
		getContentPane().add(status = new StatusBar(), BorderLayout.PAGE_END);
		ConsoleDialog.initialize();
		status.addField(new ConsoleIcon());
		Component treePanel = createTreePanel();
		Component rightPane = createRightPane();
		mainTab.addTab("Editor", new MySplitPane(JSplitPane.HORIZONTAL_SPLIT,
				treePanel, rightPane));

		mainTab.addTab("Batch Processor", new BatchProcessorFrame());

		// The saved index is kept within 0 and tabCount - 1 because a log tab added by
		// createNewLogger may have been selected at dispose, leaving a stored index beyond the two
		// tabs that exist at startup.
		mainTab.setSelectedIndex(MathUtils.fix(OptionsCache.getInt(this
				.getClass(), "selectedTab", 0), 0, mainTab.getTabCount() - 1));

		tree.setCellRenderer(new SimpleTreeCellRenderer() {
			@Override
			protected String getCellText(JTree table, int row,
					boolean selected, boolean expanded, Object value) {
				// Shortcuts are labelled as their target; if resolving gives null, the original
				// node is kept.
				if (value instanceof RalvazoNode) {
					RalvazoNode rvalue = RalvazoShortcut
							.resolve((RalvazoNode) value);
					if (rvalue != null) {
						value = rvalue;
					}
				}
				if (value instanceof RalvazoFile) {
					// In title mode a null or blank title is shown as italic "untitled" so the row
					// never renders empty.
					if (titleMode == TitleMode.title) {
						String title = ((RalvazoFile) value).getTitle();
						if (title == null || title.trim().length() == 0) {
							title = "<html><i>untitled</i></html>";
						}
						return title;
					} else if (titleMode == TitleMode.both) {
						// Both mode shows the title plus the node's own text in italic: grey for
						// disabled files, pale yellow when selected, dark blue otherwise. Both
						// parts are XML-escaped because the label is rendered as HTML.
						RalvazoFile dfile = ((RalvazoFile) value);
						String color;
						if (dfile.isDisabled()) {
							color = "128,128,128";
						} else if (selected) {
							color = "255,255,128";
						} else {
							color = "0,0,128";
						}
						return "<html>"
								+ XmlWriter.xmlEscape(dfile.getTitle())
								+ " &nbsp;"
								+ "<i style=\"color: rgb(" + color + ")\">"
								+ XmlWriter.xmlEscape(value.toString())
								+ "</i>"
								+ "</html>";
					}
				}
				// Name mode and non-file nodes fall back to the default label text.
				return super.getCellText(table, row, selected, expanded, value);
			}
		});
		tree.setRootVisible(false);

		setLayoutInfo(new MyDialog.LayoutInfo[] {
				new MyDialog.LayoutInfo(tree, "tree", new Dimension(200, 200)),
				new MyDialog.LayoutInfo(editorPanel, "editor", new Dimension(
						200, 200)) });

		wysiwygEditor.setEnabled(false);

		tree.setShowsRootHandles(true);

		tree.addMouseListener(new DoubleClickTrigger() {
			@Override
			protected void doubleClicked(MouseEvent e) {
				updateDocumentByTree();
			}
		});

		// Reopens the previous session's file only if its stored absolute path still maps to a
		// node in the tree; otherwise nothing is selected.
		String lastFile = OptionsCache.get(this.getClass(), "lastFile");
		if (lastFile != null) {
			RalvazoNode node = tree.getModel().getRoot()
					.locateNode(lastFile);
			if (node != null) {
				TreeUtils.scrollToAndSelect(tree, node);
				updateDocumentByTree();
			}
		}
		setJMenuBar(new MainMenuBar(this));
		restoreOrPack();
		// The exit runnable closes the instance lock; a failure there is only printed, so shutdown
		// continues.
		makeMainWindow(new Runnable() {

			@Override
			public void run() {
				try {
					lock.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}, true);
	}

	/**
	 * Takes a lock file under the temp directory; if it is not obtained, the user sees an error
	 * and the JVM exits with status 1, and the finally block makes that exit happen even if the
	 * dialog or the close throws.
	 */
	private void createLock() throws IOException {
		lock = new MyFileLock(new File(IOUtils.getTempDir()
				+ "/jdc/.managerLock"));
		if (!lock.hasLock()) {
			try {
				MySwingUtils.showError(null,
						"Documentation Manager is already running.");
				lock.close();
			} finally {
				System.exit(1);
			}
		}
	}

	public enum TitleMode {
		name, title, both
	}

	/**
	 * Creates the tree and assigns the tree field as a side effect. titleMode starts from the
	 * combo's current selection, which may be restored through its cache key.
	 */
	private Component createTreePanel() {
		BLPanel panel = new BLPanel();
		panel.center(new JScrollPane(tree = new RalvazoTree()));

		JToolBar toolbar = new JToolBar();
		JdcTreeActions actions = new JdcTreeActions(tree);
		toolbar.add(new ToolbarButton(actions.getActionRefresh()));
		toolbar.add(new JLabel(" Show: "));

		final MyComboBox comboMode = new MyComboBox(TitleMode.values())
				.setCacheKey("titleMode");
		toolbar.add(comboMode);

		comboMode.addSelectionListener(new MyComboBox.SelectionListener() {
			@Override
			public void selectionChanged(Object oldValue, Object newValue) {
				titleMode = ((TitleMode) comboMode.getSelectedItem());
				// Cell text depends on titleMode, so every node is reported changed to force
				// relabelling.
				tree.getModel().fireAllNodesChanged();
			}
		});
		titleMode = ((TitleMode) comboMode.getSelectedItem());

		panel.top(toolbar);

		return new BLPanel().center(panel);
	}

	/**
	 * Both editors are created here; updateDocumentationPanel decides which one is placed into
	 * editorPanel.
	 */
	private Component createRightPane() {
		editorPanel = new BLPanel();

		wysiwygEditor = new JdcEditor();
		latexEditor = new RalvazoTextArea();

		JdcActions actions = new JdcActions(wysiwygEditor, this);

		updateDocumentationPanel();

		return new BLPanel().top(new JdcMenubar(actions, this)).center(
				new BLPanel().top(new JdcToolbar(actions)).center(editorPanel));
	}

	/**
	 * Removes the scroll pane of the inactive editor, wraps the active one in a new scroll pane,
	 * then loads the selected tree document into it.
	 */
	private void updateDocumentationPanel() {
		switch (docMode) {
		case wysiwyg:
			removeEditor(latexEditor);
			editorPanel.add(new JScrollPane(wysiwygEditor), BorderLayout.CENTER);
			break;
		case latex:
			removeEditor(wysiwygEditor);
			editorPanel.add(new JScrollPane(latexEditor), BorderLayout.CENTER);
			break;
		}
		updateDocumentByTree();
		repaint();
	}

	/**
	 * The scroll pane ancestor is null while the editor has not been placed yet, as on the first
	 * layout, and then nothing is removed.
	 */
	private void removeEditor(JComponent editor) {
		JScrollPane parent = MySwingUtils.getAncestorOfClass(
				editor, JScrollPane.class);
		if (parent != null) {
			editorPanel.remove(parent);
		}
	}

	/**
	 * Saving comes first so edits to the outgoing file are written before currentFile is replaced.
	 */
	public void updateDocumentByTree() {
		this.maybeSaveOldFile();

		TreePath path = tree.getSelectionPath();
		RalvazoNode node = null;
		if (path != null) {
			node = (RalvazoNode) path.getLastPathComponent();
		}
		// A null node (no selection) fails the instanceof test below and takes the reset branch.
		node = RalvazoShortcut.resolve(node);
		if (node instanceof RalvazoFile) {
			RalvazoFile file = (RalvazoFile) node;
			currentFile = file.getFile();
			if (isWysiwyg()) {
				// The WYSIWYG load runs under a progress dialog and reads currentFile, which was
				// just set.
				setWysiwygDocumentation(file);
			} else {
				try {
					latexEditor.setFile(file);
					latexEditor.setEnabled(true);
				} catch (IOException e) {
					e.printStackTrace();
					latexEditor.resetDocument();
					currentFile = null;
				}
			}
		} else {
			// No file selected: both editors are emptied and currentFile cleared, so the next save
			// is skipped.
			wysiwygEditor.resetDocument();
			latexEditor.resetDocument();
			currentFile = null;
		}
	}

	/**
	 * Options are persisted before the final save. lastFile is written only when a file is open,
	 * so otherwise the previous value is kept.
	 */
	@Override
	public void dispose() {
		OptionsCache.put(this.getClass(), "docMode", getDocMode());
		if (currentFile != null) {
			OptionsCache.put(this.getClass(), "lastFile", currentFile
					.getAbsolutePath());
		}
		OptionsCache.put(this.getClass(), "selectedTab", mainTab
				.getSelectedIndex());
		maybeSaveOldFile();
		super.dispose();
	}

	/**
	 * Errors are shown in a dialog rather than thrown, so switching files, switching modes or
	 * closing still proceeds after a failed save.
	 */
	private void maybeSaveOldFile() {
		try {
			if (currentFile == null) {
				return;
			}
			if (isWysiwyg()) {
				if (wysiwygEditor.getDocument() != null) {
					wysiwygEditor.saveFile(currentFile);
				}
			} else {
				latexEditor.saveFile(currentFile);

				// The saved LaTeX text may change the file's title, so its tree label is
				// refreshed.
				updateTitle(currentFile);
			}
		} catch (Throwable e) {
			ProgressDialog.reportException(this, e);
		}
	}

	private void setWysiwygDocumentation(RalvazoFile file) {
		ProgressDialog.doLengthyOperation(this, "Loading...", new Runnable() {
			@Override
			public void run() {
				wysiwygEditor.setDocument(currentFile);
			}
		});
	}

	/**
	 * OptionsCache is created first because the frame constructor reads it. The frame is built on
	 * the calling thread and shown later on the event thread, and any startup failure is reported
	 * in a dialog with no parent.
	 */
	public static void main(String[] args) {
		try {
			new OptionsCache(".options.xml");
			MySwingUtils.initLookAndFeel();
			final JdcManagerFrame frame = new JdcManagerFrame();
			LoggerUtils.setConsoleOutput(Logger.getLogger("org.jallerex."),
					Level.INFO);

			RichBaloon.installExceptionHandler(frame);
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					frame.setVisible(true);
				}
			});
		} catch (Throwable e) {
			ProgressDialog.reportException(null, e);
		}
	}

	/**
	 * A queued log entry that becomes a document element only when the queue is drained on the
	 * event thread.
	 */
	private static interface LogItem {

		IContentElement createElement();

	}

	/**
	 * The paragraph style is the level's name, which matches the styles INFO through SEVERE added
	 * in createNewLogger. With an action, a "[fix]" hyperlink that runs it is appended.
	 */
	private static class LogMessage implements LogItem {
		private Level level;
		private String text;
		private Runnable action;

		public LogMessage(Level level, String text, Runnable action) {
			super();
			this.level = level;
			this.text = text;
			this.action = action;
		}

		@Override
		public Paragraph createElement() {
			Paragraph para = Paragraph.createParagraph(level.toString(), text);
			if (action != null) {
				HyperLink h = HyperLink.createNew(para,
						new RunnableHyperlinkTarget() {

							@Override
							public void run() {
								action.run();
							}
						});
				para.parseLine(" ", null);
				para.parseLine("[fix]", h);
			}
			return para;
		}
	}

	/**
	 * Renders the full stack trace as a preformatted paragraph, which uses the dark red "pre"
	 * style.
	 */
	private static class LogError implements LogItem {
		private Throwable e;

		public LogError(Throwable e) {
			this.e = e;
		}

		@Override
		public IContentElement createElement() {
			return Paragraph.createPreformated(StringUtils.getStackTrace(e));
		}
	}

	/**
	 * Adds a log tab and returns a logger that writes into it. Messages below the threshold are
	 * dropped. Each accepted message is queued and a drain is scheduled on the event thread.
	 * finish enables Close, prefixes the tab title and tints the tab green or red.
	 */
	public IProfileLogger createNewLogger(final String title,
			final VerbosityLevel level, final BatchProcessorBase processor) {

		JPanel panel = new JPanel(new BorderLayout());
		panel.setOpaque(false);
		final RichViewRendererBase renderer = new RichViewRendererBase();

		IStyles styles = renderer.getStyles(RichView.StyleCategory.DISPLAY);

		// do general styling
		Style p = styles.get("p");
		// Zero margins and line spacing keep log lines compact.
		p.putValue(new StyleValue("marginTop", 0f));
		p.putValue(new StyleValue("marginBottom", 0f));
		p.putValue(new StyleValue("lineSpacing", 0f));

		Style pre = styles.get("pre");
		pre.putValue(new StyleValue("foreColor", new Color(128, 0, 0)));
		pre.removeValue("fontName");
		pre.removeValue("fontSize");

		// add log styles
		styles.add(new Style("INFO", p, new StyleValue("foreColor", new Color(
				0, 0, 128))));
		styles.add(new Style("FINE", p, new StyleValue("foreColor", new Color(
				96, 96, 96))));
		styles.add(new Style("FINER", p, new StyleValue("foreColor", new Color(
				96, 96, 96))));
		styles.add(new Style("FINEST", p, new StyleValue("foreColor", new Color(
				96, 96, 96)), new StyleValue("italic", true)));
		styles.add(new Style("WARNING", p, new StyleValue("foreColor",
				new Color(128, 96, 0))));
		styles.add(new Style("SEVERE", p, new StyleValue("foreColor", new Color(
				128, 0, 0))));

		panel.add(new JScrollPane(renderer), BorderLayout.CENTER);

		final LowButton closeButton = new LowButton(new AbstractAction("Close") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Close removes this log tab and is enabled only once finish has run.
				mainTab.remove(panel);
			}
		});

		final LowButton stopButton = new LowButton(new AbstractAction("Stop") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Stop asks the processor to interrupt and disables itself so it cannot be pressed
				// again.
				processor.setInterrupt(true);
				((LowButton) e.getSource()).setEnabled(false);
			}
		});

		closeButton.setEnabled(false);
		LeftPanel bottomPanel = new LeftPanel(closeButton, stopButton);
		bottomPanel.setOpaque(false);
		panel.add(bottomPanel, BorderLayout.PAGE_END);

		// The count taken before addTab is the index the new tab receives.
		int index = mainTab.getTabCount();
		mainTab.addTab(title, panel);
		mainTab.setSelectedIndex(index);
		final Level threshold = level.getLevel();

		mainTab.setBackgroundAt(panel, new Color(0, 64, 255, 32));

		// A synchronized list because producers, such as the logProcess reader thread, run off the
		// event thread while the drain runs on it.
		final List<LogItem> list = Collections
				.synchronizedList(new LinkedList<LogItem>());

		final Runnable fillRendererRunnable = new Runnable() {

			@Override
			public void run() {
				// One drain may find several queued items, or none if an earlier drain already
				// took them; all are appended and a single childrenAdded event covers the new
				// range. Example: with 3 existing children and 2 queued items, indices 3 and 4 are
				// reported.
				if (!list.isEmpty()) {
					Section root = renderer.getDocument().getRootSection();
					int oldSize = root.getChildCount();
					while (!list.isEmpty()) {
						LogItem item = list.remove(0);
						root.addChild(item.createElement(), false);
					}

					renderer.getDocument().fireChildrenAdded(
							root,
							ArrayUtils.createIntegerSeries(oldSize,
									root.getChildCount() - oldSize),
							ArrayUtils.subArray(root.getChildrenArray(),
									oldSize, root.getChildCount()), null);
					renderer.scrollDown();
				}
			}
		};

		return new ProfileLoggerBase() {
			private int errors;

			@Override
			protected void messageImpl(Level level, String message,
					Runnable action) {

				// Filters by the verbosity threshold; with a WARNING threshold, INFO and FINE
				// messages are dropped.
				if (level.intValue() < threshold.intValue()) {
					return;
				}

				list.add(new LogMessage(level, message, action));

				// Messages at SEVERE or above are counted for finish.
				if (level.intValue() >= Level.SEVERE.intValue()) {
					errors++;
				}

				SwingUtilities.invokeLater(fillRendererRunnable);
			}

			@Override
			public void exception(Throwable e) {
				e.printStackTrace();
				list.add(new LogError(e));
				SwingUtilities.invokeLater(fillRendererRunnable);
			}

			@Override
			public void finish(boolean success, String message) {
				// Counted errors override the caller's success flag; with 2 errors it logs "There
				// were 2 error(s)." and the tab turns red.
				if (errors > 0) {
					success = false;
					message(Level.SEVERE, MessageFormat.format(
							"There were {0} error(s).", errors), null);
				}
				closeButton.setEnabled(true);
				int index = mainTab.indexOfComponent(panel);
				// The tab title gets the message, shortened to 40, as a prefix before the original
				// title.
				mainTab.setTitleAt(index, StringUtils.shorten(message, 40)
						+ ": " + mainTab.getTitleAt(index));
				mainTab.setBackgroundAt(panel, success ? new Color(0, 255, 0,
						32) : new Color(255, 0, 0, 32));
			}

			// A reader thread forwards each output line as a message at the given level while the
			// caller waits for the exit code. The reader meets the barrier in a finally block, so
			// an IO error cannot leave the caller waiting.
			@Override
			public void logProcess(final Process p, final Level level) {
				// lets the caller wait until the reader thread has drained the output
				final CyclicBarrier barrier = new CyclicBarrier(2);
				new Thread() {
					@Override
					public void run() {
						try {
							BufferedReader reader = new BufferedReader(
									new InputStreamReader(
											new ProcessInputStreamFilter(p
													.getInputStream())));
							try {
								String line;
								while ((line = reader.readLine()) != null) {
									message(level, line, null);
								}
							} finally {
								reader.close();
							}
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							Concurrents.await(barrier);
						}

					}
				}.start();
				// A nonzero exit is logged as severe and so also counts toward the errors reported
				// by finish.
				int code = Concurrents.await(p);
				if (code != 0) {
					severe("process exited with nonzero exit code " + code);
				}
				Concurrents.await(barrier);
			}
		};
	}

	public RalvazoTree getTree() {
		return tree;
	}

	/**
	 * The save and reset run while docMode still holds the old mode, so they go through the editor
	 * that held the file. Assigning docMode first would save through the wrong editor.
	 */
	public void setDocMode(DocMode docMode) {
		maybeSaveOldFile();
		currentFile = null;
		if (isWysiwyg()) {
			wysiwygEditor.resetDocument();
		} else {
			latexEditor.resetDocument();
		}
		this.docMode = docMode;
		updateDocumentationPanel();
	}

	public DocMode getDocMode() {
		return docMode;
	}

	/**
	 * Unlike maybeSaveOldFile, this propagates IOException to the caller. The WYSIWYG editor saves
	 * without being given the file.
	 */
	public void saveCurrent() throws IOException {
		if (currentFile == null) {
			return;
		}
		if (isWysiwyg()) {
			wysiwygEditor.save();
		} else {
			latexEditor.saveFile(currentFile);

			updateTitle(currentFile);

		}
	}

	/**
	 * Finds the tree node for the file, flushes its database entry, resets the cached title and
	 * fires a node change so the label is redrawn.
	 */
	private void updateTitle(File file) {
		RalvazoPath node = RalvazoFile.getNodeByKey(file);
		if (node instanceof RalvazoFile) {
			RalvazoFile fnode = (RalvazoFile) node;
			RalvazoDatabase.getInstance().flush(fnode.getFile());
			fnode.resetTitle();
			tree.fireNodeChanged(node);
		}
	}

	public void viewPdf() {
		if (isWysiwyg()) {
			wysiwygEditor.viewPdf();
		} else {
			latexEditor.viewPdf();
		}
	}

	public void viewHtml() {
		if (isWysiwyg()) {
			wysiwygEditor.viewHtml();
		} else {
			latexEditor.viewHtml();
		}
	}

	private boolean isWysiwyg() {
		return docMode == DocMode.wysiwyg;
	}

	/**
	 * Opens the animation tool for the selected file node; with no selection or a non-file node it
	 * does nothing.
	 */
	public void viewAnimation() {
		TreePath path = tree.getSelectionPath();
		if (path != null) {
			RalvazoNode node = (RalvazoNode) path.getLastPathComponent();
			if (node instanceof RalvazoFile) {
				new AnimToolFrame(((RalvazoFile) node).getFile(), false)
						.setVisible(true);
			}
		}
	}

	/**
	 * Opens a new window for the selected file, with a menu bar bound to the panel and state
	 * saving set up before restoreOrPack. IOException is rethrown wrapped as unchecked.
	 */
	public void view3DAnimation() {
		TreePath path = tree.getSelectionPath();
		if (path != null) {
			RalvazoNode node = (RalvazoNode) path.getLastPathComponent();
			if (node instanceof RalvazoFile) {
				MyFrame frame = new MyFrame();
				frame.setTitle("3D Animation");
				try {
					Anim3DPanel panel = new Anim3DPanel(
							((RalvazoFile) node).getFile());
					JMenuBar bar = new Anim3DMenuBar(panel);
					frame.setJMenuBar(bar);
					frame.makeSaveState();
					frame.getContentPane().add(panel);
					panel.installFrameListener();
					frame.restoreOrPack();

					frame.setIconImages(Arrays.asList(new Image[] {
							ResourceManager.getImage("anim3d.png",
									this.getClass()),
							ResourceManager.getImage("anim3d32.png",
									this.getClass()) }));
					frame.setVisible(true);
				} catch (IOException e) {
					throw Exceptions.wrap(e);
				}
			}
		}
	}

	public void addLatexDocLine(String line) {
		latexEditor.addDocLine(line);
	}

	public TitleMode getTitleMode() {
		return titleMode;
	}

	/**
	 * Only the LaTeX editor reloads, and only when the changed file is the one currently open.
	 */
	public void maybeReloadFile(File file) {
		if (file.equals(currentFile) && !isWysiwyg()) {
			latexEditor.maybeUpdate(false);
		}
	}

	public File getCurrentFile() {
		return currentFile;
	}

	public RalvazoTextArea getLatexEditor() {
		return latexEditor;
	}

	/**
	 * Synchronizes the tree, then reloads the LaTeX editor if it is visible; IOException is
	 * rethrown wrapped.
	 */
	public void refresh() {
		tree.synchronize();
		if (latexEditor.isVisible()) {
			try {
				latexEditor.reload();
			} catch (IOException e) {
				throw Exceptions.wrap(e);
			}
		}
	}

}
