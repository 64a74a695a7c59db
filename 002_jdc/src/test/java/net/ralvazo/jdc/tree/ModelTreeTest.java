/*
 * Drives one shared Documentation Manager frame through its model tree: the top-level roots are
 * taken from the tree model's root by index, with 0 the problem root and 1 the model root. Each
 * dialog reply is queued with answer before the action that opens the dialog. The tests share the
 * frame and the files on disk, so each test that adds nodes through an outside index edit removes
 * them again. The polling loops have no limit of their own and end only through the test timeout.
 */
package net.ralvazo.jdc.tree;

import static net.ralvazo.jdc.TestModels.answer;
import static net.ralvazo.jdc.TestModels.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import net.ralvazo.jdc.JdcManagerFrame;
import net.ralvazo.jdc.TestModels;

import org.jallerex.utils.swing.TreeUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Documentation Manager started over the test's roots, and the model tree's actions. The
 * frame is made once: it holds a single-instance lock, and closing it ends the JVM.
 */
public class ModelTreeTest {
	private static JdcManagerFrame frame;

	@BeforeClass
	public static void start() throws Exception {
		frame = TestModels.getFrame();
	}

	@Test(timeout = 60000)
	public void frameShowsTabsAndModelTree() throws Exception {
		// The first tabbed pane found is the top-level one; its Batch Processor tab holds a nested
		// tabbed pane with four tabs.
		JTabbedPane tabs = find(frame.getContentPane(), JTabbedPane.class).get(0);
		assertEquals("Editor", tabs.getTitleAt(0));
		assertEquals("Batch Processor", tabs.getTitleAt(1));
		assertEquals(4, ((JTabbedPane) tabs.getComponentAt(1)).getTabCount());

		RalvazoFolder problems = root(0), models = root(1);
		// Canonical forms are compared, so the roots still match however TestModels spells their
		// paths.
		assertEquals(TestModels.getProblemRoot().getCanonicalFile(), problems.getFile());
		assertEquals(TestModels.getModelRoot().getCanonicalFile(), models.getFile());
		assertEquals("Pump", child(problems, "pump.prb").getTitle());
		// The outside index tests add a third child and then remove it, which keeps this count at
		// two in whatever order the tests run.
		assertEquals(2, models.getChildren().size());
	}

	@Test(timeout = 60000)
	public void newFileIsRenamedRetitledAndKeptInTheIndex() throws Exception {
		RalvazoTree tree = frame.getTree();
		RalvazoFolder problems = root(0);
		// The problem root is selected on the event thread before the file is created in it.
		SwingUtilities.invokeAndWait(() -> TreeUtils.scrollToAndSelect(tree, problems));

		// The reply names the new file; the root adds the .prb extension, as the file checked
		// below shows.
		answer("cooler");
		SwingUtilities.invokeAndWait(() -> {
			try {
				// createNewFile throws checked exceptions, which a Runnable cannot; the wrapped
				// exception makes invokeAndWait fail the test.
				tree.createNewFile(problems);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		File cooler = new File(TestModels.getProblemRoot(), "cooler.prb");
		assertTrue(read(cooler).startsWith("*: New problem"));

		// F2 renames in the "name" title mode: the new name, then Yes to the list of files
		answer("heater", null);
		// The new file is still selected after creation, so the F2 key pressed on the tree renames
		// that node.
		SwingUtilities.invokeAndWait(() -> tree.dispatchEvent(
				new KeyEvent(tree, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_F2, KeyEvent.CHAR_UNDEFINED)));
		File heater = new File(TestModels.getProblemRoot(), "heater.prb");
		// The old file is gone and the selected node points at the new one, so the rename moved
		// the file rather than copying it.
		assertFalse(cooler.exists());
		RalvazoFile node = (RalvazoFile) tree.getSelectedNode();
		assertEquals(heater.getCanonicalFile(), node.getFile());

		answer("Water heater");
		SwingUtilities.invokeAndWait(() -> tree.changeFileTitle(node));
		// The title is stored in the file's first line, after "*: " and ended by CRLF.
		assertTrue(read(heater).startsWith("*: Water heater\r\n"));
		assertEquals("Water heater", node.getTitle());

		// the tree saves its root's index two seconds after the last change
		File index = new File(TestModels.getProblemRoot(), "index.xml");
		// The loop also retries when the index is caught half-written.
		while (!index.isFile() || !read(index).contains("Water heater"))
			Thread.sleep(100);
		// A fresh root node parses the index from disk, so the title checked comes from the saved
		// file and not from the live tree.
		RalvazoRootFolder saved = RalvazoRootNode.parseRootFolder(new RalvazoRootNode(), TestModels.getProblemRoot(), "prb",
				new RalvazoRootNode.Resolver(), false);
		assertEquals("Water heater", child(saved, "heater.prb").getTitle());
	}

	@Test(timeout = 60000)
	public void indexEditedOutsideShowsInItsRoot() throws Exception {
		RalvazoFolder models = root(1);
		// Besides the two model files, the index adds a logical folder that exists only in this
		// file.
		TestModels.write(new File(TestModels.getModelRoot(), "index.xml"), "<rootFolder name=\"submodels\"><file name=\"motor.mod\" />"
				+ "<file name=\"valve.mod\" /><logicalFolder title=\"Added outside\" /></rootFolder>");
		// the tree looks for index files changed by other programs every two seconds
		while (!models.getChildren().toString().contains("Added outside"))
			Thread.sleep(100);
		// The merge keeps the title already known for a listed file.
		assertEquals("Motor", child(models, "motor.mod").getTitle());
		// the tree as the other tests expect it
		SwingUtilities.invokeAndWait(() -> frame.getTree().getModel().removeNode(models.getChildren().get(2)));
	}

	@Test(timeout = 60000)
	public void shortcutInAnIndexEditedOutsideFindsItsFile() throws Exception {
		RalvazoFolder models = root(1);
		// The shortcut's idRef "m" points at the file entry with id "m", which is motor.mod.
		TestModels.write(new File(TestModels.getModelRoot(), "index.xml"), "<rootFolder name=\"submodels\"><logicalFolder title=\"Shortcuts\">"
				+ "<shortcut idRef=\"m\" /></logicalFolder><file id=\"m\" name=\"motor.mod\" /><file name=\"valve.mod\" /></rootFolder>");
		// the tree merges the index on the event thread, so it is read there between two merges
		boolean[] merged = { false };
		while (!merged[0]) {
			Thread.sleep(100);
			// Reading the children on the event thread keeps the check from seeing a merge halfway
			// done.
			SwingUtilities.invokeAndWait(() -> merged[0] = models.getChildren().toString().contains("Shortcuts"));
		}
		// Same instance, not an equal copy: the shortcut resolves to the node already in the tree.
		SwingUtilities.invokeAndWait(() -> assertSame(child(models, "motor.mod"),
				RalvazoShortcut.resolve(models.getChildren().get(0).getChildren().get(0))));
		// The Shortcuts folder is removed so the model root keeps only its two files for the other
		// tests.
		SwingUtilities.invokeAndWait(() -> frame.getTree().getModel().removeNode(models.getChildren().get(0)));
	}

	@Test(timeout = 60000)
	public void rootAddedToTheSettingsShowsInTheTree() throws Exception {
		File extra = new File(TestModels.get(), "extra");
		TestModels.write(new File(extra, "extra.mod"), "*: Extra\r\n*SYSTEM;\r\nIN, OUT;\r\n");
		File settings = new File(TestModels.get(), "registry.reg"), registry = new File(TestModels.get(), "extra.reg");
		// The copy of the settings raises ModelCount from 1 to 2 and adds Model1 with the extra
		// folder's path.
		TestModels.write(registry, read(settings).replace("ModelCount=1", "ModelCount=2\nModel1=" + extra));
		// This property points the settings reader at the copy instead of registry.reg.
		System.setProperty("windowsUtils.registry", registry.getPath());
		try {
			SwingUtilities.invokeAndWait(() -> frame.refresh());
			// The added model root follows the problem and model roots, at index 2.
			RalvazoFolder added = root(2);
			assertEquals(extra.getCanonicalFile(), added.getFile());
			// getRowForPath gives -1 for a path that is not visible, so zero or more means the new
			// root is shown.
			SwingUtilities.invokeAndWait(() -> assertTrue(frame.getTree().getRowForPath(TreeUtils.makePath(added)) >= 0));
		} finally {
			// Restoring in finally puts the tree back to two roots even when an assertion fails.
			System.setProperty("windowsUtils.registry", settings.getPath());
			SwingUtilities.invokeAndWait(() -> frame.refresh());
		}
	}

	private static RalvazoFolder root(int index) {
		return (RalvazoFolder) ((RalvazoNode) frame.getTree().getModel().getRoot()).getChildren().get(index);
	}

	private static RalvazoFile child(RalvazoFolder folder, String name) {
		// Children are matched by their toString, which is the file name here.
		for (RalvazoNode node : folder.getChildren())
			if (name.equals(node.toString()))
				return (RalvazoFile) node;
		throw new AssertionError(name + " not in " + folder);
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
