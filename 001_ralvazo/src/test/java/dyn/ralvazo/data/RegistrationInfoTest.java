package dyn.ralvazo.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RegistrationInfoTest {
	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	@Test
	public void certificateIsWrittenAndLoadedBack() throws Exception {
		System.setProperty("user.home", home.getRoot().getPath());
		assertNull(RegistrationInfo.loadCertificate());

		new RegistrationInfo("Anna", "Novak", "anna@example.org", "Dr.", "Bohemia", "Praha", "Smith & Sons <Ltd>", "110 00",
				"Czechia", "+420 1", null, true, "s3cret", "wizard").writeCertificate();
		RegistrationInfo cert = RegistrationInfo.loadCertificate();

		assertTrue(RegistrationInfo.getCertificateFile().getPath().startsWith(home.getRoot().getPath()));
		assertEquals("Anna", cert.getFirstName());
		assertEquals("anna@example.org", cert.getEmail());
		assertEquals("Smith & Sons <Ltd>", cert.getPostalAddress());
		assertEquals("s3cret", cert.getPassword());
		assertNull(cert.getFax());
		assertTrue(cert.isNewsletter());
	}
}
