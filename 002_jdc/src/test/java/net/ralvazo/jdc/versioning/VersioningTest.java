/*
 * Exercises version control through the manager frame with hg run as an external program. The
 * class-level setup points user.home into the test data and sets the hg user name through the
 * wizard once; the teardown restores user.home. One test initializes a root and then adds and
 * commits through its status panel, one pulls and merges a peer's commits through the peer panel,
 * and one starts and stops sharing through the wizard. The hg helper sets up and checks
 * repositories directly, and closeConsole clicks Close on the next hg console in the background so
 * that the GUI action that opens it can finish.
 */
package net.ralvazo.jdc.versioning;

import static net.ralvazo.jdc.TestModels.answer;
import static net.ralvazo.jdc.TestModels.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import net.ralvazo.jdc.JdcManagerFrame;
import net.ralvazo.jdc.TestModels;

import org.jallerex.utils.lang.OptionsCache;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Version control on Debian's Mercurial, run as hg.exe from the PATH (stubs/bin): a root
 * initialized, its status panel adding and committing, a peer pulled and merged, and sharing.
 */
public class VersioningTest {
	/**
	 * Used both as the hg user name and as the committer in the hg commands below.
	 */
	private static final String USER = "Tester <tester@localhost>";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static JdcManagerFrame frame;

	/**
	 * Saved before the override so restore can put the original home back.
	 */
	private static String userHome;

	@BeforeClass
	public static void start() throws Exception {
		frame = TestModels.getFrame();
		userHome = System.getProperty("user.home");
		System.setProperty("user.home", new File(TestModels.get(), "home").getPath());
		// the wizard's User Name button
		answer(USER);
		// Runs on the event thread with the user name queued as the dialog's reply.
		SwingUtilities.invokeAndWait(() -> HgUserName.getHgUserName(frame, true));
	}

	@AfterClass
	public static void restore() {
		System.setProperty("user.home", userHome);
	}

	@Test(timeout = 60000)
	public void initializedRootCommitsWhatTheStatusPanelAdds() throws Exception {
		File dir = folder.newFolder("data");
		write(new File(dir, "pump.prb"), "*: Pump\r\n");
		write(new File(dir, "sub/fan.prb"), "*: Fan\r\n");
		write(new File(dir, "notes.txt"), "not a model file");
		Root root = new Root(dir, false);
		// Started before initialize, so the thread is already polling when the console opens.
		closeConsole();
		root.initialize(USER, "initialized");
		assertTrue(root.isInitialized());
		// Only the two model files are committed; notes.txt is left out. The {files} template
		// lists them separated by spaces.
		assertEquals("pump.prb sub/fan.prb", hg(dir, "log", "--template", "{files}"));

		write(new File(dir, "sub/fan.prb"), "*: Fan\r\nchanged\r\n");
		write(new File(dir, "sub/new.prb"), "*: New\r\n");
		// The status is taken after the two writes, so it holds the changed fan.prb and the
		// unknown new.prb.
		StatusPanel panel = new StatusPanel(frame, root, root.getStatus());
		JTree tree = find(panel, JTree.class).get(0);
		// the changed and the unknown model file under their folder; clean and unmanaged files hidden
		assertEquals("sub", tree.getPathForRow(0).getLastPathComponent().toString());
		assertEquals("new.prb", tree.getPathForRow(2).getLastPathComponent().toString());
		// Selecting and adding run in one task on the event thread, so add sees the selection just
		// set.
		SwingUtilities.invokeAndWait(() -> {
			tree.setSelectionRow(2);
			panel.add();
		});
		// "A" is hg's status for a file added but not yet committed.
		assertEquals("A sub/new.prb", hg(dir, "status", "sub/new.prb"));
		answer("two files");
		SwingUtilities.invokeAndWait(() -> {
			// Selecting the folder row commits every file under it, both fan.prb and new.prb.
			tree.setSelectionRow(0);
			panel.commit();
		});
		// hg log lists the newest commit first.
		assertEquals("two files: sub/fan.prb sub/new.prb|initialized: pump.prb sub/fan.prb|",
				hg(dir, "log", "--template", "{desc}: {files}|"));
	}

	@Test(timeout = 60000)
	public void pullMergesThePeersChangesOnlyIntoACleanWorkingCopy() throws Exception {
		File dir = folder.newFolder("data");
		File peer = new File(folder.getRoot(), "peer");
		write(new File(dir, "pump.prb"), "*: Pump\r\n");
		write(new File(dir, "fan.prb"), "*: Fan\r\n");
		hg(dir, "init");
		hg(dir, "commit", "-A", "-u", USER, "-m", "first");
		hg(dir, "clone", dir.getPath(), peer.getPath());
		write(new File(peer, "pump.prb"), "*: Pump from the peer\r\n");
		// The peer's commits touch pump.prb and add valve.prb while the local commit touches
		// fan.prb, so the two heads merge without conflicts.
		hg(peer, "commit", "-u", USER, "-m", "peer");
		// a description of several lines
		write(new File(peer, "valve.prb"), "*: Valve\r\n");
		hg(peer, "commit", "-A", "-u", USER, "-m", "valve\nfrom the peer");
		write(new File(dir, "fan.prb"), "*: Fan here\r\n");
		hg(dir, "commit", "-u", USER, "-m", "local");

		PeerRepositoriesPanel panel = new PeerRepositoriesPanel(new Root(dir, false), frame);
		answer(peer.getPath());
		SwingUtilities.invokeAndWait(panel::addRepository);
		// The peer list is stored in .hgPeers.xml in the root, with the path as its address.
		assertTrue(read(new File(dir, ".hgPeers.xml")).contains("address=\"" + peer.getPath() + "\""));
		JTable table = find(panel, JTable.class).get(0);

		// an uncommitted change stops the pull
		write(new File(dir, "fan.prb"), "*: Fan changed\r\n");
		answer((String) null);
		SwingUtilities.invokeAndWait(() -> {
			table.setRowSelectionInterval(0, 0);
			panel.pull();
		});
		// The tip is still the local commit, so nothing was pulled.
		assertEquals("local", hg(dir, "log", "-r", "tip", "--template", "{desc}"));
		// --no-backup keeps hg from leaving a .orig copy, which would show as an unknown file and
		// leave the working copy unclean.
		hg(dir, "revert", "--no-backup", "fan.prb");

		// the incoming changes are confirmed, then pulled, merged and committed
		answer((String) null);
		closeConsole();
		// Row 0 is still selected from the first pull, so the same peer is pulled.
		SwingUtilities.invokeAndWait(panel::pull);
		assertEquals("merge", hg(dir, "log", "-r", "tip", "--template", "{desc}"));
		// Each side's change survives the merge: the peer's pump.prb and valve.prb and the local
		// fan.prb.
		assertEquals("*: Pump from the peer\r\n", read(new File(dir, "pump.prb")));
		assertEquals("*: Fan here\r\n", read(new File(dir, "fan.prb")));
		assertEquals("*: Valve\r\n", read(new File(dir, "valve.prb")));
	}

	@Test(timeout = 60000)
	public void sharingServesAtTheChosenPort() throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// A one-element array lets the lambda hand the wizard built on the event thread back to
		// the test.
		VersioningWizard[] wizard = new VersioningWizard[1];
		SwingUtilities.invokeAndWait(() -> wizard[0] = new VersioningWizard(frame));
		answer(String.valueOf(port));
		SwingUtilities.invokeAndWait(() -> button(wizard[0], "Share").doClick());
		// The chosen port is kept in OptionsCache under "port", with "8000" when none is stored.
		assertEquals(String.valueOf(port), OptionsCache.get(VersioningWizard.class, "port", "8000"));
		URL url = new URL("http://localhost:" + port + "/");
		// Up to 100 tries 100 ms apart, about 10 s, for the server to start answering.
		for (int i = 0; i < 100 && !answers(url); i++)
			Thread.sleep(100);
		assertTrue(answers(url));
		SwingUtilities.invokeAndWait(() -> button(wizard[0], "Stop Sharing").doClick());
		// Checked right after the click, with no polling.
		assertTrue(!answers(url));
	}

	private static boolean answers(URL url) {
		try {
			// Any IOException, such as a refused connection or an HTTP error status, counts as no
			// answer.
			url.openStream().close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static AbstractButton button(Container c, String text) {
		for (AbstractButton b : find(c, AbstractButton.class))
			if (text.equals(b.getText()))
				return b;
		throw new AssertionError(text);
	}

	/**
	 * Runs Debian's hg in dir and gives its output.
	 */
	private static String hg(File dir, String... args) throws IOException {
		return new Hg(dir).invoke(args);
	}

	private static void write(File file, String text) throws IOException {
		TestModels.write(file, text);
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Closes the next hg console once its run has ended.
	 */
	private static void closeConsole() {
		// Polls every 50 ms and ends after its first click, so each call serves one console.
		new Thread(() -> {
			try {
				while (true) {
					Thread.sleep(50);
					for (Window w : Window.getWindows())
						if (w instanceof HgConsole && w.isShowing()) {
							AbstractButton close = button((HgConsole) w, "Close");
							// While Close is disabled the loop keeps waiting on the same console.
							if (close.isEnabled()) {
								SwingUtilities.invokeAndWait(close::doClick);
								return;
							}
						}
				}
			} catch (Exception e) {
				// Errors are only printed; the test itself never sees them.
				e.printStackTrace();
			}
		}).start();
	}
}
