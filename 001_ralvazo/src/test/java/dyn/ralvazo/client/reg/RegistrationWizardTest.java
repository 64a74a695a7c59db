/*
 * Drives the registration wizard end to end against a server started locally on a free port. Next
 * is clicked on the event thread, and the test then waits until each checking page's background
 * thread has ended. One server and one temporary home are used for three runs: a new certificate
 * is created with the password the server writes to its mail folder, the registered data is
 * updated after authenticating, and a user who has only a password enters data for the first time.
 * Each run checks the certificate written under the home folder; the first also checks what the
 * server returns for a right and a wrong password.
 */
package dyn.ralvazo.client.reg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dyn.ralvazo.data.RegistrationInfo;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jallerex.utils.gui.wizard.WizardPage;
import org.jallerex.utils.gui.wizard.WizardPanel;
import org.jallerex.utils.xml.rpc.ResponseParser;
import org.jallerex.utils.xml.rpc.ServerErrorException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.ralvazo.RalvazoServer;

public class RegistrationWizardTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 60000)
	public void newCertificateIsRegisteredAndWritten() throws Exception {
		// The property is set before any wizard exists, so the certificate that the wizard writes
		// and that loadCertificate reads lives in the temporary folder.
		System.setProperty("user.home", tmp.newFolder("home").getPath());
		File data = tmp.newFolder("server");
		int port;
		// Binding port 0 lets the system choose an unused port. The socket is closed at once so
		// the server can bind the same number.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		RalvazoServer server = new RalvazoServer(data, null);
		server.start(port);
		try {
			// as SolverClientFrame does
			ResponseParser.register("registrationInfo", new RegistrationInfo.Factory());
			RegistrationWizard wizard = new RegistrationWizard(new InetSocketAddress("localhost", port));
			// The content pane's first component is the WizardPanel, and its Next button is what
			// next() presses.
			WizardPanel panel = (WizardPanel) wizard.getContentPane().getComponent(0);
			wizard.setVisible(true);

			next(panel); // Registration Action, "Create New Certificate" selected
			next(panel);
			type(wizard.getGetEmail(), "anna@example.org");
			// the page that the background check moves on to is added on the event thread
			boolean[] addedOnEdt = { true };
			// The listener fires when the password page enters or leaves a hierarchy. The flag is
			// ANDed, so one call off the event thread leaves it false for the rest of the test.
			wizard.getGetPassword().addHierarchyListener(e -> addedOnEdt[0] &= SwingUtilities.isEventDispatchThread());
			next(panel); // Checking e-mail
			// Returns only once the password page shows and no thread named after the e-mail check
			// page's title is still alive.
			waitFor(wizard.getGetPassword(), wizard.getCheckEmail());
			assertTrue(addedOnEdt[0]);
			// The server writes the new password into mail/<address>.txt in its data folder. The
			// text is split on spaces, and the last word, trimmed of its line end, is the
			// password.
			String[] mail = new String(Files.readAllBytes(new File(data, "mail/anna@example.org.txt").toPath())).split(" ");
			String password = mail[mail.length - 1].trim();
			type(wizard.getGetPassword(), password);
			next(panel); // Checking password
			waitFor(wizard.getUserData(), wizard.getCheckPassword());
			type(wizard.getUserData(), "Anna", "Novak");
			next(panel); // Generating Certificate, Writing Certificate
			waitFor(wizard.getFinishPage(), wizard.getWriteCertificate());

			RegistrationInfo cert = RegistrationInfo.loadCertificate();
			assertEquals("anna@example.org", cert.getEmail());
			assertEquals("Novak", cert.getLastName());
			assertEquals(password, cert.getPassword());
			// The request goes to the same server, and ResponseParser builds a RegistrationInfo
			// through the factory registered above under "registrationInfo".
			RegistrationInfo registered = (RegistrationInfo) ResponseParser.getStructure(
					wizard.makeRequest("getRegistrationInfo", "email", "anna@example.org", "password", password));
			assertEquals("Anna", registered.getFirstName());
			assertEquals(cert.getCountry(), registered.getCountry());
			// With a wrong password the server must answer with an error flagged as a user error,
			// not with data.
			try {
				ResponseParser.getStructure(wizard.makeRequest("getRegistrationInfo", "email", "anna@example.org", "password", "x"));
				fail();
			} catch (ServerErrorException e) {
				assertTrue(e.isUser());
			}
			wizard.setVisible(false);

			// Update: the form starts from the registered data, the names are required, and what is entered is written
			RegistrationWizard update = new RegistrationWizard(new InetSocketAddress("localhost", port));
			WizardPanel updatePanel = (WizardPanel) update.getContentPane().getComponent(0);
			update.setVisible(true);
			next(updatePanel);
			// The third radio button of the registration type page selects the update path. The
			// click runs on the event thread, like every other change to the UI in this test.
			SwingUtilities.invokeAndWait(() -> find(update.getRegistrationType(), JRadioButton.class).get(2).doClick());
			next(updatePanel);
			type(update.getAuthenticate(), "anna@example.org", password);
			next(updatePanel); // Checking e-mail
			waitFor(update.getUserData(), update.getCheckAuthenticate());
			// The first text field of the user data page is filled from the data the server has
			// registered.
			assertEquals("Anna", find(update.getUserData(), JTextField.class).get(0).getText());
			// A first name of only a space disables Next, so names made only of whitespace are
			// refused.
			type(update.getUserData(), " ");
			assertFalse(updatePanel.getNext().isEnabled());
			type(update.getUserData(), "Anna", "Berg");
			next(updatePanel); // Generating Certificate, Writing Certificate
			waitFor(update.getFinishPage(), update.getWriteCertificate());
			assertEquals("Berg", RegistrationInfo.loadCertificate().getLastName());
			update.setVisible(false);

			// Update of a user who has a password but no registered data yet: no title or country is selected
			ResponseParser.checkVoid(update.makeRequest("createUserPassword", "email", "ben@example.org"));
			// createUserPassword gave this address a password but no registered data, so the third
			// wizard starts with no title or country selected and must still finish.
			mail = new String(Files.readAllBytes(new File(data, "mail/ben@example.org.txt").toPath())).split(" ");
			RegistrationWizard fresh = new RegistrationWizard(new InetSocketAddress("localhost", port));
			WizardPanel freshPanel = (WizardPanel) fresh.getContentPane().getComponent(0);
			fresh.setVisible(true);
			next(freshPanel);
			SwingUtilities.invokeAndWait(() -> find(fresh.getRegistrationType(), JRadioButton.class).get(2).doClick());
			next(freshPanel);
			type(fresh.getAuthenticate(), "ben@example.org", mail[mail.length - 1].trim());
			next(freshPanel); // Checking e-mail
			waitFor(fresh.getUserData(), fresh.getCheckAuthenticate());
			type(fresh.getUserData(), "Ben", "Kral");
			next(freshPanel); // Generating Certificate, Writing Certificate
			waitFor(fresh.getFinishPage(), fresh.getWriteCertificate());
			assertEquals("Kral", RegistrationInfo.loadCertificate().getLastName());
			fresh.setVisible(false);
		} finally {
			server.stop();
		}
	}

	/**
	 * invokeAndWait runs the click on the event thread and returns only after it, so the caller
	 * sees the page change already begun.
	 */
	private static void next(WizardPanel panel) throws Exception {
		SwingUtilities.invokeAndWait(() -> panel.getNext().doClick());
	}

	/**
	 * Waits until the page is shown and the thread of the page that showed it, named by its title, has set the buttons.
	 */
	private static void waitFor(Component page, WizardPage shownBy) throws InterruptedException {
		// The set of live threads is read again on each pass, with a 50 ms sleep between passes.
		// Only the test's 60-second timeout ends the loop if the page never shows.
		while (!page.isShowing() || Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals(shownBy.getTitle())))
			Thread.sleep(50);
	}

	/**
	 * Types the texts into the first text fields of the page's shown content.
	 */
	private static void type(Container page, String... texts) throws Exception {
		// Fields are found on the test thread and filled on the event thread. Text i goes into
		// field i in component order: fields without a text keep theirs, and more texts than
		// fields throw IndexOutOfBoundsException.
		List<JTextField> fields = find(page, JTextField.class);
		SwingUtilities.invokeAndWait(() -> {
			for (int i = 0; i < texts.length; i++)
				fields.get(i).setText(texts[i]);
		});
	}

	private static <T extends Component> List<T> find(Container page, Class<T> type) {
		List<T> found = new ArrayList<T>();
		// Only the CENTER component of the page's BorderLayout is searched. The cast fails if the
		// page uses another layout.
		collect((Container) ((BorderLayout) page.getLayout()).getLayoutComponent(BorderLayout.CENTER), type, found);
		return found;
	}

	private static <T extends Component> void collect(Container c, Class<T> type, List<T> found) {
		for (Component child : c.getComponents()) {
			// A matching component is not searched further, so matches nested inside it are not
			// collected.
			if (type.isInstance(child))
				found.add(type.cast(child));
			else if (child instanceof Container)
				collect((Container) child, type, found);
		}
	}
}
