/*
 * Replays a fixed array of tokens, copied into a queue, one at a time through the
 * AbstractMacroProcessor hooks, and returns null once the queue is drained. Its position is the
 * parent's position followed by its title.
 */
package org.jallerex.richDoc.io.imPort.latex;

import java.util.Arrays;
import java.util.LinkedList;

public class TokenArrayMacroProcessor extends AbstractMacroProcessor {
	private LinkedList<Token> tokens = new LinkedList<Token>();
	private String title;

	public TokenArrayMacroProcessor(Token[] tokens, String title, MacroProcessor parentMacroProcessor) {
		super(parentMacroProcessor);
		this.tokens.addAll(Arrays.asList(tokens));
		this.title = title;
	}

	@Override
	public Token getTokenImpl() {
		return !tokens.isEmpty() ? tokens.removeFirst() : null;
	}

	@Override
	public Token peekTokenImpl() {
		return !tokens.isEmpty() ? tokens.getFirst() : null;
	}

	@Override
	public String getPosition() {
		return parentMacroProcessor.getPosition() + " > " + title;
	}
	
}
