package org.jallerex.richDoc.gui.feedback;

import static org.jallerex.richDoc.ComponentSearch.all;
import static org.jallerex.richDoc.ComponentSearch.key;
import static org.jallerex.richDoc.ComponentSearch.type;
import static org.jallerex.richDoc.ComponentSearch.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.model.ICompoundContentElement;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.richDoc.view.ViewElement;
import org.jallerex.utils.lang.OptionsCache;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.feedback.FeedbackServer;

/**
 * Help > Feedback > Report a Bug: the form keeps Submit disabled until the required fields are
 * filled, saves the report under ~/jallerex/feedback and posts it to the feedback service (the
 * stand-in on localhost, as the LOCAL setting names it).
 */
public class FeedbackFrameTest {
	static {
		System.setProperty("LOCAL", "true");
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Clicks into the middle of the field with that ID, as a user does.
	 */
	private static void click(RichView view, String id) {
		for (IContentElement e : view.getDocument().getRootSection().getChildrenClosure(false))
			if (e.hasID() && e.getID().equals(id)) {
				Paragraph para = (Paragraph) (e instanceof Paragraph ? e : ((ICompoundContentElement) e).getChild(0));
				Point p = ViewElement.getAbsoluteBounds(view.locateView(para)).getCenter().toAwtRound();
				p.translate(view.getUserOffset().x + view.getInsets().left, view.getUserOffset().y + view.getInsets().top);
				for (int event : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED })
					view.dispatchEvent(new MouseEvent(view, event, System.currentTimeMillis(), 0, p.x, p.y, 1, false, MouseEvent.BUTTON1));
			}
	}

	@Test
	public void bugReportIsSavedAndSubmitted() throws Exception {
		String home = System.getProperty("user.home");
		System.setProperty("user.home", folder.getRoot().getPath());
		new OptionsCache(new File(folder.getRoot(), "options.xml").getPath(), false);
		File received = new File(folder.getRoot(), "server");
		FeedbackServer server = new FeedbackServer(received);
		server.start(8080);
		try {
			final FeedbackFrame[] frame = new FeedbackFrame[1];
			SwingUtilities.invokeAndWait(() -> frame[0] = FeedbackFrame.launch(ReportType.BUG));
			final RichView view = all(frame[0].getContentPane(), RichView.class).get(0);
			JButton submit = null;
			for (JButton b : all(frame[0].getContentPane(), JButton.class))
				if ("Submit".equals(b.getText()))
					submit = b;
			final JButton button = submit;
			// the first check, queued by the frame
			SwingUtilities.invokeAndWait(() -> {});
			SwingUtilities.invokeAndWait(() -> {});
			// Name, e-mail, synopsis and description are still empty.
			assertFalse(button.isEnabled());
			// Each empty field is typed into after a click, the synopsis after moving down from the
			// e-mail field; a move down from the last field keeps the caret there.
			SwingUtilities.invokeAndWait(() -> {
				click(view, "name");
				type(view, "Ann Smith");
				click(view, "email");
				type(view, "ann@example.org");
				for (int i = 0; i < 4; i++)
					key(view, KeyEvent.KEY_PRESSED, 0, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED);
				type(view, "Crash on save");
				click(view, "desc");
				type(view, "The editor stops when saving");
				key(view, KeyEvent.KEY_PRESSED, 0, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED);
				type(view, ".");
			});
			waitFor(() -> button.isEnabled());
			SwingUtilities.invokeAndWait(() -> button.doClick());
			JDialog message = null;
			for (int i = 0; i < 100 && message == null; i++) {
				Thread.sleep(100);
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isShowing() && "Information".equals(((JDialog) w).getTitle()))
						message = (JDialog) w;
			}
			message.dispose();
			waitFor(() -> !frame[0].isDisplayable());

			File[] saved = new File(folder.getRoot(), "jallerex/feedback").listFiles();
			assertEquals(1, saved.length);
			String report = new String(Files.readAllBytes(saved[0].toPath()), "UTF-8");
			assertTrue(report, report.contains("<field name=\"type\">BUG</field>"));
			assertTrue(report, report.contains("<field name=\"email\">ann@example.org</field>"));
			assertTrue(report, report.contains("<field name=\"syn\">Crash on save</field>"));
			assertTrue(report, report.contains("<p>The editor stops when saving.</p>"));
			assertArrayEquals(Files.readAllBytes(saved[0].toPath()), Files.readAllBytes(new File(received, "bug/1.xml").toPath()));
		} finally {
			server.stop();
			System.setProperty("user.home", home);
		}
	}

	/**
	 * The text of the paragraphs that are not input fields, the report ID and the labels.
	 */
	private static String fixedText(RichView view) {
		String text = "";
		for (IContentElement e : view.getDocument().getRootSection().getChildrenClosure(false))
			if (e instanceof Paragraph && !"input".equals(((Paragraph) e).getClazz()))
				text += ((Paragraph) e).getText() + "|";
		return text;
	}

	private static String text(RichView view, String id) {
		for (IContentElement e : view.getDocument().getRootSection().getChildrenClosure(false))
			if (e.hasID() && e.getID().equals(id))
				return ((Paragraph) e).getText();
		return null;
	}

	/**
	 * Backspace and Delete correct what is typed into a one-line field, and stop at its edges: an
	 * empty field stays.
	 */
	@Test
	public void oneLineFieldsTakeBackspaceAndDelete() throws Exception {
		String home = System.getProperty("user.home");
		System.setProperty("user.home", folder.getRoot().getPath());
		new OptionsCache(new File(folder.getRoot(), "options.xml").getPath(), false);
		try {
			final FeedbackFrame[] frame = new FeedbackFrame[1];
			SwingUtilities.invokeAndWait(() -> frame[0] = FeedbackFrame.launch(ReportType.BUG));
			final RichView view = all(frame[0].getContentPane(), RichView.class).get(0);
			final String fixed = fixedText(view);
			SwingUtilities.invokeAndWait(() -> {});
			SwingUtilities.invokeAndWait(() -> {
				click(view, "name");
				type(view, "Ann Smithh");
				key(view, KeyEvent.KEY_PRESSED, 0, KeyEvent.VK_BACK_SPACE, KeyEvent.CHAR_UNDEFINED);
				click(view, "email");
				key(view, KeyEvent.KEY_PRESSED, 0, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED);
				click(view, "syn");
				type(view, "XCrash");
				key(view, KeyEvent.KEY_PRESSED, 0, KeyEvent.VK_HOME, KeyEvent.CHAR_UNDEFINED);
				key(view, KeyEvent.KEY_PRESSED, 0, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED);
				key(view, KeyEvent.KEY_PRESSED, 0, KeyEvent.VK_END, KeyEvent.CHAR_UNDEFINED);
				key(view, KeyEvent.KEY_PRESSED, 0, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED);
			});
			assertEquals("Ann Smith", text(view, "name"));
			assertEquals("", text(view, "email"));
			assertEquals("Crash", text(view, "syn"));
			assertEquals(fixed, fixedText(view));
			SwingUtilities.invokeAndWait(() -> frame[0].dispose());
		} finally {
			System.setProperty("user.home", home);
		}
	}
}
