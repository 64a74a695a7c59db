package org.jallerex.utils.regex;

import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;

import org.jallerex.utils.lang.StringUtils;

public abstract class RegexParser {
	
	private RegexTokenizer<?> tokenizer;

	/**
	 * The current token, or <b>null</b> to indicate the end of the stream.
	 */
	protected Token token;
	
	/**
	 * createTokenizer runs before subclass field initializers and constructor bodies, so it cannot
	 * rely on subclass fields. The first non-ignorable token is then loaded.
	 */
	public RegexParser(Reader reader) throws IOException {
		tokenizer = createTokenizer(reader);
		nextToken();
	}
	
	protected abstract RegexTokenizer<?> createTokenizer(Reader reader) throws IOException;

	/**
	 * Gets next token, filtering out whitespaces.
	 * @return old value of the field <i>token</i>
	 */
	protected Token nextToken() {
		Token oldToken = token;
		do
			token = tokenizer.nextToken();
		while (token != null && token.isIgnorable());
		// Returning the consumed token lets compare() hand it to the caller.
		return oldToken;
	}

	/**
	 * Each parseTopLevel call must consume at least one token, or this loop never ends.
	 */
	public RegexParser parse() {
		while(token != null) {
			parseTopLevel();
		}
		return this;
	}
	
	@SuppressWarnings("serial")
	private static class ParseException extends RuntimeException {
		
		public ParseException(String message) {
			super(message);
		}
		
	}
	
	protected boolean skip(TokenType type) {
		if(token != null) {
			if(token.getType() == type) {
				nextToken();
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Match the current stream element of the given type, and moves to the next element.
	 */
	protected Token compare(TokenType type) {
		if (token == null || type != token.getType()) throw error("expected " + type + ", got " + ((token != null) ? token.getValue() : "nothing"));
		return nextToken();
	}
	
	/**
	 * Matches the current stream element of any of given types, and moves to next element.
	 */
	protected Token compare(TokenType... types) {
		if(token == null || ! Arrays.asList(types).contains(token.getType()))
			throw error("expected " + StringUtils.join(types, " or "));
		return nextToken();
	}
	
	/**
	 * Checks if the current stream element is of any given type, without moving to next element.
	 */
	protected boolean follows(TokenType... types) {
		return (token != null) && Arrays.asList(types).contains(token.getType());
	}
	
	/**
	 * Compares the token text, not its type.
	 */
	protected boolean follows(final String ... types) {
		if(token == null) return false;
		for(String type : types) if(token.getValue().equals(type)) return true;
		return false;
	}
	
	/**
	 * Always throws. The return type lets callers write "throw error(...)" so the compiler sees
	 * the branch end.
	 */
	protected ParseException error(String message) {
		throw new ParseException(message);
	}
	
	protected abstract void parseTopLevel();
	
	public void close() throws IOException {
		tokenizer.close();
	}
}
