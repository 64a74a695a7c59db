/*
 * Static text helpers for slicing around delimiters, joining sequences, case conversion,
 * end-of-line detection and rewriting, charset encoding, random tokens, locale chains, path
 * cleanup, tokenizing and a line diff. Most methods keep no state between calls. The shared fields
 * are the lazily filled systemEol cache, the two charset constants, the alias table, and the
 * random generator with its byte buffer, which the token methods use under the class lock. Many
 * overloads fill in a default (UTF-8, "\r\n", a null fallback, a space pad) and forward to the
 * full form, so behavior changes belong in that full form.
 */
package org.jallerex.utils.lang;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.security.SecureRandom;
import java.text.Collator;
import java.text.RuleBasedCollator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.jallerex.utils.algorithms.LongestCommonSubsequence;
import org.jallerex.utils.io.IOUtils;

public class StringUtils {
	/**
	 * Filled by getSystemEol() on first use and not reset anywhere; null means it has not been
	 * computed yet.
	 */
	private static String systemEol;

	/**
	 * Cuts text at each position in breaks, so n positions give n + 1 pieces; positions must be
	 * ascending and inside the text or substring throws. Example: "abcdef" with {2, 4} gives "ab",
	 * "cd", "ef"; an empty array returns the whole text as the only piece.
	 */
	public static String[] split(String text, int[] breaks) {
		ArrayList<String> list = new ArrayList<String>();
		int last = 0;
		for (int i = 0; i < breaks.length; i++) {
			list.add(text.substring(last, breaks[i]));
			last = breaks[i];
		}
		list.add(text.substring(last));
		return list.toArray(new String[list.size()]);
	}
	public static String shorten(String text, int maxLen) {
		if (text == null)
			return null;
		if (text.length() <= maxLen)
			return text;
		int x;
		// Walks back from maxLen - 3, leaving room for the "...", to the nearest whitespace so the
		// cut falls between words. Example: "hello world foo" with maxLen 10 starts at index 7
		// ('o'), stops at the space at 5 and returns "hello...".
		for (x = maxLen - 3; x > 0 && ! Character.isWhitespace(text.charAt(x)); x--) ;
		// No whitespace was found before the limit, so the text is cut mid-word at exactly maxLen
		// - 3 characters.
		if (x == 0)
			return text.substring(0, maxLen - 3) + "...";
		return text.substring(0, x) + "...";
	}
	
	/**
	 * Captures the text printStackTrace would print, causes included, in a string.
	 */
	public static String getStackTrace(Throwable e) {
		StringWriter w = new StringWriter();
		PrintWriter p = new PrintWriter(w);
		e.printStackTrace(p);
		String trace = w.getBuffer().toString();
		return trace;
	}

	/**
	 * Throwing and catching a fresh exception captures the current call stack; the first frame in
	 * the text is this method itself.
	 */
	public static String getStackTrace() {
		try {
			throw new Exception();
		} catch (Exception e) {
			return getStackTrace(e);
		}
	}
	
	public static String getCaller(int depth) {
		return getCaller(depth, 1);
	}
	/**
	 * Returns length lines of the current stack text, starting depth lines past the caller's
	 * frame, joined by "\n". Lines come from splitting on "\n", so a '\r' may remain at their ends
	 * where the platform separator is "\r\n".
	 */
	public static String getCaller(int depth, int length) {
		String[] trace = getStackTrace().split("\n");
		// The offset 3 steps past the "java.lang.Exception" header line and the frames of
		// getStackTrace() and this method, so depth 0 points at the frame that called this method.
		depth += 3;
		// The count is clamped to the lines that remain; a depth past the end gives a negative
		// count, for which the array join appends nothing and returns "".
		return join(trace, "\n", depth, Math.min(depth + length, trace.length) - depth);
	}
	/**
	 * Gives the same text as getStackTrace() but without the throw; the top frame is this method.
	 */
	public static String getCurrentStackTrace() {
		return getStackTrace(new Exception());
	}

	/**
	 * A null text gives null, and a missing head returns the text unchanged; one copy of head is
	 * removed at most.
	 */
	public static String removeHead(String text, String head) {
		if (text == null)
			return null;
		return text.startsWith(head) ? text.substring(head.length()) : text;
	}
	
	/**
	 * StringNC decides whether head matches, but the characters removed are head.length()
	 * characters from the front of text.
	 */
	public static String removeHeadNC(String text, String head) {
		return (new StringNC(text)).startsWith(head) ? text.substring(head.length()) : text;		
	}

	public static String removeTail(String text, String tail) {
		return text.endsWith(tail) ? text.substring(0, text.length() - tail.length()) : text;
	}
	
	/**
	 * Tails are tried in argument order, and only the first one that matches is removed:
	 * "x.tar.gz" with ".gz", ".tar.gz" gives "x.tar". A call with a single tail binds to the
	 * two-argument overload above instead.
	 */
	public static String removeTail(String text, String... tails) {
		for (String t : tails)
			if (text.endsWith(t))
				return text.substring(0, text.length() - t.length());
		return text;
	}

	public static String addHead(String text, String head) {
		if (text == null)
			return null;
		return text.startsWith(head) ? text : head + text;		
	}
	
	public static String addTail(String text, String tail) {
		return text.endsWith(tail) ? text : text + tail;		
	}

	public static String addTailNC(String text, String tail) {
		return (new StringNC(text)).endsWith(tail) ? text : text + tail;		
	}

	public static String removeQuotes(String text) {
		return removeQuotes(text, "\"");
	}
	/**
	 * The tail is stripped before the head, and each independently, so a quote on only one side
	 * still goes: "\"abc" gives "abc", and a lone "\"" becomes "".
	 */
	public static String removeQuotes(String text, String quote) {
		return removeHead(removeTail(text, quote), quote);
	}
	public static String removeQuotes(String text, String head, String tail) {
		return removeHead(removeTail(text, tail), head);
	}
	/**
	 * A count of zero or less gives the empty string.
	 */
	public static String createString(char pad, int count) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < count; i++)
			b.append(pad);
		return b.toString();
	}
	public static String createString(String pad, int count) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < count; i++)
			b.append(pad);
		return b.toString();
	}
	/**
	 * Writes each entry with its own toString(); the delimiter goes before every entry for which
	 * first.reset() returns false. Order follows the map's entry iteration.
	 */
	public static <K,V> String join(Map<K,V> map, String delim) {
		StringBuilder b = new StringBuilder();
		BooleanGauge first = new BooleanGauge(true);
		for (Map.Entry<K, V> e : map.entrySet()) {
			if (! first.reset())
				b.append(delim);
			b.append(e.toString());
		}
		return b.toString();
	}

	/**
	 * Skips the first start elements, then takes at most length elements; a negative length means
	 * no limit. Example: a, b, c, d with ",", start 1 and length 2 gives "b,c": a is skipped, b
	 * and c bring length to 0, and d hits the break. Null elements are written as "null".
	 */
	public static <T> String join(Iterator<T> iter, String delim, int start, int length) {
		StringBuilder buffer = new StringBuilder();
		boolean first = true;
		while (iter.hasNext()) {
			T element = iter.next();
			if (start != 0) {
				start--;
				continue;
			} else if (length == 0)
				break;
			else if (length > 0)
				length--;
			
			if (first)
				first = false;
			else
				buffer.append(delim);
			buffer.append(String.valueOf(element));
		}
		return buffer.toString();
	}
	
	/**
	 * A length of -1 selects the unlimited case of the form above.
	 */
	public static <T> String join(Iterator<T> iter, String delim) {
		return join(iter, delim, 0, -1);
	}
	/**
	 * Unlike the iterator form, this calls toString() on each element directly, so a null element
	 * throws NullPointerException.
	 */
	public static <T> String join(Enumeration<T> iter, String delim) {
		StringBuilder buffer = new StringBuilder();
		boolean first = true;
		while (iter.hasMoreElements()) {
			T element = iter.nextElement();
			if (first)
				first = false;
			else
				buffer.append(delim);
			buffer.append(element.toString());
		}
		return buffer.toString();
	}

	public static <T> String join(Iterable<T> list, String delim) {
		return join(list.iterator(), delim);
	}

	public static <T> String join(Collection<T> list, String delim, int start, int length) {
		return join(list.iterator(), delim, start, length);
	}
	
	public static <T> String join(Collection<T> list, String delim, int start) {
		return join(list.iterator(), delim, start, -1);
	}
	
	/**
	 * Joins from start to the end of the array.
	 */
	public static <T> String join(T[] array, String delim, int start) {
		return join(array, delim, start, array.length - start);
	}
	
	/**
	 * Nothing is clamped: start + length past the array end throws ArrayIndexOutOfBoundsException,
	 * while a length of zero or less gives "". Null elements print as "null".
	 */
	public static <T> String join(T[] array, String delim, int start, int length) {
		StringBuilder buffer = new StringBuilder();
		for (int i = start; i < start + length; i++) {
			if (i > start)
				buffer.append(delim);
			buffer.append(array[i]);
		}
		return buffer.toString();
	}
	/**
	 * A null array returns null instead of throwing.
	 */
	public static <T> String join(T[] array, String delim) {
		if (array == null)
			return null;
		return join(Arrays.asList(array), delim);
	}
	
	public static <T> String join(String delim, T... array) {
		return join(Arrays.asList(array), delim);
	}
	public static <T> String join(T[] array, String delim, CollectionUtils.Transformer<T,?> transforer) {
		return join(CollectionUtils.transform(Arrays.asList(array), transforer), delim); 
	}
	public static <T> String join(Collection<T> col, String delim, CollectionUtils.Transformer<T, ?> transforer) {
		return join(CollectionUtils.transform(col, transforer), delim);
	}
	public static String getBefore(String text, String delim) {
		return getBefore(text, delim, null);
	}
	/**
	 * A null text returns null rather than def; def is returned only when delim is absent.
	 */
	public static String getBefore(String text, String delim, String def) {
		if (text == null)
			return null;
		int x = text.indexOf(delim);
		return x != -1 ? text.substring(0, x) : def;
	}
	/**
	 * Keeps everything before the occurrence-th delimiter by peeling off one delimiter per
	 * recursive call. Example: "a.b.c" with "." and 2 gives "a." plus getBefore("b.c", ".", 1),
	 * which is "a.b". If a later delimiter is missing, def is appended to the part already
	 * collected instead of being returned alone.
	 */
	public static String getBefore(String text, String delim, int occurrence, String def) {
		if (text == null || occurrence <= 0)
			return null;
		if (occurrence == 1)
			return getBefore(text, delim, def);
		int x = text.indexOf(delim);
		if (x == -1)
			return def;
		return text.substring(0, x + delim.length()) 
			+ getBefore(text.substring(x + delim.length()), delim, occurrence - 1, def);
	}
	/**
	 * Recurses on the text after each delimiter until one occurrence remains, then returns what
	 * follows it: "a.b.c" with "." and 2 gives "c". Too few delimiters give def, and an occurrence
	 * of zero or less gives null.
	 */
	public static String getAfter(String text, String delim, int occurrence, String def) {
		if (text == null || occurrence <= 0)
			return null;
		if (occurrence == 1)
			return getAfter(text, delim, def);
		int x = text.indexOf(delim);
		if (x == -1)
			return def;
		return getAfter(text.substring(x + delim.length()), delim, occurrence - 1, def);
	}
	public static String getBetween(String text, String start, String end) {
		return getBetween(text, start, end, null);
	}
	/**
	 * The end marker is searched only after the start marker, so "x]a[b]c" with "[" and "]" gives
	 * "b". If either marker is missing the result is def.
	 */
	public static String getBetween(String text, String start, String end, String def) {
		int x = text.indexOf(start);
		if (x == -1)
			return def;
		int y = text.indexOf(end, x + start.length());
		if (y == -1)
			return def;
		return text.substring(x + start.length(), y);
	}
	public static String getBeforeLast(String text, String delim, String def) {
		int x = text.lastIndexOf(delim);
		return x != -1 ? text.substring(0, x) : def;
	}
	public static String getAfter(String text, String delim) {
		return getAfter(text, delim, null);
	}
	/**
	 * A missing delim gives def; unlike getBefore, this form has no null check on text.
	 */
	public static String getAfter(String text, String delim, String def) {
		int x = text.indexOf(delim);
		return x != -1 ? text.substring(x + delim.length()) : def;
	}
	public static String getAfterLast(String text, String delim) {
		int x = text.lastIndexOf(delim);
		return x != -1 ? text.substring(x + delim.length()) : null;
	}
	public static String getAfterLast(String text, String delim, String def) {
		int x = text.lastIndexOf(delim);
		return x != -1 ? text.substring(x + delim.length()) : def;
	}
	/**
	 * Gives the length of the line break that begins at index: 2 for "\r\n" or "\n\r", 1 for a
	 * lone '\r' or '\n', and 0 for any other character or for an index at or past the end.
	 */
	public static int getEofLength(String content, int index) {
		if (index < content.length())
			if (content.charAt(index) == '\r')
				return (index + 1 < content.length() && content.charAt(index + 1) == '\n') ? 2 : 1;
			else if (content.charAt(index) == '\n')
				return (index + 1 < content.length() && content.charAt(index + 1) == '\r') ? 2 : 1;
			else
				return 0;
		else
			return 0;		
	}
	public static String detectEol(String content) {
		return detectEol(content, "\r\n");
	}

	/**
	 * PrintWriter.println() writes the line.separator system property, so capturing its output
	 * yields the platform's line break, which is then kept in systemEol.
	 */
	public static String getSystemEol() {
		if (systemEol == null) {
			StringWriter stringWriter = new StringWriter();
			PrintWriter writer = new PrintWriter(stringWriter);
			writer.println();
			systemEol = stringWriter.getBuffer().toString();
		}
		return systemEol;
	}
	/**
	 * Only the first line break found decides the answer, so mixed content reports whichever style
	 * appears first; text with no break gives def.
	 */
	public static String detectEol(String content, String def) {
		for (int i = 0; i < content.length(); i++) {
			char c = content.charAt(i);
			if (c == '\n')
				return i + 1 < content.length() && content.charAt(i + 1) == '\r' ? "\n\r" : "\n";
			else if (c == '\r')
				return i + 1 < content.length() && content.charAt(i + 1) == '\n' ? "\r\n" : "\r";
		}
		return def;
	}

	/**
	 * Rewrites only the style that detectEol finds first; other styles in mixed text stay as they
	 * are.
	 */
	public static String updateEol(String data) {
		String eol = detectEol(data, null);
		if (eol == null)
			return data;
		// The replacement literal yields a backslash followed by 'n' (or 'r'), so each control
		// character becomes its regex escape and "\r\n" turns into the pattern \r\n for the
		// replaceAll below. Example: "a\r\nb\r\nc" becomes "a\nb\nc".
		eol = eol.replaceAll("\n", "\\\\n");
		eol = eol.replaceAll("\r", "\\\\r");
		return data.replaceAll(eol, "\n");
	}

	/**
	 * Returns the index of the next '\r' or '\n' at or after index, or the text length when none
	 * follows, so the result works directly as a substring end.
	 */
	public static int findEol(String content, int index) {
		for (int i = index; i < content.length(); i++)
			if (content.charAt(i) == '\r' || content.charAt(i) == '\n')
				return i;
		return content.length();
	}
	
	
	
	
	/**
	 * Upper-cases the first character and lower-cases all the rest, so "hELLO World" becomes
	 * "Hello world".
	 */
	public static String convertToSentenceCase(String text) {
		if (text == null || text.length() == 0)
			return text;
		return Character.toUpperCase(text.charAt(0)) + text.substring(1).toLowerCase();
	}
	/**
	 * Builds lower camel case. Characters that are not letters or digits are dropped and only mark
	 * word ends; the first kept character is lower-case and each later word starts upper-case.
	 * Example: "hello world-2" becomes "helloWorld2", since upper-casing '2' leaves it unchanged.
	 */
	public static String convertToCase_xX(String text) {
		StringBuilder buffer = new StringBuilder();
		boolean word = false;
		boolean first = true;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (Character.isLetterOrDigit(c)) {
				if (word || first)
					buffer.append(Character.toLowerCase(c));
				else
					buffer.append(Character.toUpperCase(c));				
				word = true;
				first = false;
			} else
				word = false;
		}
		return buffer.toString();
	}
	/**
	 * Uses the same walk as above, but every word starts upper-case, the first one included:
	 * "hello world" becomes "HelloWorld".
	 */
	public static String convertToCase_XxXx(String text) {
		StringBuilder buffer = new StringBuilder();
		boolean word = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (Character.isLetterOrDigit(c)) {
				if (word)
					buffer.append(Character.toLowerCase(c));
				else
					buffer.append(Character.toUpperCase(c));				
				word = true;
			} else
				word = false;
		}
		return buffer.toString();
	}

	
	
	/**
	 * Splits camel case into lower-case words by putting a space before each upper-case letter
	 * after the first position. Example: "myValueX" becomes "my value x"; a leading capital adds
	 * no space.
	 */
	public static String xX_toLowercase(String text) {
		if (text == null)
			return null;
		StringBuilder buffer = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (Character.isUpperCase(c)) {
				if (i > 0)
					buffer.append(' ');
			} else
				c = Character.toLowerCase(c);
			buffer.append(Character.toLowerCase(c));
		}
		return buffer.toString();
	}
	/**
	 * Converts camel case to upper-case words joined by '_': "myValue" becomes "MY_VALUE".
	 * Upper-case letters pass through, and each one after the first position gets '_' before it.
	 */
	public static String xX_toBarSyntax(String text) {
		if (text == null)
			return null;
		StringBuilder buffer = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (Character.isUpperCase(c)) {
				if (i > 0)
					buffer.append('_');
			} else
				c = Character.toUpperCase(c);
			buffer.append(c);
		}
		return buffer.toString();
	}

	/**
	 * Each character shifts the total left by one hex digit before its value is added, so "1F"
	 * gives 1, then 1 * 16 + 15 = 31. Characters outside 0-9, a-f and A-F add nothing but still
	 * shift the total.
	 */
	public static long hexToInt(String s){
		long c=0;
		int ch;
		for(int i=0;i<s.length();i++){
			c*=16;
			ch=s.charAt(i);
			if (ch>='0' && ch<='9') c+=ch-'0';
			else if (ch>='a' && ch<='f') c+=ch - 'a' + 10;
			else if (ch>='A' && ch<='F') c+=ch - 'A' + 10;
		}
		return c;
	}
	
	/**
	 * Keeps matches in the order of values; because startsWith is case-sensitive and an empty
	 * prefix matches everything, an empty prefix selects every value.
	 */
	public static ArrayList<String> selectPrefixMatches(String prefix, String[] values) {
		ArrayList<String> matches = new ArrayList<String>(values.length);
		for (int i = 0; i < values.length; i++)
			if (values[i].startsWith(prefix))
				matches.add(values[i]);
		return matches;
	}

	/**
	 * The pattern \s+ also covers tabs and line breaks, so the result is one line with single
	 * spaces: "a \t\n b" becomes "a b".
	 */
	public static String consolidateWhitespaces(String text, boolean trim) {
		if (text == null) 
			return null;
		String r = text.replaceAll("\\s+", " ");
		if (trim)
			r = r.trim();
		return r;
	}
	public static String consolidateWhitespaces(String text) {
		return consolidateWhitespaces(text, true);
	}

	public static String consolidateSpaces(String text) {
		return consolidateSpaces(text, true);
	}
	
	/**
	 * Collapses only runs of the space character, then drops a space touching a newline on either
	 * side; tabs are left alone. Example: "a  \n  b" becomes "a \n b", then "a \nb", then "a\nb".
	 * A null text throws NullPointerException.
	 */
	public static String consolidateSpaces(String text, boolean trim) {
		text = text.replaceAll(" +", " ");
		text = simpleReplace(text, "\n ", "\n");
		text = simpleReplace(text, " \n", "\n");
		if (trim)
			text = text.trim();
		return text;
	}

	/**
	 * Makes line breaks visible: each '\n' becomes the two characters backslash and 'n', and each
	 * '\r' likewise, so the result holds no real line breaks.
	 */
	public static String replaceControlChars(String text) {
		return text.replaceAll("\n", "\\\\n").replaceAll("\r", "\\\\r");
	}

	/**
	 * Treats pattern and replacement as parallel character tables: a character at position x in
	 * pattern becomes replacement.charAt(x), so replacement needs a character for every pattern
	 * position that matches. Example: "a-b_c" with "-_" and "  " gives "a b c". A character listed
	 * twice in pattern uses its first position.
	 */
	public static String replaceChars(String text, String pattern, String replacement) {
		StringBuilder b = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			int x = pattern.indexOf(c);
			b.append(x == -1 ? c : replacement.charAt(x));
		}
		return b.toString();			
	}

	
	public static final Charset UTF8 = Charset.forName("UTF-8");
	public static final Charset ASCII = Charset.forName("ASCII");

	public static String asText(byte[] bytes) {
		return asText(bytes, UTF8);
	}
	/**
	 * The REPORT actions make malformed or unmappable input throw CharacterCodingException instead
	 * of being replaced. That exception becomes a null result, so callers can tell undecodable
	 * bytes apart from text.
	 */
	public static String asText(byte[] bytes, Charset charset) {
		try {
			return new String(ArrayUtils.getChars(charset.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes))));
		} catch (CharacterCodingException e) {
			return null;
		}
	}
	public static byte[] asBytes(String text) {
		return asBytes(text, UTF8);
	}
	
	/**
	 * As in asText, characters the charset cannot encode give null rather than replacement bytes:
	 * "é" with ASCII returns null.
	 */
	public static byte[] asBytes(String text, Charset charset) {
		try {
			return ArrayUtils.getBytes(charset.newEncoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT).encode(CharBuffer.wrap(text)));
		} catch (CharacterCodingException e) {
			return null;
		}
	}
	/**
	 * Replaces each literal occurrence without regex interpretation, scanning left to right
	 * without overlaps; a null text gives null. Example: "a.b.c" with "." and "::" gives
	 * "a::b::c".
	 */
	public static String simpleReplace(String text, String pattern, String replacement) {
		if (text == null)
			return null;
		int x = 0, y = 0;
		StringBuilder b = new StringBuilder();
		while ((x = text.indexOf(pattern, y)) != -1) {
			b.append(text.substring(y, x)).append(replacement);
			y = x + pattern.length();
		}
		b.append(text.substring(y));
		return b.toString();
	}
	/**
	 * Counts non-overlapping matches, because the search resumes after each match: "aaaa" with
	 * "aa" gives 2.
	 */
	public static int occurrenceCount(String text, String pattern) {
		int count = 0;
		int x = 0;
		while ((x = text.indexOf(pattern, x)) != -1) {
			count++;
			x += pattern.length();
		}
		return count;
	}

	/**
	 * Splits on a comma plus any whitespace after it, with no quote handling. String.split drops
	 * trailing empty fields, so "a, b,,c," gives "a", "b", "", "c".
	 */
	public static String[] parseCSV(String text) {
		return text.split(",\\s*");
	}
	public static String compareTexts(String text1, String text2) {
		ArrayList<String> lines1 = CollectionUtils.createList(updateEol(text1).split("\n"));
		ArrayList<String> lines2 = CollectionUtils.createList(updateEol(text2).split("\n"));
		
		LongestCommonSubsequence<String> lcs = new LongestCommonSubsequence<String>();
		lcs.run(lines1, lines2);
		ArrayList<String> list = lcs.getSequence();
		int i1, i2, ic;
		i1 = i2 = ic = 0;
		StringBuilder b = new StringBuilder();
		
		while(i1 < lines1.size() || i2 < lines2.size()) {
			while (i1 < lines1.size() && i2 < lines2.size() && ic < list.size()
					&& lines1.get(i1).equals(list.get(ic)) 
					&& lines2.get(i2).equals(list.get(ic))) {
				i1++; i2++; ic++;
			}
			if (i1 < lines1.size() || i2 < lines2.size()) {
				b.append("line " + pair(i1 + 1, i2 + 1) + "\n");
				while (i1 < lines1.size() && (ic >= list.size() || ! lines1.get(i1).equals(list.get(ic)))) {
					b.append("< " + lines1.get(i1++) + "\n");
				}
				while (i2 < lines2.size() && (ic >= list.size() || ! lines2.get(i2).equals(list.get(ic)))) {
					b.append("> " + lines2.get(i2++) + "\n");
				}
			}
		}
		return b.toString();
	}
	/**
	 * Shows one number when both texts are at the same line, and "i / j" otherwise, such as "3 /
	 * 5".
	 */
	private static String pair(int i, int j) {
		return i == j ? "" + i : "" + i + " / " + j;
	}
	/**
	 * Counts the leading characters the strings share, up to the shorter length: "abcx" and "abdx"
	 * give 2.
	 */
	public static int getCommonPrefix(String s1, String s2) {
		int i;
		for (i = 0; i < s1.length() && i < s2.length(); i++)
			if (s1.charAt(i) != s2.charAt(i))
				break;
		return i;
	}
	/**
	 * Counts matching characters backwards from both ends: "abcx" and "abdx" give 1.
	 */
	public static int getCommonSuffix(String s1, String s2) {
		int i;
		for (i = 0; i < s1.length() && i < s2.length(); i++)
			if (s1.charAt(s1.length() - i - 1) != s2.charAt(s2.length() - i - 1))
				break;
		return i;
	}
	
	/**
	 * Replace all endlines with the specified endline. '\n' (Unix), '\r'
	 * (Macintosh), sequence '\r\n' (Win) are interpreted to be an endline. A
	 * conversion to '\n' implies a conversion from Win or Macintosh to Unix, a
	 * conversion to '\r' implies a conversion to Macintosh, a conversion to
	 * '\r\n' implies a conversion to Win.
	 */
	public static String consolidateEndlines(String text, String eol) {
		// The capacity is 1.5 times the input, so a longer eol such as "\r\n" replacing lone '\n'
		// rarely forces regrowth.
		StringBuilder buffer = new StringBuilder(text.length() + text.length() / 2);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\r' || c == '\n') {
				if (i < text.length() - 1) {
					char c2 = text.charAt(i + 1);
					// Either two-character order counts as one break, so the second character is
					// skipped. Example: "a\r\n\nb" with "\n" becomes "a\n\nb", because the "\r\n"
					// pair and the following '\n' are two breaks.
					if ((c == '\r' && c2 == '\n') || (c == '\n' && c2 == '\r'))
						i++;
				}
				buffer.append(eol);
			} else
				buffer.append(c);
		}
		return buffer.toString();
	}

	/**
	 * Uses the platform line separator captured by getSystemEol().
	 */
	public static String consolidateEndlines(String text) {
		return consolidateEndlines(text, getSystemEol());
	}

	private static Random random = new SecureRandom();
	/**
	 * One 12-byte buffer serves both random-token methods. Both are static synchronized and so
	 * take the same class lock, which keeps one call from overwriting the bytes while another is
	 * encoding them.
	 */
	private static final byte[] randomData = new byte[12];

	/**
	 * Encodes 12 random bytes with BASE64 and swaps '/' for '-', so the token holds no '/'.
	 */
	public synchronized static String createUniqueToken() {
		random.nextBytes(randomData);
		return BASE64.encode(randomData).replace('/', '-');
	}
	/**
	 * Encodes the 12 random bytes with HexEncoder instead of BASE64.
	 */
	public synchronized static String createStrictUniqueToken() {
		random.nextBytes(randomData);
		return HexEncoder.encode(randomData);
	}
	/**
	 * The value has one-second resolution, so two calls in the same second return the same string;
	 * a new SimpleDateFormat is made on each call.
	 */
	public synchronized static String createTokenByDate() {
		return new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date());
	}
	
	/**
	 * With an odd amount of padding the extra character goes on the right: "ab" centered in 5 with
	 * '*' gives "*ab**". Text at least length long is cut to its first length characters.
	 */
	public static String centerText(String text, char pad, int length) {
		if (text.length() >= length)
			return text.substring(0, length);
		int left = (length - text.length()) / 2;
		int right = length - text.length() - left;
		return createString(pad, left) + text + createString(pad, right);
	}
	/**
	 * Turns backslashes into '/', collapses "/./" into "/", and drops a leading "./" and a
	 * trailing "/.": "./a/./b/." becomes "a/b".
	 */
	public static String normalizePath(String path) {
		path = path.replace('\\', '/');
		path = StringUtils.simpleReplace(path, "/./", "/");
		path = StringUtils.removeHead(path, "./");
		path = StringUtils.removeTail(path, "/.");
		return path;
	}

	/**
	 * Each half around the first space is handled on its own and recognized by its separator, so
	 * the date and time parts may come in either order. Fields not given keep their values from
	 * Calendar.getInstance(), the current moment; a string without a space returns the current
	 * moment unchanged.
	 */
	public static Date parseDate(String dateString) {
		Calendar cal = Calendar.getInstance();
		if (dateString.indexOf(' ') != -1) {
			processString(cal, getBefore(dateString, " "));
			processString(cal, getAfter(dateString, " "));
		}
		return cal.getTime();
	}
	
	/**
	 * A part with ':' must have three numbers as H:M:S, and a part with '/' three numbers as
	 * Y/M/D, or NumberFormatException is thrown. Integer.parseInt throws the same exception for
	 * non-numeric pieces.
	 */
	private static void processString(Calendar cal, String text) {
		if (text.indexOf(':') != -1) {
			String[] tokens = text.split(":");
			if (tokens.length != 3)
				throw new NumberFormatException();
			cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(tokens[0]));
			cal.set(Calendar.MINUTE, Integer.parseInt(tokens[1]));
			cal.set(Calendar.SECOND, Integer.parseInt(tokens[2]));
		}
		if (text.indexOf('/') != -1) {
			String[] tokens = text.split("/");
			if (tokens.length != 3)
				throw new NumberFormatException();
			cal.set(Calendar.YEAR, Integer.parseInt(tokens[0]));
			// Calendar months count from zero, so a written month 1 becomes 0.
			cal.set(Calendar.MONTH, Integer.parseInt(tokens[1]) - 1);
			cal.set(Calendar.DATE, Integer.parseInt(tokens[2]));
		}		
	}
	/**
	 * Splits on '_' into language, country and variant: "en_US" gives new Locale("en", "US"). More
	 * than three parts throws IllegalArgumentException, and null gives null.
	 */
	public static Locale getLocale(String localeSpec) {
		if (localeSpec == null)
			return null;
		String[] tokens = localeSpec.split("_");
		if (tokens.length == 1)
			return new Locale(tokens[0]);
		else if (tokens.length == 2)
			return new Locale(tokens[0], tokens[1]);
		else if (tokens.length == 3)
			return new Locale(tokens[0], tokens[1], tokens[2]);
		else
			throw new IllegalArgumentException();
	}
	/**
	 * Lists the locale first, then each parent found by dropping the last '_' part, most specific
	 * first: "de_CH" gives "de_CH", "de". A null locale gives an empty array.
	 */
	public static String[] getLocaleChain(Locale locale) {
		ArrayList<String> list = new ArrayList<String>();
		collectLocaleChain(list, locale);
		return list.toArray(new String[list.size()]);
	}
	private static void collectLocaleChain(ArrayList<String> list, Locale locale) {
		if (locale == null)
			return;
		list.add(locale.toString());
		collectLocaleChain(list, getParentLocale(locale));
	}
	/**
	 * Works on Locale.toString(): the parent is the text before its last '_', parsed by getLocale.
	 * A locale without '_' has no parent and gives null.
	 */
	public static Locale getParentLocale(Locale locale) {
		String localeString = locale.toString();
		int x = localeString.lastIndexOf("_");
		return x != -1 ? getLocale(localeString.substring(0, x)) : null;
	}

	/**
	 * Yields the same text as getStackTrace(Throwable); StringWriter.toString() returns the buffer
	 * contents.
	 */
	public static String getExceptionStackTrace(Throwable exception) {
	    StringWriter writer = new StringWriter();
	    PrintWriter printWriter = new PrintWriter(writer);
	    exception.printStackTrace(printWriter);
	    return writer.toString();
	}
	/**
	 * Character.isWhitespace does not count the no-break space U+00A0, unlike trim(String). An
	 * all-whitespace text gives "", and a text with nothing to trim comes back as the same object.
	 */
	public static String trimLeft(String text) {
		if (text == null)
			return null;
		int i;
		for (i = 0; i < text.length() && Character.isWhitespace(text.charAt(i)); i++) ;
		return i == 0 ? text : text.substring(i);
	}
	/**
	 * Scans back from the end; i stops at the last non-whitespace character, or at -1 when every
	 * character is whitespace, which gives "".
	 */
	public static String trimRight(String text) {
		if (text == null)
			return null;
		int i;
		for (i = text.length() - 1; i >= 0 && Character.isWhitespace(text.charAt(i)); i--) ;
		return i == text.length() - 1 ? text : text.substring(0, i + 1);
	}
	/**
	 * Spellings mapped to the name passed to Charset.forName; keys are upper case because lookups
	 * upper-case the requested name first.
	 */
	private static final Hashtable<String, String> CHARSET_ALIASES
		= CollectionUtils.constructHashtable(
				new String[] {"BIG-5"}, new String[] {"BIG5"});
	
	/**
	 * Names without an alias go to Charset.forName unchanged, which throws for unsupported names;
	 * a null name throws NullPointerException from toUpperCase().
	 */
	public static Charset charsetForName(String charsetName) {
		String alias = CHARSET_ALIASES.get(charsetName.toUpperCase());
		return Charset.forName(alias != null ? alias : charsetName);
	}
	/**
	 * Pads short messages with spaces to 60 columns, so any leftover of a longer earlier message
	 * is overwritten. It then prints one backspace per character, returning the cursor to the line
	 * start so the next call writes over this one; no newline is printed.
	 */
	public static void printToConsole(String message) {
		final int PAD_LENGTH = 60;
		if (message.length() < PAD_LENGTH)
			message = message + StringUtils.createString(' ', PAD_LENGTH - message.length());
		System.out.print(message + StringUtils.createString('\b', message.length()));
		System.out.flush();
	}
	/**
	 * Compares character by character after upper-casing each side, without building substrings.
	 */
	public static boolean startsWithIgnoreCase(String string, String head) {
		if (head.length() > string.length()) return false;
		for (int i = 0; i < head.length(); i++)
			if (Character.toUpperCase(string.charAt(i)) != Character.toUpperCase(head.charAt(i)))
				return false;
		return true;
	}
	/**
	 * Lower-cases both strings and uses contains; the length check is a shortcut for a part that
	 * cannot fit.
	 */
	public static boolean containsIgnoreCase(String string, String part) {
		if (part.length() > string.length()) return false;
		return string.toLowerCase().contains(part.toLowerCase());
	}
	/**
	 * Tries each start position where enough of string remains for substring. An empty substring
	 * matches at 0; one longer than string skips the loop and gives -1.
	 */
	public static int indexOfIgnoreCase(String string, String substring) {
		outer:
		for (int i = 0; i <= string.length() - substring.length(); i++) {
			for (int j = 0; j < substring.length(); j++)
				if (Character.toUpperCase(string.charAt(i + j)) != Character.toUpperCase(substring.charAt(j)))
					continue outer;
			return i;
		}
		return -1;
	}
	/**
	 * @return The first index in TEXT containing any of the characters in the CHARS string.
	 */
	public static int indexOfAny(String text, String chars) {
		for (int i = 0; i < text.length(); i++)
			if (chars.indexOf(text.charAt(i)) != -1)
				return i;
		return -1;
	}
	/**
	 * Returns the smallest index at which any key occurs, or -1: "a=b:c" with "=" and ":" gives 1.
	 * A call with exactly one String after text binds to the character-set overload above, so a
	 * single key is read as a set of characters.
	 */
	public static int indexOfAny(String text, String... keys) {
		int index = -1;
		for (String key : keys) {
			int i = text.indexOf(key);
			if (i != -1 && (index == -1 || (i < index)))
				index = i;
		}
		return index;
	}
	/**
	 * Drops every occurrence of c; the overload below drops every character listed in chars.
	 */
	public static String removeChars(String text, char c) {
		StringBuilder b = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++)
			if (text.charAt(i) != c)
				b.append(text.charAt(i));
		return b.toString();
	}
	public static String removeChars(String text, String chars) {
		StringBuilder b = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++)
			if (chars.indexOf(text.charAt(i)) == -1)
				b.append(text.charAt(i));
		return b.toString();
	}
	/**
	 * Compares the last tail.length() characters of text with tail using
	 * String.CASE_INSENSITIVE_ORDER.
	 */
	public static boolean endsWithNoCase(String text, String tail) {
		int ll = tail.length();
		int tl = text.length();
		if (ll > tl) return false;
		return String.CASE_INSENSITIVE_ORDER.compare(tail, text.substring(tl - ll)) == 0;
	}
	public static boolean startsWithNoCase(String text, String head) {
		int hl = head.length();
		int tl = text.length();
		if (hl > tl) return false;
		return String.CASE_INSENSITIVE_ORDER.compare(head, text.substring(0, hl)) == 0;
	}
	/**
	 * Joins wrapped lines: a '\n' with a non-whitespace character on both sides becomes a space,
	 * so "a\nb" gives "a b". "a\n\nb" keeps its blank line, and "a\r\nb" stays as is because '\r'
	 * counts as whitespace.
	 */
	public static String unwrapLines(String text) {
		StringBuilder b = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (i > 0 && c == '\n' 
					&& i < text.length() - 1
					&& ! Character.isWhitespace(text.charAt(i + 1))
					&& ! Character.isWhitespace(text.charAt(i - 1)))
				b.append(' ');
			else
				b.append(c);
		}
		return b.toString();
	}
	/**
	 * The default set adds the no-break space U+00A0 to space, CR, LF and tab.
	 */
	public static String trim(String name) {
		return trim(name, " \r\n\t\u00A0");
	}
	public static String trim(String name, String whitespaces) {
		if (name == null)
			return null;
		int s;
		// If every character is in the set, "" is returned here. Otherwise the character at s is
		// outside the set, so the backward loop below stops at or after s without a bound check.
		for (s = 0; s < name.length() && whitespaces.indexOf(name.charAt(s)) != -1; s++);
		if (s == name.length())
			return "";
		int e;
		for (e = name.length() - 1; whitespaces.indexOf(name.charAt(e)) != -1; e--);
		return name.substring(s, e + 1);
	}
	public static String padLeft(String text, int width) {
		return padLeft(text, width, ' ');
	}
	/**
	 * Text at least width long is cut to its first width characters rather than padded: "abcdef"
	 * with width 3 gives "abc", while "ab" gives " ab".
	 */
	public static String padLeft(String text, int width, char pad) {
		if (text.length() >= width)
			return text.substring(0, width);
		return createString(pad, width - text.length()) + text;
	}
	public static String padRight(String text, int width) {
		return padRight(text, width, ' ');
	}
	/**
	 * Follows the same truncation rule as padLeft, but the padding goes after the text: "ab" with
	 * width 4 and '.' gives "ab..".
	 */
	public static String padRight(String text, int width, char pad) {
		if (text.length() >= width)
			return text.substring(0, width);
		return text + createString(pad, width - text.length());
	}

	public static String simpleRegexToRegex(String pattern) {
		pattern = pattern.replaceAll("\\.", "\\\\.");
		pattern = pattern.replaceAll("\\*", "#star#");

		pattern = pattern.replaceAll("/#star##star#", "(/[^/]+)*");
		pattern = pattern.replaceAll("#star##star#/", "([^/]+/)*");
		
		pattern = pattern.replaceAll("#star#", "[^/]*");
		pattern = pattern.replaceAll("\\?", "[^/]");
		return pattern;
	}
	/**
	 * Puts a backslash before each character that is not a letter or digit, so "a.b" becomes a\.b
	 * and the pattern matches the text literally.
	 */
	public static String regexEscape(String text) {
		StringBuilder b = new StringBuilder(text.length() * 2);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (Character.isLetterOrDigit(c))
				b.append(c);
			else
				b.append('\\').append(c);
		}
		return b.toString();
	}
	/**
	 * Returns the zero-based index-th field between delim characters, counting index down at each
	 * delimiter. For "a,b,c", 1 and ',', the first ',' sets start to 2 and the second sets end to
	 * 3, giving "b". The last field runs to the end of value; an index past the last field leaves
	 * start at -1 and gives null.
	 */
	public static String getComponent(String value, int index, char delim) {
		int start = index ==  0 ? 0 : -1;
		int end = -1;
		for (int i = 0; i < value.length(); i++)
			if (value.charAt(i) == delim) {
				if (index == 1)
					start = i + 1;
				else if (index == 0) {
					end = i;
					break;
				}
				index--;
			}
		if (start == -1)
			return null;
		return end != -1 ? value.substring(start, end) : value.substring(start);
	}
	
	
	
	/**
	 * Classes that tokenize uses to decide where one token ends.
	 */
	public enum CharClass {
		content, punct, space 
	}
	
	public static CharClass getCharClass(char c) {
		return getCharClass(c, true);
	}
	
	/**
	 * An apostrophe counts as punctuation only when first is true, so a leading quote splits off
	 * while the one in "don't" stays inside the word. The no-break space and tab count as space;
	 * other whitespace, such as '\n', falls into punct.
	 */
	public static CharClass getCharClass(char c, boolean first) {
		if (c == '\'' && first)
			return CharClass.punct;
		if (Character.isLetterOrDigit(c) || "_'".indexOf(c) != -1)
			return CharClass.content;
		else if (" \u00A0\t".indexOf(c) != -1)
			return CharClass.space;
		else
			return CharClass.punct;
	}
	public static String[] tokenize(String token) {
		return tokenize(token, true);
	}
	/**
	 * Starts a new token whenever the character class changes, and each space character starts its
	 * own token, so runs of letters or of punctuation stay together. Example: "it's a--b" gives
	 * "it's", " ", "a", "--", "b"; with includeSpace false the " " is left out. An empty string
	 * gives an empty array.
	 */
	public static String[] tokenize(String token, boolean includeSpace) {
		if (token.length() == 0) return new String[0];
		char c;
		c = token.charAt(0);
		CharClass charClass = getCharClass(c, true);
		ArrayList<String> list = new ArrayList<String>();
		StringBuilder b = new StringBuilder(token.length());
		for (int i = 0; i < token.length(); i++) {
			c = token.charAt(i);
			// first is true at the start and right after a space, so an apostrophe in those places
			// is classed as punctuation.
			CharClass thisCharClass = getCharClass(c, i == 0 || charClass == CharClass.space);
			if (thisCharClass != charClass || (thisCharClass == CharClass.space && i > 0)) {
				if (! isSpace(b.toString()) || includeSpace)
					list.add(b.toString());
				b.setLength(0);
				charClass = thisCharClass;
			}
			b.append(c);
		}
		list.add(b.toString());
		return list.toArray(new String[list.size()]);
	}
	/**
	 * An empty string counts as space, since the loop finds nothing to reject.
	 */
	private static boolean isSpace(String text) {
		for (int i = 0; i < text.length(); i++)
			if (! Character.isWhitespace(text.charAt(i)))
				return false;
		return true;
	}
	
	/**
	 * Encodes the UTF-8 bytes of the text with BASE64 and swaps '/' for '-', the same substitution
	 * createUniqueToken makes.
	 */
	public static String b64Escape(String prefix) {
		return BASE64.encode(ArrayUtils.getBytes(StringUtils.UTF8.encode(prefix))).replace('/', '-');
	}
	/**
	 * Gives the HexEncoder form of the text's UTF-8 bytes.
	 */
	public static String hexEscape(String prefix) {
		return HexEncoder.encode(ArrayUtils.getBytes(StringUtils.UTF8.encode(prefix)));
	}
	/**
	 * Tests whether token appears in text at position start; returns false when too few characters
	 * remain.
	 */
	public static boolean follows(String text, int start, String token) {
		if (text.length() - start < token.length())
			return false;
		for (int i = 0; i < token.length(); i++)
			if (text.charAt(i + start) != token.charAt(i))
				return false;
		return true;
	}
	public static String getCanonicalPath(String filePath) {
		filePath = filePath.replace('\\', '/');
        filePath = filePath.replaceAll("/\\./", "/");
        filePath = removeHead(filePath, "./");
        int x;
        // Each pass removes one "dir/../" pair. Because the search needs x >= 2, a leading "../"
        // is left alone. Example: "a/b/../c" finds "../" at 4 and the '/' before it at 1, giving
        // "a/" + "c" = "a/c".
        while ((x = filePath.indexOf("../")) != -1 && x >= 2) { 
        	// y is the '/' before the directory that "../" cancels, or -1 when that directory is
        	// the first segment, in which case the kept prefix is empty: "b/../c" gives "c".
        	int y = filePath.lastIndexOf('/', x - 2);
        	filePath = filePath.substring(0, y + 1) + filePath.substring(x + 3);
        }
		return filePath;
	}
	/**
	 * Returns true if text starts with any of the prefixes; with no prefixes it returns false.
	 */
	public static boolean startsWith(String text, String... prefixes) {
		for (String prefix : prefixes)
			if (text.startsWith(prefix))
				return true;
		return false;
	}
	/**
	 * Removes the characters from start up to, but not including, end.
	 */
	public static String erase(String text, int start, int end) {
		return text.substring(0, start) + text.substring(end);
	}
	/**
	 * Splits a command-like line on spaces outside double quotes. A backslash makes the next
	 * character literal, quotes are dropped, and a pair of quotes with nothing inside still yields
	 * an empty token. Example: a "b c" \"d gives a, b c and "d. Each space outside quotes ends a
	 * token, so two spaces in a row give an empty token between them.
	 */
	public static String[] splitQuotedTokens(String line) {
		StringBuilder b = new StringBuilder();
		ArrayList<String> list = new ArrayList<String>();
		boolean backspace = false;
		boolean quote = false;
		boolean hadQuote = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (backspace) {
				b.append(c);
				backspace = false;
			} else if (c == '\\') {
				backspace = true;
			} else if (c == '"') {
				quote = ! quote;
				hadQuote = true;
			} else if (c == ' ' && ! quote) {
				hadQuote = false;
				list.add(b.toString());
				b.setLength(0);
			} else {
				b.append(c);
			}
		}
		if (b.length() > 0 || hadQuote)
			list.add(b.toString());
		return list.toArray(new String[list.size()]);
	}
	/**
	 * Marks case with underscores: '_' becomes "__" and each upper-case letter gets '_' before it,
	 * so "aB_c" becomes "a_B__c". Every '_' in the output is followed by '_' or an upper-case
	 * letter, so reading left to right recovers the input.
	 */
	public static String escapeCase(String text) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '_')
				b.append("__");
			else if (Character.isUpperCase(c))
				b.append('_').append(c);
			else
				b.append(c);
		}
		return b.toString();
	}
	/**
	 * Accepts any non-empty mix of digits and '-', checking only which characters occur, not where
	 * they occur: "12" and "-3" pass, "1.5" fails.
	 */
	public static boolean isInteger(String text) {
		if (text.length() == 0) return false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (! (c == '-' || Character.isDigit(c)))
				return false;
		}
		return true;
	}
	/**
	 * Makes the same check as isInteger but also allows '.', so "-1.5" passes.
	 */
	public static boolean isNumber(String text) {
		if (text.length() == 0) return false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (! ("-.".indexOf(c) != -1 || Character.isDigit(c)))
				return false;
		}
		return true;
	}
	public static int countChar(String value, char c) {
		int count = 0;
		for (int i = 0; i < value.length(); i++)
			if (value.charAt(i) == c)
				count++;
		return count;
	}
	/**
	 * Every character must be upper-case, so any digit or space makes the result false: "ABC" is
	 * true, "ABC1" is false. Null or empty gives false.
	 */
	public static boolean isUppercase(String value) {
		if (value == null || value.length() == 0) return false;
		for (int i = 0; i < value.length(); i++)
			if (! Character.isUpperCase(value.charAt(i)))
				return false;
		return true;
	}
	public static boolean isLowercase(String value) {
		if (value == null || value.length() == 0) return false;
		for (int i = 0; i < value.length(); i++)
			if (! Character.isLowerCase(value.charAt(i)))
				return false;
		return true;
	}
	/**
	 * Requires a letter followed only by letters or digits; '_' or '$' makes it false.
	 */
	public static boolean isIdentifier(String value) {
		if (value == null || value.length() == 0) return false;
		if (! Character.isLetter(value.charAt(0)))
			return false;
		for (int i = 1; i < value.length(); i++)
			if (! Character.isLetterOrDigit(value.charAt(i)))
				return false;
		return true;
	}

	/**
	 * The extension check goes through StringNC with IOUtils.caseSensitiveFs(). Otherwise a new
	 * File is built from the file's path plus "." and the extension.
	 */
	public static File addExtension(File file, String extension) {
		if (new StringNC(file.getName(), IOUtils.caseSensitiveFs()).endsWith("." + extension))
			return file;
		else 
			return new File(file + "." + extension);
	}

	
	/**
	 * Collators that are not rule-based fall back to the first character.
	 */
	public static String getFirstCharacter(String text, Collator collator) {
		return collator instanceof RuleBasedCollator
				? getFirstCharacter(text, (RuleBasedCollator) collator) : text.substring(0, 1);
	}
	/**
	 * Compares the first collation element of the whole text with that of its first character
	 * alone. When they differ, the first two characters are taken as one unit for this collator
	 * and both are returned. An empty text throws from substring.
	 */
	public static String getFirstCharacter(String text, RuleBasedCollator rb) {
		String l1 = text.substring(0, 1);
		if (rb == null)
			return l1;
		int key = rb.getCollationElementIterator(text).next();
		int altKey = rb.getCollationElementIterator(l1).next();
		return key == altKey ? l1 : text.substring(0, 2);
	}
	
	/**
	 * Raises the last character by one, giving a string that follows, under String.compareTo,
	 * every string starting with prefix: "ab" gives "ac", and all strings starting with "ab" sort
	 * before it. An empty prefix gives U+FF00.
	 */
	public static String increment(String prefix) {
		if (prefix.length() == 0)
			return String.valueOf((char) 0xFF00);
		return prefix.substring(0, prefix.length() - 1) 
				+ String.valueOf((char) (prefix.charAt(prefix.length() - 1) + 1));
	}

	/**
	 * Charset.encode replaces characters it cannot encode instead of failing, unlike asBytes,
	 * which returns null.
	 */
	public static byte[] getBytes(String text, Charset charset) {
		return ArrayUtils.getBytes(charset.encode(text));
	}
	public static byte[] getBytes(String text) {
		return getBytes(text, UTF8);
	}
	/**
	 * Replaces each tab with spaces up to the next multiple of tabSize, one tab per recursive
	 * call, so earlier expansions shift later columns correctly: "ab\tc" with 4 gives "ab  c". A
	 * tabSize of zero throws ArithmeticException once a tab is found.
	 */
	public static String untabify(String line, int tabSize) {
		int x = line.indexOf('\t');
		if (x == -1)
			return line;
		int pad = tabSize - (x % tabSize);
		return untabify(line.substring(0, x) + StringUtils.createString(' ', pad) + line.substring(x + 1), tabSize);
	}
	/**
	 * Reverses char by char: "abc" becomes "cba".
	 */
	public static String reverse(String s) {
		StringBuilder b = new StringBuilder(s.length());
		for (int i = s.length() - 1; i >= 0; i--)
			b.append(s.charAt(i));
		return b.toString();
	}
	/**
	 * Changes only the first character, unlike convertToSentenceCase, which also lower-cases the
	 * rest.
	 */
	public static String capitalizeFirst(String text) {
		if (text == null || text.length() == 0)
			return text;
		return Character.toUpperCase(text.charAt(0)) + text.substring(1);
	}

}
