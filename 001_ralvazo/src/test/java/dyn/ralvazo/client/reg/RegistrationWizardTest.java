package dyn.ralvazo.client.reg;

import static org.junit.Assert.assertEquals;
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

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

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
		System.setProperty("user.home", tmp.newFolder("home").getPath());
		File data = tmp.newFolder("server");
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		RalvazoServer server = new RalvazoServer(data, null);
		server.start(port);
		try {
			// as SolverClientFrame does
			ResponseParser.register("registrationInfo", new RegistrationInfo.Factory());
			RegistrationWizard wizard = new RegistrationWizard(new InetSocketAddress("localhost", port));
			WizardPanel panel = (WizardPanel) wizard.getContentPane().getComponent(0);
			wizard.setVisible(true);

			next(panel); // Registration Action, "Create New Certificate" selected
			next(panel);
			type(wizard.getGetEmail(), "anna@example.org");
			next(panel); // Checking e-mail
			waitFor(wizard.getGetPassword());
			String[] mail = new String(Files.readAllBytes(new File(data, "mail/anna@example.org.txt").toPath())).split(" ");
			String password = mail[mail.length - 1].trim();
			type(wizard.getGetPassword(), password);
			next(panel); // Checking password
			waitFor(wizard.getUserData());
			type(wizard.getUserData(), "Anna", "Novak");
			next(panel); // Generating Certificate, Writing Certificate
			waitFor(wizard.getFinishPage());

			RegistrationInfo cert = RegistrationInfo.loadCertificate();
			assertEquals("anna@example.org", cert.getEmail());
			assertEquals("Novak", cert.getLastName());
			assertEquals(password, cert.getPassword());
			RegistrationInfo registered = (RegistrationInfo) ResponseParser.getStructure(
					wizard.makeRequest("getRegistrationInfo", "email", "anna@example.org", "password", password));
			assertEquals("Anna", registered.getFirstName());
			assertEquals(cert.getCountry(), registered.getCountry());
			try {
				ResponseParser.getStructure(wizard.makeRequest("getRegistrationInfo", "email", "anna@example.org", "password", "x"));
				fail();
			} catch (ServerErrorException e) {
				assertTrue(e.isUser());
			}
			wizard.setVisible(false);
		} finally {
			server.stop();
		}
	}

	private static void next(WizardPanel panel) throws Exception {
		SwingUtilities.invokeAndWait(() -> panel.getNext().doClick());
	}

	private static void waitFor(Component page) throws InterruptedException {
		while (!page.isShowing())
			Thread.sleep(50);
	}

	/**
	 * Types the texts into the first text fields of the page's shown content.
	 */
	private static void type(Container page, String... texts) throws Exception {
		ArrayList<JTextField> fields = new ArrayList<JTextField>();
		collect((Container) ((BorderLayout) page.getLayout()).getLayoutComponent(BorderLayout.CENTER), fields);
		SwingUtilities.invokeAndWait(() -> {
			for (int i = 0; i < texts.length; i++)
				fields.get(i).setText(texts[i]);
		});
	}

	private static void collect(Container c, ArrayList<JTextField> fields) {
		for (Component child : c.getComponents()) {
			if (child instanceof JTextField)
				fields.add((JTextField) child);
			else if (child instanceof Container)
				collect((Container) child, fields);
		}
	}
}
