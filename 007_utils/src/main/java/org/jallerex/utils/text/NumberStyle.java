/*
 * Numbering styles that convert between a zero-based integer and its label as an arabic number, a
 * single letter or a roman numeral. fromString and fromChar select a style, guessType infers one
 * from a label, and increment parses a label and renders the next one.
 */
package org.jallerex.utils.text;

import org.jallerex.utils.lang.RomanEncoder;
import org.jallerex.utils.lang.StringUtils;

public enum NumberStyle {
	arabic {
		@Override
		public String toString(int value) {
			// Zero-based: 0 renders as "1", and toInteger reverses the offset.
			return String.valueOf(value + 1);
		}

		@Override
		public int toInteger(String value) {
			return Integer.parseInt(value) - 1;
		}
	},
	lowercase {
		@Override
		public String toString(int value) {
			// 0 gives "a" and 2 gives "c". Only one character is produced, so values above 25 run
			// past the letters.
			return String.valueOf((char) ((int) 'a' + value));
		}

		@Override
		public int toInteger(String value) {
			return value.charAt(0) - (int) 'a';
		}
	},
	uppercase {
		@Override
		public String toString(int value) {
			return String.valueOf((char) ((int) 'A' + value));
		}

		@Override
		public int toInteger(String value) {
			return value.charAt(0) - (int) 'A';
		}
	},
	romanLowercase {
		@Override
		public String toString(int value) {
			return new RomanEncoder(false).encode(value + 1);
		}

		@Override
		public int toInteger(String value) {
			return RomanEncoder.decode(value) - 1;
		}
	},
	romanUppercase {
		@Override
		public String toString(int value) {
			return new RomanEncoder(true).encode(value + 1);
		}

		@Override
		public int toInteger(String value) {
			return RomanEncoder.decode(value) - 1;
		}
	};

	/**
	 * Null, an unknown single character and an unknown enum name all fall back to arabic, because
	 * the exception from fromChar or valueOf is caught.
	 */
	public static NumberStyle fromString(String value) {
		if (value == null)
			return arabic;
		try {
			if (value.length() == 1)
				return fromChar(value.charAt(0));
			else
				return valueOf(value);
		}
		catch (Throwable e) {
			return arabic;
		}
	}

	public static NumberStyle fromChar(char value) {
		switch (value) {
		case '1':
			return arabic;
		case 'I':
			return romanUppercase;
		case 'i':
			return romanLowercase;
		case 'A':
			return uppercase;
		case 'a':
			return lowercase;
		default:
			throw new IllegalArgumentException();
		}
	}

	public abstract String toString(int value);

	public abstract int toInteger(String value);

	/**
	 * For lowercase, "b" parses to 1 and renders 2 as "c".
	 */
	public String increment(String value) {
		return toString(toInteger(value) + 1);
	}

	/**
	 * Roman checks run before the plain letter checks, so a label that satisfies both is taken as
	 * roman.
	 */
	public static NumberStyle guessType(String value, NumberStyle def) {
		if (StringUtils.isInteger(value))
			return arabic;
		if (RomanEncoder.isUppercase(value))
			return romanUppercase;
		if (RomanEncoder.isLowercase(value))
			return romanLowercase;
		if (StringUtils.isUppercase(value))
			return uppercase;
		if (StringUtils.isLowercase(value))
			return lowercase;
		return def;
	}
}
