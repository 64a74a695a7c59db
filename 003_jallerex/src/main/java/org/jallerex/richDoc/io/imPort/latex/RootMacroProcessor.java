/*
 * Reads LaTeX source as a stack of tokenizers: the root file or given reader at the bottom,
 * optional custom definitions above it, and files pulled in by processInputMacro pushed on top.
 * getTokenImpl reads from the top tokenizer, and when that one runs dry it pops and closes it, so
 * reading falls back to the source below. Alongside the stream it keeps per-instance tables of
 * user macros, theorems and environments. It also keeps static tables of known macros,
 * environments and special characters, which the first constructor fills and which all instances
 * share.
 */
package org.jallerex.richDoc.io.imPort.latex;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Stack;

import org.jallerex.richDoc.model.DefaultObjectRegistry;
import org.jallerex.richDoc.model.latex.LatexMacroManager;
import org.jallerex.utils.io.NormalizeEndlinesReader;
import org.jallerex.utils.lang.StringUtils;

public class RootMacroProcessor extends AbstractMacroProcessor {
	private Charset charset;
	
	/**
	 * Top is the source currently read; the bottom is the root source, which getPosition falls
	 * back to.
	 */
	private Stack<Tokenizer> tokenizerStack = new Stack<Tokenizer>();
	private File rootFile;
	private Hashtable<String, Macro> userMacros = new Hashtable<String, Macro>();
	private Hashtable<String, Theorem> userTheorems = new Hashtable<String, Theorem>();
	private Hashtable<String, Environment> userEnvironments = new Hashtable<String, Environment>();
	
	/**
	 * Static, so entries put by any constructor or by addKnownMacro are seen by every instance; a
	 * later put under the same name replaces the earlier entry.
	 */
	private static final Hashtable<String, Macro> KNOWN_MACROS = new Hashtable<String, Macro>();
	private static final Hashtable<String, SpecialCharacter> KNOWN_SPECIAL_CHARACTERS = new Hashtable<String, SpecialCharacter>();
	private static final Hashtable<String, Environment> KNOWN_ENVIRONMENTS = new Hashtable<String, Environment>();

	public RootMacroProcessor(File rootFile, Charset charset, String customDefs, Reader content, boolean reportComments) throws IOException {
		this.charset = charset;
		this.rootFile = rootFile;
		
		// Custom definitions are pushed after the root, so they sit on top and are tokenized
		// first, before the document body is read.
		tokenizerStack.push(createTokenizer(rootFile, content, reportComments));
		if (customDefs != null) {
			tokenizerStack.push(createTokenizer(new File("customDefs"), 
					new NormalizeEndlinesReader(new StringReader(customDefs)), reportComments));
		}
		
		prepareDefaultMacros();
	}
	
	@Override
	public String getPosition() {
		// Scans from the top down and skips tokenizers that report isMacroTokenizer, so the
		// position points into a real source; the bottom entry is taken even if it is one.
		// Example: with the root, an input file, then a macro tokenizer on top, the input file's
		// position is returned.
		for (int i = tokenizerStack.size() - 1; i >= 0; i--) {
			if (i == 0 || !tokenizerStack.get(i).isMacroTokenizer())
				return tokenizerStack.get(i).getPosition();
		}
		// Reached only when the stack is empty.
		return "???";
	}

	public int getStackDepth() {
		return tokenizerStack.size();
	}

	/**
	 * Builds a processor over one string source with comments not reported, adopting the given
	 * table itself as its user macros; it fills no defaults and sets no root file or charset.
	 */
	public RootMacroProcessor(StringReader reader, String tokenizerName,
			Hashtable<String, Macro> macros) throws IOException {
		tokenizerStack.push(new Tokenizer(reader, tokenizerName, false));
		userMacros = macros;
	}
	
	private void prepareDefaultMacros() {
		// Registered as a user macro with two parameters and an empty token body, unlike the
		// entries below, which go into the static known tables.
		userMacros.put("setlength", new Macro(2, new Token[0]));
		
		KNOWN_MACROS.put("usepackage", new Macro(1, true));
		KNOWN_MACROS.put("power", new Macro(0, false));
		KNOWN_MACROS.put("hash", new Macro(0, false));
		KNOWN_MACROS.put("backslash", new Macro(0, false));
		KNOWN_MACROS.put("frac", new Macro(2, false));
		KNOWN_MACROS.put("left", new Macro(1, false));
		KNOWN_MACROS.put("right", new Macro(1, false));
		KNOWN_MACROS.put("overset", new Macro(2, false));
		KNOWN_MACROS.put("stackrel", new Macro(2, false));
		KNOWN_MACROS.put("sqrt", new Macro(1, true));
		KNOWN_MACROS.put("chapter", new Macro(1, false));
		KNOWN_MACROS.put("part", new Macro(1, false));
		KNOWN_MACROS.put("section", new Macro(1, false));
		KNOWN_MACROS.put("subsection", new Macro(1, false));
		KNOWN_MACROS.put("subsubsection", new Macro(1, false));
		KNOWN_MACROS.put("documentclass", new Macro(1, true));
		KNOWN_MACROS.put("item", new Macro(0, true));
		KNOWN_MACROS.put("caption", new Macro(1, false));
		KNOWN_MACROS.put("label", new Macro(1, false));
		KNOWN_MACROS.put("ref", new Macro(1, false));
		KNOWN_MACROS.put("eqref", new Macro(1, false));
		KNOWN_MACROS.put("mbox", new Macro(1, false));
		KNOWN_MACROS.put("underline", new Macro(1, false));
		KNOWN_MACROS.put("uline", new Macro(1, false));
		KNOWN_MACROS.put("text", new Macro(1, false));
		KNOWN_MACROS.put("not", new Macro(1, false));
		KNOWN_MACROS.put("underbrace", new Macro(1, false));
		KNOWN_MACROS.put("phantom", new Macro(1, false));
		KNOWN_MACROS.put("intertext", new Macro(1, false));
		KNOWN_MACROS.put("epsfbox", new Macro(1, false));
		KNOWN_MACROS.put("includegraphics", new Macro(1, false));
		KNOWN_MACROS.put("index", new Macro(1, false));
		KNOWN_MACROS.put("operatorname", new Macro(1, false));
		KNOWN_MACROS.put("mathcal", new Macro(1, false));
		KNOWN_MACROS.put("mathfrak", new Macro(1, false));
		KNOWN_MACROS.put("multicolumn", new Macro(3, false));
		KNOWN_MACROS.put("multirow", new Macro(3, false));
		KNOWN_MACROS.put("setcounter", new Macro(2, false));
		KNOWN_MACROS.put("href", new Macro(2, false));
		KNOWN_MACROS.put("documentclass", new Macro(1, true));
		KNOWN_MACROS.put("cline", new Macro(1, false));
		KNOWN_MACROS.put("title", new Macro(1, false));
		KNOWN_MACROS.put("author", new Macro(1, false));
		KNOWN_MACROS.put("def", new Macro(2, false));
		KNOWN_MACROS.put("HTMLcode", new Macro(2, true));
		KNOWN_MACROS.put("pmatset", new Macro(2, false));
		KNOWN_MACROS.put("rule", new Macro(2, true));
		KNOWN_MACROS.put("parbox", new Macro(2, true));
		KNOWN_MACROS.put("v", new Macro(1, false));
		KNOWN_MACROS.put("u", new Macro(1, false));
		KNOWN_MACROS.put("q", new Macro(1, false));
		KNOWN_MACROS.put("r", new Macro(1, false));
		KNOWN_MACROS.put("c", new Macro(1, false));
		KNOWN_MACROS.put("H", new Macro(1, false));
		KNOWN_MACROS.put("bibitem", new Macro(1, false));
		KNOWN_MACROS.put("cite", new Macro(1, false));
		KNOWN_MACROS.put("scalebox", new Macro(2, false));
		KNOWN_MACROS.put("hspace", new Macro(1, true));
		KNOWN_MACROS.put("cases", new Macro(1, false));
		
		// Size-style names are registered as environments with no arguments, not as macros.
		for (String macro : DefaultObjectRegistry.SIZE_STYLE_MACROS)
			KNOWN_ENVIRONMENTS.put(macro, new Environment(0, false));
			
		for (String macro : LatexMacroManager.getInstance().getCategoryBaseNames(LatexMacroManager.Category.accents))
			KNOWN_MACROS.put(macro, new Macro(1, false));
		
		for (String macro : LatexDocumentParser.Consts.MATH_STYLE_MACROS)
			KNOWN_MACROS.put(macro, new Macro(1, false));
		
		for (String macro : LatexDocumentParser.Consts.DECL_STYLE_MACROS.keySet())
			KNOWN_MACROS.put(macro, new Macro(1, false));
		
		for (String macro : LatexDocumentParser.PARENT_LEFT_SIZE_MACROS)
			KNOWN_MACROS.put(macro, new Macro(1, false));
		
		for (String macro : LatexDocumentParser.PARENT_RIGHT_SIZE_MACROS)
			KNOWN_MACROS.put(macro, new Macro(1, false));
		
		KNOWN_ENVIRONMENTS.put("tabular", new Environment(1, true));
		KNOWN_ENVIRONMENTS.put("tabbing", new Environment(0, false));
		KNOWN_ENVIRONMENTS.put("alignat", new Environment(1, false));
		KNOWN_ENVIRONMENTS.put("figure", new Environment(0, true));
		KNOWN_ENVIRONMENTS.put("table", new Environment(0, true));
		KNOWN_ENVIRONMENTS.put("longtable", new Environment(1, true));
		KNOWN_ENVIRONMENTS.put("equation", new Environment(0, true));
		KNOWN_ENVIRONMENTS.put("array", new Environment(1, true));
		KNOWN_ENVIRONMENTS.put("pmat", new Environment(3, false));
		KNOWN_ENVIRONMENTS.put("split", new Environment(0, true));
		KNOWN_ENVIRONMENTS.put("minipage", new Environment(1, true));
		KNOWN_ENVIRONMENTS.put("sideways", new Environment(0, false));
		KNOWN_ENVIRONMENTS.put("thebibliography", new Environment(1, false));
		
		// Keys are the raw command text, a backslash followed by one character; the first is the
		// double backslash.
		KNOWN_SPECIAL_CHARACTERS.put("\\\\", new SpecialCharacter(0, true));
		KNOWN_SPECIAL_CHARACTERS.put("\\'", new SpecialCharacter(1, false));
		KNOWN_SPECIAL_CHARACTERS.put("\\`", new SpecialCharacter(1, false));
		KNOWN_SPECIAL_CHARACTERS.put("\\~", new SpecialCharacter(1, false));
		KNOWN_SPECIAL_CHARACTERS.put("\\^", new SpecialCharacter(1, false));
		KNOWN_SPECIAL_CHARACTERS.put("\\\"", new SpecialCharacter(1, false));
	}
	
	private Tokenizer createTokenizer(File file) throws IOException {
		// Opens the file in the processor's charset with line endings normalized and comments not
		// reported; the stream is closed when the tokenizer is popped in getTokenImpl or in close.
		return new Tokenizer(new NormalizeEndlinesReader(new InputStreamReader(new BufferedInputStream(new FileInputStream(file)), charset)), file.getName(), false);
	}

	private Tokenizer createTokenizer(File file, Reader reader, boolean reportComments) throws IOException {
		// Without a reader the file is read from disk; with one, the file only names the
		// tokenizer, and a null file leaves the name null.
		if (reader == null)
			return createTokenizer(file);
		
		
		return new Tokenizer(
				reader,
				file != null ? file.getName() : null, 
				reportComments);
	}

	@Override
	protected Token getTokenImpl() throws IOException {
		if (tokenizerStack.empty())
			return null;

		Token token = tokenizer().getToken();
		// An exhausted tokenizer is popped and closed and reading continues in the one below, so
		// after an input file ends the including file resumes; null comes back only once every
		// tokenizer is exhausted.
		while (token == null) {
			tokenizerStack.pop().close();
			if (tokenizerStack.empty())
				return null;
			token = tokenizer().getToken();
		}

		return token;
	}

	@Override
	protected Token peekTokenImpl() {
		// Looks only at the top tokenizer and, unlike getTokenImpl, does not pop exhausted ones.
		Tokenizer t = tokenizer();
		return t != null	? t.peekToken()
				 			: null;
	}

	@Override
	public Macro getUserMacro(String name) {
		return userMacros.get(name);
	}
	
	@Override
	public Theorem getUserTheorem(String theorem) {
		return userTheorems.get(theorem);
	}

	public Collection<Theorem> getUserTheorems() {
		// A live view of the table's values.
		return userTheorems.values();
	}

	@Override
	public void addUserMacro(String name, Macro macro) {
		userMacros.put(name, macro);
	}

	@Override
	public void addKnownMacro(String name, Macro macro) {
		KNOWN_MACROS.put(name, macro);
	}

	@Override
	public void addUserTheorem(String name, Theorem theorem) {
		userTheorems.put(name, theorem);
	}

	@Override
	public void addUserEnvironment(String name, Environment environment) {
		userEnvironments.put(name, environment);
	}

	@Override
	public Macro getKnownMacro(String name) {
		return KNOWN_MACROS.get(name);
	}

	@Override
	public SpecialCharacter getKnownSpecialCharacter(String name) {
		return KNOWN_SPECIAL_CHARACTERS.get(name);
	}

	@Override
	public Environment getKnownEnvironment(String name) {
		return KNOWN_ENVIRONMENTS.get(name);
	}

	@Override
	public Environment getUserEnvironment(String name) {
		return userEnvironments.get(name);
	}

	@Override
	public void processInputMacro(String shortName) throws IOException {
		File file;
		boolean withinBase;
		// This name maps to a fixed absolute path and bypasses the directory check.
		if (shortName.equals("ccmds")) {
			file = new File("c:\\Program Files\\Ralvazo\\template\\ccmds.tex");
			withinBase = true;
		} else {
			// resolved next to the root file; a root file without a parent directory resolves against the working directory
			File baseDir = rootFile.getParentFile();
			// Example: root /doc/main.tex with shortName ch/intro gives /doc/ch/intro, passed
			// through StringUtils.addExtension with tex; ../x resolves outside /doc and fails the
			// check below.
			file = StringUtils.addExtension(new File(baseDir, shortName), "tex");
			withinBase = isWithinDirectory(file, baseDir);
		}
		
		// Pushing makes the included file the next source read; a file that is missing or outside
		// the base is reported on standard error and processing goes on.
		if (withinBase && file.isFile())
			tokenizerStack.push(createTokenizer(file));
		else 
			System.err.println(getPosition() + ": cannot input file " + file);
	}
	
	private static boolean isWithinDirectory(File file, File dir) throws IOException {
		// Canonical forms resolve .. and symbolic links before comparing, and a null dir means the
		// working directory. Only ancestors of the file are compared, starting with its parent, so
		// /doc/ch/intro.tex under /doc matches at the second step.
		File base = (dir != null ? dir : new File("")).getCanonicalFile();
		for (File p = file.getCanonicalFile().getParentFile(); p != null; p = p.getParentFile()) {
			if (p.equals(base))
				return true;
		}
		return false;
	}
	
	private Tokenizer tokenizer() {
		return tokenizerStack.peek();
	}

	@Override
	public Hashtable<String, Macro> getMacros() {
		// Returns the live table, so a caller's changes affect lookups here.
		return userMacros;
	}

	public void close() throws IOException {
		// Closes only tokenizers still on the stack; popped ones were already closed in
		// getTokenImpl.
		for (Tokenizer t : tokenizerStack)
			t.close();
	}

	public void useDefinitions(RootMacroProcessor processor) {
		// Copies user macros only, not theorems or environments; a name present in both takes the
		// other processor's definition.
		userMacros.putAll(processor.userMacros);
	}
}
