/*
 * Edits the X3D scene text of an animation next to a node tree, a variable list, a rules table and
 * a live 3D preview. load reads rules.xml and scene.x3d from the .anim3d zip beside the input
 * file, or starts from a template, and reads plots from the .o file to drive the toolbar. Each
 * text change restarts a 300 ms one-shot timer, and when it fires, reparse writes the text to a
 * temp file and feeds it to the tree and the 3D component. save writes both zip entries back;
 * disposal also saves, and window activation reloads the .o file once its timestamp advances.
 */
package net.ralvazo.jdc.g3d;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipFile;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.Timer;

import org.jallerex.plot.Plot;
import org.jallerex.plot.PlotLoader;
import org.jallerex.plot.Plots;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.io.MyZipOutputStream;
import org.jallerex.utils.io.ZipInputStreamFactory;
import org.jallerex.utils.io.ZipOutputStreamFactory;
import org.jallerex.utils.lang.OptionsCache;
import org.jallerex.utils.lang.PathUtils;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.metadata.Test;
import org.jallerex.utils.misc.textEditor.Caret;
import org.jallerex.utils.misc.textEditor.SimpleTextEditorModelAdapter;
import org.jallerex.utils.misc.textEditor.TextWidget;
import org.jallerex.utils.misc.textEditor.highlight.XmlFileHighlighter;
import org.jallerex.utils.swing.BLPanel;
import org.jallerex.utils.swing.CompactTitlePanel;
import org.jallerex.utils.swing.LeftPanel;
import org.jallerex.utils.swing.ListListModel;
import org.jallerex.utils.swing.LowButton;
import org.jallerex.utils.swing.MyCheckBox;
import org.jallerex.utils.swing.MyDialog;
import org.jallerex.utils.swing.MyFrame;
import org.jallerex.utils.swing.MyPanel;
import org.jallerex.utils.swing.MySplitPane;
import org.jallerex.utils.swing.MySwingUtils;
import org.jallerex.utils.swing.StatusBar;
import org.jallerex.utils.swing.TreeUtils;
import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.jallerex.utils.xml.IElementHandler;
import org.jallerex.utils.xml.RecursiveDescentSaxHandler;
import org.jallerex.utils.xml.XmlWriter;
import org.xml.sax.Attributes;

// Panel to display 3D animation.
public class Anim3DPanel extends MyPanel {
	private TextWidget editor;
	private Tree3D tree;
	/**
	 * Holds the list read from rules.xml, or a new empty list; save writes this same list back.
	 */
	private ArrayList<Rule> rules;
	private RulesTable rulesTable;
	private JList ralvazoVars;
	private File input;
	private IX3DComponent x3dComp;
	private Toolbar toolbar;
	private StatusBar status;
	private MyCheckBox showAxes;
	private WindowAdapter activationListener;
	/**
	 * Holds the .o file's lastModified time when its plots were last loaded; it is 0 if the file
	 * did not exist.
	 */
	private long outputTimestamp;
	private Plots plots;

	public Anim3DPanel(File input) throws IOException {
		setLayout(new BorderLayout());
		this.input = input;
		this.tree = new Tree3D();
		this.editor = new TextWidget();
		editor.setHighlighter(new XmlFileHighlighter());
		// The 3D component must exist before layout because its Swing component is placed in the
		// preview area.
		x3dComp = new X3DCompFactory().createComponent();
		// Layout components.
		add(new MySplitPane(JSplitPane.VERTICAL_SPLIT, new MySplitPane(
				JSplitPane.HORIZONTAL_SPLIT, new MySplitPane(JSplitPane.VERTICAL_SPLIT,
						new CompactTitlePanel("3D Nodes", new JScrollPane(
								tree)), new CompactTitlePanel(
								"RALVAZO Variables", new JScrollPane(
										ralvazoVars = new JList()))), new MySplitPane(
										JSplitPane.VERTICAL_SPLIT, new CompactTitlePanel("3D Scene Code",
												new JScrollPane(editor)),
												new CompactTitlePanel(
														"Rules",
														new BLPanel().top(
																createRulesButtons()).center(
																new JScrollPane(
																		rulesTable = new RulesTable()))))),
																		new CompactTitlePanel(
																				"3D Scene Preview",
																				new BLPanel()
																				.top(
																						new BLPanel()
																						.top(
																								new LeftPanel(
																										showAxes = new MyCheckBox(
																												"showAxes",
																												getClass(),
																												"Show Axes")))
																												.center(toolbar = new Toolbar()))
																												.center(x3dComp.getComponent()))));
																												// Toggling the axes reparses at once, since reparse
																												// decides whether to insert the axes markup from
																												// this checkbox.
																												showAxes.addActionListener(new ActionListener() {
																													public void actionPerformed(ActionEvent e) {
																														try {
																															reparse();
																														} catch (IOException e1) {
																															e1.printStackTrace();
																														}
																													}
																												});
																												add(status = new StatusBar(), BorderLayout.PAGE_END);
																												// Listeners.
																												x3dComp.getComponent().setMinimumSize(new Dimension(100, 100)); // cannot
																												// make
																												// the
																												// component
																												// disappear
																												// completely.
																												this.timer = new Timer(300, new ActionListener() {
																													@Override
																													public void actionPerformed(
																															ActionEvent e) {
																														try {
																															reparse();
																														} catch (Throwable e1) {
																															e1.printStackTrace();
																														}
																													}
																												});
																												// With a single firing, each restart from
																												// configureListener pushes the reparse back. A burst
																												// of keystrokes therefore produces one reparse 300
																												// ms after the last one.
																												timer.setRepeats(false);
																												// Ctrl+S saves and reports failures in a dialog,
																												// Ctrl+F reformats the XML, and Ctrl+Z and Ctrl+Y
																												// undo and redo in the editor.
																												editor.addKeyListener(new KeyAdapter() {
																													@Override
																													public void keyPressed(
																															KeyEvent e) {
																														if (e.isControlDown() && e.getKeyCode() == KeyEvent.VK_S) {
																															try {
																															Anim3DPanel.this.save();
																														} catch (IOException e1) {
																															e1.printStackTrace();
																															JOptionPane.showMessageDialog(Anim3DPanel.this,
																																	"Could not save " + getAnim3dFile() + ": " + e1.getMessage(),
																																	"Save", JOptionPane.ERROR_MESSAGE);
																														}
																														}else if (e
																																.isControlDown()
																																&& e.getKeyCode() == KeyEvent.VK_F) {
																															try {
																																reformat();
																															} catch (IOException e1) {
																																e1.printStackTrace();
																															}
																														} else if (e.isControlDown()
																																&& e.getKeyCode() == KeyEvent.VK_Z) {
																															editor.undo();
																														} else if (e.isControlDown() && e.getKeyCode() == KeyEvent.VK_Y) {
																															editor.redo();
																														}
																													}
																												});
																												setLayoutInfo(
																														Anim3DPanel.class,
																														new MyDialog.LayoutInfo(
																																tree,
																																"tree",
																																100,
																																100),
																																// this
																																// size
																																// can
																																// be
																																// modified
																																// so
																																// things
																																// dont
																																// disappear
																																// completely.
																																new MyDialog.LayoutInfo(
																																		editor,
																																		"editor",
																																		100,
																																		100),
																																		new MyDialog.LayoutInfo(
																																				x3dComp.getComponent(),
																																				"browser",
																																				100,
																																				100),
																																				new MyDialog.LayoutInfo(
																																						rulesTable,
																																						"rulesTable",
																																						100,
																																						100),
																																						new MyDialog.LayoutInfo(
																																								ralvazoVars,
																																								"ralvazoVars",
																																								100,
																																								100));
																												// Must come last because load and reparse use
																												// rulesTable, toolbar, ralvazoVars, showAxes and
																												// timer, all created above.
																												load(input);
	}

	private LeftPanel createRulesButtons() {
		LeftPanel panel = new LeftPanel();
		panel.add(new LowButton(new AbstractAction("Add") {
			public void actionPerformed(ActionEvent e) {
				// A new rule starts with empty first fields, the orientation type and "*". Editing
				// opens on column 0 of the last row, where addRule placed it.
				rulesTable.addRule(new Rule("", "", Rule.Type.orientation, "*"));
				rulesTable
				.editCellAt(rulesTable.getModel().getRowCount() - 1, 0);
			}
		}));
		panel.add(new LowButton(new AbstractAction("Delete") {
			public void actionPerformed(ActionEvent e) {
				rulesTable.deleteSelected();
			}
		}));
		return panel;
	}

	/**
	 * Replaces the rules and scene text from disk, refreshes the plots, then renders and starts
	 * watching edits. It runs once from the constructor.
	 */
	private void load(File input) throws IOException {
		this.input = input;
		ZipFile zfile = null;
		try {
			// This is the same file getAnim3dFile returns, so load and save use one archive.
			File file = PathUtils.changeExtension(input, "anim3d");
			if (!file.isFile()) { // start from a template scene if no file exists.
				rules = new ArrayList<Rule>();
				editor.load(ResourceManager.getInputStream("newX3d.xml", getClass()));
			} else {
				// The archive must hold both a rules.xml and a scene.x3d entry.
				zfile = new ZipFile(file);
				rules = Rule
						.parse(zfile.getInputStream(zfile.getEntry("rules.xml")));
				editor.load(zfile.getInputStream(zfile.getEntry("scene.x3d")));
			}
		} finally {
			if(zfile!=null) {
				zfile.close();
			}
		}
		rulesTable.setRules(rules);

		// Update interface.
		this.plots = loadPlots(getOutputFile());
		// File.lastModified gives 0 for a missing file, so a .o file that appears later counts as
		// newer in maybeReloadOutputFile.
		outputTimestamp = getOutputFile().lastModified();

		// Without a readable .o file, the variable list and toolbar are left unconfigured.
		// Otherwise only the first plot's vectors are listed, and the first vector's range sets
		// the toolbar range.
		if (plots != null) {
			ralvazoVars.setModel(new ListListModel(plots.get(0).getVectors()));
			toolbar.setRange(plots.get(0).getVector(0).getRange());
			toolbar.setScene(x3dComp.getScene());
			toolbar.setPlots(plots);
			toolbar.setRules(rules);
		}
		// Reparse runs before the listener is attached, so the initial load does not also schedule
		// a timed reparse.
		reparse();
		configureListener();
	}

	// get the associated O file.
	private File getOutputFile() {
		return PathUtils.changeExtension(input, "o");
	}

	// reload O file if it changed on disk.
	protected void maybeReloadOutputFile() {
		// If loading fails, the old plots and timestamp stay, so the next activation tries again.
		File f = getOutputFile();
		if (f.isFile()) {
			if (f.lastModified() > outputTimestamp) {
				Plots loaded = loadPlots(f);
				if (loaded != null) {
					plots = loaded;
					outputTimestamp = f.lastModified();
					ralvazoVars.setModel(new ListListModel(plots.get(0).getVectors()));
					toolbar.setRange(plots.get(0).getVector(0).getRange());
					toolbar.setPlots(plots);
					toolbar.setRules(rules);
				}
			}
		}
	}

	/**
	 * Returns null for a null or missing file, or when loading throws IOException (the trace is
	 * printed). Callers treat null as no plot data.
	 */
	private Plots loadPlots(File file) {
		if (file != null && file.isFile()) {
			try {
				return new PlotLoader().load(file);
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		} else {
			return null;
		}
	}

	@Test
	public static void main(String[] args) throws IOException {
		MySwingUtils.initLookAndFeel();
		new OptionsCache(".test.xml");
		MyFrame frame = new MyFrame();
		frame.makeMainWindow(true);
		frame.setTitle("3D Animation");
		Anim3DPanel panel = new Anim3DPanel(new File(args[0]));
		frame.getContentPane().add(panel);
		frame.restoreOrPack();
		frame.setVisible(true);
	}

	@SuppressWarnings("unused")
	private static void deflate() throws IOException {
		File in = new File(
				"c:\\user\\someuser\\misc\\download\\tmp\\examples\\x.xml.def");
		File out = new File(
				"c:\\user\\someuser\\misc\\download\\tmp\\examples\\x.xml");
		FileOutputStream s = null;
		InflaterInputStream inStream = null;
		try {
			s = new FileOutputStream(out);
			inStream = new InflaterInputStream(new FileInputStream(in));
			IOUtils.copyStream(s, inStream);
		} finally {
			if (s != null) {
				s.close();
			}
			if (inStream != null) {
				inStream.close();
			}
		}
		System.exit(1);
	}

	/**
	 * Each text change restarts the one-shot timer instead of reparsing right away.
	 */
	private void configureListener() {
		editor.getModel().addListener(new SimpleTextEditorModelAdapter() {
			public void textChanged(Caret start) {
				timer.restart();
			}
		});
	}

	/**
	 * Writes each element it visits, with every attribute, to the shared writer. Each child gets a
	 * new handler on the same writer, so nesting follows the parse. This class writes only start
	 * tags, attributes and end tags.
	 */
	private static class ReformatHandler extends ElementHandlerAdapter {
		private XmlWriter writer;

		public ReformatHandler(XmlWriter writer) {
			this.writer = writer;
		}

		@Override
		public IElementHandler startChildElement(String tagName,
				Attributes attributes) {
			writer.writeStartElement(tagName);
			for (int i = 0; i < attributes.getLength(); ++i) {
				writer.writeAttributeString(attributes.getQName(i),
						attributes.getValue(i));
			}
			return new ReformatHandler(writer);
		}

		public void endElement(String tagName) {
			writer.writeEndElement(tagName);
		}

	}

	/**
	 * The text is parsed, rewritten through XmlWriter into a temp file and loaded back into the
	 * editor. If parsing throws, the writer is still closed and the editor keeps its old text.
	 */
	protected void reformat() throws IOException {
		File f = IOUtils.getTempFile();
		XmlWriter writer = null;
		try {
			writer = XmlWriter.createWriter(f);
			RecursiveDescentSaxHandler.parse(new StringReader(editor.getModel()
					.getText()), new ReformatHandler(writer));
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
		editor.setText(IOUtils.loadTextFile(f));
		// A listener is attached again after the text is replaced, so later edits still restart
		// the timer.
		configureListener();
	}

	private Timer timer;
	/**
	 * Holds the axes markup that reparse splices into the scene when Show Axes is checked. It is
	 * read once per panel.
	 */
	private String coordinates = ResourceManager.loadTextFile("coordinates.xml", getClass());

	// Update the 3D Panel.
	protected void reparse() throws IOException {
		File f1 = IOUtils.getTempFile();
		File f2 = IOUtils.getTempFile();
		try {
			String text = editor.getModel().getText();
			// The axes go right after the first literal "<Scene>". For "<X3D><Scene><Shape/>", x =
			// 5 + 7 = 12, so the markup lands before "<Shape/>". A Scene tag with attributes does
			// not match, and then no axes are added.
			int x = text.indexOf("<Scene>");
			if (x != -1) {
				x += "<Scene>".length();
				if (showAxes.isSelected()) {
					text = text.substring(0, x) + coordinates
							+ text.substring(x);
				}
			}
			// The tree and the 3D component both read the scene from this temp file, not from the
			// editor.
			IOUtils.saveTextFile(f1, text);
			toolbar.setScene(x3dComp.getScene());
			tree.parseX3D(f1);
			TreeUtils.expandAllPaths(tree);
			// A scene the 3D component rejects only puts its message in the status bar, while the
			// tree and animation still update. The single space clears any earlier error.
			try {
				x3dComp.updateScene(f1);
				status.setMessage(" ");
			} catch (Throwable e) {
				status.setMessage(e.getMessage());
			}
			toolbar.updateAnimation();
		} finally {
			// The temp files are deleted even when parsing or rendering throws.
			f1.delete();
			f2.delete();
		}
	}

	/**
	 * Calls shutdown, then save. A save failure is only printed, and super.disposed runs either
	 * way.
	 */
	public void disposed() { // dispose of the component.
		try {
			x3dComp.shutdown();
			save();
		} catch (IOException e) {
			e.printStackTrace();
		}
		super.disposed();
	}

	private void save() throws IOException { // save the 3D file.
		save(getAnim3dFile());
	}

	// Get the 3D Animation File (anim3d file).
	public File getAnim3dFile() {
		return PathUtils.changeExtension(input, "anim3d");
	}

	// Save to file.
	public void save(File f) throws IOException {
		if (!f.isFile()) {
			MyZipOutputStream mo = new MyZipOutputStream(f);
			mo.close();
		}
		ZipInputStreamFactory ifac = null;
		try {
			ifac = new ZipInputStreamFactory(f);
			ZipOutputStreamFactory ofac = ifac.createModificationFactory();
			// The scene text is stored as UTF-8.
			OutputStream stream = ofac.createFile("scene.x3d");
			IOUtils.saveTextFile(stream, editor.getModel().getText(),
					StringUtils.UTF8);
			ofac.closeStream(stream);
			stream = ofac.createFile("rules.xml");
			Rule.write(stream, rules);
			ofac.closeStream(stream);
			ifac.finishModification();
		} finally {
			if(ifac!=null) {
				ifac.cancelModification(); // a failed write leaves no partial archive
				ifac.close();
			}
		}
	}

	public IX3DComponent getX3dComp() {
		return x3dComp;
	}

	public TextWidget getEditor() {
		return editor;
	}

	/**
	 * Installs the listener at most once, and only after the panel sits inside a JFrame. Called
	 * earlier, it does nothing and can be called again later.
	 */
	public void installFrameListener() {
		if (activationListener == null) {
			JFrame frame = MySwingUtils.getAncestorOfClass(this,
					JFrame.class);
			if (frame != null) {
				activationListener = new WindowAdapter() {
					@Override
					public void windowActivated(WindowEvent e) {
						// Every activation of the frame checks whether the .o file was rewritten,
						// for example by an external run.
						maybeReloadOutputFile();
					}
				};
				frame.addWindowListener(activationListener);
			}
		}
	}
}
