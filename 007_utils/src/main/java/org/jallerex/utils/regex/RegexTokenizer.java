/*
 * Splits a Reader into tokens by matching one combined pattern at the head of a growing buffer;
 * each registered token type is an anchored capture group in that pattern. Characters are pulled
 * from the reader only as the matcher asks for them, and a token's characters are dropped from the
 * buffer once it is returned. Token types must be added before the first nextToken, because the
 * pattern is compiled once and cached.
 */
package org.jallerex.utils.regex;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.lang.StringUtils;

/**
 * Single-pass reader that creates token by token stream.
 */

public class RegexTokenizer<T extends TokenType> {

	/**
	 * Length that the buffer view reports, which bounds how far ahead a match may read.
	 */
	private static final int MAX_TOKEN_LENGTH = 65536;

	private ArrayList<TokenType> tokens = new ArrayList<TokenType>();

	private CharSequence sequence;
	private Reader reader;

	private TokenType notRecognizedToken;

	public RegexTokenizer(Reader reader) {
		this.reader = reader;
	}

	private void addToken(TokenType tok) {
		if (tok.getPattern().equals(TokenType.NOT_RECOGNIZED))
			notRecognizedToken = tok;
		else
			tokens.add(tok);
	}

	public RegexTokenizer<T> addTokens(T... toks) {
		for (T t : toks) addToken(t);
		return this;
	}
	private StringBuffer buffer = new StringBuffer();
	
	/**
	 * Reads next token. The token value is equal to the whole recognized sequence.
	 * @return null if there are no more tokens.
	 */
	public Token nextToken() {
		CharSequence sequence = getSequence();
		// reader.read() gives -1 at end of input, which is stored as (char)-1, so this char at the
		// head marks the end of the stream.
		if (sequence.charAt(0) == (char)-1) return null;
		Matcher m = getPattern().matcher(sequence);
		if (!m.find()) {
			char c = sequence.charAt(0);
			if (c == (char)-1) return null;
			if (notRecognizedToken != null) {
				// Only used when a type with the NOT_RECOGNIZED pattern was registered; it
				// consumes exactly one character.
				discard(1);
				return new Token(notRecognizedToken, String.valueOf(c));
			} else
				throw new IllegalArgumentException("token not recognized " + c);
		}
		String value = m.group();
		// Group i wraps the i-th registered type, hence the -1.
		Token token = new Token(tokens.get(getActiveGroup(m)-1), value);
		discard(value.length());
		return token;
	}
	
	public Token nextTokenNoWhitespace() {
		Token token = nextToken();
		while(token != null && token.isIgnorable()) token = nextToken();
		return token;
	}
	
	public static int getActiveGroup(Matcher m) {
		int groupCount = m.groupCount();
		// Returns the lowest-numbered group that took part in the match, or -1 if none did.
		for (int i = 1; i <= groupCount; i++)
			if (m.group(i) != null) return i;
		return -1;
	}

	private CharSequence getSequence() {
		if (sequence == null) {
			sequence = new CharSequence() {
				public int length() {
					return MAX_TOKEN_LENGTH;
				}

				public char charAt(int index) {
					try {
						while (buffer.length() <= index)
							buffer.append((char) reader.read());
						return buffer.charAt(index);
					} catch (IOException e) {
						throw Exceptions.wrap(e);
					}
				}

				public CharSequence subSequence(int start, int end) {
					return buffer.subSequence(start, end);
				}

				public String toString() {
					return buffer.toString();
				}
			};
		}
		return sequence;
	}

	private void discard(int nchars) {
		buffer.delete(0, nchars);
	}

	private Pattern pattern;
	private Pattern getPattern() {
		if (pattern == null) {
			String source = "(" + StringUtils.join(
				CollectionUtils.transform(tokens, new CollectionUtils.Transformer<TokenType, String>() {
					public String transform(TokenType value) { return "^(?:" + value.getPattern() + ")"; }
				}),
				")|(") + ")";
			pattern = Pattern.compile(source);
		}
		return pattern;
	}

	public void close() throws IOException {
		if (reader != null) reader.close();
	}
}
