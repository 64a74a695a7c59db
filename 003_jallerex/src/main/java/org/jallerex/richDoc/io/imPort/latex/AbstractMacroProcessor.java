/*
 * Expands LaTeX-style macros on top of a raw token stream that a subclass supplies through
 * getTokenImpl and peekTokenImpl. getToken reads first from a private pushback queue and then from
 * the subclass. It records definitions from newcommand, renewcommand, newtheorem and
 * newenvironment, attaches parsed arguments to known macros, and expands user macros and
 * environments by pushing their replacement tokens onto the front of the queue so they are scanned
 * again. Every macro, environment and theorem table, and input handling, is reached through the
 * parent processor, which only the one-argument constructor sets.
 */
package org.jallerex.richDoc.io.imPort.latex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import org.jallerex.utils.lang.StringUtils;

public abstract class AbstractMacroProcessor implements MacroProcessor {
	/**
	 * Holds expansion output ahead of the subclass stream. Because these tokens are read again by
	 * getToken, macros nested in a replacement are expanded in turn.
	 */
	private LinkedList<Token> queue = new LinkedList<Token>();
	MacroProcessor parentMacroProcessor;

	public AbstractMacroProcessor(MacroProcessor parentMacroProcessor) {
		this.parentMacroProcessor = parentMacroProcessor;
	}

	public AbstractMacroProcessor() {
	}

	/**
	 * argCount is how many mandatory arguments to collect, and optional says whether a bracketed
	 * optional argument is read before them.
	 */
	static public class MacroBase {
		protected boolean optional;
		protected int argCount;

		public MacroBase(int argCount, boolean optional) {
			this.argCount = argCount;
			this.optional = optional;
		}

		public boolean hasOptional() {
			return optional;
		}

		public int getArgCount() {
			return argCount;
		}
	}

	static public class SpecialCharacter extends MacroBase {

		public SpecialCharacter(int argCount, boolean optional) {
			super(argCount, optional);
		}
	}

	/**
	 * replacement is null for macros whose arguments are only collected, and set for user macros
	 * that expand.
	 */
	static public class Macro extends MacroBase {
		public Token[] replacement;

		public Macro(int argCount, boolean optional) {
			super(argCount, optional);
		}

		public Macro(int argCount, Token[] replacement) {
			super(argCount, false);
			this.replacement = replacement;
		}

		@Override
		public String toString() {
			return String.valueOf(argCount) + (optional ? "[]" : "") + (replacement != null ? StringUtils.join(replacement, "") : "");
		}
	}

	/**
	 * start and end are the token sequences pushed in place of a matching begin and end. When
	 * start or end is null, that token is returned with only its arguments attached.
	 */
	static public class Environment {
		public Token[] start;
		public Token[] end;
		public boolean optional;
		public int argCount;

		public Environment(int argCount, boolean optional) {
			this.argCount = argCount;
			this.optional = optional;
		}

		public Environment(int argCount, Token[] start, Token[] end) {
			this.start = start;
			this.end = end;
			this.argCount = argCount;
		}

		@Override
		public String toString() {
			return String.valueOf(argCount) + (optional ? "[]" : "") + "{" + StringUtils.join(start, "") + "}{"
					+ StringUtils.join(end, "") + "}";
		}
	}

	static public class Theorem {
		private String name;
		private String title;
		private String scope;

		public Theorem(String name, String title, String scope) {
			this.name = name;
			this.scope = scope;
			this.title = title;
		}

		public String getName() {
			return name;
		}

		public String getTitle() {
			return title;
		}

		public String getScope() {
			return scope;
		}
	}

	/**
	 * When false, input is not processed and user macros come back as tokens with their arguments
	 * attached instead of being expanded. Definitions are still recorded either way.
	 */
	protected boolean expandUserMacros = true;

	public AbstractMacroProcessor setExpandUserMacros(boolean expandUserMacros) {
		this.expandUserMacros = expandUserMacros;
		return this;
	}

	@Override
	public Token getToken() throws IOException {
		// Loops after recording a definition or pushing an expansion, so callers only receive
		// tokens to emit. At end of input the null token is returned because it is not a
		// MacroToken.
		while (true) {
			Token token = getUnexpandedToken();
			if(token instanceof SpecialCharacterToken) {
				SpecialCharacterToken specialToken = (SpecialCharacterToken)token;
				// Special characters are always returned. Known ones first get their optional and
				// mandatory arguments attached.
				SpecialCharacter s =  getKnownSpecialCharacter(specialToken.getName());
				if(s != null)
					processKnown(token, specialToken, getKnownSpecialCharacter(specialToken.getName()));
				return token;
			}
			if(!(token instanceof MacroToken))
				return token;
			MacroToken macroToken = (MacroToken)token;
			if (macroToken.getName().equals("input") && expandUserMacros) {
				processInput(macroToken);
			} else if (macroToken.getName().equals("newcommand") || macroToken.getName().equals("renewcommand")) {
				processNewMacro(macroToken);
			} else if (macroToken.getName().equals("newtheorem")) {
				processNewTheorem(macroToken);
			} else if (macroToken.getName().equals("newenvironment")) {
				processNewEnvironment(macroToken);
			} else {
				// Known macros take precedence over begin, end and user macros.
				Macro m = getKnownMacro(macroToken.getName());
				if (m != null) {
					return processKnown(token, macroToken, getKnownMacro(macroToken.getName()));
				}
				// The first mandatory argument is the environment name, so extra arguments are
				// requested as a total of argCount+1. For an environment with two arguments the
				// list becomes [name, a1, a2], and offset 1 maps reference index 0 to a1.
				if (macroToken.getName().equals("begin")) {
					int extraArgs = 0;
					parseArguments(macroToken, 1);
					Environment env = getKnownEnvironment(macroToken.getEnvName());
					if (env == null) {
						env = getUserEnvironment(macroToken.getEnvName());
					}
					if (env != null) {
						if (env.optional) {
							macroToken.setOptional(parseOptionalArgument());
						}
						extraArgs = env.argCount;
					}
					if (extraArgs > 0) {
						parseArguments(macroToken, extraArgs + 1);
					}
					// Environments without start tokens are returned as begin tokens with their
					// arguments attached.
					if (env != null && env.start != null) {
						expandMacro(env.start, macroToken.getMandatory(), 1);
					} else {
						return token;
					}
				} else if (macroToken.getName().equals("end")) {
					parseArguments(macroToken, 1);
					Environment env = getKnownEnvironment(macroToken.getEnvName());
					if (env == null) {
						env = getUserEnvironment(macroToken.getEnvName());
					}
					// The end sequence is expanded with no arguments, so any argument reference in
					// it is reported as invalid and dropped.
					if (env != null && env.end != null) {
						expandMacro(env.end, Collections.EMPTY_LIST);
					} else {
						return token;
					}
				} else if (getUserMacro(macroToken.getName()) != null) {
					Macro macro = getUserMacro(macroToken.getName());
					// When expanding, arguments are collected unexpanded and substituted raw, to
					// be expanded when the result is rescanned. Otherwise they are collected
					// expanded and attached to the returned token.
					if (expandUserMacros) {
						parseArguments(macroToken, macro.argCount, false);
						expandMacro(macro.replacement, macroToken.getMandatory());
					} else {
						parseArguments(macroToken, macro.argCount);
						return token;
					}
				} else {
					// Unknown macros pass through unchanged and consume no arguments.
					return token;
				}
			}
		}
	}

	private Token processKnown(Token token, MacroTokenBase macroToken, MacroBase macro) throws IOException {
		if (macro.optional) {
			macroToken.setOptional(parseOptionalArgument());
		}
		parseArguments(macroToken, macro.argCount);
		return token;
	}

	/**
	 * Reads \newenvironment{name}[n]{start}{end}, with start and end kept unexpanded. The first
	 * token of the name argument must be a WordToken.
	 */
	private void processNewEnvironment(MacroToken macroToken) throws IOException {
		parseArguments(macroToken, 1);
		macroToken.setOptional(parseOptionalArgument());
		parseArguments(macroToken, 3, false);
		String name = ((WordToken) macroToken.getMandatory(0)[0]).getText();
		addUserEnvironment(name, new Environment(getArgCount(macroToken), macroToken.getMandatory(1), macroToken.getMandatory(2)));
	}

	/**
	 * Reads \newtheorem{name}{title}[scope], joining each argument's tokens into text.
	 */
	private void processNewTheorem(MacroToken macroToken) throws IOException {
		parseArguments(macroToken, 2, false);
		macroToken.setOptional(parseOptionalArgument());
		String name = StringUtils.join(macroToken.getMandatory(0), "");
		String title = StringUtils.join(macroToken.getMandatory(1), "");
		String scope = StringUtils.join(macroToken.getOptional(), "");
		addUserTheorem(name, new Theorem(name, title, scope));
	}

	/**
	 * Reads \newcommand{\name}[n]{body}. The name argument is read unexpanded so the macro being
	 * defined is not itself expanded.
	 */
	private void processNewMacro(MacroToken macroToken) throws IOException {
		parseArguments(macroToken, 1, false);
		macroToken.setOptional(parseOptionalArgument());
		parseArguments(macroToken, 2, false);
		String name = ((MacroToken) macroToken.getMandatory(0)[0]).getName();
		// A body that is exactly \delegate registers a known macro with n arguments and no
		// replacement. Later uses then keep their arguments attached and pass through.
		if (macroToken.getMandatory(1).length == 1 &&
				macroToken.getMandatory(1)[0].equals(new MacroToken("delegate"))) {
			addKnownMacro(name, new Macro(getArgCount(macroToken), false));
		} else {
			// This also applies to renewcommand: once a user macro is defined, later definitions
			// only print a warning, so the first one stays in effect.
			if (getUserMacro(name) != null) {
				System.err.println(getPosition() + ": ignoring new definition of \\" + name);
			} else {
				addUserMacro(name, new Macro(getArgCount(macroToken), macroToken.getMandatory(1)));
			}
		}
	}

	private void processInput(MacroToken macroToken) throws IOException {
		parseArguments(macroToken, 1);
		// The file name is the argument's tokens joined as text and is handed to the parent.
		String shortName = StringUtils.join(macroToken.getMandatory(0), "");
		processInputMacro(shortName);
	}

	/**
	 * "[2]", a single WordToken "2", gives 2. An absent optional, several tokens or non-numeric
	 * text give 0.
	 */
	private int getArgCount(MacroToken macroToken) {
		int argCount = 0;
		if (macroToken.getOptional() != null && macroToken.getOptional().length == 1
				&& macroToken.getOptional()[0] instanceof WordToken) {
			try {
				argCount = Integer.parseInt(((WordToken) macroToken.getOptional()[0]).getText());
			} catch (NumberFormatException e) {
			}
		}
		return argCount;
	}

	@Override
	public Environment getUserEnvironment(String name) {
		return parentMacroProcessor.getUserEnvironment(name);
	}

	@Override
	public Environment getKnownEnvironment(String name) {
		return parentMacroProcessor.getKnownEnvironment(name);
	}

	@Override
	public Macro getKnownMacro(String name) {
		return parentMacroProcessor.getKnownMacro(name);
	}

	@Override
	public Macro getUserMacro(String name) {
		return parentMacroProcessor.getUserMacro(name);
	}

	@Override
	public Theorem getUserTheorem(String theorem) {
		return parentMacroProcessor.getUserTheorem(theorem);
	}

	@Override
	public void addUserEnvironment(String name, Environment environment) {
		parentMacroProcessor.addUserEnvironment(name, environment);
	}

	@Override
	public void addUserMacro(String name, Macro macro) {
		parentMacroProcessor.addUserMacro(name, macro);
	}

	@Override
	public void addKnownMacro(String name, Macro macro) {
		parentMacroProcessor.addKnownMacro(name, macro);
	}

	@Override
	public void addUserTheorem(String name, Theorem theorem) {
		parentMacroProcessor.addUserTheorem(name, theorem);
	}

	@Override
	public void processInputMacro(String shortName) throws IOException {
		parentMacroProcessor.processInputMacro(shortName);
	}

	/**
	 * Space and paragraph tokens are consumed even when no bracket follows. Returns null without a
	 * bracket. Otherwise it returns the tokens between "[" and the first "]" at brace depth 0, so
	 * "[a{]}]" yields a{]}, or everything up to end of input if no closing bracket is found.
	 */
	private Token[] parseOptionalArgument() throws IOException {
		for (;;) {
			if (peekUnexpandedToken() instanceof SpaceToken || peekUnexpandedToken() instanceof ParaToken) {
				getUnexpandedToken();
			} else {
				break;
			}
		}
		if (new WordToken("[").equals(peekUnexpandedToken())) {
			ArrayList<Token> list = new ArrayList<Token>();
			getUnexpandedToken();
			Token token = getUnexpandedToken();
			WordToken end = new WordToken("]");
			int level = 0;
			while (token != null && !(token.equals(end) && level <= 0)) {
				list.add(token);
				if (token instanceof BeginGroupToken) {
					level++;
				} else if (token instanceof EndGroupToken) {
					level--;
				}
				token = getUnexpandedToken();
			}
			return list.toArray(new Token[list.size()]);
		} else {
			return null;
		}
	}

	/**
	 * Pushed-back tokens always come before new input, and peekUnexpandedToken keeps the same
	 * order.
	 */
	private Token getUnexpandedToken() throws IOException {
		if (!queue.isEmpty())
			return queue.removeFirst();
		return getTokenImpl();
	}

	protected abstract Token getTokenImpl() throws IOException;

	protected abstract Token peekTokenImpl();

	private Token peekUnexpandedToken() {
		if (!queue.isEmpty())
			return queue.getFirst();
		return peekTokenImpl();
	}

	private void parseArguments(MacroTokenBase macroToken, int required) throws IOException {
		parseArguments(macroToken, required, true);
	}

	/**
	 * The required count includes arguments already attached. A braced group becomes one argument
	 * without its outer braces, any other non-space token becomes a single-token argument, and
	 * spaces are skipped. At end of input it warns and stops short. With expand true, group
	 * contents come through getToken, so definitions inside them take effect.
	 */
	private void parseArguments(MacroTokenBase macroToken, int required, boolean expand) throws IOException {
		while (macroToken.getMandatory().size() < required) {
			Token token = getUnexpandedToken();
			if (token == null) {
				System.err.println(getPosition() + ": not enough parameters for macro \\" + macroToken.getName());
				break;
			}
			if (token instanceof BeginGroupToken) {
				ArrayList<Token> tokens = new ArrayList<Token>();
				token = expand ? getToken() : getUnexpandedToken();
				int level = 0;
				while (token != null && (level > 0 || !(token instanceof EndGroupToken))) {
					tokens.add(token);
					if (token instanceof BeginGroupToken) {
						level++;
					} else if (token instanceof EndGroupToken) {
						level--;
					}
					token = expand ? getToken() : getUnexpandedToken();
				}
				macroToken.getMandatory().add(tokens.toArray(new Token[tokens.size()]));
			} else if (!(token instanceof SpaceToken)) {
				macroToken.getMandatory().add(new Token[] { token });
			}
		}
	}

	private void expandMacro(Token[] replacement, List<Token[]> arguments) {
		expandMacro(replacement, arguments, 0);
	}

	private void expandMacro(Token[] replacement, List<Token[]> arguments, int argOffset) {
		// Walks the replacement backwards with addFirst, so it lands in original order ahead of
		// earlier queued tokens. For "a #0 b" with argument [x, y], it pushes b, y, x, a and the
		// queue then reads a x y b.
		for (int i = replacement.length - 1; i >= 0; i--) {
			if (replacement[i] instanceof MacroArgumentToken) {
				MacroArgumentToken arg = (MacroArgumentToken) replacement[i];
				if (arg.getIndex() >= arguments.size() - argOffset) {
					System.err.println(getPosition() + ": invalid reference " + arg);
				} else {
					Token[] tokens = arguments.get(arg.getIndex() + argOffset);
					for (int j = tokens.length - 1; j >= 0; j--) {
						queue.addFirst(clone(tokens[j], arguments, argOffset));
					}
				}
			} else {
				queue.addFirst(clone(replacement[i], arguments, argOffset));
			}
		}
	}

	/**
	 * MacroTokens are copied so arguments attached during one use do not end up in the stored
	 * definition. Other tokens are shared.
	 */
	private Token clone(Token token, List<Token[]> arguments, int argOffset) {
		return (token instanceof MacroToken) ? ((MacroToken) token).clone() : token;
	}

	@Override
	public Hashtable<String, Macro> getMacros() {
		return parentMacroProcessor.getMacros();
	}

	@Override
	public SpecialCharacter getKnownSpecialCharacter(String name) {
		return parentMacroProcessor.getKnownSpecialCharacter(name);
	}
}
