/*
 * Static helpers that turn numbers, byte counts, durations and dates into short strings and parse
 * dates back. Most number formatters scale the value by 100 in integer arithmetic, pick a unit
 * from thresholds, and place the decimal point with div. getBase lets callers choose one unit for
 * a whole series and pass it to the formatPicos or formatNanos overloads that take a base. The
 * date helpers share static SimpleDateFormat instances.
 */
package org.jallerex.utils.text;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.jallerex.utils.lang.StringUtils;

public class Format {

	/**
	 * Thresholds are decimal but divisors are binary: 1,500,000 bytes gives 150000000/1048576 =
	 * 143, so the result is "1.43MB".
	 */
	public static String formatBytes(long bytes) {
		if (bytes >= 1000000000L)
			return div(bytes * 100 / 0X40000000L, 2) + "GB";
		else if (bytes >= 1000000L)
			return div(bytes * 100 / 0X100000L, 2) + "MB";
		else if (bytes >= 1000L)
			return div(bytes * 100 / 0X400L, 2) + "kB";
		else
			return "" + bytes + 'B';
	}

	/**
	 * Inserts a point before the last digits characters: div(143, 2) is "1.43". Shorter input is
	 * first left-padded from '0' so a digit stays before the point.
	 */
	public static String div(long num, int digits) {
		String s = String.valueOf(num);
		if (digits == 0)
			return s;
		if (s.length() <= digits)
			s = StringUtils.createString('0', digits - s.length() + 1) + s;
		return s.substring(0, s.length() - digits) + "." + s.substring(s.length() - digits);
	}

	/**
	 * formatNum(2500000, 2) gives 2500000*100/1000000 = 250, so the result is "2.50M". Values
	 * below 1000 are returned unscaled.
	 */
	public static String formatNum(long num, int digits) {
		if (num >= 1000000000L)
			return div(num * pow10(digits) / 1000000000L, digits) + "G";
		else if (num >= 1000000L)
			return div(num * pow10(digits) / 1000000L, digits) + "M";
		else if (num >= 1000L)
			return div(num * pow10(digits) / 1000L, digits) + "k";
		else
			return "" + num;
	}

	static long pow10(int n) {
		long x = 1;
		for (int i = 0; i < n; i++)
			x *= 10;
		return x;
	}

	/**
	 * Returns the largest power of a thousand, up to 10^12, that does not exceed num, and 1 below
	 * 1000.
	 */
	public static long getBase(long num) {
		if (num >= 1000000000000L)
			return 1000000000000L;
		else if (num >= 1000000000L)
			return 1000000000L;
		else if (num >= 1000000L)
			return 1000000L;
		else if (num >= 1000L)
			return 1000L;
		else
			return 1;
	}

	public static String formatNum(long num) {
		return formatNum(num, 2);
	}

	/**
	 * The unit follows the given base and not num: formatPicos(1500, 1000) gives 150, so the
	 * result is "1.50n". Whole seconds get no suffix.
	 */
	public static String formatPicos(long num, long base) {
		if (base == 1000000000000L)
			return div(num * 100 / 1000000000000L, 2);
		else if (base == 1000000000L)
			return div(num * 100 / 1000000000L, 2) + "m";
		else if (base == 1000000L)
			return div(num * 100 / 1000000L, 2) + "\u03BC";
		else if (base == 1000L)
			return div(num * 100 / 1000L, 2) + "n";
		else
			return "" + num + 'p';
	}

	public static String formatPicos(long num) {
		if (num >= 1000000000000L)
			return div(num * 100 / 1000000000000L, 2);
		else if (num >= 1000000000L)
			return div(num * 100 / 1000000000L, 2) + "m";
		else if (num >= 1000000L)
			return div(num * 100 / 1000000L, 2) + "\u03BC";
		else if (num >= 1000L)
			return div(num * 100 / 1000L, 2) + "n";
		else
			return "" + num + 'p';
	}

	public static String formatNanos(long num, long base) {
		if (base == 1000000000L)
			return div(num * 100 / 1000000000L, 2);
		else if (base == 1000000L)
			return div(num * 100 / 1000000L, 2) + "m";
		else if (base == 1000L)
			return div(num * 100 / 1000L, 2) + "\u03BC";
		else
			return "" + num + 'n';
	}

	public static String formatNanos(long num) {
		return formatNanos(num, true);
	}

	/**
	 * Micro uses "u" when ascii is true and the Greek mu otherwise. Values of a second or more get
	 * no suffix.
	 */
	public static String formatNanos(long num, boolean ascii) {
		if (num >= 1000000000L)
			return div(num * 100 / 1000000000L, 2);
		else if (num >= 1000000L)
			return div(num * 100 / 1000000L, 2) + "m";
		else if (num >= 1000L)
			return div(num * 100 / 1000L, 2) + (ascii ? "u" : "\u03BC");
		else
			return "" + num + 'n';
	}

	/**
	 * Values of 1000 and more are shown in seconds with no suffix, so 1500 gives "1.50".
	 */
	public static String formatMillis(long num) {
		if (num >= 1000000000L)
			return div(num * 100 / 1000000000L, 2) + "M";
		else if (num >= 1000000L)
			return div(num * 100 / 1000000L, 2) + "k";
		else if (num >= 1000L)
			return div(num * 100 / 1000L, 2);
		else
			return "" + num + 'm';
	}

	/**
	 * Uses the default locale's percent format. Both values are doubles, so a zero whole raises no
	 * ArithmeticException.
	 */
	public static String formatPercent(long whole, long part) {
		return NumberFormat.getPercentInstance().format((double) part / (double) whole);
	}

	/**
	 * Takes milliseconds, and hours do not wrap at 24: 3723000 gives "01:02:03".
	 */
	public static String formatTimeSpanHours(long span) {
		span = span / 1000;
		int seconds = (int) (span % 60);
		span = span / 60;
		int minutes = (int) (span % 60);
		span = span / 60;
		int hours = (int) span;
		DecimalFormat format = new DecimalFormat("00");
		return format.format(hours) + ":" + format.format(minutes) + ":" + format.format(seconds);
	}

	/**
	 * English symbols keep the decimal separator a dot whatever the default locale is.
	 */
	private static final DecimalFormat format = new DecimalFormat("0.00000", new DecimalFormatSymbols(new Locale("en")));
	private static final DecimalFormat formatSci = new DecimalFormat("00000.###E0", new DecimalFormatSymbols(new Locale(
			"en")));

	public static String format(double x) {
		return format.format(x);
	}

	private static final SimpleDateFormat DATE_SEC = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z");

	public final static String formatDateSec(Date date) {
		return DATE_SEC.format(date);
	}

	/**
	 * Tries the slash pattern and then the dotted one, and returns null if both fail.
	 */
	public final static Date parseDateSec(String source) {
		if (source == null)
			return null;
		try {
			return DATE_SEC.parse(source);
		}
		catch (ParseException e) {
			// fall back to dots as date separators
			try {
				return new SimpleDateFormat("yyyy.MM.dd HH:mm:ss Z").parse(source);
			}
			catch (ParseException e1) {
				return null;
			}
		}
	}

	private static final SimpleDateFormat DATE_DAY = new SimpleDateFormat("yyyy/MM/dd");

	public final static String formatDateDay(Date date) {
		return date != null ? DATE_DAY.format(date) : null;
	}

	public final static String formatDateSmart(Date date) {
		// Five months are counted as 150 days. Dates further from now in either direction show the
		// year instead of the time.
		long fiveMonths = 1000L * 60 * 60 * 24 * 30 * 5;
		if (Math.abs(date.getTime() - System.currentTimeMillis()) > fiveMonths)
			return new SimpleDateFormat("d.M. yyyy").format(date);
		else
			return new SimpleDateFormat("d.M. HH:mm:ss").format(date);
	}

	public final static Date parseDateDay(String source) {
		if (source == null)
			return null;
		try {
			return DATE_DAY.parse(source);
		}
		catch (ParseException e) {
			return null;
		}
	}

	private static final SimpleDateFormat DATE_DAY_REV = new SimpleDateFormat("dd/MM/yyyy");

	public final static String formatDateDayRev(Date date) {
		return DATE_DAY_REV.format(date);
	}

	public final static Date parseDateDayRev(String source) {
		if (source == null)
			return null;
		try {
			return DATE_DAY_REV.parse(source);
		}
		catch (ParseException e) {
			return null;
		}
	}

	/**
	 * Zero and magnitudes strictly between 1e-5 and 100000 use fixed notation with trailing zeros
	 * stripped, so 2.5 becomes "2.50000" and then "2.5". Other values use scientific notation.
	 */
	public static String toString(double number) {
		double a = Math.abs(number);
		if (a == 0 || !(a <= 1e-5 || a >= 100000)) {
			String num = format.format(number);
			if (num.contains(".") && !num.contains("E")) {
				while (num.endsWith("0"))
					num = num.substring(0, num.length() - 1);
				if (num.endsWith("."))
					num = num.substring(0, num.length() - 1);
			}
			// Negative zero formats as "-0", which is normalised to "0".
			if (num.equals("-0"))
				return "0";
			else
				return num;
		}
		else
			return formatSci.format(number);
	}

	/**
	 * Returns the first format that parses and throws the last ParseException if none does. With
	 * no formats, ex stays null, and throwing it raises a NullPointerException.
	 */
	public static Date parseDate(String text, String... formats) throws ParseException {
		ParseException ex = null;
		for (String format : formats)
			try {
				return new SimpleDateFormat(format).parse(text);
			}
			catch (ParseException e) {
				ex = e;
			}
		throw ex;
	}

}
