/*
 * Builds a rich-document model from LaTeX source by taking tokens one at a time from a
 * macro-expanding processor and dispatching on their type. parse() reads the preamble up to
 * \begin{document} and the body up to \end{document}, then reports undefined labels, builds
 * document styles, post-processes the user index, numbers the document and resolves link targets.
 * Body parsing shares mutable state: the lookahead token, a lazily created current paragraph under
 * the top container of a level-keyed objects stack, and paired stacks of style fragments and group
 * properties. An inner math parser and an abstract table parser reuse this state, and nested
 * arguments are read through sub-processors over token arrays.
 */
package org.jallerex.richDoc.io.imPort.latex;

import java.awt.Color;
import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;

import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.bibliography.BibRecordProxy;
import org.jallerex.richDoc.bibliography.types.BibType;
import org.jallerex.richDoc.drawing.model.BitmapBox;
import org.jallerex.richDoc.drawing.model.Drawing;
import org.jallerex.richDoc.drawing.model.DrawingBox;
import org.jallerex.richDoc.math.model.Array;
import org.jallerex.richDoc.math.model.ArrayCell;
import org.jallerex.richDoc.math.model.CompBox;
import org.jallerex.richDoc.math.model.DisplayedMath;
import org.jallerex.richDoc.math.model.DisplayedMathRow;
import org.jallerex.richDoc.math.model.FenceBox;
import org.jallerex.richDoc.math.model.FractionBox;
import org.jallerex.richDoc.math.model.Glue;
import org.jallerex.richDoc.math.model.HSpace;
import org.jallerex.richDoc.math.model.HorizontalFenceBox;
import org.jallerex.richDoc.math.model.IMath;
import org.jallerex.richDoc.math.model.IMathBox;
import org.jallerex.richDoc.math.model.InlineMath;
import org.jallerex.richDoc.math.model.MathWord;
import org.jallerex.richDoc.math.model.NotBox;
import org.jallerex.richDoc.math.model.OperatorBox;
import org.jallerex.richDoc.math.model.OverBox;
import org.jallerex.richDoc.math.model.PageBox;
import org.jallerex.richDoc.math.model.ParaBox;
import org.jallerex.richDoc.math.model.Row;
import org.jallerex.richDoc.math.model.RowBase;
import org.jallerex.richDoc.math.model.ScriptBox;
import org.jallerex.richDoc.math.model.SqrtBox;
import org.jallerex.richDoc.math.model.StackrelBox;
import org.jallerex.richDoc.math.model.SymbolBox;
import org.jallerex.richDoc.math.model.Tab;
import org.jallerex.richDoc.model.BibPage;
import org.jallerex.richDoc.model.Bibliography;
import org.jallerex.richDoc.model.Break;
import org.jallerex.richDoc.model.Cell;
import org.jallerex.richDoc.model.Cite;
import org.jallerex.richDoc.model.CloneContext;
import org.jallerex.richDoc.model.CompoundContentElement;
import org.jallerex.richDoc.model.ContentElement;
import org.jallerex.richDoc.model.DefaultObjectRegistry;
import org.jallerex.richDoc.model.DescriptionList;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.DocumentBuildContext;
import org.jallerex.richDoc.model.DocumentClass;
import org.jallerex.richDoc.model.Floating;
import org.jallerex.richDoc.model.Group;
import org.jallerex.richDoc.model.HorizontalAlignment;
import org.jallerex.richDoc.model.HorizontalRule;
import org.jallerex.richDoc.model.HyperLink;
import org.jallerex.richDoc.model.ICell;
import org.jallerex.richDoc.model.ICompoundContentElement;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.model.ITable;
import org.jallerex.richDoc.model.IndexEntry;
import org.jallerex.richDoc.model.IndexPage;
import org.jallerex.richDoc.model.InfoMessage;
import org.jallerex.richDoc.model.InlineFill;
import org.jallerex.richDoc.model.InlineFillType;
import org.jallerex.richDoc.model.List;
import org.jallerex.richDoc.model.ListItem;
import org.jallerex.richDoc.model.Page;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.richDoc.model.ParagraphFragment;
import org.jallerex.richDoc.model.PreserveIdTarget;
import org.jallerex.richDoc.model.Section;
import org.jallerex.richDoc.model.Sideways;
import org.jallerex.richDoc.model.Space;
import org.jallerex.richDoc.model.StyleElement;
import org.jallerex.richDoc.model.Table;
import org.jallerex.richDoc.model.TableBorder;
import org.jallerex.richDoc.model.TableBorders;
import org.jallerex.richDoc.model.Theorem;
import org.jallerex.richDoc.model.TocPage;
import org.jallerex.richDoc.model.UriRef;
import org.jallerex.richDoc.model.Word;
import org.jallerex.richDoc.model.latex.LatexMacroManager;
import org.jallerex.richDoc.style.MutableStyle;
import org.jallerex.richDoc.style.MutableStyles;
import org.jallerex.richDoc.style.Style;
import org.jallerex.richDoc.style.StyleFile;
import org.jallerex.richDoc.style.StyleValue;
import org.jallerex.richDoc.style.Styles;
import org.jallerex.utils.geom.geom2d.IntPoint;
import org.jallerex.utils.gui.error.Severity;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.lang.ClassUtils;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.lang.IntRange;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.lang.RomanEncoder;
import org.jallerex.utils.lang.Runnable;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.logging.LoggerUtils;

public class LatexDocumentParser {
	
	/* --------------------------------------- MACRO EXPANSION/TOKENS --- */
	public static final String EXTRA_MACROS = IOUtils.loadTextFileUnchecked(new InputStreamReader(ResourceManager.getInputStream("extraMacros.tex", LatexDocumentParser.class), StringUtils.UTF8));
	/**
	 * Checked by reference in the constructor: passing this constant turns the extra macro
	 * definitions off, while passing null makes the constructor use EXTRA_MACROS instead.
	 */
	private static final String NO_EXTRA_MACROS = "";
	
	/**
	 * Root macro processor over the whole input. Every parse method pulls its next token from it
	 * or from a sub-processor chained to it, and it is closed once body parsing ends or the
	 * preamble fails.
	 */
	protected RootMacroProcessor expander; // root macro processor
	/**
	 * Shared catalogue that tells which category a macro name belongs to (greek letters,
	 * operators, symbols, accents, compound operators) and what base name or text it maps to.
	 */
	private LatexMacroManager mgr = LatexMacroManager.getInstance();
	
	/** constructed document */
	private Document doc;
	
	/** stack of currently active non-style elements. Key=section level (e.g. 0->section, 1->subsection), value=instance of object */
	protected TreeMap<Integer, ICompoundContentElement> objectsStack = new TreeMap<Integer, ICompoundContentElement>();
	
	/** currently parsed token */
	protected Token token;
	
	/** section levels + start macro names */
	protected String[] sectionNames = new String[] {"part", "chapter", "section", "subsection", "subsubsection"};
	/**
	 * Set view of sectionNames used by isSectionBoundary. A name's position in sectionNames is its
	 * level in the objects stack, so part is 0, chapter 1, section 2, subsection 3 and
	 * subsubsection 4.
	 */
	private HashSet sectionNamesSet = CollectionUtils.constructHashSet(sectionNames);
	
	/* ---------------------------------------------- AUXILIARY STATE --- */
	/** current paragraph */
	private Paragraph currentParagraph;
	
	/** root page (top level document object) */
	protected Section rootPage;
	
	/**
	 * stack of current text styles 
	 * - top element (style fragment) is current text style (text accumulated into paragraph will be put under it)
	 */
	private Stack<IStyleElement> groupFragmentStack = createGroupFragmentStack();
	
	/** context for current group */
	private Stack<Hashtable<String, Object>> groupContextStack = new Stack<Hashtable<String, Object>>();
	
	/* ------------------------------------ PROCESSING OPTIONS/STATE --- */
	/* warnings */
	private HashSet<String> unknownMacros = new HashSet<String>();
	/**
	 * Each of these sets holds names already printed to the console, so a repeated unknown name is
	 * printed once; the warning inside the document is still added at every occurrence.
	 */
	private HashSet<String> unknownEnvironments = new HashSet<String>();
	private HashSet<String> unknownMathMacros = new HashSet<String>();
	private HashSet<String> unknownMathEnvironments = new HashSet<String>();

	/* labels */
	private Hashtable<String,String> userIdToSystemId = new Hashtable<String,String>();
	/**
	 * Filled by setId with each labelled element under its generated id; resolveHyperlinkTargets
	 * uses it to swap the placeholder targets left by \ref and \eqref for real elements.
	 */
	private Hashtable<String,IContentElement> systemIdToTarget = new Hashtable<String,IContentElement>();
	/** defined labels */
	private HashSet<String> definedLabels = new HashSet<String>();
	/** user label to position */
	private Hashtable<String, String> userLabelToFilePosition = new Hashtable<String, String>();

	/* input/output */
	private File rootFile;
	/**
	 * Optional second sink for console messages, set through setLogFile before parsing.
	 */
	private PrintWriter logFile;
	/**
	 * Style set from the default "display" chain; table code looks up border styles such as
	 * "tableBorder#empty", "tableBorder#dash" and "tableBorder#double" in it.
	 */
	private Styles styles;
	
	/**
	 * Returns the generated id for a user label, creating and remembering a fresh unique token the
	 * first time, so a \ref seen before its \label and the later \label end up with the same id.
	 */
	protected String getIdForLabel(String userLabel){
		String id = userIdToSystemId.get(userLabel);
		if (id == null) {
			id = StringUtils.createUniqueToken();
			userIdToSystemId.put(userLabel, id);
		}
		return id;
	}
	/**
	 * The bottom null slot stands for the outermost group; getStyleParent skips null slots and
	 * falls back to the paragraph, so text outside any style switch has the paragraph as its style
	 * parent.
	 */
	private Stack<IStyleElement> createGroupFragmentStack(){
		Stack<IStyleElement> stack = new Stack<IStyleElement>();
		stack.push(null);
		return stack;
	}

	public void setLogFile(PrintWriter logFile) {
		this.logFile = logFile;
	}
	
	public LatexDocumentParser(File rootFile, String customDefs) throws IOException{
		this(rootFile, customDefs, null);
	}
	
	public LatexDocumentParser(File rootFile) throws IOException{
		this(rootFile, null, null);
	}
	
	public LatexDocumentParser(File rootFile, Reader reader) throws IOException{
		this(rootFile, null, reader);
	}
	
	
	/**
	 * Sets up the token source and an empty document whose root section is the fallback container.
	 * The first token is read here, and that is where parseFragment and parseFragmentAsPara start
	 * parsing.
	 */
	public LatexDocumentParser(File rootFile, String customDefs, Reader reader) throws IOException{
		this.rootFile = rootFile;
		
		String extraMacros = "";
		// The NO_EXTRA_MACROS constant gives no extra macros, null or an empty text is replaced by
		// EXTRA_MACROS, and any other text is used as given. Example: new
		// LatexDocumentParser(file) passes null, so the bundled extraMacros.tex definitions are
		// loaded.
		if (customDefs != NO_EXTRA_MACROS){
			if (customDefs == null || customDefs.length() == 0){
				customDefs = EXTRA_MACROS;
			}
			if (customDefs != null){
				extraMacros += customDefs;
			}
		}
		
		// Files are decoded as windows-1250; when a Reader is given, as parseFragmentAsPara does
		// for string input, it is handed over together with the file, which may then be null.
		expander = new RootMacroProcessor(rootFile, Charset.forName("windows-1250"), extraMacros, reader, false);
		doc = new Document();
		// English unless a babel package line with the czech option in the preamble switches the
		// locale.
		doc.setLocale(Locale.ENGLISH);
		rootPage = Section.createNewSection();
		doc.addChild(rootPage, false);
		token = expander.getToken();
		
		// Root property table; groupContextStack must hold at least one table while parsing,
		// because getContext peeks at its top.
		groupContextStack.push(new Hashtable<String, Object>()); // initialize root group
		styles = RichView.getDefaultStyleChain().createStyles("display");
	}
	
	public Document parse() throws IOException{
		// Only a preamble failure closes the expander here; body parsing closes it in its own
		// finally block, so the processor is closed on both paths.
		try {
			parsePreamble();
		} catch (Throwable e) {
			expander.close();
			throw e;
		}
		// Body parsing has to finish before the following steps, since they read the labels,
		// cites, theorem declarations, definitions and counters gathered while parsing.
		parseBody();
		reportUndefinedReferences();
		doc.invalidateLocaleCache();
		if (needsDocumentStyle()){
			createDocumentStyle();
		}
		
		// Index entries collected from \index and the \enti family are post-processed before
		// numbering runs.
		doc.getExternals().setUserIndex(new UserIndexFix(doc).fixIndex());
		
		doc.updateNumbers();
		
		// The preamble \title is used as the root section title only when the document carries no
		// title markup of its own.
		if (doc.getTitleMarkup() == null && title != null){
			doc.getRootSection().setExplicitTitle(title.getAsMarkup(false));
		}
		
		// Runs last, after every \label in the body has been registered through setId.
		resolveHyperlinkTargets();
		return doc;
	}
	private void resolveHyperlinkTargets(){
		// Links from \ref and \eqref point at a PreserveIdTarget holding a generated id; each one
		// whose id was registered by setId is redirected to the labelled element, and unknown ids
		// keep the placeholder target.
		for (IStyleElement element : doc.getRootSection().getStyleElements()){
			if (element instanceof HyperLink){
				HyperLink link = (HyperLink)element;
				if (link.getTarget() instanceof PreserveIdTarget){
					IContentElement target = systemIdToTarget.get(((PreserveIdTarget)link.getTarget()).getID());
					if (target != null){
						link.setTarget(target);
					}
				}
			}
		}
		// Second pass: every paragraph in the tree refreshes its hyperlinks once all targets are
		// final.
		for (IContentElement element : doc.getRootSection().getChildrenClosure(false)){
			if (element instanceof Paragraph){
				((Paragraph)element).updateHyperlinks();
			}
		}
	}
	
	private void reportUndefinedReferences() {
		// userIdToSystemId also gains entries from \ref and \eqref, so a label that was referenced
		// but never passed to setId is printed to stderr here; nothing is added to the document.
		for (String label : userIdToSystemId.keySet()){
			if (!definedLabels.contains(label)){
				System.err.println("Undefined label: "+label);
			}
		}
	}
	
	private boolean needsDocumentStyle(){
		// A separate document style file is built only for a \def\chaptername, user-declared
		// theorems or \dominitoc.
		return getUserChapterName() != null || !expander.getUserTheorems().isEmpty() || doMinitoc;
	}
	
	private String getUserChapterName(){
		return defValues.get("\\chaptername");
	}
	
	private void createDocumentStyle(){
		// The new style set takes the name of the default styles for the document class, and only
		// changed values go into it: the chapter name, one style per user theorem and the minitoc
		// settings.
		Styles defStyles = DocumentBuildContext.createDefaultDocumentStyleFileChain().createStyles(doc.getDocumentClass().toString());
		StyleFile file = new StyleFile();
		MutableStyles styles = new MutableStyles(defStyles.getName(), null);
		file.putStyles(styles);
		if (getUserChapterName() != null){
			createUserChapterNameStyle(defStyles, styles);
		}
		for (AbstractMacroProcessor.Theorem theorem : expander.getUserTheorems()){
			processUserTheorem(theorem, styles);
		}
		if (doMinitoc){
			createMinitocStyle(defStyles, styles);
		}
		
		doc.setDocumentStyles(file);
	}
	private void createMinitocStyle(Styles defStyles, MutableStyles styles) {
		// Reuses the chapter-boundary style if createUserChapterNameStyle already made one, so the
		// chapter name and the minitoc values end up in the same style.
		String key = getSectionBoundaryKey("chapter");
		MutableStyle style = styles.get(key);
		if (style == null){
			style = new MutableStyle(key);
			styles.put(key, style);
		}
		// Title from \def\mtctitle and depth from \setcounter{minitocdepth}; either one is left
		// out when not given.
		if (defValues.get("\\mtctitle") != null){
			style.putValue("minitocTitle", defValues.get("\\mtctitle"));
		}
		if (counterValues.get("minitocdepth") != null){
			style.putValue("minitocDepth", counterValues.get("minitocdepth"));
		}
	}
	private void processUserTheorem(AbstractMacroProcessor.Theorem theorem, MutableStyles styles) {
		MutableStyle style = new MutableStyle("theorem#"+ theorem.getName());
		style.putValue("name", theorem.getTitle());
		int scope;
		// Theorems numbered within chapters get scope 1 and all others scope 2. Example: scope 2
		// gives the prefix "{name} {0}.{1}.{*}" under a style named "theorem#" plus the theorem
		// name.
		if (theorem.getScope().equals("chapter")){
			scope = 1;
		} else {
			scope = 2;
		}
		style.putValue("titlePrefix", "{name} "+scopeString(scope)+"{*}");
		style.putValue("scope", scope);
		
		styles.put(style.getName(), style);
	}
	private String scopeString(int scope){
		switch (scope){
		case 1:
			return "{0}.";
		case 2:
			return "{0}.{1}.";
		}
		// Only scopes 1 and 2 have a prefix; processUserTheorem never passes another value.
		throw new IllegalArgumentException();
	}
	private void createUserChapterNameStyle(Styles defStyles, MutableStyles styles) {
		String key = getSectionBoundaryKey("chapter");
		// Unlike createMinitocStyle this puts a new style under the key, so it has to run before
		// createMinitocStyle, which is the order createDocumentStyle uses.
		MutableStyle style = new MutableStyle(key);
		style.putValue("name", getUserChapterName());
		styles.put(key, style);
	}
	private String getSectionBoundaryKey(String boundaryName) {
		return "section."+"section";
	}
	
	/**
	 * Parses the body from the token read in the constructor without reading a preamble, and skips
	 * the post-processing that parse() does.
	 */
	public Document parseFragment() throws IOException{
		parseBody();
		return doc;
	}
	
	private void parseBody() throws IOException {
		// Closes the root expander even when parsing throws, so nothing may read from it
		// afterwards.
		try {
			parseBody(expander);
		} finally {
			expander.close();
		}
	}
	
	/**
	 * Parse document body.
	 */
	private void parseBody(MacroProcessor expander) throws IOException{
		// Stops at \end{document} or at end of input; the \end{document} token itself stays in
		// token unconsumed.
		while (token != null && !(token instanceof MacroToken && ((MacroToken)token).isEnvEnd() && ("document".equals(((MacroToken)token).getEnvName())))){
			parseBodyItem(expander);
		}
	}
	
	private void parseBodyItem() throws IOException {
		parseBodyItem(this.expander);
	}

	/** 
	 * Test group context property.
	 * @param propertyName name of the required property
	 * @return true if the nearest value of the property is TRUE
	 */
	private boolean hasProperty(String propertyName){
		// Searches from the innermost group outwards and the first table holding the property
		// decides, so an inner FALSE hides an outer TRUE; any value other than Boolean.TRUE counts
		// as false.
		for (int i=groupContextStack.size()-1; i >= 0; i--){
			Hashtable<String, Object> table = groupContextStack.get(i);
			Object value = table.get(propertyName);
			if (value != null){
				return value.equals(Boolean.TRUE);
			}
		}
		return false;
	}/** 
	 * Get group context property.
	 * @param propertyName name of the required property
	 * @param def default value
	 * @return property value
	 */
	private <T> T getProperty(String propertyName, T def){
		for (int i=groupContextStack.size()-1; i >= 0; i--){
			Hashtable<String, Object> table = groupContextStack.get(i);
			T value = (T)table.get(propertyName);
			if (value != null){
				return value;
			}
		}
		return def;
	}
	
	private Hashtable<String, Object> getContext(){
		// Values put here belong to the innermost group and vanish when closeGroup pops it.
		return groupContextStack.peek();
	}
	
	protected void parseBodyItem(MacroProcessor expander) throws IOException {
		// Each branch leaves token on the last token it consumed, and the shared getToken at the
		// end moves past it; for an environment that last token is its \end, which is skipped
		// here.
		if (token instanceof WordToken){
			appendWord(((WordToken)token).getText());
		} 
		else if (token instanceof SpaceToken){
			parseSpace();
		} 
		else if (token instanceof SpecialCharacterToken){
			SpecialCharacterToken special = (SpecialCharacterToken)token;
			// A single $ opens inline math and $$ opens unnumbered displayed math; the opening
			// token is the MathParser's stop token, so parsing ends at the matching closer.
			if (special.getName().equals("$") || special.getName().equals("$$")){
				MathParser parser = new MathParser(special);
				if (special.getName().equals("$")){
					parser.parseInlineMath(expander);
				} else {
					parser.parseDisplayedMath(expander, false);
				}
			} else {
				parseSpecialCharacter((SpecialCharacterToken)token, expander);
			}
		} 
		else if (token instanceof ParaToken){
			// A paragraph token only drops the current paragraph; the next text creates a new one
			// lazily.
			resetCurrentParagraph();
		}		
		else if (isSectionBoundary(token)){
			parseSectionBoundary(expander);
		}
		else if (token instanceof BeginGroupToken){
			openGroup();
		} else if (token instanceof EndGroupToken){
			// An unmatched closing brace is reported once the fragment stack is empty instead of
			// popping further.
			if (groupFragmentStack.isEmpty()){
				reportError("empty group stack", expander);
			} else {
				closeGroup(expander);
			}
		} 
		else if (token instanceof MacroToken){
			if (((MacroToken)token).isEnvStart()){
				parseEnvironment(expander);
			} else if (((MacroToken)token).isEnvEnd()){
				// A stray \end outside its environment only adds a warning and is then skipped.
				reportWarning("unexpected end of environment " + ((MacroToken)token).getEnvName(), expander);
			} else {
				parseMacro(expander);
				// parseMacro advances token itself, so the shared getToken below must not run
				// again.
				return;
			}
		}  else if (token instanceof VerbatimToken && ((VerbatimToken)token).getName().equals("verbatim")){
			parseVerbatim();
		} else if (token instanceof VerbToken) {
			parseVerb();
		}
		token = expander.getToken();
	}


	private void closeGroup(MacroProcessor expander) {
		// openGroup and closeGroup push and pop both stacks together, so their sizes stay equal;
		// closing with either one empty only reports an error.
		if (groupContextStack.isEmpty() || groupFragmentStack.isEmpty()){
			reportError("there is no group to be closed", expander);
		} else {
			groupFragmentStack.pop();
			groupContextStack.pop();
		}
	}

	private void openGroup() {
		// A new group starts with a null style slot, so it inherits the enclosing style until a
		// switch such as \bf replaces the slot.
		groupFragmentStack.push(null);
		groupContextStack.push(new Hashtable<String, Object>());
	}
	
	private void reportUnknown(String title, String name, HashSet<String> set, MacroProcessor expander) {
		// The console line carries the input position and is printed only the first time a name
		// enters set; the warning inside the current paragraph is added every time.
		String message = expander.getPosition() + ": unknown "+title+" "+name;
		if (!set.contains(name)){
			println(message, true);
			set.add(name);
		}
		
		Paragraph para = getParagraph();
		if (para != null){
			getParagraph().addChild(new InfoMessage(Severity.WARNING, message));
		}
	}
	
	private void reportError(String message, MacroProcessor expander) {
		// Errors and warnings also go into the document as InfoMessage children of the current
		// paragraph, which getParagraph creates if needed.
		getParagraph().addChild(new InfoMessage(Severity.ERROR, message));
		println(expander.getPosition()+": "+message, true);
	}
	private void reportWarning(String message, MacroProcessor expander) {
		getParagraph().addChild(new InfoMessage(Severity.WARNING, message));
		println(expander.getPosition()+": warning: "+message, false);
	}
	private void reportUnknown(RowBase row, String title, Set<String> set, String name, MacroProcessor expander) {
		String message = "unknown "+title+" "+name;
		if (!set.contains(name)){
			println(expander.getPosition()+": "+message, false);
			set.add(name);
		}
		// Math rows hold math boxes, so the warning is wrapped in an empty ParaBox added to the
		// row.
		ParaBox box = ParaBox.createEmpty(false);
		box.addChild(new InfoMessage(Severity.WARNING, message));
		row.addChild(box);
	}
	private void reportWarning(RowBase row, String message, MacroProcessor expander) {
		ParaBox box = ParaBox.createEmpty(false);
		box.addChild(new InfoMessage(Severity.WARNING, message));
		row.addChild(box);
		println(expander.getPosition()+": warning: "+message, false);
	}

	protected void println(String message, boolean error) {
		// Messages go to stderr and, when a log file was set, to it as well.
		System.err.println(message);
		if (logFile != null){
			logFile.println(message);
		}
	}
	
	/************************************************* MATH PARSING ***/
	private static final SpecialCharacterToken COL_SEP = new SpecialCharacterToken("&");
	private static final MacroToken ALT_ROW_SEP = new MacroToken("cr");
	private static final SpecialCharacterToken ROW_SEP = new SpecialCharacterToken("\\\\");
	private static final MacroToken NONUMBER = new MacroToken("nonumber");
	
	public static class Consts {
		private static final String[] FENCE_START = new String[]{"(", "[", "{", "|"};
		private static final String[] FENCE_END = new String[]{")", "]", "}"};
		private static final HashSet<String> UNITS = CollectionUtils.constructHashSet(new String[]{"unitlength"});
		private static final HashSet<String> MACRO_FENCES_START = CollectionUtils.constructHashSet(new String[]{"langle", "lfloor", "lceil"});
		private static final HashSet<String> MACRO_FENCES_END = CollectionUtils.constructHashSet(new String[]{"rangle", "rfloor", "rceil"});
		private static final HashSet<String> OPERATORS = CollectionUtils.constructHashSet(new String[]{"=", "<", ">", "+", "-", "/"});
		public static final HashSet<String> PUNCT = CollectionUtils.constructHashSet(new String[]{";", ",", ".", ":", "!", "?", "*"});
		public static final HashSet<String> SYMBOL_PUNCT = CollectionUtils.constructHashSet(new String[]{"'", "!", "?"});
		public static final HashSet<String> FONT_STYLE_MARKS = CollectionUtils.constructHashSet(new String[]{"rm", "bf"});
		/**
		 * Maps text-style macros that take an argument to the paragraph fragment tag they create
		 * in text mode; in math mode their names act as style properties.
		 */
		public static final Hashtable<String, String> DECL_STYLE_MACROS = CollectionUtils.constructHashtable(
				new String[]{"textrm", "textsf", "textbf", "textit", "texttt", "underline"}, 
				new String[]{"rm",     "sf"    , "b"     , "i"     , "code"    , "u"       });
		public static final HashSet<String> MATH_STYLE_MACROS = CollectionUtils.constructHashSet(new String[]{"mathrm", "mathbf", "textrm", "mathtt", "mathsf", "mathbb", "boldsymbol"});
		/**
		 * Matrix environments mapped to fence text: a zero-length value means no fence, one
		 * character is the opening fence, and two characters are start and end. Example: "cases"
		 * gives "{." so the fence opens with a brace and ends with ".".
		 */
		public static final Hashtable<String, String> MATRIX_ENVIRONMENTS = CollectionUtils.constructHashtable(
				new String[]{"array", "matrix", "split", "cases", "aligned", "gathered", "pmatrix", "bmatrix", "Bmatrix", "vmatrix", "Vmatrix"}, 
				new String[]{""     , ""      , ""     , "{."  , ""       , ""          , "("       , "["       , "{"       , "|"        , "||"});
		/**
		 * Each value is an optional leading "-" for a negative space, an optional leading digit
		 * repeat count, then a HSpace.NamedSpace name. Example: "2quad" becomes two quads and
		 * "-med" one negative medium space.
		 */
		private static final Hashtable<String, String> HSPACE_MACROS = CollectionUtils.constructHashtable(
				new String[]{"thinspace", "medspace", "thickspace", "negthinspace", "quad", "qquad"}, 
				new String[]{"thin"     , "med"     , "thick"     , "-med"        , "quad", "2quad"}   
		);
		/**
		 * Special-character spacing commands mapped to the same encoded space names as
		 * HSPACE_MACROS.
		 */
		public static final Hashtable<String, String> HSPACE_CHARS = CollectionUtils.constructHashtable(
				new String[]{"\\,", "\\:", "\\;", "\\!"}, 
				new String[]{"thin", "med", "thick", "-med"}
		);
		public static final HashSet<String> TEX_FRAC_MACROS = CollectionUtils.constructHashSet(new String[]{"over", "atop", "choose"});
		
	}
	
	/**
	 * Print macro declarations for the accent macros.
	 */
	public static void main(String[] args){
		// Writes one XML macro element per accent name to standard output.
		for (String name : new String[]{"dot", "ddot", "hat", "tilde", "bar", "vec", "overline", "acute"}){
			System.out.println("\t\t<macro name=\""+name+"\" />");
		}
	}
	
	/**
	 * Font-size factor 0.7 marks script-size boxes; hasScriptSize and flattenScriptStyle compare
	 * against this same value.
	 */
	private static final StyleValue SCRIPT_STYLE = new StyleValue("fontSize", 0.7f, true); 

	/**
	 * One instance per formula or math environment. The constructor pushes a group that the
	 * formula entry methods pop in finally, and all math items share the outer parser's token
	 * field.
	 */
	private class MathParser { // auxiliary math parser object
		/**
		 * Token that ends the formula: the opening $ or $$ itself, or the \end token of the math
		 * environment.
		 */
		private Token mathStopToken;
		/**
		 * Elements mapped to index entry arrays, which applyIndexes puts on the sibling after each
		 * element.
		 */
		private Hashtable<IContentElement, String[][]> indexes = new Hashtable<IContentElement, String[][]>();
		/**
		 * Size level from a pending \big, \Big, \bigg or \Bigg (1 to 4); the next fence delimiter
		 * or operator takes it and resets it to 0.
		 */
		private int parentSize;

		public MathParser(Token mathStopToken){
			this.mathStopToken = mathStopToken;
			// The group pushed here is popped in the finally blocks of parseInlineMath,
			// parseDisplayedMath, parseAlign and parseEqnarray.
			groupContextStack.push(new Hashtable<String, Object>());
		}
		
		/**
		 * Reads past the opening $, then attaches the InlineMath to the current paragraph before
		 * parsing, so parseMathNewline can find that paragraph through the row's parents.
		 */
		private void parseInlineMath(MacroProcessor expander) throws IOException{
			try {
				token = expander.getToken();
				InlineMath math = new InlineMath();
				Row row = new Row();
				math.addChild(row);
				// No paragraph fallback: the formula gets the innermost group style or null.
				math.setStyleParent(getStyleParent(false), true);
				getParagraph().addChild(math);
				parseMathRow(row, expander);
				mathPostProcess(row);
			} finally {
				groupContextStack.pop();
			}
		}
		
		/**
		 * Parse ( ) and [ ] and { } into fences.
		 * @param element root of parse tree
		 */
		private void packFences(IContentElement element) {
			// Rows are packed first, then every compound child is visited, so fences in nested
			// rows, including rows of newly built fences, are packed too.
			if (element instanceof Row){
				packFences((Row)element);
			}
			if (element instanceof ICompoundContentElement){
				for (IContentElement c : (ICompoundContentElement<IContentElement>)element){
					packFences(c);
				}
			}
		}

		/**
		 * Parse ( ) and [ ] and { } into fences.
		 * @param row row to process
		 */
		private void packFences(Row row) {
			// parse "|" "|"
			for (int i=0; i<row.getChildCount()-1; i++){
				// Two adjacent lone "|" openers merge into one "||" opener. Example: children [|,
				// |, x] become [||, x].
				IMathBox c1 = row.getChild(i);
				if (isPipe(c1)){
					if (isPipe(row.getChild(i+1))) {
						((FenceBox)c1).setStart("||");
						row.removeChild(i+1);
					}
				}
			}
			
			// For each closer the nearest compatible opener to its left is searched, and
			// everything between moves into a new two-sided FenceBox that replaces the pair.
			// Example: [(, a, +, b, )] becomes one FenceBox "(" ")" around a row [a, +, b]; an
			// opener with no compatible closer stays single-sided.
			for (int i=0; i < row.getChildCount(); i++){
				if (isFenceDelimiter(row.getChild(i), false)){
					for (int j=i-1; j >= 0; j--){
						if (isFenceDelimiter(row.getChild(j), true)){
							if (isCompatible((FenceBox)row.getChild(j), (FenceBox)row.getChild(i))){
								FenceBox fenceStart = (FenceBox)row.getChild(j); 
								FenceBox newBox = new FenceBox(fenceStart.getStart(), getFenceEnd((FenceBox)row.getChild(i))); 
								Integer oldSize = fenceStart.getSize();
								// The new fence takes the opener's size, or 0 when none was set.
								newBox.setSize(oldSize!=null?oldSize:0);
								
								IMathBox[] list = new IMathBox[i - j - 1];
								for (int k=j+1; k < i; k++){
									list[k - j - 1] = row.getChild(k);
								}
								row.removeChildren(j, i + 1);
								Row newRow = new Row();
								newRow.addChildren(list, 0);
								newBox.addChild(newRow);
								
								row.addChild(j, newBox);
								// After the loop increment, scanning resumes just after the new
								// fence box.
								i = j; // continue at next element
								break;
							}
						}
					}
				}
			}
		}
		/**
		 * A lone pipe is stored as an opener with no end.
		 */
		private boolean isPipe(IMathBox child) {
			if (!(child instanceof FenceBox)) return false;
			FenceBox box = (FenceBox)child;
			return "|".equals(box.getStart()) && box.getEnd() == null;
		}

		/**
		 * The closer text must equal the default end that FenceBox.DEFAULT_FENCE_ENDS gives for
		 * the opener, so "(" pairs with ")" but not with "]".
		 */
		private boolean isCompatible(FenceBox left, FenceBox right){
			String start = left.getStart();
			String end = getFenceEnd(right);
			return end != null && start != null && end.equals(FenceBox.DEFAULT_FENCE_ENDS.get(start));
		}
		
		/**
		 * Pipes carry their text in start, so start stands in as the end for them.
		 */
		private String getFenceEnd(FenceBox right){
			return right.getEnd() != null ? right.getEnd() : right.getStart();
		}
		
		private boolean isFenceDelimiter(IMathBox child, boolean start) {
			if (!(child instanceof FenceBox)) return false;
			FenceBox box = (FenceBox)child;
			// Matches only empty single-sided boxes on the requested side; a "|" opener matches on
			// both sides, so in |x| the second pipe closes the first.
			return (box.getStart() == null) != (box.getEnd() == null) && (start == (box.getStart() != null) || "|".equals(box.getStart())) && box.getChildCount() == 0;
		}

		private void mathPostProcess(IContentElement element) {
			// Order matters: indexes, then fences, then script-size flattening and word joining,
			// so joining sees the final row structure.
			applyIndexes();
			packFences(element);
			flattenScriptStyle(element, false);
			joinAdjacentWords(element);
		}

		private void joinAdjacentWords(IContentElement element) {
			if (element instanceof Row){
				Row row = (Row)element;
				// Joins consecutive MathWords that isEquivalent accepts; after a merge i steps
				// back so the merged word is tried against the next one too. Example: three
				// accepted words "a", "b", "c" become one word "abc".
				for (int i=0; i < row.getChildCount()-1; i++){
					if (row.getChild(i) instanceof MathWord && row.getChild(i+1) instanceof MathWord){
						MathWord w1, w2;
						if ((w1 = (MathWord)row.getChild(i)).isEquivalent((w2 = (MathWord)row.getChild(i+1)))){
							w1.setText(w1.getText() + w2.getText());
							w2.remove();
							i--; // attempt again to join
						}
					}
				}
			} else if (element instanceof ICompoundContentElement){
				ICompoundContentElement<?> comp = (ICompoundContentElement<?>)element;
				for (IContentElement c : comp){
					joinAdjacentWords(c);
				}
			}
		}
		
		/** remove parent style if the fragment has font size */
		private void flattenScriptStyle(IContentElement element, boolean scriptStyle){
			// A script-size box inside an ancestor that already has script size loses its own
			// fontSize value, so in a nested chain the size is set only on the outermost
			// script-size box.
			boolean thisScriptStyle = hasScriptSize(element);
			if (thisScriptStyle && scriptStyle){
				ContentElement.setCustomStyleValue(element, new StyleValue("fontSize", null));
			}
			if (element instanceof ICompoundContentElement){
				for (IContentElement c : (ICompoundContentElement<IContentElement>)element){
					flattenScriptStyle(c, thisScriptStyle || scriptStyle);
				}
			}
		}
		private boolean hasScriptSize(IContentElement box) {
			// Exact float comparison with 0.7f, matching the value SCRIPT_STYLE sets.
			return ContentElement.getCustomStyleValue(box, "fontSize", 0f) == 0.7f;
		}
		private void applyIndexes(){
			// Each keyed element's entries go to the sibling right after it in its parent.
			for (IContentElement element : indexes.keySet()){
				ICompoundContentElement parent = element.getContentParent();
				int index = parent.indexOf(element);
				if (index < parent.getChildCount()){
					index++;
				} 

				parent.getChild(index).setIndexEntries(new IndexEntry(indexes.get(element)));
			}
		}
		
		/**
		 * Ends the current paragraph and adds the displayed formula as a block of the top
		 * container.
		 */
		private void parseDisplayedMath(MacroProcessor expander, boolean numbered) throws IOException{
			try {
				token = expander.getToken();
				
				DisplayedMath dispMath = new DisplayedMath(numbered); 
				Row row = new DisplayedMathRow(true);
				dispMath.addChild(row);
				resetCurrentParagraph();
				topElement().addChild(dispMath, false);
	
				parseMathRow(row, expander);
				mathPostProcess(row);
			} finally {
				groupContextStack.pop();
			}
		}
		
		/**
		 * In align the & tokens alternate between a Tab alignment point and a Glue gap; in alignat
		 * every & is a Tab. Example: "a &= b & c &= d" gives Tab, Glue, Tab. Starred forms are
		 * unnumbered, and numbering is per row.
		 */
		private void parseAlign(MacroProcessor processor, MacroToken start) throws IOException {
			token = processor.getToken();
			boolean numbered = !start.isAlt();
			boolean alignat = start.getEnvName().equals("alignat");
			DisplayedMath dispMath = new DisplayedMath(numbered); 
			dispMath.setNumberPerRow(true);
			RowBase base = new DisplayedMathRow(true);
			RowBase row = base;
			// row follows where items currently go (a TeX \over switches it to a denominator),
			// while mainRow stays the display row that receives tabs and post-processing.
			RowBase mainRow = base;
			dispMath.addChild(base);
			resetCurrentParagraph();
			topElement().addChild(dispMath, false);
			boolean tab = true;
			groupContextStack.push(new Hashtable<String, Object>());
			try {
				while (token != null && !token.equals(mathStopToken) ){
					if (token.equals(COL_SEP)){
						mainRow.addChild(tab ? new Tab() : new Glue(), false);
						if (!alignat){
							tab = !tab;
						}
						token = processor.getToken();
					} else if (token.equals(ROW_SEP)){
						mathPostProcess(mainRow);
						// \\ closes the row, post-processes it and starts a new numbered row; the
						// tab alternation restarts.
						mainRow = row = new DisplayedMathRow(true);
						dispMath.addChild(row, false);
						tab = true;
						token = processor.getToken();
					}  else if (token.equals(NONUMBER)){
						((DisplayedMathRow)dispMath.getChild(dispMath.getChildCount()-1)).setHasNumber(false, false);
						token = processor.getToken();
					} else if (MacroToken.isMacro(token, "intertext")){
						ParaBox box = ParaBox.createEmpty();
						parseParagraph(box, ((MacroToken)token).getMandatory(0), "intertext", processor);
						// Inserted before the last row, between the row finished by the preceding
						// \\ and the one being built.
						dispMath.addChild(dispMath.getChildCount()-1, box, false);
						token = processor.getToken();
					} else {
						row = parseMathItem(row, processor);
					}
				}
				// The last row is post-processed here, since no \\ follows it.
				mathPostProcess(mainRow); // make fences work
			} finally {
				// Two pops: one for the group pushed above and one for the group pushed by the
				// MathParser constructor.
				groupContextStack.pop();
				groupContextStack.pop();
			}
		}
		/**
		 * Works like parseAlign, except only the first & of a row becomes a right-aligned Tab and
		 * later ones are dropped. Example: "a &=& b" yields a single Tab before "=".
		 */
		private void parseEqnarray(MacroProcessor processor, MacroToken start) throws IOException {
			token = processor.getToken();
			boolean numbered = !start.isAlt();
			DisplayedMath dispMath = new DisplayedMath(numbered); 
			dispMath.setNumberPerRow(!start.isAlt());
			RowBase base = new DisplayedMathRow(true);
			RowBase row = base;
			RowBase mainRow = base;
			dispMath.addChild(base);
			resetCurrentParagraph();
			topElement().addChild(dispMath, false);
			
			boolean firstTab = true;
			groupContextStack.push(new Hashtable<String, Object>());
			try {
				while (token != null && !token.equals(mathStopToken) ){
					if (token.equals(COL_SEP)){
						if (firstTab){
							mainRow.addChild(new Tab(HorizontalAlignment.right), false);
							firstTab = false;
						}
						
						token = processor.getToken();
					} else if (token.equals(ROW_SEP)){
						
						mathPostProcess(mainRow);
						mainRow = row = new DisplayedMathRow(true);
						dispMath.addChild(row, false);
						firstTab = true;
						token = processor.getToken();
					}  else if (token.equals(NONUMBER)){
						((DisplayedMathRow)dispMath.getChild(dispMath.getChildCount()-1)).setHasNumber(false, false);
						token = processor.getToken();
					} else {
						row = parseMathItem(row, processor);
					}
				}
				mathPostProcess(mainRow);
			} finally {
				groupContextStack.pop();
				groupContextStack.pop();
			}
		}
		private void parseMathRow(RowBase row, MacroProcessor expander) throws IOException {
			// Declarations met inside the row, such as \rm, live in this group and end with the
			// row.
			groupContextStack.push(new Hashtable<String, Object>());
			try {
				while (token != null && !token.equals(mathStopToken)){
					row = parseMathItem(row, expander);
				}
			} finally {
				groupContextStack.pop();
			}
		}
		
		private RowBase parseMathItem(RowBase row, MacroProcessor expander) throws IOException {
			return parseMathItem(row, expander, null);
		}

		
		private void applyScriptStyle(IMathBox box){
			if (getProperty("scriptStyle", false) && !hasScriptSize(box)){
				ContentElement.setCustomStyleValue(box, SCRIPT_STYLE);
			}
		}
		

		/**
		 * Branches that return early have already moved token past what they used; all others fall
		 * through to the shared getToken at the end.
		 */
		private RowBase parseMathItem(RowBase row, MacroProcessor expander, Token stopToken) throws IOException {
			if (token instanceof BeginGroupToken){
				parseMathArg(row, expander);
				return row;
			} else if (token instanceof WordToken){
				parseMathText(row, expander, ((WordToken)token).getText());
			} else if (token instanceof SpecialCharacterToken){
				SpecialCharacterToken special = (SpecialCharacterToken)token;
				if (special.getName().equals("^")){
					// ^ and _ attach a script to the box before them; see parseScript.
					parseScript(row, ScriptBox.Part.sup, expander);
					return row;
				} else if (special.getName().equals("_")){
					parseScript(row, ScriptBox.Part.sub, expander);
					return row;
				} else if (Consts.HSPACE_CHARS.containsKey(special.getName())){
					parseHorizSpace(row, expander, Consts.HSPACE_CHARS.get(special.getName()));
					token = expander.getToken();
					return row;
				} else if (special.getName().equals("\\{") || special.getName().equals("\\}")){
					parseFenceDelimiter(row, special.getName().substring(1), special.getName().equals("\\{"), expander);
				} else if (special.getName().equals("\\%")){
					row.addChild(MathWord.createNew("mtext", "%"));
				} else if (special.getName().equals("\\ ")){
					row.addChild(MathWord.createNew("mtext", " "));
				} else if (special.getName().equals("\\_")){
					row.addChild(ParaBox.create("_"));
				} else if (special.getName().equals("\\/")){
					// skip
				} else {
					reportError("unsupported math item: "+special, expander);
				}
			} else if (token instanceof MacroToken){
				// parseMathMacro advances token itself and may return a different row to continue
				// in.
				return parseMathMacro(row, expander, stopToken);
			}
			
			token = expander.getToken();
			return row;
		}
		
		private void parseMathText(RowBase row, MacroProcessor expander, String text) {
			// Checked in order: operators, then brackets (not in typewriter text), punctuation,
			// symbol punctuation, else a word. "!" and "?" are in both punctuation sets, so the
			// first set wins and a SymbolBox is made only for "'".
			if (Consts.OPERATORS.contains(text)){
				row.addChild(applyStyles(createOperator(text)));
			} else if (!isCode() && (Arrays.asList(Consts.FENCE_START).contains(text) || Arrays.asList(Consts.FENCE_END).contains(text))){
				parseFenceDelimiter(row, text, Arrays.asList(Consts.FENCE_START).contains(text), expander);
			} else if (Consts.PUNCT.contains(text)){
				row.addChild(applyStyles(createOperator(text)));
			} else if (Consts.SYMBOL_PUNCT.contains(text)){
				row.addChild(applyStyles(SymbolBox.createNew(text)));
			} else {
				// The word tag comes from the innermost style properties with this priority:
				// boldsymbol, sans-serif, bf or textbf, mathbb, other bold, leading digit,
				// typewriter, roman, else "var". Example: "x" gives "var", "2" gives "num", and
				// under \mathrm "x" gives "mtext".
				String clazz = null;
				String tag;
				if (hasProperty("boldsymbol")){
					tag = "bvar";
				} else if (hasProperty("sf") || hasProperty("mathsf")){
					tag = "mathSf";
				} else if (hasProperty("bf") || hasProperty("textbf")){
					tag = "vec";
				} else if (hasProperty("mathbb")){
					tag = "textbb";
				} else if (isBold()) {
					tag = "vec";
				} else if (Character.isDigit(text.charAt(0)) && !isCode()){
					tag = "num";
				} else if (isCode()){
					tag = "mtext";
					clazz = "code";
				} else if (isRoman()){
					tag = "mtext";
				} else {
					tag = "var";
				}
				MathWord word = MathWord.createNew(tag, text);
				word.setClazz(clazz);
				row.addChild(applyStyles(word));
			}
		}

		/**
		 * Adds script size inside \scriptstyle and, for fractions and compound operators, the
		 * displayStyle setting of the enclosing group.
		 */
		private <T extends IMathBox> T applyStyles(T box) {
			applyScriptStyle(box);
			if (box instanceof FractionBox || box instanceof CompBox){
				updateDisplayedStyle(box);
			}
			return box;
			
		}
		
		
		/**
		 * A pending \big size goes to this operator and is then cleared.
		 */
		private OperatorBox createOperator(String text){
			OperatorBox box = OperatorBox.createNew(text);
			if (parentSize > 0){
				box.setSize(parentSize);
				parentSize = 0;
			}
			return box;
		}
		/**
		 * Creates a single-sided fence box that packFences later pairs up; a pending size is
		 * applied and then cleared.
		 */
		private void parseFenceDelimiter(RowBase row, String text, boolean open, MacroProcessor expander) {
			FenceBox box = new FenceBox(open ? text : null, !open ? text : null);
			if (parentSize != 0){
				box.setSize(parentSize);
			}
			row.addChild(box, false);
			parentSize = 0;
		}
		
		private RowBase parseMathMacro(RowBase row, MacroProcessor expander, Token stopToken) throws IOException{
			MacroToken macro = (MacroToken)token;
			int index;
			// \label in math: on a DisplayedMath it names the whole formula; in a display row it
			// names the row when numbering is per row, else the whole formula; in inline math it
			// is dropped.
			if (macro.getName().equals("label")){
				String userId = parseLabel(expander, macro);
				ICompoundContentElement math = getMathOrRow(row);
				if (math instanceof DisplayedMath){
					setId(userId, math);
				} else if (math instanceof DisplayedMathRow) {
					DisplayedMath dmath = (DisplayedMath)math.getContentParent(); 
					setId(userId, dmath.hasNumberPerRow() ? math : dmath);
				}
			} 
			else if (mgr.hasMacro(LatexMacroManager.Category.greekLowercase, macro.getName())){
				row.addChild(applyStyles(MathWord.createNew(isBold() ? "vec" : "var", mgr.getMacroText(LatexMacroManager.Category.greekLowercase, macro.getName()))));
			} 
			else if (mgr.hasMacro(LatexMacroManager.Category.greekUppercase, macro.getName())){
				row.addChild(applyStyles(MathWord.createNew(isBold() ? "vec" : "dim", mgr.getMacroText(LatexMacroManager.Category.greekUppercase, macro.getName()))));
			} 
			else if (macro.getName().equals("operatorname")){
				return parseComp(row, expander, stopToken, StringUtils.join(macro.getMandatory(0), ""));
			}
			else if (isCompToken(macro)){
				return parseComp(row, expander, stopToken, macro.getName());
			} 
			else if (mgr.hasMacro(LatexMacroManager.Category.mathOperators, macro.getName())){
				row.addChild(applyStyles(createOperator(mgr.getMacroBaseName(LatexMacroManager.Category.mathOperators, macro.getName()))));
			} 
			else if (mgr.getMacroBaseName(LatexMacroManager.Category.mathSymbols, macro.getName()) != null){
				row.addChild(applyStyles(SymbolBox.createNew(mgr.getMacroBaseName(LatexMacroManager.Category.mathSymbols, macro.getName()))));
			}
			else if (Arrays.<String>asList(PARENT_SIZE_MACROS).contains(macro.getName())){
				// Sizes are 1 for \big, 2 for \Big, 3 for \bigg and 4 for \Bigg; nothing is added
				// yet, the size waits for the next delimiter or operator.
				parentSize = Arrays.<String>asList(PARENT_SIZE_MACROS).indexOf(macro.getName()) + 1;
			}

			else if (macro.getName().equals("frac")){
				row.addChild(applyStyles(parseFrac(macro, expander)));
			} 
			else if (macro.getName().equals("overset") || macro.getName().equals("stackrel")){
				row.addChild(applyStyles(parseOverset(macro, expander)));
			} 
			else if (macro.getName().equals("sqrt")){
				row.addChild(applyStyles(parseSqrt(macro, expander)));
			} 
			else if (macro.getName().equals("cases")){
				// \cases{...} becomes a brace fence around an array; see parseCases.
				row.addChild(parseCases(row, macro.getMandatory(0), expander));
			}
			else if (macro.getName().equals("underbrace")){
				row.addChild(applyStyles(parseUnderbrace(macro, expander)));
				// parseUnderbrace already read the token after its argument to look for _, so the
				// shared getToken is skipped.
				return row;
			}
			
			else if (mgr.hasMacro(LatexMacroManager.Category.accents, macro.getName())){
				row.addChild(applyStyles(parseOverBox(macro, expander)));
			}
			else if (macro.getName().equals("not")){
				row.addChild(parseNotBox(macro, expander));
			}
					
			else if (macro.getName().equals("left")){
				// -1 means an unsized \left; the \bigl family passes its index 0 to 3, which
				// becomes size index + 1.
				parseAsymmetricFence(row, macro, expander, -1);
			} 
			else if ((index = Arrays.<String>asList(PARENT_LEFT_SIZE_MACROS).indexOf(macro.getName())) != -1){
				parseAsymmetricFence(row, macro, expander, index);
			} 
			else if (macro.getName().equals("phantom")){
				parsePhantom(row, macro.getMandatory(0), expander);
			} 
			else if (macro.getName().equals("pmatset")){
				parsePmatSet(macro, expander);
			}
			else if (macro.getName().equals("rule")){
				parseRule(macro, expander);
			}
			else if (macro.getName().equals("mbox") || macro.getName().equals("hbox") || macro.getName().equals("text")){
				parseMathMbox(row, macro.getMandatory(0), expander);
			} 
			else if (macro.getName().equals("l")){
				row.addChild(applyStyles(ParaBox.create("\u0142")));
			} 
			else if (macro.getName().equals("hbar")){
				row.addChild(applyStyles(MathWord.createNew("const", "\u0127")));
			} 
			
			else if (STYLE_MACROS.containsKey(macro.getName())){
				// Style declarations set a property on the current group, so they last until the
				// enclosing brace or row ends.
				getContext().put(macro.getName(), true);
			} 
			else if (Consts.FONT_STYLE_MARKS.contains(macro.getName())){
				getContext().put(macro.getName(), true);
			}
			else if (Consts.MATH_STYLE_MACROS.contains(macro.getName()) || Consts.DECL_STYLE_MACROS.containsKey(macro.getName())){
				// \mathrm{...} and similar open their own group, set the property and parse the
				// argument into the same row, so the style covers only the argument.
				groupContextStack.push(new Hashtable<String, Object>());
				getContext().put(macro.getName(), true);
				TokenArrayMacroProcessor subProcessor = new TokenArrayMacroProcessor(macro.getMandatory(0), macro.getName(), expander);
				token = subProcessor.getToken();
				parseMathRow(row, subProcessor);
				groupContextStack.pop(); // end group
			}
			else if (macro.getName().equals("mathcal") || macro.getName().equals("mathfrak")){
				parseMathcal(row, expander, macro);
			} 
			else if (Consts.MACRO_FENCES_START.contains(macro.getName()) || Consts.MACRO_FENCES_END.contains(macro.getName())){
				parseFenceDelimiter(row, macro.getName(), Consts.MACRO_FENCES_START.contains(macro.getName()), expander);
			} 
			else if (macro.getName().equals("displaystyle")){
				getContext().put("displayStyle", true);
			} 
			else if (macro.getName().equals("textstyle")){
				getContext().put("displayStyle", false);
			} 
			else if (macro.getName().equals("scriptstyle")){
				getContext().put("scriptStyle", true);
			} 
			else if (macro.getName().equals("newline")){
				// Returns the row of a new inline formula after a line break; later items go
				// there.
				return parseMathNewline(row, expander);
			} 
			else if (Consts.TEX_FRAC_MACROS.contains(macro.getName())){
				// Returns the denominator row, so the items after \over, \atop or \choose go below
				// the line.
				return parseTexStyleOver(row, expander, macro.getName());
			} 
			else if (Consts.HSPACE_MACROS.containsKey(macro.getName())){
				parseHorizSpace(row, expander, Consts.HSPACE_MACROS.get(macro.getName()));
				token = expander.getToken();
				return row;
			} 
			else if (macro.getName().equals("hspace")){
				parseHorizSpace(row, macro);
			} 
			else if (macro.getName().equals("centering") || macro.getName().equals("small") ){ // ignore 
			} 
			else if (macro.getName().equals("index")){
				// Index entries in math go to the element holding the row, and the pending list is
				// cleared.
				parseIndex(macro);
				String[][] entries = pendingIndexEntries.toArray(new String[pendingIndexEntries.size()][]);
				row.getContentParent().setIndexEntries(new IndexEntry(entries));
				pendingIndexEntries = null;
			} 
			else if (macro.isEnvStart()){
				// Any other \begin inside math goes to parseMathEnvironment.
				parseMathEnvironment(row, expander, macro);
			} 
			else {
				reportUnknown(row, "math macro", unknownMathMacros, macro.getName(), expander); 
			}
			token = expander.getToken();
			return row;
		}
		/**
		 * Parses the \cases argument: "&" starts a text cell in column 1 of the current row, "\cr"
		 * starts a math cell in column 0 of the next row. Example: "x & if y \cr z & else" gives
		 * rows (x, "if y") and (z, "else").
		 */
		private FenceBox parseCases(RowBase row, Token[] tokens, MacroProcessor processor) throws IOException {
			FenceBox box = FenceBox.createNew("{", null, true);
			final Array array = Array.createNew(true);
			((ICompoundContentElement)box.getChild(0)).addChild(array);
			final TokenArrayMacroProcessor p = new TokenArrayMacroProcessor(tokens, "fence", processor);
			token = p.getToken();
			array.setClazz("cases");
			protectParagraph(new Runnable<IOException>() {
				@Override
				public void run() throws IOException {
					int rows = 0;
					ICompoundContentElement parent = array.getChild(0);
					while (token != null) {
						if (SpecialCharacterToken.isSpecialCharacter(token, "&")){
							ParaBox para = ParaBox.createEmpty();
							// Text cells are ParaBoxes made the current paragraph, so body items
							// fill them; protectParagraph restores the outer paragraph afterwards.
							array.addCell(1, rows, ArrayCell.createNew(para));
							parent = para;
							resetCurrentParagraph();
							currentParagraph = para;
							token = p.getToken();
						} else if (MacroToken.isMacro(token,"cr")) {
							ArrayCell cell = ArrayCell.createNew();
							array.addCell(0,++rows,cell);
							parent = cell;
							token = p.getToken();
						} else {
							// Math cells are rows and receive math items; text cells receive body
							// items.
							if (parent instanceof RowBase){
								parseMathItem((RowBase)parent, p);
							} else {
								parseBodyItem(p);
							}
						}
					}
				}
			});
			
			// Missing positions are filled so every row has both columns.
			array.addMissingCells();
			
			return box;
		}
		private void parseRule(MacroToken macro, MacroProcessor expander) {
			
		}
		private void parseMathEnvironment(RowBase row, MacroProcessor expander, MacroToken macro) throws IOException {
			if (macro.getEnvName().equals("minipage")){
				parseMathMinipage(row, macro, expander);
			} 
			else if (Consts.MATRIX_ENVIRONMENTS.containsKey(macro.getEnvName())){
				parseMatrix(row, macro, expander);
			} 
			else if (macro.getEnvName().equals("pmat")){
				parsePmat(row, macro, expander);
			} 
			else if (macro.getEnvName().equals("tabular")){
				parseMathTabular(row, macro, expander);
			}
			else {
				reportUnknown(row, "math environment", unknownMathEnvironments, macro.getEnvName(), expander);
			}
		}
		
		private void parseMathTabular(RowBase row, MacroToken macro, MacroProcessor expander) throws IOException {
			PageBox box = PageBox.createEmpty();
			// The PageBox is pushed as the top container while parseTabular runs, so the table
			// lands inside it, and the stack is unwound to the saved key afterwards.
			Integer key = topKey();
			addToObjectsStack(box);
			parseTabular(macro, expander);
			row.addChild(box);
			unwindObjectsStack(key);
		}
		
		private RowBase parseMathNewline(RowBase row, MacroProcessor expander) throws IOException {
			token = expander.getToken();
			// Works only when the row belongs to inline math inside a Paragraph: a Break and a
			// fresh InlineMath are appended to that paragraph; elsewhere an error is reported and
			// items stay in the old row.
			if (row.getContentParent().getContentParent() instanceof Paragraph){
				Paragraph para = (Paragraph)row.getContentParent().getContentParent();
				InlineMath math = new InlineMath();
				Row newRow = new Row();
				math.addChild(newRow);
				para.addChild(new Break(), false);
				para.addChild(math, false);
				return newRow;
			}
			reportError("math \\newline in unsupported context", expander);
			return row;
		}
		/**
		 * Walks up to the nearest IMath or DisplayedMathRow; null when neither encloses the model.
		 */
		private ICompoundContentElement getMathOrRow(ICompoundContentElement model) {
			if (model instanceof IMath || model instanceof DisplayedMathRow){
				return model;
			}
			ICompoundContentElement parent = model.getContentParent();
			return parent != null ? getMathOrRow(parent) : null;
		}
		
		private void parsePhantom(RowBase row, Token[] tokens, MacroProcessor parentProcessor) throws IOException {
			// Items parsed from the argument stay in the row but get a fully transparent
			// foreground, so they take room without being seen.
			int start = row.getChildCount();
			
			TokenArrayMacroProcessor processor = new TokenArrayMacroProcessor(tokens, "phantom", parentProcessor);
			
			token = processor.getToken();
			while (token != null){
				parseMathItem(row, processor);
			}
			
			for (int i = start; i < row.getChildCount(); i++){
				row.getChild(i).setCustomStyle(new MutableStyle(new StyleValue("foreColor", new Color(0,0,0,0), true)), true);
			}
		}
		
		private Row parseTexStyleOver(RowBase row, MacroProcessor expander, String macro) throws IOException{
			token = expander.getToken();
			// Everything already in the row becomes the numerator. Example: "a+b \over c" empties
			// the row into a fraction holding a+b and returns the empty denominator, which then
			// receives c; \choose wraps the fraction in a "(" fence and \atop hides the line.
			IMathBox[] children = row.getChildrenArray(IMathBox.class);
			
			row.removeAllChildren();
			FractionBox frac = FractionBox.createNew();
			frac.setLineVisible(macro.equals("over"));
			
			IMathBox child;
			if (macro.equals("choose")){
				child = FenceBox.createNew("(", false);
				((FenceBox)child).addChild(frac);
			} else {
				child = frac;
			}
			row.addChild(child);
			
			((ICompoundContentElement)frac.getChild(FractionBox.Part.num)).addChildren(children, 0);
			
			return frac.getChild(FractionBox.Part.den);
		}
		
		private void parseMathcal(RowBase row, MacroProcessor expander, MacroToken macro) {
			if (macro.getMandatory().size() != 1){
				reportError("one argument expected for mathcal", expander);
			} else if (macro.getMandatory(0).length != 1 || !(macro.getMandatory(0)[0] instanceof WordToken)) {
				reportError("uppercase letter expected as an argument of mathcal", expander);
			} else {
				WordToken token = (WordToken)macro.getMandatory(0)[0];
				// Needs one argument that is a single word, and reports an error unless it is one
				// letter A to Z. The symbol name is the macro name plus that letter, e.g.
				// \mathcal{A} gives "mathcalA".
				if (token.getText().length() != 1 || 'A' > token.getText().charAt(0) || token.getText().charAt(0) > 'Z'){
					reportError("uppercase letter expected as an argument of mathcal", expander);
				}
				row.addChild(SymbolBox.createNew(macro.getName()+token.getText().charAt(0)));
			}
		}
		
		private boolean isCompToken(Token token) {
			return token instanceof MacroToken && (
					mgr.hasMacro(LatexMacroManager.Category.symbolCompMacros, ((MacroToken)token).getName())
					|| mgr.hasMacro(LatexMacroManager.Category.textCompMacros, ((MacroToken)token).getName())
				);
		}  
		private boolean isBold(){
			return hasProperty("bf") || hasProperty("mathbf") || hasProperty("bfseries") || hasProperty("mathbb") || hasProperty("boldsymbol");
		}
		private boolean isCode() {
			return hasProperty("mathtt") || hasProperty("tt");
		}	
		private boolean isRoman(){
			return hasProperty("rm") || hasProperty("mathrm") || hasProperty("textrm");
		}
		
		
		/**
		 * Builds a compound operator box, skips spaces, takes an optional \limits, then fills the
		 * body until another compound operator, a closing delimiter, a stop token, an infix
		 * fraction macro, a closing brace, or a row, number or column separator. ^ and _ go to the
		 * box's limits only while the body holds exactly one child.
		 */
		private RowBase parseComp(RowBase row, MacroProcessor expander,
				Token stopToken, String type) throws IOException {
			CompBox box = CompBox.createNew(type);
			row.addChild(applyStyles(box));
			do {
				token = expander.getToken();
			} while (token instanceof SpaceToken);
			if (token != null && token.equals(new MacroToken("limits"))){
				box.setLimits(true);
				token = expander.getToken();
			}
			RowBase body = box.getChild(CompBox.Part.body);
			while (token != null && !(isCompToken(token) || isRightParenthesis(token))
					&& !token.equals(stopToken)
					&& !token.equals(mathStopToken)
					&& !MacroToken.isMacro(token, Consts.TEX_FRAC_MACROS)
					&& !(token instanceof EndGroupToken)
					&& !token.equals(ROW_SEP)
					&& !token.equals(NONUMBER)
					&& !token.equals(COL_SEP)
					){
				if (token instanceof SpecialCharacterToken){
					SpecialCharacterToken special = (SpecialCharacterToken)token;
					if (special.getName().equals("^") && body.getChildCount() == 1){
						token = expander.getToken();
						parseMathArg(box.getChild(CompBox.Part.sup), expander);
					}else if (special.getName().equals("_") && body.getChildCount() == 1){
						token = expander.getToken();
						parseMathArg(box.getChild(CompBox.Part.sub), expander);
					} else {
						body = parseMathItem(body, expander);
					}
				} else {
					body = parseMathItem(body, expander);
				}
			}
			return row;
		}
		private boolean isRightParenthesis(Token token){
			return MacroToken.isMacro(token, "right") || WordToken.isWord(token, Arrays.asList(Consts.FENCE_END)) || MacroToken.isMacro(token, Arrays.asList(PARENT_RIGHT_SIZE_MACROS));
		}
		
		private RowBase parseMatrix(RowBase row, MacroToken macro, MacroProcessor processor) throws IOException {
			Array array = new Array();
			if (macro.getEnvName().equals("aligned")){
				array.setClazz("xcompact");
			}
			
			MacroToken start = (MacroToken)token;
			
			// The second mandatory argument of \begin{array}{...} is the column spec; other matrix
			// environments have none, and cases always uses two left-aligned columns.
			ColumnSpec columnSpec = start.getMandatory().size() > 1 ? new ColumnSpec(StringUtils.join(start.getMandatory(1), "")) : null;
			if (macro.getEnvName().equals("cases")){
				columnSpec = new ColumnSpec("ll");
			}
			String fence = Consts.MATRIX_ENVIRONMENTS.get(start.getEnvName());
			MacroToken end = start.createEnvEnd();
			// Example: pmatrix gives a "(" fence, vmatrix "|", Vmatrix "||" split into start "|"
			// and end "|", and array or matrix no fence at all.
			if (fence.length() > 0){
				FenceBox box;
				if (fence.length() > 1){
					box =  FenceBox.createNew(fence.substring(0, 1), fence.substring(1, 2), false); 
				} else {
					box =  FenceBox.createNew(fence, false);
				}
				box.addChild(array);
				row.addChild(box);
			} else {
				row.addChild(array);
			}
			
			TableBorders borders = new TableBorders(new Dimension(0, 0));
			if (columnSpec != null){
				addVerticalBorders(borders, columnSpec);				
			}
			
			token = processor.getToken();
			// \hfill inside a matrix cell is dropped.
			final MacroToken hfill = new MacroToken("hfill");
			new TabularParser(array, borders, columnSpec, processor){
				@Override
				protected ICell createCell() {
					ArrayCell cell = array.getChild(array.addCell(x, y, new ArrayCell()));
					cell.setHorizontalAlignment(getAlignment());
					return cell;
				}
				@Override
				protected boolean isEnd(Token token) {
					return token == null || token.equals(end) || token.equals(mathStopToken);
				}
				@Override
				protected void parseToken(ICell cell, MacroProcessor processor) throws IOException {
					if (token.equals(hfill)){
						token = processor.getToken();
					} else {
						// The environment end is passed as stop token so a compound operator in
						// the cell stops there.
						parseMathItem((ArrayCell)cell, processor, end);
					}
				}
				@Override
				protected HorizontalAlignment getDefaultAlignment() {
					// aligned cells default to left alignment, other matrices to center.
					return macro.getEnvName().equals("aligned") ? HorizontalAlignment.left : HorizontalAlignment.center; 
				}
			}.parse();
			
			
			if (!borders.isEmpty()){
				array.setCustomStyle(new MutableStyle(new StyleValue("border", borders.toString(), false)));
			}
			
			array.layoutCells();
			
			return row;
		}
		
		
		
		private void parsePmatSet(MacroToken macro, MacroProcessor processor) throws IOException {
			StringUtils.join(macro.getMandatory(0), "");
			double dim = parseLatexMeasureSpec(StringUtils.join(macro.getMandatory(1), ""));
			dim += 0;
		}
		
		private RowBase parsePmat(RowBase row, MacroToken macro, MacroProcessor processor) throws IOException {
			Array array = new Array();
			
			MacroToken start = (MacroToken) token;
			MacroToken end = start.createEnvEnd();
			
			// pmat arguments: 1 is the opening fence, 2 the column separator spec, 3 the closing
			// fence; "." on both sides means no fence.
			String spec = StringUtils.join(macro.getMandatory(2), "");
			String fenceStart = StringUtils.join(macro.getMandatory(1), "");
			String fenceEnd = StringUtils.join(macro.getMandatory(3), "");
			if (fenceStart.equals(".") && fenceEnd.equals(".")){
				row.addChild(array);
			} else {
				FenceBox box = FenceBox.createNew(fenceStart, fenceEnd, false);
				box.addChild(array);
				row.addChild(box);
			}
			
			ColumnSpec columnSpec = parsePmatColumnSpec(spec);
			
			TableBorders borders = new TableBorders(new Dimension(0, 0));
			addVerticalBorders(borders, columnSpec);				
			
			token = processor.getToken();
			new TabularParser(array, borders, columnSpec, processor){
				@Override
				protected ICell createCell() {
					ArrayCell cell = array.getChild(array.addCell(x, y, new ArrayCell()));
					cell.setHorizontalAlignment(getAlignment());
					return cell;
				}
				@Override
				protected boolean isEnd(Token token) {
					return token == null || token.equals(end) || token.equals(mathStopToken);
				}
				@Override
				protected void parseToken(ICell cell, MacroProcessor processor) throws IOException {
					// "\-" inside a pmat cell adds a dashed horizontal border at the current row
					// instead of content.
					if (token instanceof SpecialCharacterToken && ((SpecialCharacterToken)token).getName().equals("\\-")){
						borders.addBorder(new TableBorder(TableBorder.Orientation.horizontal, y, IntRange.FULL, styles.get("tableBorder#dash")));
						token = processor.getToken();
					} else {
						parseMathItem((ArrayCell)cell, processor);
					}
				}
				@Override
				protected HorizontalAlignment getDefaultAlignment(){
					return HorizontalAlignment.center; 
				}
			}.parse();
			
			if (!borders.isEmpty()){
				array.setCustomStyle(new MutableStyle(new StyleValue("border", borders.toString(), false)));
			}
			
			return row;
		}
		
		
		private ColumnSpec parsePmatColumnSpec(String spec) {
			ArrayList<HorizontalAlignment> alignments = new ArrayList<HorizontalAlignment>();
			ArrayList<String> separators = new ArrayList<String>();
			// One centered column to start plus one per spec character; "." adds no separator and
			// "|" a dashed one. Example: "|." gives three columns with separators "", ":", "", "".
			alignments.add(HorizontalAlignment.center);
			separators.add("");
			for (int i=0; i<spec.length(); i++){
				char c = spec.charAt(i);
				if (c == '.'){
					separators.add("");
				} else if (c == '|'){
					separators.add(":");
				} else {
					reportError("unsupported pmat separator "+c, expander);
				}
				alignments.add(HorizontalAlignment.center);
			}
			separators.add("");
			return new ColumnSpec(alignments.toArray(new HorizontalAlignment[alignments.size()]), separators.toArray(new String[separators.size()]));
		}

		/**
		 * Create a box for miniparagraph.
		 * @param row row which is to become box container
		 * @param start minipage macro token
		 * @param expander current expander
		 * @throws IOException if token cannot be retrieved
		 */
		private void parseMathMinipage(RowBase row, MacroToken start, MacroProcessor expander) throws IOException {
			String position = StringUtils.join(start.getMandatory(1), "");
			position = start.getOptional()!=null ? StringUtils.join(start.getOptional(), "") : null;
			final ParaBox box = ParaBox.createEmpty();
			final MacroToken endEnv = start.createEnvEnd();
			// Minipage text inside math is parsed as body items into a ParaBox that serves as
			// current paragraph until the matching \end; parseMathMacro's final getToken skips
			// that \end.
			protectParagraph(new Runnable<IOException>(){
				@Override
				public void run() throws IOException {
					currentParagraph = box;
					token = expander.getToken();
					while (token != null && !token.equals(endEnv)){
						parseBodyItem(expander);
					}
				}
			});
			row.addChild(box, false);
		}

		
		private void parseMathMbox(RowBase row, Token[] tokens, MacroProcessor parentProcessor) throws IOException {
			MacroProcessor expander = new TokenArrayMacroProcessor(tokens, "mbox", parentProcessor);
			token = expander.getToken();
			ParaBox box = ParaBox.createEmpty();
			// The text is parsed from the argument tokens through parseParagraph, with the box as
			// its paragraph.
			parseParagraph(box, tokens, "mbox", parentProcessor);
			row.addChild(box, false);
			
			// Each inline formula in the box is lifted out: its items move into the enclosing row,
			// and the text after it moves into a new ParaBox appended after them; i = -1 restarts
			// the scan in that box. Example: "\mbox{if $x>0$ then}" gives a box "if ", the items
			// of x>0, and a box " then".
			for (int i=0; i<box.getChildCount(); i++){
				if (box.getChild(i) instanceof InlineMath){
					ParaBox newBox = ParaBox.createEmpty();
					Row mathRow = ((InlineMath)box.removeChild(i, false)).getChild(0);
					mathRow.moveChildrenTo(row);
					box.moveChildrenTo(newBox, i, box.getChildCount() - i, newBox.getChildCount());
					box = newBox;
					row.addChild(newBox, false);
					i = -1;
				}
			}
			
		}
		

		private void parseAsymmetricFence(RowBase row, MacroToken macro, MacroProcessor expander, int size) throws IOException {
			// The fence type comes from the first token of the macro argument; see
			// createFenceType.
			FenceBox box = FenceBox.createNew(createFenceType(macro.getMandatory(0)[0]));
			row.addChild(box);
			token = expander.getToken();
			RowBase innerRow = (RowBase)box.getChild(0);
			// \left pairs with \right, and each \bigl-family macro with the \bigr-family macro at
			// the same index.
			String end = size != -1 ? PARENT_RIGHT_SIZE_MACROS[size] : "right";
			// Items go inside the fence until its closer, a closing brace or the end of the
			// formula.
			while (token != null && !token.equals(mathStopToken) && !(token instanceof EndGroupToken) && !MacroToken.isMacro(token, end)){
				innerRow = parseMathItem(innerRow, expander);
			}
			// Without the closer only a warning is added and the fence keeps no end; with it the
			// closing type is taken, and parseMathMacro's final getToken moves past the closer.
			if (!MacroToken.isMacro(token, end)){ 
				reportWarning(row, "\\" + end + " macro expected", expander);
			} else {
				if (size != -1){
					box.setSize(size + 1);
				}
				box.setEnd(createFenceType(((MacroToken)token).getMandatory(0)[0]));
			}
		}
		
		/**
		 * Maps a delimiter token to fence text: null for none or ".", "|" for \vert, braces for \{
		 * and \}, the macro name for other macros such as \langle, and the word text otherwise.
		 */
		private String createFenceType(Token token) {
			if (token == null){
				return null;
			}
			MacroToken vert = new MacroToken("vert");
			if (token instanceof MacroToken && !token.equals(vert)){
				return ((MacroToken)token).getName();
			} 
			
			if (token.equals(vert)){
				return "|";
			} else if (token.equals(new SpecialCharacterToken("\\{"))){
				return "{";
			} else if (token.equals(new SpecialCharacterToken("\\}"))){
				return "}";
			} else if (!(token instanceof WordToken)){
				return null;
			} 
			String text = ((WordToken)token).getText();
			if (text.equals(".")){
				return null;
			}
			return text;
		}
		private void parseScript(RowBase row, ScriptBox.Part scriptIndex, MacroProcessor expander) throws IOException {
			ScriptBox script = null;
			// A script after a script box extends that box, so x_1^2 puts both parts on one base.
			if (row.getChildCount() > 0 && row.getChild(row.getChildCount()-1) instanceof ScriptBox){
				script = (ScriptBox)row.getChild(row.getChildCount()-1);
			} else {
				IMathBox box = null;
				// Fences are packed first so the base is the whole fenced group: in (a+b)^2 the
				// script applies to the box around a+b, not to ")". An empty row gives a script
				// with a null base.
				packFences(row);
				if (row.getChildCount() > 0){
					box = row.getChild(row.getChildCount()-1);
					row.removeChild(box);
				}
				script = ScriptBox.createNew(box);
				row.addChild(script);
			}
			Row sup = script.getChild(scriptIndex);
			token = expander.getToken();
			parseMathArg(sup, expander);
		}

		private IMathBox parseOverBox(MacroToken macro, MacroProcessor expander) throws IOException {
			Token[] arg = macro.getMandatory(0);
			// The accent's base name comes from the macro manager; the argument fills the box's
			// first row.
			OverBox box = OverBox.createNew(mgr.getMacroBaseName(LatexMacroManager.Category.accents, macro.getName()));
			parseMathArg((Row)box.getChild(0), arg, macro.getName(), expander);
			return box;
		}

		private IMathBox parseNotBox(MacroToken macro, MacroProcessor expander) throws IOException {
			Token[] arg = macro.getMandatory(0);
			NotBox box = NotBox.createNew();
			parseMathArg((Row)box.getChild(0), arg, macro.getName(), expander);
			return box;
		}
		
		private IMathBox parseFrac(MacroToken macro, MacroProcessor processor) throws IOException {
			Token[] num = macro.getMandatory(0);
			Token[] den = macro.getMandatory(1);
			FractionBox frac = FractionBox.createNew();
			// The group's displayStyle setting goes onto the fraction.
			updateDisplayedStyle(frac);
			parseMathArg(frac.getChild(FractionBox.Part.num), num, "frac.num", processor);
			parseMathArg(frac.getChild(FractionBox.Part.den), den, "frac.den", processor);
			return frac;
		}
		
		private void updateDisplayedStyle(IMathBox box) {
			// Applied only when \displaystyle or \textstyle was seen in an enclosing group;
			// otherwise the box keeps its own default.
			Boolean displayed = getProperty("displayStyle", (Boolean)null);
			if (displayed != null){
				ContentElement.setCustomStyleValue(box, new StyleValue("displayStyle", displayed, false));
			}
		}

		private IMathBox parseOverset(MacroToken macro, MacroProcessor processor) throws IOException {
			Token[] top = macro.getMandatory(0);
			Token[] body = macro.getMandatory(1);
			StackrelBox box = StackrelBox.createNew();
			parseMathArg(box.getChild(StackrelBox.Part.top), top, "stackrel.top", processor);
			parseMathArg(box.getChild(StackrelBox.Part.body), body, "stackrel.body", processor);
			return box;
		}
		
		/**
		 * Parse underbrace box.
		 * @param macro macro token
		 * @param expander current expander
		 * @return whole macro
		 * @throws IOException error getting token
		 */
		private IMathBox parseUnderbrace(MacroToken macro, MacroProcessor expander) throws IOException {
			Token[] body = macro.getMandatory(0);
			HorizontalFenceBox box = HorizontalFenceBox.createNew(null, "}");
			parseMathArg(box.getChild(HorizontalFenceBox.Part.body), body, "underbrace.body", expander);
			// Reads one token past the argument to see whether _ supplies a label under the brace.
			token = expander.getToken();
			if (token != null && token.equals(new SpecialCharacterToken("_"))){
				token = expander.getToken();
				parseMathArg(box.getChild(HorizontalFenceBox.Part.bottom), expander);
			}
			return box;
		}
		
		
		
		private IMathBox parseSqrt(MacroToken macro, MacroProcessor expander) throws IOException {
			Token[] body = macro.getMandatory(0);
			Token[] root = macro.getOptional();
			SqrtBox box = SqrtBox.createNew();
			parseMathArg(box.getChild(SqrtBox.Part.body), body, "sqrt.root", expander);
			// The optional [n] argument, when present, fills the root part.
			if (root != null){
				parseMathArg(box.getChild(SqrtBox.Part.root), root, "sqrt.body", expander);
			}
			return box;
		}
		
		

		private void parseMathArg(RowBase row, Token[] stream, String title, MacroProcessor parentExpander) throws IOException {
			// The argument is parsed to its end, leaving token null; the caller reads its next
			// token from its own processor.
			MacroProcessor expander = new TokenArrayMacroProcessor(stream, title, parentExpander);
			token = expander.getToken();
			parseMathRow(row, expander);
		}
		
		/**
		 * Parse math argument (item or group).
		 * @param row to fill
		 * @param expander current expander
		 * @throws IOException error getting token
		 */
		private void parseMathArg(RowBase row, MacroProcessor expander) throws IOException {
			// A braced group is parsed into a temporary row in its own group, the closing brace is
			// skipped, and the items are moved into row.
			if (token instanceof BeginGroupToken){
				Row newRow = Row.createNew();
				groupContextStack.push(new Hashtable<String, Object>());
				token = expander.getToken();
				RowBase runRow = newRow;
				while (token != null && !(token instanceof EndGroupToken)){
					runRow = parseMathItem(runRow, expander);
				}
				token = expander.getToken(); // skip "}"
				groupContextStack.pop();
				newRow.moveChildrenTo(row);
			} else if (token instanceof WordToken){ // only the first character of a word is the argument
				WordToken word = (WordToken)token;
				// Only the first character of a longer word is the argument. Example: x^ab puts
				// "a" in the superscript; a sub-processor over no tokens keeps parseMathItem's
				// trailing getToken from reading ahead, and "b" then becomes the current token.
				if (word.getText().length() > 1){
					char c = word.getText().charAt(0);
					token = new WordToken(String.valueOf(c));
					parseMathItem(row, new TokenArrayMacroProcessor(new Token[0], "", expander)); // disconnected token stream
					token = new WordToken(word.getText().substring(1));
				} else {
					parseMathItem(row, expander);
				}
			} else {
				parseMathItem(row, expander);
			}
		}

	}
	
	private void parseSpace() {
		if (needsSpace()){ // space is suppressed if nothing or space are at the end of paragraph
			getParagraph().addChild(new Space(getStyleParent(), ((SpaceToken)token).isBreakable()));
		}
	}

	/**
	 * false when no paragraph is open or it has no children.
	 */
	private boolean needsSpace() {
		if (currentParagraph == null || getParagraph().getChildCount() == 0){
			return false;
		}
		int lastIndex = getParagraph().getChildCount() - 1;
		// Trailing empty words, such as the placeholder left by resetCurrentParagraph, are
		// skipped; a space is added unless what remains is nothing, a Break or a breakable space.
		// Example: two space tokens in a row give one Space.
		while (lastIndex >= 0 && getParagraph().getChild(lastIndex) instanceof Word && ((Word)getParagraph().getChild(lastIndex)).getText().length() == 0){
			lastIndex--;
		}
		return !(lastIndex < 0 || getParagraph().getChild(lastIndex) instanceof Break || Space.isBreakableSpace(getParagraph().getChild(lastIndex)));
	}
	
	private <T extends Throwable> void protectParagraph(Runnable<T> runnable) throws T{
		protectParagraph(true, runnable);
	}

	
	/**
	 * Saves the current paragraph, both group stacks and, if asked, the pending index entries;
	 * runs the action with fresh stacks holding one empty property table and one null style slot;
	 * then restores them. Styles opened outside do not reach text parsed inside. The objects stack
	 * is not saved, so containers the action pushes must be unwound by it.
	 */
	private <T extends Throwable> void protectParagraph(boolean protectIndexEntries, Runnable<T> runnable) throws T{
		Paragraph oldPara = currentParagraph;
		Stack<IStyleElement> oldFragment = groupFragmentStack;
		Stack<Hashtable<String, Object>> oldContext = groupContextStack;
		ArrayList<String[]> oldIndexEntries = pendingIndexEntries;
		if (protectIndexEntries){
			pendingIndexEntries = null;
		}
		groupFragmentStack = new Stack<IStyleElement>();
		groupContextStack = new Stack<Hashtable<String,Object>>();
		groupContextStack.push(new Hashtable<String, Object>());
		groupFragmentStack.push(null);
		runnable.run();
		if (protectIndexEntries){
			pendingIndexEntries = oldIndexEntries;
		}
		currentParagraph = oldPara;
		groupFragmentStack = oldFragment;
		groupContextStack = oldContext;
	}

	/*********************************************** TEXT PARAGRAPHS ***/
	protected void parseSectionBoundary(MacroProcessor expander) throws IOException {
		MacroToken macro = (MacroToken)token;
		Section newSection = Section.createNewSection("");
		// Starred forms are unnumbered, and starred forms other than \chapter are also left out of
		// the table of contents.
		if (macro.isAlt()){
			newSection.setHasNumber(false);
			if (!macro.getName().equals("chapter")){
				newSection.setShowInToc(false);
			}
		}
		// Any \part switches the document class to partedBook.
		if (macro.getName().equals("part")){
			doc.setDocumentClass(DocumentClass.partedBook);
		}
		
		Paragraph para = newSection.getTitleParagraph();
		parseParagraph(para, ((MacroToken)token).getMandatory(0), "sectionBoundary", expander);
		
		// Level is the index in sectionNames. The parent is the Section with the highest key below
		// that level, else the root page. Example: with chapter at 1 and section at 2 on the
		// stack, \subsection (3) goes under the section.
		int level = Arrays.asList(sectionNames).indexOf(macro.getName());
		// Prints the outline to standard output, indented two spaces per level.
		System.out.println(StringUtils.createString("  ", level) + newSection.getDecoratedTitle());
		Section parent = rootPage; 
		for (int i : objectsStack.keySet()){
			if (i < level && objectsStack.get(i) instanceof Section){
				parent = (Section)objectsStack.get(i);
			}
		}
		
		// Only top-level sections after \appendix get the "appendix" class.
		if (parent == rootPage && this.appendix){
			newSection.setClazz("appendix");
		}
		parent.addChild(newSection, false);
		
		// The section takes its level's key, and everything deeper, including lists, pages and
		// cells, is dropped from the stack.
		objectsStack.put(level, newSection);
		unwindObjectsStack(level);
		resetCurrentParagraph();
	}
	
	private Paragraph parseParagraph(MacroToken macro, int arg, MacroProcessor parentProcessor) throws IOException {
		return parseParagraph(macro.getMandatory(arg), macro.getName(), parentProcessor);
	}
	
	private Paragraph parseParagraph(Token[] tokens, String macroName, MacroProcessor parentProcessor) throws IOException {
		Paragraph para = Paragraph.createEmptyParagraph(false);
		parseParagraph(para, tokens, macroName, parentProcessor);
		return para;
	}
	
	/**
	 * The tokens are parsed with para as current paragraph inside protectParagraph, so the outer
	 * paragraph and styles are left as they were.
	 */
	private void parseParagraph(Paragraph para, final Token[] tokens, final String macroName, final MacroProcessor parentProcessor) throws IOException {
		protectParagraph(new Runnable<IOException>(){
			@Override
			public void run() throws IOException {
				currentParagraph = para;
				parseArgument(tokens, macroName, parentProcessor);
			}
		});
	}
	
	/**
	 * Reads body items from processor up to a closing brace, which it consumes, and returns them
	 * as one detached paragraph.
	 */
	public Paragraph parseParagraph(final MacroProcessor processor) throws IOException {
		final Paragraph para = Paragraph.createEmptyParagraph(false);
		protectParagraph(new Runnable<IOException>(){
			@Override
			public void run() throws IOException {
				currentParagraph = para;
				token = processor.getToken();
				while (token != null && !(token instanceof EndGroupToken)){
					parseBodyItem(processor);
				}
				token = processor.getToken();
			}
		});
		
		return para;
	}
	
	private void parseArgument(Token[] tokens, String macroName, MacroProcessor parentProcessor) throws IOException {
		// Parses until the token array runs out, leaving token null; callers read their own next
		// token afterwards.
		TokenArrayMacroProcessor processor = new TokenArrayMacroProcessor(tokens, macroName, parentProcessor);
		token = processor.getToken();
		while (token != null){
			parseBodyItem(processor);
		}
	}
	
	private void parseTheoremBoundary(MacroProcessor expander) throws IOException {
		// The theorem is pushed above the current top container, its body parsed up to the
		// matching \end, and the stack unwound to the saved key; the paragraph is reset on both
		// sides so no text spills across.
		int key = topKey();

		MacroToken macro = (MacroToken)token;
		Theorem theorem = Theorem.createNewTheorem(macro.getEnvName(), doc, doc.getLocale()); 
		topElement().addChild(theorem, false);
		addToObjectsStack(theorem);
		resetCurrentParagraph();
		
		MacroToken end = macro.createEnvEnd();
		token = expander.getToken();
		while (token != null && !token.equals(end)){
			parseBodyItem(expander);
		}
		resetCurrentParagraph();
		
		unwindObjectsStack(key);
	}

	/************************************************** OTHER MACROS ***/	
	private static final Hashtable<String,String> STYLE_MACROS = CollectionUtils.constructHashtable(
			new String[] {"rm",   "bf", "bfseries", "em", "it", "sl",  "sf",     "sc",       "tt", }, 
			new String[] {"rm",   "b",  "b"       ,  "i", "i",  "sl",  "sf",     "sc",       "tt", } // "bfseries" is roughly equal to bf (boldface)
	);
	
	
	/**
	 * The three size arrays line up by index: \big, \bigl and \bigr share size 1, and so on up to
	 * the Bigg forms at 4.
	 */
	public static final String[] PARENT_SIZE_MACROS = {"big", "Big", "bigg", "Bigg"};
	public static final String[] PARENT_LEFT_SIZE_MACROS = {"bigl", "Bigl", "biggl", "Biggl"};
	public static final String[] PARENT_RIGHT_SIZE_MACROS = {"bigr", "Bigr", "biggr", "Biggr"};
	/**
	 * Macros that insert one literal character into the text.
	 */
	private static final Hashtable<String, String> AUX_MACROS = CollectionUtils.constructHashtable(
			new String[]{"power", "hash", "backslash"}, 
			new String[]{"^", "#", "\\"});
	/**
	 * Declaration macros mapped to the group property they set to TRUE.
	 */
	private static final Hashtable<String, String> CONTEXT_VAR_MACROS = CollectionUtils.constructHashtable(
			new String[]{"centering", "center"}, new String[]{"center", "center"}
		);
	/**
	 * Image width and height from \epsfxsize= and \epsfysize=, in pt; the next \epsfbox or
	 * \includegraphics uses them and resets them to 0.
	 */
	private double epsfxsize;
	private double epsfysize;
	/**
	 * Set by \newpage and read only by \printindex, which puts the index on a new page and clears
	 * it.
	 */
	private boolean pendingNewPage;
	/**
	 * Set by \appendix; later top-level sections get the appendix class.
	 */
	private boolean appendix;
	/**
	 * Text-mode counterpart of MathParser.parentSize, consumed by appendWord.
	 */
	private int parentSize;
	/**
	 * Branches are tried in order, so a name in more than one table is handled by the first match.
	 * Three branches return early because they read the next token themselves; all others share
	 * the getToken at the end.
	 */
	protected void parseMacro(MacroProcessor processor) throws IOException {
		MacroToken macro = (MacroToken)token;
		if (AUX_MACROS.containsKey(macro.getName())){
			getParagraph().parseLine(AUX_MACROS.get(macro.getName()), getStyleParent());
		} else if (macro.getName().equals("setcounter")){
			parseSetCounter((MacroToken)token, processor);
		}  
		else if (macro.getName().equals("lineBreak") || macro.getName().equals("newline") || macro.getName().equals("break")){
			getParagraph().addChild(new Break());
		} 
		else if (macro.getName().equals("par")) {
			resetCurrentParagraph();
		}
		else if (Arrays.<String>asList(PARENT_SIZE_MACROS).contains(macro.getName())){
			parentSize = Arrays.<String>asList(PARENT_SIZE_MACROS).indexOf(macro.getName()) + 1;
		} 

		else if (macro.getName().equals("ref")){
			parseHyperref(macro);
		}
		else if (macro.getName().equals("eqref")){
			parseEqRef(macro);
		}
		else if (macro.getName().equals("caption")){
			// The caption goes into the title paragraph of the nearest Floating around the top
			// container; with none a warning is added.
			Floating floating = CompoundContentElement.getAncestorOfType(topElement(), Floating.class);
			if (floating == null){
				reportWarning("Lonely caption", processor);
			} else {
				parseParagraph(floating.getTitleParagraph(), macro.getMandatory(0), "caption", processor);
			}
		} 
		else if (macro.getName().equals("tableofcontents")){
			// tocdepth + 1 is passed when \setcounter{tocdepth} was given, else null.
			topElement().addChild(new TocPage(counterValues.get("tocdepth") != null ? counterValues.get("tocdepth")+1 : null));
		}
		else if (macro.getName().equals("href")){
			parseHref(processor, macro);
		}
		else if (macro.getName().equals("hrule")){
			topElement().addChild(new HorizontalRule(), false);
		}
		else if (macro.getName().equals("printindex")){
			parsePrintIndex();
		}
		else if (macro.getName().equals("appendix")){
			appendix = true;
		}
		else if (macro.getName().equals("dots") || macro.getName().equals("vdots")){
			parseDots(macro);
		}
		
		
		else if (macro.getName().equals("label")){ // label for chapter, sections ...
			// A text \label names the nearest enclosing section, floating, list item or group.
			setId(parseLabel(processor, macro), getLabelHolder());
		}
		else if (macro.getName().equals("mbox")){
			parseMbox(processor, macro.getMandatory(0));
		} 
		else if (STYLE_MACROS.containsKey(macro.getName())){
			// The new fragment replaces the current group's style slot, so \bf lasts until the
			// enclosing brace closes.
			addStyle(STYLE_MACROS.get(macro.getName()));
		} 
		else if(Consts.DECL_STYLE_MACROS.containsKey(macro.getName())){
			parseDeclStyle(macro, processor);
		}
		else if(DefaultObjectRegistry.SIZE_STYLE_MACROS.contains(macro.getName())){
			parseSizeStyle(macro, processor);
		}
		else if (CONTEXT_VAR_MACROS.containsKey(macro.getName())){
			getContext().put(CONTEXT_VAR_MACROS.get(macro.getName()), Boolean.TRUE);
		} 
		else if (macro.getName().equals("epsfxsize")){
			// parseRegisterAssignment leaves token at the first unread token, so the shared
			// getToken must not run.
			epsfxsize = parseRegisterAssignment(processor);
			return;
		} else if (macro.getName().equals("epsfysize")){
			epsfysize = parseRegisterAssignment(processor);
			return;
		} 
		else if (macro.getName().equals("epsfbox") || macro.getName().equals("includegraphics")){
			parseEpsf(macro);
		} 
		else if (macro.getName().equals("today")){
			getParagraph().parseLine(getTodayString(), getStyleParent());
		} 
		else if (macro.getName().equals("scalebox" )){
			parseScaleBox(macro, processor);
		} 
		else if (Consts.UNITS.contains(macro.getName())){
			parseUnit(macro, processor);
		} 
		else if (macro.getName().equals("thicklines")){
			getContext().put("thicklines", true);
		} 
		
		else if (macro.getName().equals("parbox")){
			parseParbox(macro, processor);
		} 
		else if (macro.getName().equals("THEBACKSLASH")){
			getParagraph().parseLine("\\", getStyleParent());
		} 
		else if (macro.getName().equals("THEPOWER")){
			getParagraph().parseLine("^", getStyleParent());
		} 
		else if (mgr.getMacroBaseName(LatexMacroManager.Category.mathSymbols, macro.getName()) != null){
			// Math symbol macros in text are wrapped in an inline formula holding one SymbolBox.
			InlineMath math = InlineMath.createNew();
			Row row = math.getChild(0);
			row.addChild(SymbolBox.createNew(mgr.getMacroBaseName(LatexMacroManager.Category.mathSymbols, macro.getName())));
			getParagraph().addChild(math);
		} 
		else if (macro.getName().equals("index")){
			parseIndex(macro);
		} 
		else if (macro.getName().equals("enti") || macro.getName().equals("entii") || macro.getName().equals("entiii")){
			parseInlineIndex(macro, processor);
		} 
		else if (macro.getName().equals("hfill")){
			getParagraph().addChild(new InlineFill(InlineFillType.empty));
		} 
		else if (macro.getName().equals("v") || macro.getName().equals("c") || macro.getName().equals("H") || macro.getName().equals("q") || macro.getName().equals("u") || macro.getName().equals("r")){
			// The accent applies to the first token of the argument; see
			// parseCharacterTranslation.
			parseCharacterTranslation(macro.getName(), macro.getMandatory(0)[0].toString(), processor);
		} 
		else if (macro.getName().equals("i")){
			appendWord("\u0131");
		} 
		else if (macro.getName().equals("aa")){
			appendWord("\u00e5");
		}
		else if (macro.getName().equals("eob")){
			appendWord("\u0119");
		}
		else if (macro.getName().equals("aob")){
			appendWord("\u0105");
		}
		else if (macro.getName().equals("l")){
			appendWord("\u0142");
		}
		else if (macro.getName().equals("dj")){
			appendWord("\u0111");
		}
		else if (macro.getName().equals("ae")){
			appendWord("\u00e6");
		}
		else if (macro.getName().equals("dh")){ // eth
			appendWord("\u00f0");
		}
		
		else if (macro.getName().equals("maketitle")){
			parseMaketitle();
			
		} else if (macro.getName().equals("cite")){
			parseCiteMacro(macro);
		} 
		else if (macro.getName().equals("HTMLcode")){
			parseHtmlCodeMacro(macro, processor);
			// parseHtmlCodeMacro reads the next token itself.
			return;
		} 
		else if (Consts.HSPACE_MACROS.containsKey(macro.getName())){
			parseHorizSpace(getParagraph(), processor, Consts.HSPACE_MACROS.get(macro.getName()));
		} 
		else if (macro.getName().equals("hspace")){
			parseHorizSpace(getParagraph(), macro);
		}
		else if (macro.getName().equals("newpage")){
			pendingNewPage = true;
		} 
		else {
			// Unknown macros are reported and otherwise skipped.
			reportUnknown("macro", macro.getName(), unknownMacros, processor);			
		}
		token = processor.getToken();
	}
	
	

	private double parseRegisterAssignment(MacroProcessor processor) throws IOException {
		token = processor.getToken();
		boolean group = false;
		// Accepts both \epsfxsize=5cm and \epsfxsize{5cm}; in the braced form the rest of the
		// group is skipped and the closing brace consumed. The value is returned in pt.
		if (token instanceof BeginGroupToken){
			token = processor.getToken();
			group = true;
		}
		double value = parseMeasureSpec(processor);
		if (group){
			while (token != null && !(token instanceof EndGroupToken)){
				token = processor.getToken();
			}
			if (token != null) {
				token = processor.getToken();
			}
		}
		return value;
	}
	
	double parseNumber(MacroProcessor processor) throws IOException{
		// Expects token on an optional "=", then an optional "-" word, then a number word followed
		// by digit or "." tokens, which are joined. Example: tokens "=", "-", "2", ".", "5" give
		// -2.5. token is left on the first token after the number, normally the unit.
		if (WordToken.isWord(token, "=")){
			token = processor.getToken();
		}
		WordToken wtoken = (WordToken)token;
		
		double sign = 1;
		if (wtoken.getText().equals("-")){
			sign = -1;
			wtoken = (WordToken)processor.getToken();
		}
		StringBuilder b = new StringBuilder(wtoken.getText());
		token = processor.getToken();
		while (WordToken.isDigit(token) || WordToken.isWord(token, ".")){
			b.append(token);
			token = processor.getToken();
		}
		return sign * Double.parseDouble(b.toString());
	}
	
	private void parseUnit(MacroToken macro, MacroProcessor processor) throws IOException{
		token = processor.getToken();
		double value = parseMeasureSpec(processor);
		getContext().put(macro.getName(), value);
	}
	
	private double parseMeasureSpec(MacroProcessor processor) throws IOException{
		// The number's text and the unit token are joined and converted. Example: 2.5 followed by
		// "cm" becomes "2.5cm", i.e. 2.5 × 28.346 ≈ 70.87 pt; token then moves past the unit.
		double value = parseLatexMeasureSpec(String.valueOf(parseNumber(processor))+token);
		token = processor.getToken();
		return value;
	}
	
	private String getTodayString(){
		// Formatted with the JVM default locale, not the document locale.
		return new SimpleDateFormat("MMMM d, yyyy").format(new Date());
	}
	private void parseMaketitle(){
		// Title goes first and author second in the root page; both come from the preamble.
		rootPage.addChild(0, title);
		if (author != null){
			rootPage.addChild(1, author);
		}
	}
	/**
	 * Every \cite placeholder made so far; parseBibliography sets the reference id of those whose
	 * key matches a \bibitem.
	 */
	private ArrayList<Cite> cites = new ArrayList<Cite>();
	/**
	 * Shows "??" until the bibliography sets the ref ID on every Cite whose user ID is the key.
	 */
	private void parseCiteMacro(MacroToken macro) {
		String id = macro.getMandatoryAsText(0);
		// The cite is the style parent of its "??" text.
		Cite cite = Cite.createNew(null, id, getParagraph()); 
		cites.add(cite);
		getParagraph().parseLine("??", cite);
	}
	
	private void parseDeclStyle(MacroToken macro, MacroProcessor processor) throws IOException {
		// \textbf{...} and similar open a group, set the fragment tag, parse the argument and
		// close the group, so the style covers only the argument.
		openGroup();
		addStyle(Consts.DECL_STYLE_MACROS.get(macro.getName()));
		parseArgument(macro.getMandatory(0), macro.getName(), processor);
		closeGroup(processor);
	}
	private void parseSizeStyle(MacroToken macro, MacroProcessor processor) throws IOException {
		// Size declarations such as \small add a fragment named after the macro to the current
		// group.
		addStyle(macro.getName());
		
	}
	
	private void parseScaleBox(MacroToken macro, MacroProcessor processor) throws IOException{
		openGroup();
		// The factor is stored under "scalebox" in a group around the argument, where parseEpsf
		// reads it. Example: \scalebox{0.5}{\includegraphics{a}} passes 0.5 to the image
		// converter.
		getContext().put(macro.getName(), Float.parseFloat(macro.getMandatoryAsText(0)));
		parseArgument(macro.getMandatory(1), macro.getName(), processor);
		closeGroup(processor);
	}

	private void parseInlineIndex(MacroToken macro, MacroProcessor processor) throws IOException{
		ParagraphFragment fragment;
		// A non-empty first argument is shown bold inside an "index" span; the remaining
		// arguments, each parsed to markup, form one entry path attached to that span together
		// with any pending entries.
		if (macro.getMandatory(0).length > 0){
			openGroup();
			ParagraphFragment bold = new ParagraphFragment("b", getStyleParent());
			fragment = new ParagraphFragment("span", bold);
			fragment.setClazz("index");
			setStyleParent(fragment);
			parseArgument(macro.getMandatory(0), macro.getName(), processor);
			closeGroup(processor);
		} else {
			fragment = null;
		}
		
		ArrayList<String> list = new ArrayList<String>();
		for (int i=1; i<macro.getMandatory().size(); i++){
			Paragraph para = new Paragraph("p", null, null);
			parseParagraph(para, macro.getMandatory(i), macro.getName(), processor);
			list.add(para.getAsMarkup(false));
		}
		String[] entries = list.toArray(new String[list.size()]);
		if (fragment != null){
			String[][] entriesList = new String[][]{entries};
			if (pendingIndexEntries != null){
				entriesList = ArrayUtils.addValue(pendingIndexEntries.toArray(new String[pendingIndexEntries.size()][]), entriesList[0]);
			}
			fragment.setIndexEntries(new IndexEntry(entriesList));
			pendingIndexEntries = null;
		} else {
			// With an empty first argument the entry goes to the index span holding the
			// paragraph's last element, or waits as a pending entry for the next text.
			if (currentParagraph != null && currentParagraph.getChildCount() > 0){
				fragment = getIndexFragment(currentParagraph.getChild(currentParagraph.getChildCount() - 1).getStyleParent());
			}
			if (fragment != null){
				fragment.setIndexEntries(ArrayUtils.addValue(fragment.getIndexEntries(), new IndexEntry(new String[][]{entries})));
			} else {
				addPendingIndexEntries(entries);
			}
		}
	}
	
	
	
	private ParagraphFragment getIndexFragment(IStyleElement element){
		// Follows style parents up to the first ParagraphFragment that already has index entries;
		// returns null on reaching a content element or null.
		return (!(element instanceof ParagraphFragment) || element.getIndexEntries() == null) ? (!(element instanceof IContentElement) && element != null ? getIndexFragment(element.getStyleParent()) : null) : (ParagraphFragment)element; 
	}
	
	private void parseCharacterTranslation(String macroName, String token, MacroProcessor processor){
		// Dotless \i and \j map to i and j so the accent lands on the plain letter. The first
		// character is translated and the rest appended, so \v{cz} gives the translated c followed
		// by "z"; a character with no translation adds a warning instead.
		if (token.equals("\\i") || token.equals("\u0131")){
			token = "i";
		} else if (token.equals("\\j")){
			token = "j";
		}
		Character translated = CharacterTranslator.getInstance().translate(macroName, token.charAt(0));
		if (translated != null){
			getParagraph().parseLine(translated.toString()+token.substring(1), getStyleParent());
		} else {
			reportWarning("\\"+macroName+"{"+token+"}", processor);
		}
	}
	
	private void parseParbox(MacroToken macro, MacroProcessor parentProcessor) throws IOException{
		// The width argument is dropped and the content is parsed as text in a fresh paragraph.
		reportWarning("parbox not yet supported, ignoring", parentProcessor);
		resetCurrentParagraph();
		parseArgument(macro.getMandatory(1), macro.getName(), parentProcessor);
	}
	
	private void parseDots(MacroToken macro) {
		// \dots and \vdots become an inline formula holding one operator named after the macro.
		InlineMath math = InlineMath.createNew();
		math.getChild(0).addChild(OperatorBox.createNew(macro.getName()), false);
		getParagraph().addChild(math, false);
	}

	private void parseHtmlCodeMacro(MacroToken macro, MacroProcessor parentProcessor) throws IOException {
		String tag = StringUtils.join(macro.getMandatory(0), "");
		TokenArrayMacroProcessor processor = new TokenArrayMacroProcessor(macro.getMandatory(1), macro.getName(), parentProcessor);
		// Only DIV content is parsed, compared case-insensitively; other tags drop their content.
		if (isContentTag(tag)){
			token = processor.getToken();
			while (token != null){
				parseBodyItem(processor);
			}
		}
		token = parentProcessor.getToken();
	}

	private boolean isContentTag(String tag) {
		return tag.compareToIgnoreCase("DIV") == 0;
	}
	
	private IContentElement getLabelHolder(){
		IContentElement element = topElement();
		if (element == null){
			element = topElement();
		}
		// Climbs from the top container to the first section, floating, list item or group; null
		// if none encloses it.
		while (element != null && !isLabelHolder(element)){
			element = element.getContentParent();
		}
		return element;
	}

	private boolean isLabelHolder(IContentElement element) {
		return element instanceof Section || element instanceof Floating || element instanceof ListItem || element instanceof Group;
	}
	
	private void parseHorizSpace(ICompoundContentElement parent, MacroToken macro){
		// The measure in pt is divided by 10. Example: \hspace{1cm} gives 28.35 / 10 ≈ 2.83.
		double length = parseLatexMeasureSpec(macro.getMandatoryAsText(0))/10;
		parent.addChild(new HSpace(length));
	}
	
	private void parseHorizSpace(ICompoundContentElement parent, MacroProcessor expander, String spaceName) throws IOException{
		int repeat = 1;
		boolean neg = false;
		// Decodes the encoded name: "-med" gives a negative medium space and "2quad" a repeat of 2
		// quads.
		if (spaceName.startsWith("-")){
			neg = true;
			spaceName = spaceName.substring(1);
		}
		if (Character.isDigit(spaceName.charAt(0))){
			repeat = Integer.parseInt(spaceName.substring(0,1));
			spaceName = spaceName.substring(1);
		}
		
		// A space right after an HSpace of the same name and sign increments it instead of adding
		// a box, so \quad\quad gives one HSpace incremented once.
		if (parent.getChildCount() > 0 && parent.getChild(parent.getChildCount()-1) instanceof HSpace){
			HSpace prev = (HSpace)parent.getChild(parent.getChildCount()-1);
			if (prev.getName() != null && prev.getName().toString().equals(spaceName) && prev.isNegative() == neg){
				for (int i=0; i<repeat; i++){
					prev.increment();
				}
				return;
			}
		}
		
		parent.addChild(HSpace.createNew(HSpace.NamedSpace.valueOf(spaceName), neg, repeat));
	}

	
	private void parsePrintIndex() {
		IndexPage indexPage = new IndexPage();
		if (pendingNewPage){
			indexPage.setNewPage(true);
			pendingNewPage = false;
		}
		// The index page is added to the document root section, not to the current container.
		doc.getRootSection().addChild(indexPage, false);
	}
	
	private void parseHref(final MacroProcessor rootProcessor, MacroToken macro) throws IOException {
		// The link is pushed as a style slot without a property group, so the link text gets it as
		// style parent; the slot is popped after the argument, leaving token null for parseMacro's
		// final getToken.
		groupFragmentStack.push(new UriRef(getParagraph(), StringUtils.join(macro.getMandatory(0), "")));
		TokenArrayMacroProcessor processor = new TokenArrayMacroProcessor(macro.getMandatory(1), "href", rootProcessor);
		token = processor.getToken();
		while (token != null){
			parseBodyItem(processor);
		}
		groupFragmentStack.pop();
	}

	private void parseSetCounter(MacroToken token, MacroProcessor expander) {
		String counterName = token.getMandatoryAsText(0);
		int counterValue = Integer.parseInt(token.getMandatoryAsText(1));
		// \setcounter{enumi}{n} adjusts the enclosing list, with level decode("i") - 1 = 0. Any
		// other counter, such as tocdepth or minitocdepth, is stored by name; a non-integer value
		// makes Integer.parseInt throw.
		if ("enumi".equals(counterName)){
			setEnumCounter(RomanEncoder.decode(counterName.substring("enum".length())) - 1, counterValue);
		} else {
			counterValues.put(counterName, counterValue);
		}
	}
	
	private void setEnumCounter(int level, int counterValue) {
		List list = ContentElement.getAncestorOfType(this.topElement(), List.class); // assuming \enumi
		List previous = list.getPrecedingOrderedList();
		// The list continues the preceding ordered list when there is one, else it starts from
		// counterValue.
		if (previous != null){
			list.setContinues(previous);
		} else {
			list.setStartsFrom(counterValue);
		}
		
	}
	private void setId(String userId, IContentElement element) {
		definedLabels.add(userId);
		// A second label on the same element adds a warning and points the label at the element's
		// existing id.
		if (element.getUserId() != null){
			reportWarning("duplicate label "+userId+" for "+ClassUtils.getShortClassName(element.getClass())+": "+element, expander);
			userIdToSystemId.put(userId, element.getID()); // point to first definition
		} else {
			String oldPosition = userLabelToFilePosition.get(userId);
			String newPosition = expander.getPosition();
			// The same label set at another position adds a warning and gets a fresh id, so
			// references read before this point keep the first element and later ones reach this
			// one.
			if (oldPosition != null){
				reportWarning("multiple label "+userId+" "+oldPosition+" vs. "+newPosition, expander);
				userIdToSystemId.put(userId, StringUtils.createUniqueToken());
			}
			userLabelToFilePosition.put(userId, newPosition);
			element.setUserID(userId);
			element.setID(getIdForLabel(userId));
			systemIdToTarget.put(element.getID(), element);
		}
	}

	/**
	 * Parse measure specification (pt, mm, cm) from a basic Latex typography unit.
	 * 
	 * @param spec Latex measure spec. 
	 * @return measure in pt (1/72th of an inch)
	 */
	public static double parseLatexMeasureSpec(String spec){
		return parseLatexMeasureSpec(spec, 0);
	}

	/**
	 * Parse measure specification (pt, mm, cm) from a basic Latex typography unit. Default value when parsing fails is provided.
	 * @param spec spec measure spec.
	 * @param def default value
	 * @return measure spec as number.
	 */
	public static double parseLatexMeasureSpec(String spec, double def){
		try {
			int x = 0;
			// Reads a leading number (digits, dots, and "-" only as first character) and scales it
			// by the unit after it. Example: "-3.5mm" gives -3.5 × 2.835 ≈ -9.92 pt and "12" with
			// no unit gives 12; a spec with no number makes parseDouble throw and def is returned.
			while (x < spec.length() && isNumberChar(x, spec.charAt(x))){
				x++;
			}
			return Double.parseDouble(spec.substring(0, x)) * getMeasureScaleFactor(spec.substring(x));
		} catch (NumberFormatException e){
			return def;
		} 
	}
	private static double getMeasureScaleFactor(String spec) {
		if (spec.equals("pt")){
			return 1.0;
		} else if (spec.equals("mm")){
			// 72 pt per inch divided by 25.4 mm per inch; cm is ten times that.
			return 2.834645669291339;
		} else if (spec.equals("cm")){
			return 28.34645669291339;
		} 
		return 1.0; // unknown units are taken as pt
	}

	private static boolean isNumberChar(int x, char c) {
		return Character.isDigit(c) || c == '.' || (x == 0 && c == '-');
	}
	
	private void parseHyperref(MacroToken macro) {
		String userId = StringUtils.join(macro.getMandatory(0), "");
		String id = getIdForLabel(userId);
		HyperLink link = HyperLink.createNew(getStyleParent(), new PreserveIdTarget(id));
		// \ref and \eqref both insert "#REF#" text under a link to a placeholder holding the
		// label's id; they differ only in includeTargetName, false for \ref and true for \eqref.
		link.setIncludeTargetName(false);
		getParagraph().parseLine("#REF#", link);
	}
	
	private void parseEqRef(MacroToken macro) {
		String userId = StringUtils.join(macro.getMandatory(0), "");
		String id = getIdForLabel(userId);
		HyperLink link = HyperLink.createNew(getStyleParent(), new PreserveIdTarget(id));
		link.setIncludeTargetName(true);
		getParagraph().parseLine("#REF#", link);
	}

	/**
	 * Index entries waiting for a target: the next appended word, a floating or a math row takes
	 * them and the list is reset to null.
	 */
	private ArrayList<String[]> pendingIndexEntries = null;
	
	/**
	 * True while an \index argument is parsed, so its own words do not take the pending entries.
	 */
	private boolean parsingIndex = false;
	/**
	 * Set once goPostamble has run.
	 */
	private boolean postAmble;
	
	
	private void parseIndex(final MacroToken macro) throws IOException {
		try {
			parsingIndex = true;
			// Pending entries are not protected, so entries from consecutive \index macros
			// accumulate. "!" splits levels: \index{a!b} gives two paragraphs a and b forming one
			// two-level entry. Only the one-argument form adds anything.
			protectParagraph(false, new Runnable<IOException>(){
				@Override
				public void run() throws IOException {
					if (macro.getMandatory().size() == 1){
						ArrayList<Paragraph> entries = new ArrayList<Paragraph>();
						entries.add(currentParagraph = new Paragraph("p", null, null));
						Token[] tokens = macro.getMandatory(0);
						TokenArrayMacroProcessor processor = new TokenArrayMacroProcessor(tokens, "index", expander);
						token = processor.getToken();
						while (token != null){
							if (token instanceof WordToken && ((WordToken)token).getText().equals("!")){
								entries.add(currentParagraph = new Paragraph("p", null, null));
								token = processor.getToken();
							} else {
								parseBodyItem(processor);
							}
						}
						
						addPendingIndexEntries(IndexEntry.toMarkup(entries.toArray(new Paragraph[entries.size()])));
					}
				}
			});
			
		} finally {
			parsingIndex = false;
		}
		
	}
	
	/**
	 * Creates the list on first use; each call adds one entry path.
	 */
	private void addPendingIndexEntries(String[] entries) {
		if (pendingIndexEntries == null){
			pendingIndexEntries = new ArrayList<String[]>();
		}
		pendingIndexEntries.add(entries);
	}
	
	private void parseMbox(MacroProcessor expander, Token[] tokens) throws IOException {
		// The argument is parsed inline into the current paragraph until its tokens run out.
		TokenArrayMacroProcessor nestedExpander = new TokenArrayMacroProcessor(tokens, "mbox", expander);
		token = nestedExpander.getToken();
		parseBody(nestedExpander);
	}
	
	/* --------------------------------------- EPS bitmap handling --- */
	
	private void parseEpsf(MacroToken macro) {
		LoggerUtils.fine(getClass(), "processing eps image: "+macro.getMandatoryAsText(0));
		Drawing drawing = Drawing.createNew();
		// The image is converted with the pending sizes and the innermost scale factor; a null
		// result gives a placeholder box named after the first argument token.
		BitmapBox box = new EpsImporter(rootFile).convert(StringUtils.join(macro.getMandatory(0), ""), epsfxsize, epsfysize, (Float)getContext().get("scalebox"));
		if (box == null){
			drawing.addChild(DrawingBox.createNew(macro.getMandatory().get(0)[0].toString()));
		} else {
			drawing.addChild(box);
		}
		
		// Centered when a center environment or \centering is active in an enclosing group.
		if (getProperty("center", false)){
			drawing.setHorizontalAlignment(HorizontalAlignment.center);
		}
		
		topElement().addChild(drawing);
		// Explicit sizes apply to one image only.
		epsfxsize = epsfysize = 0;
		LoggerUtils.fine(getClass(), " done");
	}

	/************************************************ ENVIRONMENTS ***/
	
	private static final HashSet ENVIRONMENTS_TO_SKIP = CollectionUtils.constructHashSet(new String[]{"rawhtml", "htmlonly"});
	/**
	 * Dispatches on the environment name; user theorems are looked up on the processor after the
	 * built-in names, and any other name is reported as unknown.
	 */
	private void parseEnvironment(MacroProcessor processor) throws IOException {
		MacroToken start = (MacroToken)token;
		if (start.getEnvName().equals("quote")){
			parseQuote(processor);
		} 
		else if (start.getEnvName().equals("center")){
			parseCenter(start, processor);
		} 
		else if (start.getEnvName().equals("itemize")){
			parseList("ul", processor);
		} 
		else if (start.getEnvName().equals("enumerate")){
			parseList("ol", processor);
		} 		
		else if (start.getEnvName().equals("description")){
			parseList("dl", processor);
		} 
		else if (start.getEnvName().equals("figure") || start.getEnvName().equals("sidewaysfigure") || start.getEnvName().equals("table")){
			parseFloating(start, processor);
		} 
		else if (start.getEnvName().equals("tabular") || start.getEnvName().equals("longtable")){
			parseTabular(start, processor);
		} 
		else if (start.getEnvName().equals("tabbing")){
			parseTabbing(start, processor);
		}
		else if (start.getEnvName().equals("minipage")){
			parseMinipage(start, processor);
		} 
		else if (start.getEnvName().equals("sideways")){
			parseSideways(start, processor);
		} 
		else if (start.getEnvName().equals("picture")){
			parsePicture(start, processor);
		} 
		else if (start.getEnvName().equals("equation")){
			// \begin{equation} is numbered, its starred form not.
			new MathParser(start.createEnvEnd()).parseDisplayedMath(processor, !start.isAlt());
		} 
		else if (start.getEnvName().equals("displaymath")){
			new MathParser(start.createEnvEnd()).parseDisplayedMath(processor, false);
		} 
		else if (start.getEnvName().equals("subequations")) {
			parseSubequations(start, processor);
		}
		else if (start.getEnvName().equals("align") || start.getEnvName().equals("alignat")){
			new MathParser(start.createEnvEnd()).parseAlign(processor, start);
		} 
		else if (start.getEnvName().equals("eqnarray")){
			new MathParser(start.createEnvEnd()).parseEqnarray(processor, start);
		} 
		else if (start.getEnvName().equals("thebibliography")){
			parseBibliography(start, processor);
		} 
		else if (ENVIRONMENTS_TO_SKIP.contains(start.getEnvName())){
			skipEnvironment(processor, start);
		}
		 
		else if (processor.getUserTheorem(start.getEnvName()) != null) {
			parseTheoremBoundary(processor);
		} 
		else if(DefaultObjectRegistry.SIZE_STYLE_MACROS.contains(start.getEnvName())){
			parseSizeStyleEnv(start, processor);
		} 
		else {
			reportUnknown("environment", start.getEnvName(), unknownEnvironments, processor);
		}
	}

	private void parsePicture(MacroToken start, MacroProcessor processor) throws IOException {
		LatexPictureParser parser = new LatexPictureParser(this, start, processor, getProperty("unitlength", 1.0), getProperty("thicklines", false));
		topElement().addChild(parser.parse());
	}

	private void parseSizeStyleEnv(MacroToken start, MacroProcessor processor) throws IOException {
		MacroToken end= start.createEnvEnd();
		openGroup();
		addStyle(start.getEnvName());
		token = processor.getToken();
		while (token != null && !token.equals(end)){
			parseBodyItem(processor);
		}
		closeGroup(processor);
	}
	private void parseBibliography(MacroToken start, MacroProcessor processor) throws IOException {
		// The bibliography starts the postamble; the BibPage goes into the container at the lowest
		// stack key, which goPostamble has just made a new unnumbered section.
		goPostamble();
		objectsStack.get(objectsStack.firstKey()).addChild(new BibPage());
		final MacroToken end = start.createEnvEnd();
		// Anything before the first \bibitem is skipped.
		while (token != null && !token.equals(end) && !MacroToken.isMacro(token, "bibitem")){
			token = processor.getToken();
		}
		while (token != null && !token.equals(end)){
			String id = ((MacroToken)token).getMandatoryAsText(0);
			// Each \bibitem key becomes an unstructured record with a new unique id, and every
			// \cite made so far with that key gets this id.
			final BibRecordProxy item = new BibRecordProxy(StringUtils.createUniqueToken(), id, BibType.unstructured);
			for (Cite cite : cites){
				if (id.equals(cite.getUserId())){
					cite.setRefId(item.getId());
				}
			}
			if (doc.getBibliography() == null){
				doc.getExternals().setBibliography(new Bibliography());
			}
			doc.getBibliography().add(item);
			// The item text runs to the next \bibitem or the \end and is parsed as a detached
			// paragraph whose markup becomes the record's "text" value.
			protectParagraph(new Runnable<IOException>(){
				@Override
				public void run() throws IOException {
					final Paragraph para = currentParagraph = Paragraph.createEmptyParagraph();
					token = processor.getToken();
					while (token != null && !token.equals(end) && !MacroToken.isMacro(token, "bibitem")){
						parseBodyItem(processor);
					}
					String newValue = para.getAsMarkup(false);
					if (newValue != null){
						item.setValue("text", newValue);
					}
				}
			});
		}
		
	}

	/**
	 * Runs once. The lowest stack entry is replaced by a new unnumbered root section and
	 * everything above it is dropped. With an empty stack (no \section before it) the new section
	 * takes key 0.
	 */
	private void goPostamble() {
		if (!postAmble){
			int firstKey = objectsStack.isEmpty() ? 0 : objectsStack.firstKey();
			Section section = Section.createUnnumberedSection();
			this.doc.getRootSection().addChild(section);
			objectsStack.put(firstKey, section);
			unwindObjectsStack(firstKey);
			postAmble = true;
		}
	}
	
	private void parseSubequations(MacroToken macro, MacroProcessor processor) throws IOException {
		int key = topKey();
		// The group container lets a \label inside subequations attach to the whole group through
		// getLabelHolder.
		Group group = new Group(StringUtils.createUniqueToken());
		topElement().addChild(group, false);
		addToObjectsStack(group);
		MacroToken end = macro.createEnvEnd();
		token = processor.getToken();
		while (token != null && !token.equals(end)){
			parseBodyItem(processor);
		}
		unwindObjectsStack(key);
		
	}
	
	private void parseSideways(MacroToken start, MacroProcessor expander) throws IOException {
		final MacroToken end = start.createEnvEnd();
		token = expander.getToken();
		// Contents go into a Sideways container pushed on the stack until the matching \end.
		Sideways page = new Sideways();
		resetCurrentParagraph();
		int key = topKey();
		topElement().addChild(page, false);
		addToObjectsStack(page);
		while (token != null && !token.equals(end)){
			parseBodyItem(expander);
		}
		unwindObjectsStack(key);
		resetCurrentParagraph();
	}
	
	private void parseMinipage(MacroToken start, MacroProcessor expander) throws IOException {
		String position = StringUtils.join(start.getMandatory(1), "");
		position = start.getOptional()!=null ? StringUtils.join(start.getOptional(), "") : null;
		final MacroToken endEnv = start.createEnvEnd();
		token = expander.getToken();
		// Minipage contents go into a nested Page pushed on the stack until the matching \end.
		Page page = Page.createNewPage("page", false);
		resetCurrentParagraph();
		int key = topKey();
		topElement().addChild(page, false);
		addToObjectsStack(page);
		while (token != null && !token.equals(endEnv)){
			parseBodyItem(expander);
		}
		unwindObjectsStack(key);
		resetCurrentParagraph();
	}
	
	/**
	 * Raw text of each \def keyed by the joined macro name; \chaptername and \mtctitle are read
	 * from it.
	 */
	private Hashtable<String,String> defValues = new Hashtable<String,String>();
	/**
	 * Values from \setcounter other than enumi, e.g. tocdepth and minitocdepth.
	 */
	private Hashtable<String,Integer> counterValues = new Hashtable<String,Integer>();
	/**
	 * From the preamble \title and \author; \maketitle places them.
	 */
	private Paragraph title;
	private Paragraph author;
	/**
	 * Set by \dominitoc in the preamble.
	 */
	private boolean doMinitoc;
	/**
	 * Set through setFineNumbers; before the preamble is read it turns the book class into
	 * fineCounterBook.
	 */
	private boolean fineCounter;
	
	private void parseCenter(MacroToken envStart, MacroProcessor processor) throws IOException {
		token = processor.getToken();
		try {
			openGroup();
			// The center property lives in its own group so getParagraph centers every paragraph
			// created inside; resetting before and after keeps centered text apart from
			// surrounding paragraphs.
			getContext().put("center", Boolean.TRUE);
			Token stopToken = envStart.createEnvEnd();
			
			resetCurrentParagraph();
			while (token != null && !token.equals(stopToken)){
				parseBodyItem(processor);
			}
		} finally {
			closeGroup(processor);
		}
		resetCurrentParagraph();
		
	}
	
	private void skipEnvironment(MacroProcessor expander, MacroToken start) throws IOException{
		MacroToken end = start.createEnvEnd();
		// Tokens are skipped up to the matching \end, which parseBodyItem then skips.
		while (!token.equals(end)){
			token = expander.getToken();
		}
	}

	private void parseVerbatim() {
		VerbatimToken verbatim = (VerbatimToken)token;
		// Verbatim text becomes a "pre" paragraph block in the top container and ends the current
		// paragraph.
		Paragraph para = Paragraph.createEmptyParagraph(false);
		para.setTagName("pre");
		para.parsePreformated(StringUtils.removeQuotes(verbatim.getText(), "\n", "\n"), null, false);
		topElement().addChild(para);
		resetCurrentParagraph();
	}
	private void parseVerb() {
		VerbToken verbatim = (VerbToken)token;
		Paragraph para = getParagraph();
		// \verb text becomes a "code" fragment inside the current paragraph.
		ParagraphFragment code = new ParagraphFragment("code", para);
		para.parseLine(verbatim.getText(), code);
	}
	
	/**
	 * Parsed tabular column spec: one alignment per column and one separator string per column
	 * boundary, so separators has one more element than alignments.
	 */
	public static class ColumnSpec {
		private HorizontalAlignment[] alignments;
		private String[] separators;
		
		public ColumnSpec(HorizontalAlignment[] alignments, String[] separators){
			this.alignments = alignments;
			this.separators = separators;
		}
		/**
		 * Width text of p{...} and m{...} columns keyed by column index, kept only when it parses
		 * to a positive length.
		 */
		private Hashtable<Integer, String> paraWidth =  new Hashtable<Integer, String>();
		/**
		 * Get paragraph width spec of a column.
		 * @param column column index
		 * @return width spec or null
		 */
		public String getParaWidth(int column) {
			return paraWidth.get(column);
		}
		/**
		 * Parse column spec string to a ColumnSpec object.
		 * @param columnSpec column spec in Tex/Latex basic syntax
		 */
		public ColumnSpec(String columnSpec){
			ArrayList<HorizontalAlignment> alignments = new ArrayList<HorizontalAlignment>();
			LinkedList<String> separators = new LinkedList<String>();
			// Separators start with the boundary before the first column; each "|" is appended to
			// the current boundary and each column opens a new one. Example: "|l|c||r|" gives
			// alignments l, c, r and separators "|", "|", "||", "|".
			separators.add("");
			for (int i=0; i<columnSpec.length(); i++){
				char c = columnSpec.charAt(i);
				if (c == '|'){
					separators.addLast(separators.removeLast() + c);
				} else if ("rlc".indexOf(c) != -1){
					alignments.add(HorizontalAlignment.valueOf(c));
					separators.add("");
				} else if (c == 'D'){
					alignments.add(HorizontalAlignment.decimal);
					i = parseDecimal(columnSpec, i+1) - 1; // loop increment
					separators.add("");
				} else if (c == 'p' || c == 'm') {
					alignments.add(HorizontalAlignment.left);
					if (StringUtils.follows(columnSpec, i+1, "{")){
						i+=2;
						int j = i;
						while (j < columnSpec.length() && columnSpec.charAt(j) != '}'){
							j++;
						}
						String num = columnSpec.substring(i, j);
						double width = parseLatexMeasureSpec(num);
						if (width > 0){
							paraWidth.put(alignments.size()-1, num);
						}
						i=j;
					}
					separators.add("");
				} else if (c == '>' || c == '<'){
					i = parseTab(columnSpec, i + 1) - 1;
				}
			}
			
			this.alignments = alignments.toArray(new HorizontalAlignment[alignments.size()]);
			this.separators = separators.toArray(new String[separators.size()]);
		}

		private int parseTab(String columnSpec, int i) {
			return skipArg(columnSpec, i);
		}
		private int parseDecimal(String columnSpec, int i) {
			// "{}n.f"
			for (int j=0;j < 3; j++){
				i = skipArg(columnSpec, i);
			}
			return i;
		}
		
		/**
		 * Skips spaces and then one braced argument up to the first "}", so nested braces are not
		 * tracked; returns the index after it.
		 */
		private int skipArg(String columnSpec, int i) {
			while (i<columnSpec.length() && columnSpec.charAt(i) == ' '){
				i++;
			}
			if (i<columnSpec.length() && columnSpec.charAt(i) == '{'){
				while (i<columnSpec.length() && columnSpec.charAt(i) != '}'){
					i++;
				}
				if (i<columnSpec.length() && columnSpec.charAt(i) == '}'){
					i++;
				}
			}
			return i;
		}
		
		public HorizontalAlignment getAlignment(int column){
			return alignments[column];
		}
		public String getSeparator(int column){
			return separators[column];
		}
		
		/**
		 * A boundary with no marks gives the empty border style, "|" gives null (a plain border),
		 * ":" dashed, "||" or "|||" double; anything else is printed and gives null.
		 */
		public Style getSeparatorStyle(int column, Styles styles){
			String sep = getSeparator(column);
			if (sep == null || sep.equals("")){
				return styles.get("tableBorder#empty");
			} else if (sep.equals("|")){
				return null;
			} else if (sep.equals(":")){
				return styles.get("tableBorder#dash");
			} else if (sep.equals("||") || sep.equals("|||")){
				return styles.get("tableBorder#double");
			} else {
				System.err.println("unknown border style "+sep);
				return null;
			}
		}
		public int getColumnCount(){
			return alignments.length;
		}
	}
	
	private static final MacroToken HLINE = new MacroToken("hline");
	
	/**
	 * Base class for parsing tabular objects. 
	 */
	private abstract class TabularParser {
		/**
		 * Column and row of the current cell, zero-based; subclasses read them in createCell.
		 */
		protected int x;
		protected int y;
		private ICell cell;
		protected ColumnSpec columnSpec;
		protected TableBorders borders;
		private ITable table;
		protected MacroProcessor processor;
		/**
		 * Positions below a \multirow cell that no new cell may take.
		 */
		private HashSet<IntPoint> occupiedCells = new HashSet<IntPoint>();
		
		/**
		 * Subclass hooks: create the cell at x, y, detect the end token, and parse one token into
		 * a cell.
		 */
		protected abstract ICell createCell();
		
		
		protected abstract boolean isEnd(Token token);
		
		protected abstract void parseToken(ICell cell, MacroProcessor processor) throws IOException;
		
		public TabularParser(ITable table, TableBorders borders, ColumnSpec columnSpec, MacroProcessor processor) {
			this.borders = borders;
			this.columnSpec = columnSpec;
			this.table = table;
			this.processor = processor;
		}
		
		/**
		 * Closes the previous cell's group and opens one for the new cell, so style switches never
		 * carry across &.
		 */
		private void nextCell(){
			closeGroup(processor);
			cell = createCell();
			openGroup();
		}

		protected HorizontalAlignment getAlignment(){
			if (columnSpec != null && x < columnSpec.getColumnCount()){
				HorizontalAlignment alignment = columnSpec.getAlignment(x);
				return alignment;
			} else {
				return null;
			}
		}
		protected abstract HorizontalAlignment getDefaultAlignment();
		
		protected boolean isSpecialRowSep(Token token){
			return false;
		}
		
		public void parse() throws IOException {
			
			// An outer group with center set to FALSE keeps an enclosing center from centering
			// cell paragraphs; then the first cell and its own group are set up.
			openGroup();
			getContext().put("center", Boolean.FALSE);
			cell = createCell();
			openGroup();
			
			while (!isEnd(token)) {
				if (token.equals(COL_SEP)) {
					x++;
					nextCell();
					token = processor.getToken();
				} else if (SpecialCharacterToken.isSpecialCharacter(token, "\\\\") || token.equals(ALT_ROW_SEP) || isSpecialRowSep(token)) {
					addMissingCellsInRow();
					x = 0;
					y++;
					if (!occupiedCells.contains(new IntPoint(x, y))){
						nextCell();
					}
					token = processor.getToken();
				} else if (token.equals(HLINE)) {
					TableBorder[] border = borders.getBorders(TableBorder.Orientation.horizontal, y);
					// The first \hline at a row adds a border; a second at the same row turns it
					// double.
					if (border.length == 1){
						border[0].setStyle(styles.get("tableBorder#double"));
					} else {
						borders.addBorder(new TableBorder(TableBorder.Orientation.horizontal, y));
					}
					token = processor.getToken();
				} else if (token instanceof MacroToken) {
					MacroToken macro = (MacroToken)token;
					if (macro.getName().equals("cline")) {
						IntRange range = IntRange.parseRange(StringUtils.join(macro.getMandatory(0), ""));
						// The \cline start is lowered by one to zero-based. Example: \cline{2-3}
						// gives a range from 1 to 3.
						range = new IntRange(range.getFrom()-1, range.getTo());
						borders.addBorder(new TableBorder(TableBorder.Orientation.horizontal, y, range));
						token = processor.getToken();
					} else if (macro.getName().equals("multicolumn")) {
						// The span, the alignment of its own spec's first column and its content
						// go to the current cell; its right border uses the spec's closing
						// separator at x + width, and x skips the covered columns. Example:
						// \multicolumn{2}{|c|}{t} at x 0 leaves x at 1, so the next & moves to 2.
						MultiColumnSpec mcSpec = new MultiColumnSpec((MacroToken)token);
						this.cell.setColSpan(mcSpec.width);
						this.cell.setHorizontalAlignment(mcSpec.columnSpec.getAlignment(0));
						TokenArrayMacroProcessor subProcessor = new TokenArrayMacroProcessor(mcSpec.arg, "multicolumn", processor);
						token = subProcessor.getToken();
						while (token != null){
							parseToken(this.cell, subProcessor);
						}
						token = processor.getToken();
						borders.combineBorder(new TableBorder(TableBorder.Orientation.vertical, x + mcSpec.width, new IntRange(y, y+1), mcSpec.columnSpec.getSeparatorStyle(1, styles)));
						x += mcSpec.width - 1;
					} else if (macro.getName().equals("multirow")) {
						// Marks the cells below as occupied. Example: \multirow{3}{*}{t} at (0, 1)
						// marks (0, 2) and (0, 3).
						int span = Integer.parseInt(StringUtils.join(macro.getMandatory(0), ""));
						this.cell.setRowSpan(span);
						this.cell.setHorizontalAlignment(HorizontalAlignment.center);
						TokenArrayMacroProcessor subProcessor = new TokenArrayMacroProcessor(macro.getMandatory(2), "multirow", processor);
						token = subProcessor.getToken();
						while (token != null){
							parseToken(this.cell, subProcessor);
						}
						token = processor.getToken();
						// mark cell as occupied if needed
						for (int i=y+1; i < (y+span); i++){
							occupiedCells.add(new IntPoint(x, i));
						}
					} else {
						parseToken(this.cell, processor);
					}
				} else {
					parseToken(this.cell, processor);
				}
			}
			
			// After the end token: borders sized to the table, gaps filled, empty rows dropped,
			// the border style set, and the two groups opened at the start closed.
			borders.setSize(new Dimension(table.getCols(), table.getRows()));
			table.addMissingCells();
			deleteEmptyRows();
			if (!borders.isEmpty()) {
				table.setCustomStyleValue(new StyleValue("border", borders.toString(), false));
			}
			closeGroup(processor);
			closeGroup(processor);
		}

		private void addMissingCellsInRow() {
			// Moves past the current cell and creates cells for the remaining columns of the spec,
			// each with an empty vertical border on its right; nothing is added without a spec.
			x++;
			if (columnSpec != null){
				// add border
				while (x < columnSpec.getColumnCount()){
					if (!occupiedCells.contains(new IntPoint(x, y))){
						createCell();
						// In the text-table subclass createCell makes the new cell the top
						// container, so this gives the cell a paragraph.
						getParagraph();
						borders.combineBorder(new TableBorder(TableBorder.Orientation.vertical, x + 1, new IntRange(y, y+1), styles.get("tableBorder#empty")));
					}
					x ++;
				}
			}
		}
		private void deleteEmptyRows(){
			// Rows are checked from the bottom so deleting one does not shift the rows still to
			// check.
			for (int i=table.getRows()-1; i >= 0; i--){
				if (isEmptyRow(i)){
					table.deleteRow(i);
					borders.deleteRow(i);
				}
			}
		}
		/**
		 * Default keeps every row; the text-table subclass overrides it.
		 */
		protected boolean isEmptyRow(int i){
			return false;
		}
	}


	/** tabbing processing */
	private void parseTabbing(MacroToken start, MacroProcessor processor) throws IOException {
		// \tabbing becomes a table in which \> and \= start the next cell, \\ starts a new row and
		// \kill hides the last row; everything else is body text of the current cell.
		int unwindKey = topKey();
		final Table table = Table.createNew(false);
		table.setTagName("tabbing");
		topElement().addChild(table, false);
		addToObjectsStack(table);
		
		int tableKey = topKey();  
		
		final MacroToken end = start.createEnvEnd();
		
		token = processor.getToken();
		int x = 0, y = 0;
		createTabbingCell(table, x, y, tableKey);
		
		SpecialCharacterToken tab = new SpecialCharacterToken("\\>");
		SpecialCharacterToken setTab = new SpecialCharacterToken("\\=");
		MacroToken kill = new MacroToken("kill");
		while (token != null && !end.equals(token)){
			if (token.equals(kill)){
				table.getRow(table.getRows()-1).setCustomStyleValue(new StyleValue("visible", false));
				token = processor.getToken();
			} else if (token.equals(tab) || token.equals(setTab)){
				x++;
				createTabbingCell(table, x, y, tableKey);
				token = processor.getToken();
			} else if (token.equals(ROW_SEP)){
				x = 0;
				y++;
				createTabbingCell(table, x, y, tableKey);
				token = processor.getToken();
			} else {
				parseBodyItem(processor);
			}
		}
		unwindObjectsStack(unwindKey);
		resetCurrentParagraph();
	}
	 
	private Cell createTabbingCell(Table table, int x, int y, int tableKey){
		Cell cell = Cell.createNew(false);
		table.addCell(x, y, cell);
		// Unwinding to the table's key drops the previous cell from the stack before the new cell
		// is pushed.
		unwindObjectsStack(tableKey);
		addToObjectsStack(cell);
		resetCurrentParagraph();
		return cell;
	}

	/**
	 * Table processing.
	 * @throws IOException 
	 */
	private void parseTabular(MacroToken start, MacroProcessor processor) throws IOException {
		int unwindKey = topKey();
		// A longtable is wrapped in a Floating table with an empty title.
		if (start.getEnvName().equals("longtable")){
			Floating floating = new Floating("floating", "table", null);
			floating.addChild(Paragraph.createTitleParagraph(""));
			topElement().addChild(floating, false);
			addToObjectsStack(floating);
		}
		
		// Cells are pushed directly above this key; the table itself is not on the stack.
		int tableKey = topKey();  
		
		token = processor.getToken();
		ColumnSpec columnSpec = null;
		if (start.getMandatory().size() > 1){
			columnSpec = new ColumnSpec(start.getMandatoryAsText(1));
		}
		
		final TableBorders borders = new TableBorders(new Dimension(0, 0));
		addVerticalBorders(borders, columnSpec);
		
		Table table = Table.createNew(false);
		// The center property is copied onto the table because the table is built outside the cell
		// groups; a table inside a floating is left uncentered here.
		if (getProperty("center", false) && !(topElement() instanceof Floating)){ // propagated because table is pulled out of group
			table.setHorizontalAlignment(HorizontalAlignment.center);
		}
		topElement().addChild(table);
		// Outside a floating a table gets canSpanPages set to false.
		if (!(topElement() instanceof Floating)){
			table.setCustomStyleValue(new StyleValue("canSpanPages", false));
		}
		
		
		table.setClazz("vcenter");
		
		// The position is captured first so the error for a missing end can name where the table
		// began.
		final String position = processor.getPosition();
		final MacroToken end = start.createEnvEnd();
		
		// longtable head and foot markers end a row like \\.
		HashSet<String> endLines = CollectionUtils.constructHashSet(new String[]{"endfirsthead","endhead","endlastfoot", "endfoot"});
		
		new TabularParser(table, borders, columnSpec, processor){
			@Override
			protected ICell createCell() {
				// Each new cell first unwinds the previous one, then becomes the top container so
				// body items land in it.
				unwindObjectsStack(tableKey);
				Cell cell = table.getChild(table.addCell(x, y, new Cell()));
				cell.setHorizontalAlignment(getAlignment());
				addToObjectsStack(cell);
				resetCurrentParagraph();
				return cell;
			}
			protected boolean isSpecialRowSep(Token token){
				return token instanceof MacroToken && endLines.contains(((MacroToken)token).getName());
			}
			protected boolean isEnd(Token token) {
				if (token == null || token.equals(end)){
					return true;
				} else if (isSectionBoundary(token)){
					reportError("missing end of table starting at "+position, processor);
					return true;
				} else {
					return false;
				}	
			}
			
			protected void parseToken(ICell cell, MacroProcessor processor) throws IOException {
				parseBodyItem(processor);
			}
			
			@Override
			protected boolean isEmptyRow(int row) {
				// A row counts as empty when no cell whose upper-left corner lies on it has
				// content; cells spanning down from rows above are ignored.
				int c = table.getCols();
				for (int i=0; i<c; i++){
					Cell cell = table.getCellAt(i, row);
					if (cell != null && cell.getUpperLeftCorner().getY() == row && !isEmptyCell(cell)){
						return false;
					}
				}
				return true;
			}
			private boolean isEmptyCell(Cell cell) {
				return cell.getChildCount() == 0 || (cell.getChildCount() == 1 && cell.isEmpty());
			}
			@Override
			protected HorizontalAlignment getDefaultAlignment(){
				return HorizontalAlignment.center;
			}
			
		}.parse();
		
		// Cells left without content get an empty paragraph.
		for (Cell cell : table){
			if (cell.getChildCount() == 0){
				cell.addChild(Paragraph.createEmptyParagraph());
			}
		}
		table.checkConsistency();

		unwindObjectsStack(unwindKey);
		resetCurrentParagraph();
	}
	
	private Integer topKey() {
		// -1 for an empty stack, so the first addToObjectsStack uses key 0.
		return !objectsStack.isEmpty() ? objectsStack.lastKey() : -1; // -1 if stack is empty
	}

	private void addVerticalBorders(final TableBorders borders, ColumnSpec columnSpec) {
		Style empty = styles.get("tableBorder#empty");
		// Boundaries run from 0 to the column count; each separator style other than the empty one
		// becomes a full-height vertical border. The check compares style objects by reference
		// with the empty style from the same style set.
		for (int i=0; i<=columnSpec.getColumnCount(); i++){
			Style sep = columnSpec.getSeparatorStyle(i, styles);
			if (sep != empty){ 
				borders.addBorder(new TableBorder(TableBorder.Orientation.vertical, i, IntRange.FULL, sep));
			}
		}
	}
	
	private static class MultiColumnSpec {
		private ColumnSpec columnSpec;
		private int width;
		private Token[] arg;
		/**
		 * \multicolumn arguments: span width, a one-column spec, and the content tokens.
		 */
		public MultiColumnSpec(MacroToken macro){
			width = Integer.parseInt(StringUtils.join(macro.getMandatory(0), ""));
			columnSpec = new ColumnSpec(StringUtils.join(macro.getMandatory(1), ""));
			arg = macro.getMandatory(2);
		}
	}
	
	
	/**
	 * Parse floating.
	 * @param start start macro of the environment
	 * @param processor current processor
	 * @throws IOException error getting token
	 */
	private void parseFloating(final MacroToken start, final MacroProcessor processor) throws IOException {
		// Figure and table environments are built inside protectParagraph: the content is parsed
		// into a Page pushed on the stack, and the Floating joins the container that was on top
		// before only after its content ends. A "sideways" prefix marks it landscape.
		protectParagraph(new Runnable<IOException>(){
			@Override
			public void run() throws IOException {
				openGroup();
				int key = topKey();
				String env = ((MacroToken)token).getEnvName();
				boolean landscape = false;
				if (env.startsWith("sideways")){
					env = StringUtils.removeHead(env, "sideways");
					landscape = true;
				}
				token = processor.getToken();
				String userId = null;
				Page page = Page.createNewPage("page", false);
				
				Floating floating = env.equals("figure") ? Floating.createNewFigure("", page) : Floating.createNewTable("", page);
				floating.setLandscape(landscape);
				ICompoundContentElement topElement = topElement();
				
				addToObjectsStack(page);
				
				final MacroToken end = start.createEnvEnd();
				while (token != null && !token.equals(end)){
					parseBodyItem(processor);
				}
				
				// A page with one child is unwrapped, so that child becomes the floating's
				// content.
				if (floating.getContent().getChildCount() == 1){
					floating.setContent((ICompoundContentElement)floating.getContent().getChild(0));
				}
				
				if (userId != null){
					setId(userId, floating);
				}
				unwindObjectsStack(key);
				closeGroup(processor);
				
				topElement.addChild(floating, false);
				// Index entries still pending after the content go to the floating itself.
				if (pendingIndexEntries != null){
					applyPendingIndexEntries(floating);
				}
			}
		});
	}
	private String parseLabel(MacroProcessor expander, MacroToken macro) throws IOException {
		String userId = StringUtils.join(macro.getMandatory(0), "");
		return userId;
	}
	/************************************************* STACK SUPPORT ***/

	/**
	 * Remove elements from the objects stack with key above <code>from</code>.
	 * @param from key of stack elements which will be kept 
	 */
	protected void unwindObjectsStack(int from){
		// Keeps keys up to from and drops the rest. Example: stack keys 0 to 3 with from 1 leaves
		// 0 and 1; -1 clears the stack.
		int key = from+1; // number +1 is trick to know that there's no such item
		objectsStack.tailMap(key).clear();
	}
	
	/*************************************************** ASSEMBLING ***/
	private void parseQuote(MacroProcessor expander) throws IOException {
		token = expander.getToken(); // skip start macro
		Token stopToken = MacroToken.createEnvEnd("quote");
	
		resetCurrentParagraph();
		
		// The quote becomes a blockquote Page pushed until \end{quote}.
		int key = topKey();
		Page quote = new Page("blockquote");
		topElement().addChild(quote, false);
		addToObjectsStack(quote);
		while (token != null && !token.equals(stopToken)){
			parseBodyItem(expander);
		}
		resetCurrentParagraph();
		unwindObjectsStack(key);
	}	

	
	private void parseList(String tagName, MacroProcessor expander) throws IOException {
		String env = ((MacroToken)token).getEnvName();
		token = expander.getToken();
		// The list is pushed above the current top; each \item unwinds to the list's level,
		// closing the previous item before the new one is pushed.
		int listKey = topKey();
		
		ICompoundContentElement list = env.equals("description") ? new DescriptionList() : new List(tagName, null, null);
		topElement().addChild(list);
		addToObjectsStack(list);
		
		int itemKey = topKey();
		MacroToken stop = MacroToken.createEnvEnd(env);
		while (token != null && !token.equals(stop)){
			if (token instanceof MacroToken && ((MacroToken)token).getName().equals("item")){
				unwindObjectsStack(itemKey);
				MacroToken macro = (MacroToken)token;
				ListItem item  = ListItem.createNewItem(false); 
				
				if (env.equals("description")){
					// In a description list the optional [term] becomes a "dt" paragraph added to
					// the list before the "dd" item.
					if (macro.getOptional() != null){
						Paragraph key = Paragraph.createEmptyParagraph(false);
						parseParagraph(key, macro.getOptional(), "item", expander);
						key.setTagName("dt");
						topElement().addChild(key);
						
					}
					
					item.setTagName("dd");
				}
				
				topElement().addChild(item, false);
				addToObjectsStack(item);
				resetCurrentParagraph();
				// Creates the item's first paragraph at once, so an item with no text still gets
				// one.
				getParagraph();
				token = expander.getToken();
			} else {
				parseBodyItem(expander);
			}
		}
		unwindObjectsStack(listKey);
		resetCurrentParagraph();
	}
	/**
	 * Add a call of a new ending object to the stack of objects.
	 * @param element object to be added to stack
	 */
	private void addToObjectsStack(ICompoundContentElement element){
		// New containers go one key above the current top.
		this.objectsStack.put(topKey()+1, element);
		
	}

	private void addStyle(String tagName) {
		// The new fragment nests in the current style and replaces the current group slot.
		ParagraphFragment fragment = new ParagraphFragment(tagName, getStyleParent());
		setStyleParent(fragment);
	}
	
	private void setStyleParent(IStyleElement element) {
		// Replaces the innermost group's slot, which later text uses as style parent until that
		// group closes.
		if (!groupFragmentStack.empty()){
			groupFragmentStack.set(groupFragmentStack.size() - 1, element);
		}
	}


	private void parseSpecialCharacter(SpecialCharacterToken token, MacroProcessor processor) throws IOException {
		if (Consts.HSPACE_CHARS.containsKey(token.getName())){
			parseHorizSpace(getParagraph(), expander, Consts.HSPACE_CHARS.get(token.getName()));
		} else if (token.getName().equals("\\\\")){
			getParagraph().addChild(new Break());
		} else if (token.getName().equals("\\'") || token.getName().equals("\\`") || token.getName().equals("\\~") || token.getName().equals("\\^") || token.getName().equals("\\\"")){
			// Accent escapes with an empty argument add the accent character itself, e.g. \' alone
			// adds "'"; otherwise the accent is applied to the first argument token.
			if (token.getMandatory(0).length == 0){
				appendWord(token.getName().substring(1));
			} else {
				parseCharacterTranslation(token.getName().substring(1), token.getMandatory(0)[0].toString(), processor);
			}
		} else {
			appendWord(translateSpecialCharacter(token.getName()));
		}
	}
	
	private String translateSpecialCharacter(String sequence) {
		if (sequence.equals("\\ ")) return " ";
		else if (sequence.equals("\\_")) return "_";
		else if (sequence.equals("\\{")) return "{";
		else if (sequence.equals("\\}")) return "}";
		else if (sequence.equals("\\\\")) return StringUtils.getSystemEol();
		else if (sequence.equals("\\/")) return "";
		else if (sequence.equals("\\#")) return "#";
		else if (sequence.equals("\\&")) return "&";
		
		else if (sequence.equals("\\~")) return "~";
		else if (sequence.equals("\\^")) return "^";
		else if (sequence.equals("\\%")) return "%";
		else if (sequence.equals("\\-")) return "";
		else {
			// Unknown sequences add a warning holding the sequence and insert no text.
			getParagraph().addChild(new InfoMessage(Severity.WARNING, sequence));
			return "";
		}
	}

	/** reset current paragraph to null */
	protected void resetCurrentParagraph() {
		// Drops the current paragraph so the next text starts a new one through getParagraph;
		// needsSpace skips the placeholder word added below.
		if (currentParagraph != null && currentParagraph.getChildCount() == 0) {
			currentParagraph.addChild(new Word(null, "")); // empty paragraph gets an empty word
		}
		
		currentParagraph = null;
	}
	private Paragraph getParagraph(){
		if (currentParagraph == null) {
			
			// Paragraphs are created lazily, under whatever container is on top at that moment.
			currentParagraph = Paragraph.createEmptyParagraph();
			boolean centered = getProperty("center", false);
			if (centered){
				currentParagraph.setHorizontalAlignment(HorizontalAlignment.center);
				// An empty cell receiving a centered paragraph is centered too.
				if (topElement() instanceof Cell && topElement().getChildCount() == 0){
					((Cell)topElement()).setHorizontalAlignment(HorizontalAlignment.center);
				}
			}
			topElement().addChild(currentParagraph);
			
			// Style fragments still on the group stack belong to the previous paragraph, so each
			// is cloned with its owning paragraph mapped to the new one, and the clone replaces
			// it. Example: text after \bf and a blank line stays bold in the new paragraph.
			CloneContext context = new CloneContext();
			for (int i=0;i < groupFragmentStack.size(); i++) { // style parents are cloned into the new paragraph
				IStyleElement f = groupFragmentStack.get(i);
				if (f != null){
					Paragraph para = StyleElement.getStyleAncestorOfType(f, Paragraph.class);
					if (para != null){
						context.register(para, currentParagraph);
					}
					groupFragmentStack.set(i, context.cloneObject(f)); 
				}
			}
		}
		return currentParagraph;
	}
	
	/* ---------------------------------------------- HIERARCHY UTILS --- */
	/** 
	 * Get top element from hierarchy.
	 * @return top element
	 */
	protected ICompoundContentElement topElement() {
		// The element at the highest key, or the root page when the stack is empty.
		return this.objectsStack.isEmpty() ? rootPage : objectsStack.get(topKey());
	}
	
	/** 
	 * Get group level style element. Used for copying to the text. Nested style elements are wrapped to previous styles.
	 * @return currently active style element
	 */
	public IStyleElement getStyleParent() {
		return getStyleParent(true);
	}
	
	public IStyleElement getStyleParent(boolean paragraphFallback) {
		// Returns the innermost non-null style slot; with none, the current paragraph (created if
		// needed) or null.
		for (int i=groupFragmentStack.size()-1; i>=0; i--){
			Object object = groupFragmentStack.get(i);
			if (object instanceof IStyleElement){
				return (IStyleElement)object;
			}
		}
		return paragraphFallback ? getParagraph() : null;
	}
	
	/** ligature translation table */
	private static final Hashtable<String, String> LIGATURES = CollectionUtils.constructHashtable(
			new String[] {"--", "\u2013-", "`", "'", "\u2018`", "\u2019'"}, new String[]{"\u2013", "\u2014", "\u2018", "\u2019", "\u201c", "\u201d"}
	);
	
	private void appendWord(String text) {
		// After a text-mode \big, a bracket becomes an inline formula holding a sized fence; any
		// other word clears the pending size.
		if (this.parentSize > 0 && (Arrays.asList(Consts.FENCE_START).contains(text) || Arrays.asList(Consts.FENCE_END).contains(text))){
			boolean open = Arrays.asList(Consts.FENCE_START).contains(text);
			FenceBox box = new FenceBox(open ? text : null, !open ? text : null);
			box.setSize(this.parentSize);
			
			InlineMath math = InlineMath.createNew();
			math.getChild(0).addChild(box);
			getParagraph().addChild(math);
			parentSize = 0;
			return;
		}
		parentSize = 0;
		
		Word word = getLastWord();
		String ligatureKey;
		// The last character of the previous word plus the new text is looked up first, so
		// ligatures form across separate words: "-" then "-" gives an en dash and a further "-"
		// turns it into an em dash, the previous character being removed each time; "`" then "`"
		// gives a left double quote.
		if (word != null && word.getText().length() > 0 && LIGATURES.containsKey(ligatureKey = word.getText().substring(word.getText().length()-1) + text)){
			text = LIGATURES.get(ligatureKey);
			word.setText(word.getText().substring(0, word.getText().length()-1));
		} else if (LIGATURES.containsKey(text)){
			text = LIGATURES.get(text);
		}
		IStyleElement styleParent = getStyleParent();
		// Pending index entries wrap this text in an "index" span that takes them, except while an
		// \index argument is itself being parsed.
		if (pendingIndexEntries != null && !parsingIndex){
			styleParent = new ParagraphFragment("span", "index", styleParent);
			applyPendingIndexEntries(styleParent);
		}
		getParagraph().parseLine(text, styleParent);
		
	}
	
	/**
	 * Moves all pending entries onto element as one IndexEntry and clears them.
	 */
	private void applyPendingIndexEntries(IStyleElement element){
		if (pendingIndexEntries != null){
			element.setIndexEntries(new IndexEntry(pendingIndexEntries.toArray(new String[pendingIndexEntries.size()][])));
			pendingIndexEntries = null;
		}	
	}
	
	private Word getLastWord() {
		// null when the paragraph is empty or its last child is not a Word; creates the paragraph
		// if needed.
		return !getParagraph().isEmpty() && getParagraph().getChild(getParagraph().getChildCount()-1) instanceof Word ? (Word)getParagraph().getChild(getParagraph().getChildCount()-1) : null; 
	}
	
	/** 
	 * Test for section boundary as a next element.
	 * @param token token to be tested
	 * @return true in case of section split macro
	 */
	private boolean isSectionBoundary(Token token) {
		return token instanceof MacroToken && this.sectionNamesSet.contains(((MacroToken)token).getName());
	}

	/************************************************** PREAMBLE PARSING ***/
	/**
	 * Parse preamble.
	 * @throws IOException on error when reading token
	 */
	private void parsePreamble() throws IOException {
		// Only macros are looked at before \begin{document}; everything else is skipped. The
		// \begin{document} token is consumed, and without one token ends as null and the body
		// stays empty.
		MacroToken docStart = MacroToken.createEnvBegin("document");
		token = expander.getToken();
		while (token != null && !token.equals(docStart)){
			if (token instanceof MacroToken){
				parsePreambleMacro((MacroToken)token, expander);
			}
			this.token = expander.getToken();
		}
		if (token != null) {
			token = expander.getToken();
		}
	}

	/**
	 * Parse a preamble macro.
	 * @param macro macro token
	 * @param processor current processor
	 * @throws IOException  on error when reading token
	 */
	private void parsePreambleMacro(MacroToken macro, MacroProcessor processor) throws IOException {
		// Recognised preamble macros: packages, document class, \def, title, author, counters and
		// \dominitoc; others are ignored.
		if (macro.getName().equals("usepackage")){
			parsePackageMacro(macro);
		} else if (macro.getName().equals("documentclass")) {
			parseDocumentClass(macro);
		} else if (macro.getName().equals("def")){
			parseDef(macro);
		} else if (macro.getName().equals("title")){
			// Title and author are parsed as detached centered paragraphs; \maketitle later places
			// them.
			title = parseParagraph(macro, 0, processor);
			title.setTagName("title");
			title.setCustomStyleValue(new StyleValue("horizontalAlignment", HorizontalAlignment.center));
		} else if (macro.getName().equals("author")){
			author = parseParagraph(macro, 0, processor);
			author.setCustomStyleValue(new StyleValue("horizontalAlignment", HorizontalAlignment.center));
		} else if (macro.getName().equals("setcounter")) {
			parseSetCounter((MacroToken)token, processor);
		} else if (macro.getName().equals("dominitoc")) {
			doMinitoc = true;
		}
	}
	private void parseDef(MacroToken macro) {
		// The joined name text is the key, so \def\chaptername{...} is read back under
		// \chaptername.
		String name = StringUtils.join(macro.getMandatory(0), "");
		String value = StringUtils.join(macro.getMandatory(1), "");
		defValues.put(name, value);
	}
	private void parseDocumentClass(MacroToken macro) {
		String clazz = StringUtils.join(macro.getMandatory(0), "");
		
		// fineCounter has to be set before parse for this to apply; valueOf throws for class names
		// DocumentClass lacks.
		if (clazz.equals("book") && fineCounter){
			clazz = "fineCounterBook";
		}
		doc.setDocumentClass(DocumentClass.valueOf(clazz));
	}
	private void parsePackageMacro(MacroToken macro) {
		if (macro.getMandatory(0)[0].toString().equals("babel")){
			String language = macro.getOptional()[0].toString();
			// Only babel with the czech option changes the locale, to "cs".
			if (language.equals("czech")){
				doc.setLocale(StringUtils.getLocale("cs"));
			}
		}
	}

	public static Paragraph parseFragmentAsPara(String latexMarkup) {
		return parseFragmentAsPara(latexMarkup, false);
	}
	/**
	 * Parses LaTeX markup text with no file: extraMacros true loads EXTRA_MACROS, false turns
	 * extra definitions off.
	 */
	public static Paragraph parseFragmentAsPara(String latexMarkup, boolean extraMacros) {
		try {
			// No preamble is parsed: the body starts from the token read in the constructor. The
			// root's paragraphs are joined into its first one, each after a line break; blocks that
			// a paragraph can't hold (displayed math, lists, tables) are left out. Without a
			// paragraph an empty one is returned.
			LatexDocumentParser parser = new LatexDocumentParser(null, extraMacros ? null : NO_EXTRA_MACROS, new StringReader(latexMarkup));
			parser.parseBody();
			Section rootSection = parser.doc.getRootSection();
			Paragraph para = null;
			for (IContentElement child : rootSection.getChildrenArray()){
				if (para == null && child instanceof Paragraph){
					para = (Paragraph)child;
				} else if (child instanceof Paragraph){
					para.addChild(new Break());
					para.join(child);
				}
			}
			return para != null ? para : Paragraph.createEmptyParagraph();
		} catch (IOException e) {
			throw Exceptions.wrap(e);
		}
	}
	public static String parseFragment(String latexMarkup) {
		// Returns the parsed fragment as markup text, without extra macros.
		return parseFragmentAsPara(latexMarkup).getAsMarkup(false);
	}
	
	public void setFineNumbers(boolean fineCounter) {
		// Takes effect only if called before parse, when the document class line is read.
		this.fineCounter = fineCounter;
	}
	
}
