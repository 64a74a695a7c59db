/*
 * A macro token with an optional source file range, adding source-like printing, environment-name
 * helpers and \end tokens built to match \begin ones.
 */
package org.jallerex.richDoc.io.imPort.latex;

import java.util.Collection;

import org.jallerex.utils.lang.IntRange;
import org.jallerex.utils.lang.StringUtils;

public class MacroToken extends MacroTokenBase implements Cloneable, RangedToken {

	private IntRange fileRange;

	public MacroToken(String name, boolean alt, IntRange fileRange) {
		super(name, alt);
		this.fileRange = fileRange;
	}
	
	/**
	 * Leaves fileRange null.
	 */
	public MacroToken(String name) {
		super(name);
	}

	public IntRange getFileRange() {
		return fileRange;
	}

	@Override
	public String toString() {
		StringBuffer b = new StringBuffer("\\" + getName());
		if (alt) {
			b.append('*');
		}
		if (getOptional() != null) {
			b.append('[').append(StringUtils.join(getOptional(), "")).append(']');
		}
		if (!getMandatory().isEmpty()) {
			for (Token[] stream : getMandatory()) {
				b.append('{').append(StringUtils.join(stream, "")).append('}');
			}
		}
		return b.toString();
	}

	public String getEnvName() {
		// Passes the joined first mandatory argument through StringUtils.removeTail with *; any
		// failure, such as having no mandatory argument, yields null.
		try {
			return StringUtils.removeTail(getRawEnvName(), "*");
		} catch (Throwable e) {
			return null;
		}
	}

	public static MacroToken createEnvBegin(String envName) {
		MacroToken macro = new MacroToken("begin");
		macro.getMandatory().add(new Token[] { new WordToken(envName, null) });
		return macro;
	}

	public static MacroToken createEnvEnd(String envName) {
		MacroToken macro = new MacroToken("end");
		macro.getMandatory().add(new Token[] { new WordToken(envName, null) });
		return macro;
	}

	@Override
	public MacroToken clone() {
		// The new list holds the same argument arrays, and the optional array is shared.
		MacroToken token = new MacroToken(getName(), alt, fileRange);
		token.setOptional(getOptional());
		token.getMandatory().addAll(getMandatory());
		return token;
	}

	/**
	 * Keeps only the first mandatory argument, so \begin{tabular}{ll} yields a token equal to
	 * \end{tabular}.
	 */
	public MacroToken createEnvEnd() {
		MacroToken token = clone();
		token.setName("end");
		token.setOptional(null);
		while (token.getMandatory().size() > 1) {
			token.getMandatory().remove(token.getMandatory().size() - 1);
		}
		return token;
	}

	public String mandatoryAsText(int index) {
		StringBuffer buffer = new StringBuffer();
		Token[] tokens = getMandatory(index);
		for (int i = 0; i < tokens.length; i++) {
			buffer.append(tokens[i].toString());
		}
		return buffer.toString();
	}

	/**
	 * False for null or any non-macro token.
	 */
	public static boolean isMacro(Token token, String name) {
		return token instanceof MacroToken && ((MacroToken) token).getName().equals(name);
	}

	public static boolean isMacro(Token token, Collection<String> names) {
		return token instanceof MacroToken && names.contains(((MacroToken) token).getName());
	}

}
