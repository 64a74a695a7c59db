/*
 * Opens Help Contents from the shared frame's menus and checks that the contents tree, the search
 * tab and the index tab each bring up the expected document in the main view. The menu click and
 * all checks run on the event thread; between them the help window is picked from all open
 * windows.
 */
package net.ralvazo.jdc;

import static net.ralvazo.jdc.TestModels.find;
import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.jallerex.richDoc.RichView;
import org.jallerex.utils.gui.help.HelpFrame;
import org.junit.Test;

/**
 * Help Contents of the Documentation Manager on the help that ships in the application
 * folder (stubs/dynshell/doc/jdc.zip, found from launchPath): contents, search and index.
 */
public class HelpContentsTest {
	@Test(timeout = 60000)
	public void helpContentsOpenTheShippedHelp() throws Exception {
		JdcManagerFrame frame = TestModels.getFrame();
		// as the start script sets it: a file two folders below the application folder's parent
		System.setProperty("launchPath", new File("../stubs/dynshell/bin/jdc").getAbsolutePath());
		SwingUtilities.invokeAndWait(() -> {
			for (JMenu menu : find(frame.getRootPane(), JMenu.class))
				for (Component item : menu.getMenuComponents())
					if (item instanceof AbstractButton && "Help Contents...".equals(((AbstractButton) item).getText()))
						((AbstractButton) item).doClick();
		});
		HelpFrame help = null;
		// If several help windows show, the last one found is used.
		for (Window w : Window.getWindows())
			if (w instanceof HelpFrame && w.isShowing())
				help = (HelpFrame) w;
		HelpFrame shown = help;
		SwingUtilities.invokeAndWait(() -> {
			assertEquals("Documentation Manager", shown.getTitle());
			RichView view = null;
			// Only a view of exactly the RichView class is taken, not a subclass, so the main
			// document view is picked.
			for (RichView v : find(shown.getContentPane(), RichView.class))
				if (v.getClass() == RichView.class)
					view = v;
			JTree contents = find(shown.getContentPane(), JTree.class).get(0);
			// Expanding row 4 shows its children, which puts "Peer repositories" at row 6.
			contents.expandRow(4);
			assertEquals("Peer repositories", contents.getPathForRow(6).getLastPathComponent().toString());
			contents.setSelectionRow(6);
			assertEquals("versioning", view.getDocument().getID());

			JTabbedPane tabs = find(shown.getContentPane(), JTabbedPane.class).get(0);
			// Tab 2 is the search tab and tab 1 the index tab.
			Container search = (Container) tabs.getComponentAt(2);
			find(search, JTextField.class).get(0).setText("logical");
			// The first button of the search tab runs the search, and "logical" must give exactly
			// one hit.
			find(search, AbstractButton.class).get(0).doClick();
			JList<?> hits = find(search, JList.class).get(0);
			assertEquals(1, hits.getModel().getSize());
			hits.setSelectedIndex(0);
			assertEquals("modelTree", view.getDocument().getID());

			// "pull" comes under the "version control" item that the index adds above it
			Container index = (Container) tabs.getComponentAt(1);
			// Typing into the index field filters the entries. Entry 1 is chosen under the
			// "version control" item, and the second list then picks its first target.
			find(index, JTextField.class).get(0).setText("pull");
			JList<?> entries = find(index, JList.class).get(0);
			assertEquals("version control", entries.getModel().getElementAt(0).toString());
			entries.setSelectedIndex(1);
			find(index, JList.class).get(1).setSelectedIndex(0);
			assertEquals("versioning", view.getDocument().getID());
			shown.dispose();
		});
	}
}
