package org.jallerex.windowsUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WindowsRegistryTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final WindowsRegistry registry = WindowsRegistry.getInstance();

	@Test
	public void valueIsReadFromTheSettingsFile() {
		System.setProperty("windowsUtils.registry", new File("../stubs/registry.reg").getAbsolutePath());

		assertEquals("localhost:3000", registry.getRegString(WindowsRegistry.HKEY_CURRENT_USER,
				"Software\\DYN\\dynshell\\Settings\\Solver", "Address", "solver.example:3000"));
		assertEquals(1, registry.getRegInt(WindowsRegistry.HKEY_CURRENT_USER, "Software\\DYN\\dynshell\\settings\\dirs", "ModelCount"));
		assertEquals(-1, registry.getRegInt(WindowsRegistry.HKEY_CURRENT_USER, "Software\\DYN\\dynshell\\Settings\\Solver", "Missing", -1));
	}

	@Test
	public void defaultApplicationIsTheFirstTokenOfTheOpenCommand() throws IOException {
		File settings = folder.newFile("registry.reg");
		FileWriter out = new FileWriter(settings);
		out.write("[HKEY_CLASSES_ROOT\\.pdf]\n@=pdffile\n[HKEY_CLASSES_ROOT\\pdffile\\Shell\\Open\\Command]\n@=\"/bin/sh\" \"%1\"\n"
				+ "[HKEY_CLASSES_ROOT\\.txt]\n@=txtfile\n[HKEY_CLASSES_ROOT\\txtfile\\Shell\\Open\\Command]\n@=/bin/sh %1\n"
				+ "[HKEY_CLASSES_ROOT\\.doc]\n@=docfile\n[HKEY_CLASSES_ROOT\\docfile\\Shell\\Open\\Command]\n@=/no/such/viewer %1\n");
		out.close();
		System.setProperty("windowsUtils.registry", settings.getPath());

		assertEquals(new File("/bin/sh"), registry.getDefaultApplication("pdf"));
		assertEquals(new File("/bin/sh"), registry.getDefaultApplication("txt"));
		assertNull(registry.getDefaultApplication("doc"));
		assertNull(registry.getDefaultApplication("xyz"));
	}
}
