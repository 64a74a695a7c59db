/*
 * Maps text to ASCII one character at a time through a lookup string. The string is loaded once
 * from the unicodeToAscii.txt resource and kept in the shared SoftCache under this class.
 * buildUnicodeToAsciiTemplate writes a template of that resource holding the characters 0x80 to
 * 0x1FF in rows of 32.
 */
package org.jallerex.utils.lang;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

public class StringDecorator {
	
	/**
	 * Replaces characters above 0x80 and below 0x200 using the unicodeToAscii.txt table,
	 * characters from 0x200 on become '?'.
	 */
	public String convertToAscii(String text) {
		StringBuilder b = new StringBuilder(text.length());
		String decorator = SoftCache.CACHE.getObjectFromCache(StringDecorator.class, new SoftCache.ObjectBuilder<String>() {
			
			public String build() {
				BufferedReader reader = null;
				try {
					try {
						StringBuilder b = new StringBuilder(512);
						reader = new BufferedReader(new InputStreamReader(ResourceManager.getInputStream("unicodeToAscii.txt", StringDecorator.class), StringUtils.UTF8));
						String line;
						// Line breaks are dropped, so the row layout does not shift the index of
						// any character.
						while ((line = reader.readLine()) != null) {
							b.append(line);
						}
						return b.toString();
					} finally {
						if (reader != null) {
							reader.close();
						}
					}
				} catch (IOException e) {
					throw Exceptions.wrap(e);
				}
			}
		});
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c > 0x80) {
				if (c < 0x200) {
					// Index c - 0x80 addresses the joined table, so 0x81 reads position 1. The
					// value 0x80 itself and everything below it pass through unchanged.
					c = decorator.charAt(c - 0x80);
				} else {
					c = '?';					
				}
			}
			b.append(c);
		}
		return b.toString();
	}
	
	public static void main(String[] args) throws IOException {
		testDecorator();
	}
	
	private static void testDecorator() {
		System.out.println(new StringDecorator().convertToAscii("Štěstíčko"));
	}

	private void buildUnicodeToAsciiTemplate() throws IOException {
		PrintWriter writer = null;
		try {
			writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream("src/" + ClassUtils.getLocalClassPath(getClass()) + "/unicodeToAscii.txt"), StringUtils.UTF8));
			// Writes 384 characters with a break before each row of 32, including one before the
			// first row, so the file starts with an empty line.
			for (int i = 0x80; i < 0x200; i++) {
				if (i % 32 == 0) {
					writer.println();
				}
				writer.append((char) i);
			}
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
	}
}
