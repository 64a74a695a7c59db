/*
 * Builds, on the first getInstance call, one shared instance that reads template/dyn2tex.ini from
 * the application directory into two insertion-ordered maps, one for section titles and one for
 * command titles. Each value after '=' is split on ';' into a key and a title. Later calls return
 * the same maps, and the getters hand them out directly.
 */
package net.ralvazo.jdc.port.docSystem;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import net.ralvazo.jdc.JdcInterface;

import org.jallerex.utils.lang.StringUtils;

public class DocSystemCommands {
	private LinkedHashMap<String, String> sectionTitles = new LinkedHashMap<String, String>();
	private LinkedHashMap<String, String> commandTitles = new LinkedHashMap<String, String>();
	private static DocSystemCommands instance;

	public Map<String, String> getSectionTitles() {
		return sectionTitles;
	}

	public Map<String, String> getCommandTitles() {
		return commandTitles;
	}

	public static DocSystemCommands getInstance() {
		if (instance == null) {
			instance = new DocSystemCommands();
			instance.read();
		}
		return instance;
	}

	private void read() {
		BufferedReader reader = null;

		try {
			try {
				reader = new BufferedReader(new FileReader(
						JdcInterface.getInstance().getAppDir()
								+ "/template/dyn2tex.ini"));
				String line;
				while ((line = reader.readLine()) != null) {
					String value = StringUtils.getAfter(line, "=");
					// Lines for which getAfter gives null are skipped.
					if (value != null) {
						if (line.startsWith("Section")) {
							String[] tokens = value.split(";");
							// A section value that does not split into exactly two pieces is
							// dropped.
							if (tokens.length == 2) {
								sectionTitles.put(tokens[0], tokens[1]);
							}
						} else if (line.startsWith("Command") && !StringUtils.getBefore(line, "=").equals("Commands")) {
							String[] tokens = value.split(";");
							if (tokens.length == 2) {
								commandTitles.put(tokens[0], tokens[1]);
							} else {
								commandTitles.put(tokens[0], "-");
							}
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
