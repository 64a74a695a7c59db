/*
 * Opens the translation dialog for a host class loaded from a temporary folder that also holds a
 * texts folder with a default and an English properties file. It checks that the default locale's
 * column shows the value from the file without a language suffix. The dialog is built, read and
 * disposed on the event thread.
 */
package org.jallerex.utils.i18n;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import javax.swing.SwingUtilities;

import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.swing.MyTable;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The translation dialog over a code base made in a temporary folder, with one folder of texts.
 */
public class InterDialogTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	public static class Host {
	}

	@Test
	public void defaultLocaleEditsTheFileWithoutSuffix() throws Exception {
		File root = folder.getRoot();
		File classFile = new File(root, "org/jallerex/utils/i18n/InterDialogTest$Host.class");
		classFile.getParentFile().mkdirs();
		Files.copy(InterDialogTest.class.getResourceAsStream("InterDialogTest$Host.class"), classFile.toPath());
		// With a null parent the loader does not delegate to the test's class path, so Host is
		// defined anew from the copied class file and its code source is the temporary folder.
		final Class<?> host = new URLClassLoader(new URL[] { root.toURI().toURL() }, null).loadClass(Host.class.getName());
		File texts = folder.newFolder("texts");
		Files.write(new File(texts, "i18n_en.properties").toPath(), "greeting=Hello\n".getBytes(StandardCharsets.ISO_8859_1));
		Files.write(new File(texts, "i18n.properties").toPath(), "greeting=Hallo\n".getBytes(StandardCharsets.ISO_8859_1));
		final I18NEngine engine = new I18NEngine() {
			public Locale[] getLocales() {
				return new Locale[] { StringUtils.getLocale("default") };
			}

			public Class getHostClass() {
				return host;
			}
		};
		SwingUtilities.invokeAndWait(() -> {
			InterDialog dialog = new InterDialog(null, engine);
			// With greeting the only key, row 0 is its entry. Column 2 carries a PropertyEntry
			// whose current text is Hallo from i18n.properties, not Hello from i18n_en.properties.
			assertEquals("Hallo", ((PropertyEntry) find(dialog.getContentPane()).getValueAt(0, 2)).getCurrentLocalized());
			dialog.dispose();
		});
	}

	/**
	 * Searches the component tree depth-first for the first MyTable, and gives null if there is
	 * none.
	 */
	private static MyTable find(Container c) {
		for (Component child : c.getComponents()) {
			MyTable table = child instanceof MyTable ? (MyTable) child : child instanceof Container ? find((Container) child) : null;
			if (table != null)
				return table;
		}
		return null;
	}
}
