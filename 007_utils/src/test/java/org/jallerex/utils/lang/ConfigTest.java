package org.jallerex.utils.lang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;

import org.jallerex.utils.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A configuration file read into its table of dotted keys, and one that can't be read.
 */
public class ConfigTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void readsPropertiesAndRefusesAMalformedFile() throws IOException, ConfigException {
		File file = new File(folder.getRoot(), "config.xml");
		IOUtils.saveTextFile(file, "<config><db><property name=\"host\" value=\"$MAIN/a\"/><property name=\"host\" value=\"b\"/></db></config>");
		assertArrayEquals(new String[] { folder.getRoot().getPath() + "/a", "b" }, new Config(file).getValues("config.db.host"));

		IOUtils.saveTextFile(file, "<config><db><property name=\"host\" value=\"a\"/></config>");
		try {
			new Config(file);
			fail("a malformed file gave a configuration");
		} catch (ConfigException e) {
			// the caller learns that the file could not be read
		}
	}
}
