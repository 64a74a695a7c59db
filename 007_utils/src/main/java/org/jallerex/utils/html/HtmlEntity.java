/*
 * An entity reference token, held as the text between '&' and ';', with a static lookup that turns
 * numeric or named entity text into one char. Named entities come from a table loaded once from
 * the htmlEntities.txt resource and shared by all callers.
 */
package org.jallerex.utils.html;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;

import org.jallerex.utils.lang.ClassUtils;
import org.jallerex.utils.lang.HexEncoder;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.lang.StringUtils;

public class HtmlEntity extends HtmlToken {
	private String text;
	private static Hashtable<String, Character> table;

	public HtmlEntity(long position, String text) {
		super(position);
		this.text = text;
	}

	public String getText() {
		return text;
	}

	@Override
	public String toString() {
		return '&' + text + ';';
	}

	public char asChar() {
		return translateCharEntity(text);
	}

	/**
	 * "#65" parses as decimal 65, while "#x41" and "#0x41" parse as hex 0x41, which is also 65.
	 * Unparsable numbers are logged to stderr and, like unknown names, give '\0'.
	 */
	public static char translateCharEntity(String entity) {
		if (entity.startsWith("#")) {
			try {
				if (entity.startsWith("#x") || entity.startsWith("#X"))
					return (char) (int) HexEncoder.fromHex(entity.substring(2));
				else if (entity.startsWith("#0x") || entity.startsWith("#0X"))
					return (char) (int) HexEncoder.fromHex(entity.substring(3));
				else
					return (char) Integer.parseInt(entity.substring(1));
			} catch (Throwable e) {
				System.err.println(entity.toString() + ": "
						+ ClassUtils.getShortClassName(e.getClass()) + ": "
						+ e.getMessage());
				return '\0';
			}
		} else {
			Hashtable<String, Character> table = getTable();
			Character c = table.get(entity);
			return c != null ? c.charValue() : '\0';
		}
	}

	/**
	 * Synchronized so only one thread loads the file. table is assigned only after the whole file
	 * is read, so a failed load leaves it null and the next call tries again.
	 */
	private static synchronized Hashtable<String, Character> getTable() {
		if (table == null) {
			try {
				Hashtable<String, Character> loaded = new Hashtable<String, Character>();
				BufferedReader reader = null;
				try {
					reader = new BufferedReader(new InputStreamReader(
							ResourceManager.getInputStream("htmlEntities.txt",
									HtmlEntity.class), StringUtils.UTF8));
					String line;
					while ((line = reader.readLine()) != null) {
						int x = line.indexOf(' ');
						if (x != -1) {
							String entity = line.substring(0, x);
							// Each line is the entity name, a space, then the text after that
							// first space; only lines whose remaining text is a single character
							// are kept.
							String ch = line.substring(x + 1);
							if (ch.length() == 1)
								loaded.put(entity, new Character(ch.charAt(0)));
						}
					}
				} finally {
					if (reader != null)
						reader.close();
				}
				table = loaded;
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		return table;
	}
}
