package org.jallerex.richDoc;

import java.io.File;

import org.jallerex.utils.lang.OptionsCache;
import org.junit.rules.TemporaryFolder;

/**
 * A temporary folder that is the temporary directory of the system while the test runs, and
 * holds the options of the program under test.
 */
public class SystemTemporaryFolder extends TemporaryFolder {
	private String tmp;

	@Override
	protected void before() throws Throwable {
		super.before();
		tmp = System.getProperty("java.io.tmpdir");
		System.setProperty("java.io.tmpdir", getRoot().getPath());
		new OptionsCache(new File(getRoot(), "options.xml").getPath(), false);
	}

	@Override
	protected void after() {
		System.setProperty("java.io.tmpdir", tmp);
		super.after();
	}
}
