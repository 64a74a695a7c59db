/*
 * Tests share one JdcManagerFrame taken from TestModels before the first test. Each test writes
 * model files, drives the editor through its menus on the event thread, and checks the files it
 * saved. A modal dialog blocks the event thread, so answer() starts a background thread before the
 * action that shows it, and that thread presses the dialog's button. After each test,
 * restoreSettings points the settings back at the shared registry file, clears the selection,
 * deletes the files the tests made in the problem root and refreshes the tree. library() builds an
 * extra model root of symbol libraries, and useModelRoot adds it in a copy of the registry file.
 */
package net.ralvazo.jdc;

import static net.ralvazo.jdc.TestModels.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;
import java.util.HashSet;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import net.ralvazo.jdc.model.RalvazoFormalEntities;
import net.ralvazo.jdc.model.RalvazoFormalParameters;
import net.ralvazo.jdc.model.RalvazoSection;
import net.ralvazo.jdc.model.RalvazoSystemParameters;
import net.ralvazo.jdc.model.SitesOfInteraction;
import net.ralvazo.jdc.port.diagram.DiagramBox;
import net.ralvazo.jdc.port.symbol.SymbolBox;
import net.ralvazo.jdc.tree.RalvazoNode;
import net.ralvazo.jdc.wizards.RalvazoFileWizard;

import org.jallerex.richDoc.model.Cell;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.richDoc.model.Table;
import org.jallerex.utils.lang.OptionsCache;
import org.jallerex.utils.lang.StringNC;
import org.jallerex.utils.misc.textEditor.Caret;
import org.jallerex.utils.misc.textEditor.FindPanel;
import org.jallerex.utils.swing.TreeUtils;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Documentation editing in the Documentation Manager: the LaTeX mode, the WYSIWYG mode with
 * the import of old ":::" documentation and the new-file wizard, and the Tools menu.
 */
public class DocumentationTest {
	/**
	 * Static and shared, so selection, doc mode and open document carry over from test to test
	 * unless restoreSettings or a finally block undoes them.
	 */
	private static JdcManagerFrame frame;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception {
		frame = TestModels.getFrame();
	}

	/** The settings again, and the files made in the problem root closed and gone from the tree. */
	@After
	public void restoreSettings() throws Exception {
		// Settings come from the file named by windowsUtils.registry. useModelRoot points it
		// elsewhere, so it is pointed back here.
		System.setProperty("windowsUtils.registry", new File(TestModels.get(), "registry.reg").getPath());
		edt(() -> {
			// This runs before the deletes below, so the editor is updated while the files still
			// exist.
			frame.getTree().clearSelection();
			frame.updateDocumentByTree();
		});
		// delete returns false for a file the test did not create. The result is ignored, so
		// missing files are fine.
		for (String name : new String[] { "fan.prb", "vent.prb", "vent.prb.backup" })
			new File(TestModels.getProblemRoot(), name).delete();
		// The refresh reloads the tree, so the deleted files no longer show for the next test.
		edt(frame::refresh);
	}

	@Test(timeout = 60000)
	public void latexModeInsertsDocLinesFindsAndSaves() throws Exception {
		File fan = new File(TestModels.getProblemRoot(), "fan.prb");
		TestModels.write(fan, "*: Fan\r\n*SYSTEM;\r\nR 1-0, 10;\r\n");
		open(fan);
		RalvazoTextArea text = frame.getLatexEditor();
		assertEquals(DocMode.latex, frame.getDocMode());
		// loading the file is no edit to undo
		assertFalse(text.canUndo());

		// Find Next takes its search text from OptionsCache under key "what", so it searches "R 1"
		// without the find panel being filled.
		OptionsCache.put(FindPanel.class, "what", "R 1");
		// The clicks run in order in one event-thread job: two blocks are inserted, Undo takes
		// back the second, Find Next selects the text, and Save writes the file. The expected text
		// holds only the Sites of Interaction lines.
		edt(() -> {
			text.setCaret(new Caret(0, 1), false);
			click(editorMenus(), "Sites of Interaction");
			click(editorMenus(), "Origin");
			click(editorMenus(), "Undo");
			click(editorMenus(), "Find Next");
			click(editorMenus(), "Save");
		});
		assertEquals(new Caret(0, 4), text.getSelection()[0]);
		assertEquals("*: Fan\r\n:::SITE\r\n:::A ... \r\n*SYSTEM;\r\nR 1-0, 10;\r\n", read(fan));

		// Restore Original Documentation drops an unsaved edit for the text on disk
		edt(() -> {
			text.getModel().insertText(new Caret(0, 0), "draft ");
			click(editorMenus(), "Restore Original Documentation");
		});
		// The model keeps "\n" line ends while the file has "\r\n", so the file text is converted
		// before comparing.
		assertEquals(read(fan).replace("\r\n", "\n"), text.getModel().getText());
	}

	@Test(timeout = 60000)
	public void wysiwygModeImportsOldDocumentationAndEmbedsTheInsertedElements() throws Exception {
		File vent = new File(TestModels.getProblemRoot(), "vent.prb");
		// Old-style documentation: ":::" lines, including PARA and ORIG blocks, plus a "::"
		// comment on the parameter line.
		TestModels.write(vent, "*: Vent\r\n::: A vent.\r\n:::PARA\r\n:::ORIG\r\n::: Ann.\r\n*SYSTEM;\r\nU = 24; :: supply voltage\r\nR 1-0, U;\r\n");
		edt(() -> {
			frame.getTree().clearSelection();
			// The mode is switched while nothing is selected, so the file opened next loads into
			// the WYSIWYG editor. The finally block switches back to LaTeX for the other tests.
			frame.setDocMode(DocMode.wysiwyg);
		});
		try {
			// Presses the button of the first modal dialog that opening the old-style file shows,
			// without changing anything in it.
			answer(null);
			open(vent);
			Document doc = frame.getEditor().getDocument();
			RalvazoSystemParameters para = doc.getRootSection().getFirstGrandchildOfType(RalvazoSystemParameters.class);
			// The "::" comment of U ends up in column 2 of the parameter table row keyed by
			// StringNC("U").
			assertEquals("supply voltage", para.getComment(para.getTableRows().get(new StringNC("U")), 2));

			useModelRoot(library());
			answer(dialog -> {
				JTree tree = find(dialog, JTree.class).get(0);
				// getRowCount is read again on each pass, and expanding a row adds its children
				// after it, so nested rows are expanded too.
				for (int i = 0; i < tree.getRowCount(); i++)
					tree.expandRow(i);
				tree.setSelectionPath(path(tree, "basic"));
				find(dialog, JList.class).get(0).setSelectedIndex(0);
			});
			// The single answer thread started above handles the first modal dialog these clicks
			// show. It selects the "basic" library and the first symbol in its list.
			edt(() -> {
				click(editorMenus(), "Sites of Interaction");
				click(editorMenus(), "Diagram");
				click(editorMenus(), "Symbol");
				click(editorMenus(), "Save");
			});
		} finally {
			edt(() -> {
				frame.getTree().clearSelection();
				frame.setDocMode(DocMode.latex);
			});
		}
		String text = read(vent);
		// After a save in WYSIWYG mode no ":::" line is left, but the "::" comment on the model
		// line stays.
		assertFalse(text.contains(":::"));
		assertTrue(text.contains("U = 24; :: supply voltage"));
		// The file is read back from disk, apart from the open editor, so only what was saved
		// counts.
		Document saved = JdcEditor.loadDocument(JdcEditor.extractDocData(vent, false), vent);
		SitesOfInteraction sites = saved.getRootSection().getFirstGrandchildOfType(SitesOfInteraction.class);
		// The inserted section begins with a heading paragraph, compared after trimming and
		// lowercasing.
		assertEquals("sites of interaction", ((Paragraph) sites.getContentParent().getChild(0)).getAsText().trim().toLowerCase());
		assertEquals(1, count(saved, DiagramBox.class));
		assertEquals(1, count(saved, SymbolBox.class));
		assertEquals(1, count(saved, RalvazoSystemParameters.class));
		// the old Origin line gives one section
		int origins = 0;
		for (IContentElement e : saved.getRootSection().getChildrenClosure(false))
			if (e instanceof RalvazoSection && "orig".equals(((RalvazoSection) e).getKey()))
				origins++;
		assertEquals(1, origins);
		// of the parameter table, only the raw name (column 0) is hidden in HTML
		Table table = saved.getRootSection().getFirstGrandchildOfType(RalvazoSystemParameters.class).getFirstGrandchildOfType(Table.class);
		assertEquals("hidden", ((Cell) table.getCellAt(0, 0)).getColumn().getClazz());
		assertNull(((Cell) table.getCellAt(1, 0)).getColumn());
	}

	@Test(timeout = 60000)
	public void restoreOriginalDocumentationShowsTheRestoredFile() throws Exception {
		File gate = tmp.newFile("gate.prb");
		TestModels.write(gate, "*: Gate\r\n::: A gate.\r\n*SYSTEM;\r\nR 1-0, 1;\r\n");
		// A separate JdcEditor, so the shared frame's state is not touched.
		JdcEditor editor = new JdcEditor();
		edt(() -> {
			// imported without asking, as the Import batch does
			editor.setDocument(gate, false, true);
			editor.getDocument().getRootSection().addChild(SitesOfInteraction.createSitesSection());
			// The save keeps the earlier text as gate.prb.backup, which is checked below and is
			// what the restore goes back to.
			editor.save();
		});
		assertTrue(new File(gate + ".backup").isFile());

		// The restore shows a confirmation dialog while blocking the event thread, so the answer
		// thread must be started first.
		answer(null);
		edt(editor::restoreOriginalDocumentation);
		// After the restore, the inserted section is gone and the file again holds its title line.
		assertNull(editor.getDocument().getRootSection().getFirstGrandchildOfType(SitesOfInteraction.class));
		assertTrue(read(gate).contains("*: Gate"));
	}

	@Test(timeout = 60000)
	public void submodelWizardBuildsTheTickedSections() throws Exception {
		File valve = tmp.newFile("valve.mod");
		// Two interface lines, IN and OUT, and one parameter P, each with a "::" comment.
		TestModels.write(valve, "*: Valve\r\n*SYSTEM;\r\nIN, :: inlet\r\nOUT / :: outlet\r\nP = 2; :: pressure\r\n");
		// Only the box labeled "Include Interface Specification" is toggled. The assertions below
		// expect a table of IN and OUT and no formal-parameters section.
		answer(dialog -> {
			for (AbstractButton box : find(dialog, AbstractButton.class))
				if ("Include Interface Specification".equals(box.getText()))
					box.doClick();
		});
		Document[] doc = new Document[1];
		// createDocument shows a modal dialog, so it runs on the event thread while the answer
		// thread presses OK. The one-element array carries the result out of the lambda.
		edt(() -> doc[0] = RalvazoFileWizard.createDocument(valve, false));

		RalvazoFormalEntities nodes = doc[0].getRootSection().getFirstGrandchildOfType(RalvazoFormalEntities.class);
		assertEquals(new HashSet<>(Arrays.asList(new StringNC("IN"), new StringNC("OUT"))), nodes.getTableRows().keySet());
		assertNull(doc[0].getRootSection().getFirstGrandchildOfType(RalvazoFormalParameters.class));
	}

	@Test(timeout = 60000)
	public void symbolLibraryTreeWritesEachFolderIndex() throws Exception {
		File root = library();
		// lib/index already lists extra.lbr. The wizard keeps that line first and appends
		// basic.lbr with the name entered in the dialog.
		TestModels.write(new File(root, "lib/index"), "extra.lbr Inductors\n");
		useModelRoot(root);
		answer(dialog -> {
			JTree tree = find(dialog, JTree.class).get(0);
			// Renaming the "basic.lbr" node to "Resistors" gives the description the wizard writes
			// into the folder's index.
			tree.getModel().valueForPathChanged(path(tree, "basic.lbr"), "Resistors");
		});
		edt(() -> click(frame.getJMenuBar(), "Symbol Library Tree Wizard"));

		assertEquals(Arrays.asList("extra.lbr Inductors", "basic.lbr Resistors"),
				Files.readAllLines(new File(root, "lib/index").toPath()));
		// The root's own index lists the lib folder.
		assertEquals(Arrays.asList("lib"), Files.readAllLines(new File(root, "index").toPath()));
	}

	@Test(timeout = 60000)
	public void symbolLibraryTreeSkipsIndexLinesOfGoneFiles() throws Exception {
		File root = library();
		// gone.lbr is not on disk, so its line is dropped, and the remaining lines keep their
		// order.
		TestModels.write(new File(root, "lib/index"), "gone.lbr Old\nextra.lbr Inductors\nbasic.lbr Resistors\n");
		useModelRoot(root);
		answer(null);
		edt(() -> click(frame.getJMenuBar(), "Symbol Library Tree Wizard"));

		assertEquals(Arrays.asList("extra.lbr Inductors", "basic.lbr Resistors"),
				Files.readAllLines(new File(root, "lib/index").toPath()));
	}

	@Test(timeout = 60000)
	public void deployCopiesTheTreeWithoutOldDocumentation() throws Exception {
		File media = tmp.newFolder("media");
		// a file of an earlier deployment, gone from the tree since
		File old = new File(media, "examples/old.prb");
		TestModels.write(old, "*: Old\r\n");
		// The first text field of the dialog takes the target folder.
		answer(dialog -> find(dialog, JTextField.class).get(0).setText(media.getPath()));
		edt(() -> click(frame.getJMenuBar(), "Deploy files to installation media"));

		File pump = new File(media, "examples/pump.prb");
		// The deployed file begins with its title line followed directly by *SYSTEM;, with "\n"
		// line ends.
		assertTrue(read(pump).startsWith("*: Pump\n*SYSTEM;\n"));
		// Deployed files lose the owner's write permission. This check needs a POSIX file system.
		assertFalse(Files.getPosixFilePermissions(pump.toPath()).contains(PosixFilePermission.OWNER_WRITE));
		// A file from an earlier deployment that is no longer in the tree is removed from the
		// target.
		assertFalse(old.exists());
		assertTrue(new File(media, "submodels/valve.mod").isFile());
		assertTrue(Files.readAllLines(new File(media, "examples.index").toPath()).contains("submodels motor valve"));
	}

	/** A model root holding lib/basic.lbr (symbols R and C) and lib/extra.lbr. */
	private File library() throws Exception {
		// TemporaryFolder.newFolder throws if the folder exists, so library() can run only once
		// per test.
		File root = tmp.newFolder("symbols");
		// Each symbol block has a symbol line, an optional desc line, a border and shape lines,
		// and blocks are separated by a blank line.
		TestModels.write(new File(root, "lib/basic.lbr"), "symbol R\ndesc Resistor\nborder -100 -40 200 80\n"
				+ "pin -200 0 -100 0 A\npin 200 0 100 0 B\nrect -100 -40 200 80\n\nsymbol C\nborder -20 -80 40 160\n"
				+ "line -20 -80 -20 80\nline 20 -80 20 80\n");
		TestModels.write(new File(root, "lib/extra.lbr"), "symbol L\nborder -100 -20 200 40\n");
		return root;
	}

	/** The test's settings with a second model root, until restoreSettings. */
	private void useModelRoot(File root) throws Exception {
		File registry = tmp.newFile("registry.reg");
		// The new key block goes in front of the shared registry text, and Model1 names the extra
		// root. newFile also limits this helper to one call per test.
		TestModels.write(registry, "[HKEY_CURRENT_USER\\Software\\DYN\\dynshell\\settings\\dirs]\nModelCount=2\nModel1=" + root
				+ "\n" + read(new File(TestModels.get(), "registry.reg")));
		System.setProperty("windowsUtils.registry", registry.getPath());
	}

	/** Selects the file in the model tree and opens it, as a double click does. */
	private static void open(File file) throws Exception {
		edt(() -> {
			frame.refresh();
			// The node is looked up by canonical path so it matches the paths the tree holds.
			RalvazoNode node = ((RalvazoNode) frame.getTree().getModel().getRoot()).locateNode(file.getCanonicalPath());
			TreeUtils.scrollToAndSelect(frame.getTree(), node);
			frame.updateDocumentByTree();
		});
	}

	/** The menus of the editor pane: File, Edit, Insert. */
	private static MenuElement editorMenus() {
		return find(frame.getContentPane(), JdcMenubar.class).get(0);
	}

	private static void click(MenuElement menu, String text) {
		// Every item whose text starts with the given text is clicked, since siblings are still
		// searched after a match. The sub-elements of a clicked item are not searched.
		if (menu instanceof AbstractButton && ((AbstractButton) menu).getText().startsWith(text)) {
			((AbstractButton) menu).doClick();
			return;
		}
		for (MenuElement child : menu.getSubElements())
			click(child, text);
	}

	private static TreePath path(JTree tree, String name) {
		// Returns the first visible row whose last component starts with the name, or throws an
		// AssertionError carrying the name.
		for (int i = 0; i < tree.getRowCount(); i++)
			if (tree.getPathForRow(i).getLastPathComponent().toString().startsWith(name))
				return tree.getPathForRow(i);
		throw new AssertionError(name);
	}

	private static int count(Document doc, Class<?> type) {
		int n = 0;
		for (IContentElement e : doc.getRootSection().getChildrenClosure(false))
			if (type.isInstance(e))
				n++;
		return n;
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private interface Job {
		void run() throws Exception;
	}

	/**
	 * A checked exception from the job is wrapped in a RuntimeException. invokeAndWait reports it
	 * as an InvocationTargetException, which fails the test.
	 */
	private static void edt(Job job) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			try {
				job.run();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	/**
	 * Answers the next modal dialog with an OK, Yes or Close button: fill runs on it (when given),
	 * then that button is pressed.
	 */
	private static void answer(Consumer<Window> fill) {
		// The thread polls every 50 ms. Of all matching buttons in showing modal dialogs, the last
		// one found is the one pressed.
		new Thread(() -> {
			try {
				AbstractButton button = null;
				while (button == null) {
					Thread.sleep(50);
					for (Window w : Window.getWindows())
						if (w instanceof JDialog && ((JDialog) w).isModal() && w.isShowing())
							for (AbstractButton b : find(w, AbstractButton.class))
								if (Arrays.asList("OK", "Yes", "Close").contains(b.getText()))
									button = b;
				}
				AbstractButton shown = button;
				// a JOptionPane clears its answer when its shown event arrives: click after that
				Thread.sleep(100);
				SwingUtilities.invokeAndWait(() -> {
					// fill receives the window that holds the button, which is the dialog.
					if (fill != null)
						fill.accept(SwingUtilities.getWindowAncestor(shown));
					shown.doClick();
				});
			} catch (Exception e) {
				// Errors are only printed. The test itself notices through its assertions or its
				// timeout.
				e.printStackTrace();
			}
		}).start();
	}
}
