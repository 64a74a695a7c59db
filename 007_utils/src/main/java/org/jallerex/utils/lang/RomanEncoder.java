package org.jallerex.utils.lang;

import java.util.regex.Pattern;

/**
 * This class translates numbers to roman numbers, for readers using the Roman alphabet.
 * 
 */
public class RomanEncoder {
	private boolean uppercase;

	/**
	 * Construct a Roman encoder.
	 * 
	 * @param uppercase
	 *            whether to encode in uppercase or lowercase.
	 */
	public RomanEncoder(boolean uppercase) {
		this.uppercase = uppercase;
	}

	/**
	 * Encode given number. The number is assumed to be in the range 1-10000.
	 * 
	 * @param value
	 *            the value of the number to encode, should be in the inclusive range 1 till 10000.
	 * @return the roman encoding of the given number in uppercase or lowercase, whichever matches
	 *         the given case of this Roman encoder.
	 */
	public String encode(int value) {
		String encoded = encodeImpl(value);
		return uppercase ? encoded : encoded.toLowerCase();
	}

	/**
	 * Subtractive pairs sit between plain letters in descending value, so the greedy loop gives
	 * canonical numerals. For example, 1994 is M+CM+XC+IV, giving "MCMXCIV".
	 */
	private static final int[] NUMS_BY_VALUE = { 1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1 };
	private static final String[] CODES_BY_VALUE = { "M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I" };
	/**
	 * All two-letter codes come first, so a trailing "IV" is read as 4 rather than V followed by
	 * I.
	 */
	private static final int[] NUMS_BY_LENGTH = { 900, 400, 90, 40, 9, 4, 1000, 500, 100, 50, 10, 5, 1 };
	private static final String[] CODES_BY_LENGTH = { "CM", "CD", "XC", "XL", "IX", "IV", "M", "D", "C", "L", "X", "V", "I" };

	private String encodeImpl(int value) {
		StringBuilder b = new StringBuilder();
		// Above 3999 the M is simply repeated: 5000 gives "MMMMM" and 10000 gives ten Ms.
		if (value < 1 || value > 10000) {
			throw new IllegalArgumentException();
		}
		for (int i = 0; i < NUMS_BY_VALUE.length; i++) {
			while (value >= NUMS_BY_VALUE[i]) {
				value -= NUMS_BY_VALUE[i];
				b.append(CODES_BY_VALUE[i]);
			}
		}
		return b.toString();
	}

	public static void main(String args[]) {
		new RomanEncoder(true).test(1, 100, 1);
		// The round trip is checked up to 5000, which covers the repeated-M range.
		new RomanEncoder(true).testBidir(1, 5000, 1);
	}

	private void testBidir(int from, int to, int step) {
		for (int i = from; i <= to; i += step) {
			if (decode(encode(i)) != i) {
				throw new AssertionError("illegal value for " + i + " (" + encode(i) + "): " + decode(encode(i)));
			}
		}
	}

	private void test(int from, int to, int step) {
		for (int i = from, c = 1; i <= to; i += step, c++) {
			System.out.print(String.valueOf(i) + "=" + encode(i));
			if (c % 10 == 0) {
				System.out.println();
			} else {
				System.out.print(" ");
			}
		}
	}

	/**
	 * Input is not checked for canonical form. "IIII" decodes to 4, and "XIV" is read as IV then
	 * X, giving 14. An empty string returns 0. An unknown letter throws IllegalArgumentException
	 * carrying the text still left.
	 */
	public static int decode(String number) {
		number = number.toUpperCase();
		int value = 0;
		while (number.length() > 0) {
			int i = 0;
			// Two-letter codes are tried before single letters, matching from the end.
			for (i = 0; i < CODES_BY_LENGTH.length; i++) {
				if (number.endsWith(CODES_BY_LENGTH[i])) {
					value += NUMS_BY_LENGTH[i];
					number = number.substring(0, number.length() - CODES_BY_LENGTH[i].length());
					break;
				}
			}
			if (i == CODES_BY_LENGTH.length) {
				throw new IllegalArgumentException(number);
			}
		}
		return value;
	}

	public static boolean isUppercase(String value) {
		// Requires the whole string to match. An empty string returns false, and so does mixed
		// case.
		return Pattern.matches("[IVXLCDM]+", value);
	}

	public static boolean isLowercase(String value) {
		return Pattern.matches("[ivxlcdm]+", value);
	}
}
