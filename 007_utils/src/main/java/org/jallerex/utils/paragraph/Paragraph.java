package org.jallerex.utils.paragraph;

import java.util.ArrayList;

import org.jallerex.utils.lang.StringUtils;

public class Paragraph {

	/**
	 * Recursive: emits one line per call, then recurses on the trimmed remainder, which is
	 * re-indented by leading spaces each time.
	 */
	private static void splitLines(ArrayList<String> lines, String paragraph,
			int width, int leading) {
		paragraph = paragraph.trim();
		if (paragraph.length() == 0) {
			return;
		}
		paragraph = StringUtils.createString(' ', leading) + paragraph;
		if (paragraph.length() <= width) {
			lines.add(paragraph);
			return;
		}
		int x = width;
		// If the cut position falls on a space, cut there and drop the trailing spaces; with
		// leading >= width the indent alone fills the line, so this shortcut is skipped.
		if (Character.isSpaceChar(paragraph.charAt(x)) && leading < width) {
			while (x > 0 && Character.isSpaceChar(paragraph.charAt(x)))
				x--; // skip spaces backwards

			lines.add(paragraph.substring(0, x + 1));

			paragraph = paragraph.substring(x + 1);

			splitLines(lines, paragraph, width, leading);
			return;
		}

		// Example, width 10, "hello world foo": index 10 is 'd', so step back to the space at 5,
		// then to 'o' at 4; x++ gives 5 and the line "hello".
		while (x > 0 && !Character.isSpaceChar(paragraph.charAt(x)))
			x--; // backwards to space
		while (x > 0 && Character.isSpaceChar(paragraph.charAt(x)))
			x--; // backwards to non-space
		// x reached 0, so no space was found before the width: the first word is longer than the
		// line and is emitted whole, overflowing the width.
		if (x == 0) {
			while (x < paragraph.length()
					&& Character.isSpaceChar(paragraph.charAt(x)))
				x++; // forwards to non-space
			while (x < paragraph.length()
					&& !Character.isSpaceChar(paragraph.charAt(x)))
				x++; // forwards to space
		} else
			x++;
		lines.add(paragraph.substring(0, x));

		paragraph = paragraph.substring(x);

		if (x == 0) {
			System.out.println();
		}
		splitLines(lines, paragraph, width, leading);
	}

	private static String[] split(String paragraph, int width) {
		ArrayList<String> lines = new ArrayList<String>();
		int leading = 0;
		while (leading < paragraph.length()
				&& paragraph.charAt(leading) == ' ')
			leading++;

		splitLines(lines, paragraph, width, leading);

		return lines.toArray(new String[lines.size()]);
	}

	public static String format(String paragraph, int width, String eol) {
		String[] paragraphs = paragraph.replaceAll(eol, "\n").split("\n");
		StringBuffer builder = new StringBuffer();
		for (int i = 0; i < paragraphs.length; i++) {

			builder.append(StringUtils.join(split(paragraphs[i], width), eol)
					.replace('\uFFFF', ' '));
			if (i != paragraphs.length - 1)
				builder.append(eol);
		}
		return builder.toString();
	}

	public static String format(String paragraph, int width) {
		return format(paragraph, width, StringUtils.detectEol(paragraph));
	}
}
