/*
 * Converts one or more visited documents into a set of LaTeX sources. Acting as a DocumentVisitor,
 * it writes each titled document into its own .tex file through one shared PrintWriter, turning
 * sections, paragraphs, lists, tables, floats, citations and math into LaTeX markup. Drawings and
 * inline bitmaps get a \RichDocGraphics reference straight away, but their image files are only
 * queued as jobs. finish then closes the current file, runs the queued jobs and writes a .bib file
 * for the cited records. It also writes a main file whose preamble uses packages gathered during
 * the walk, and body.tex, which inputs each chapter file in visiting order. Last, it may run the
 * LaTeX tools. Cross-reference and citation labels are numbered on first use from shared tables,
 * so every visit must happen before finish.
 */
package org.jallerex.richDoc.io.export.latex;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;

import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.app.BookManager;
import org.jallerex.richDoc.bibliography.BibDatabase;
import org.jallerex.richDoc.bibliography.BibRecord;
import org.jallerex.richDoc.bibliography.IBibRecord;
import org.jallerex.richDoc.bibliography.types.BibType;
import org.jallerex.richDoc.drawing.model.BitmapBox;
import org.jallerex.richDoc.drawing.model.Drawing;
import org.jallerex.richDoc.drawing.view.DrawingView;
import org.jallerex.richDoc.io.ConsoleProfileLogger;
import org.jallerex.richDoc.io.IProfileLogger;
import org.jallerex.richDoc.io.ProfileBase;
import org.jallerex.richDoc.io.export.ExporterBase;
import org.jallerex.richDoc.io.imPort.latex.CharacterTranslator;
import org.jallerex.richDoc.io.imPort.latex.LatexDocumentParser;
import org.jallerex.richDoc.math.model.Array;
import org.jallerex.richDoc.math.model.ArrayCell;
import org.jallerex.richDoc.math.model.CompBox;
import org.jallerex.richDoc.math.model.DisplayedMath;
import org.jallerex.richDoc.math.model.DisplayedMathRow;
import org.jallerex.richDoc.math.model.FenceBox;
import org.jallerex.richDoc.math.model.FractionBox;
import org.jallerex.richDoc.math.model.GlyphBox;
import org.jallerex.richDoc.math.model.IMathBox;
import org.jallerex.richDoc.math.model.InlineMath;
import org.jallerex.richDoc.math.model.MathWord;
import org.jallerex.richDoc.math.model.NotBox;
import org.jallerex.richDoc.math.model.OverBox;
import org.jallerex.richDoc.math.model.ParaBox;
import org.jallerex.richDoc.math.model.Row;
import org.jallerex.richDoc.math.model.ScriptBox;
import org.jallerex.richDoc.math.model.SqrtBox;
import org.jallerex.richDoc.model.BibPage;
import org.jallerex.richDoc.model.Break;
import org.jallerex.richDoc.model.Cell;
import org.jallerex.richDoc.model.Cite;
import org.jallerex.richDoc.model.ContentElement;
import org.jallerex.richDoc.model.DescriptionList;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.DocumentClass;
import org.jallerex.richDoc.model.DocumentExternalsManager;
import org.jallerex.richDoc.model.DocumentVisitor;
import org.jallerex.richDoc.model.Floating;
import org.jallerex.richDoc.model.HyperLink;
import org.jallerex.richDoc.model.ICompoundContentElement;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.model.IHyperlinkTarget;
import org.jallerex.richDoc.model.IInlineElement;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.model.IndexEntry;
import org.jallerex.richDoc.model.InlineBitmap;
import org.jallerex.richDoc.model.List;
import org.jallerex.richDoc.model.ListItem;
import org.jallerex.richDoc.model.Page;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.richDoc.model.ParagraphFragment;
import org.jallerex.richDoc.model.Section;
import org.jallerex.richDoc.model.Space;
import org.jallerex.richDoc.model.StyleElement;
import org.jallerex.richDoc.model.Table;
import org.jallerex.richDoc.model.TableBase;
import org.jallerex.richDoc.model.TocPage;
import org.jallerex.richDoc.model.VerticalAlignment;
import org.jallerex.richDoc.model.VerticalPadding;
import org.jallerex.richDoc.model.Word;
import org.jallerex.richDoc.model.WordBase;
import org.jallerex.richDoc.model.latex.LatexMacroManager;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.style.StyleValue;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.utils.bitmap.WeakImage;
import org.jallerex.utils.concurrent.Concurrents;
import org.jallerex.utils.io.AbstractOutputStreamFactory;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.io.IOutputStreamFactory;
import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.lang.ClassUtils;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.lang.IdProvider;
import org.jallerex.utils.lang.OptionsCache;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.lang.Runnable;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.math.MathUtils;
import org.jallerex.utils.metadata.TemporaryMethod;
import org.jallerex.utils.metadata.Test;
import org.jallerex.utils.profile.Profile;
import org.jallerex.utils.profile.ProfilePanel;
import org.jallerex.utils.text.CaseType;

public class LatexExporter extends ExporterBase implements DocumentVisitor {
	/**
	 * Receives every generated file and is closed near the end of finish, after the last file is
	 * written.
	 */
	private IOutputStreamFactory outFactory;
	/**
	 * The single writer used by all print helpers. It is pointed in turn at each chapter file, the
	 * .bib file, the main file and body.tex, so output always lands in whichever file was opened
	 * last.
	 */
	private PrintWriter writer;
	/**
	 * Taken from the first visited document only. It drives both the \documentclass line and the
	 * list of section macros.
	 */
	private DocumentClass clazz;
	/**
	 * Chapter file names without ".tex", kept in creation order. That order becomes the \input
	 * order in body.tex, and membership keeps the names unique.
	 */
	private LinkedHashSet<String> titles = new LinkedHashSet<String>();
	/**
	 * Deferred image jobs run by writePendingFiles. The list's size also numbers image file names,
	 * so "figure3" means the third queued job of any kind, not the third drawing.
	 */
	private ArrayList<Runnable<IOException>> pendingOperations = new ArrayList<Runnable<IOException>>();
	/**
	 * Offset added to every section level; it is replaced by each visited document's own level.
	 */
	private int level;
	private Document document;
	private LinkedHashSet<String> requiredPackages = new LinkedHashSet<String>();
	private LatexExportProfile profile;

	public LatexExporter(Profile profile, Locale locale, IProfileLogger logger) throws IOException {
		super(profile, locale, logger);
		// The factory is created from the profile's output path; every later file, images
		// included, goes through it.
		outFactory = AbstractOutputStreamFactory
				.createFactory(this.profile.getOutputPath().toString());
	}

	protected ProfileBase createProfile(Profile profile) {
		// Keeps the typed profile in a field as well as returning it, so this class can use the
		// LaTeX-specific accessors.
		return this.profile = new LatexExportProfile(profile);
	}

	/**
	 * The order matters. closeWriter ends the last chapter file before the shared writer is
	 * reused. The jobs and the .bib file need outFactory still open. The main file needs
	 * requiredPackages complete after the whole walk. body.tex needs every title. The tools run
	 * only after outFactory has been closed.
	 */
	public void finish() throws IOException {
		closeWriter();
		writePendingFiles();
		createMainFile();
		createBodyFile();
		outFactory.close();
		new Finalizer().finish();
	}

	/**
	 * Reads the finishing mode once at construction. Every tool it starts runs in the profile's
	 * finishing directory.
	 */
	private class Finalizer {
		private Finishing finish;

		public Finalizer() {
			finish = profile.getFinishingMode();
		}

		/**
		 * Runs LaTeX once, then makeindex and bibtex when needed, then LaTeX twice more so that
		 * references and the bibliography entries are picked up. dvips follows only for PostScript
		 * output.
		 */
		private void finish() throws IOException {
			if (finish == Finishing.none) {
				return;
			}
			logger.info("Postprocessing: " + finish);
			String latex;
			// Only pdf mode uses pdflatex. Any other mode, postScript included, uses latex, which
			// makes the .dvi that dvips later reads.
			if (finish == Finishing.pdf) {
				latex = "pdflatex";
			} else {
				latex = "latex";
			}
			runLatex(latex);
			if (hasIndex()) {
				// The index file takes the finishing main file's base name, so "book.tex" gives
				// "book.idx".
				run("makeindex", StringUtils.removeTail(profile.getFinishingMainFile(), ".tex") + ".idx");
			}
			if (hasBibliography()) {
				run("bibtex", StringUtils.removeTail(profile.getFinishingMainFile(), ".tex"));
				// The .bbl is rewritten before the last two LaTeX runs, so those runs read the
				// altered version.
				fixBblFile();
			}
			for (int i = 0; i < 2; i++) {
				runLatex(latex);
			}
			if (finish == Finishing.postScript) {
				run("dvips", StringUtils.removeTail(profile.getFinishingMainFile(), ".tex") + ".dvi");
			}
		}

		/**
		 * Copies the .bbl line by line into a sibling file with "2" appended ("book.bbl" becomes
		 * "book.bbl2"), adding \raggedright right after the line that opens thebibliography. The
		 * copy then replaces the original through a rename.
		 */
		private void fixBblFile() throws IOException {
			File dir = profile.getFinishingDir();
			BufferedReader reader = null;
			PrintWriter writer = null;
			File bblName = new File(dir + "/" + StringUtils.removeTail(profile.getFinishingMainFile(), ".tex") + ".bbl");
			File bblName2 = new File(bblName + "2");
			try {
				reader = new BufferedReader(new InputStreamReader(new FileInputStream(
						bblName)));
				writer = new PrintWriter(new OutputStreamWriter(
						new BufferedOutputStream(new FileOutputStream(bblName2))));
				String line;
				while ((line = reader.readLine()) != null) {
					writer.println(line);
					if (line.contains("\\begin{thebibliography}")) {
						writer.println("\\raggedright");
					}
				}
			} finally {
				if (reader != null) {
					reader.close();
				}
				if (writer != null) {
					writer.close();
				}
			}
			IOUtils.rename(bblName2, bblName);
		}

		private void runLatex(String latex) throws IOException {
			// Batch interaction mode stops LaTeX from waiting for terminal input when it hits an
			// error.
			run(latex, "--interaction=batchmode", profile.getFinishingMainFile());
		}

		/**
		 * args[0] is the program name and is echoed to standard output. A null environment makes
		 * the child process inherit this process's environment, and its working directory is the
		 * finishing directory.
		 */
		private void run(String... args) throws IOException {
			System.out.println(args[0]);
			Process process = Runtime.getRuntime().exec(args, null,
					profile.getFinishingDir());
			process.getInputStream();
			Concurrents.echoStreams(process, true);
		}
	}

	/**
	 * Jobs run in the order they were queued during the walk. The bibliography file is written
	 * only if at least one \cite was emitted.
	 */
	private void writePendingFiles() throws IOException {
		for (Runnable<IOException> r : pendingOperations) {
			r.run();
		}
		if (hasBibliography()) {
			writeBibliographyFile();
		}
	}

	private boolean hasBibliography() {
		// idToCiteLabel gains entries only when writeCite hands out a citation label, so this is
		// true exactly when some \cite was written.
		return !idToCiteLabel.isEmpty();
	}

	/**
	 * Reuses the shared writer field, so the chapter writer must already be closed. Cited ids are
	 * written first under their numeric labels, in Hashtable iteration order. Every other record
	 * of the last visited document follows as nocite1, nocite2 and so on. For example, with A
	 * cited as "1" and records A, B and C, the entries are 1, nocite1 and nocite2.
	 */
	private void writeBibliographyFile() throws IOException {
		try {
			writer = new PrintWriter(new OutputStreamWriter(
					outFactory.createFile(StringUtils.removeTail(profile.getFinishingMainFile(),
							".tex") + ".bib"), profile.getCharset()));
			for (String id : idToCiteLabel.keySet()) {
				writeBibRecord(id, idToCiteLabel.get(id));
			}
			int nocite = 1;
			for (IBibRecord b : document.getBibliography()) {
				if (!idToCiteLabel.containsKey(b.getId())) {
					writeBibRecord(b.getId(), "nocite" + nocite++);
				}
			}
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
	}

	private void writeBibRecord(String id, String label) {
		IBibRecord record = getRecordById(id);
		if (record == null) {
			System.out.println ("nonexistent bibliography record " + id);
			return;
		}
		println("@" + record.getType().getLatexName() + "{" + label + ",");
		boolean firstRecord = true;
		while (record != null) {
			writeKeys(record, firstRecord);
			firstRecord = false;
			record = getSuperordinate(record);
		}
		println();
		println("}");
	}

	private BibRecord getSuperordinate(IBibRecord record) {
		// Only BibRecord instances can have a superordinate; any other IBibRecord ends the chain.
		return (record instanceof BibRecord) ? ((BibRecord) record)
				.getSuperordinate() : null;
	}

	private IBibRecord getRecordById(String id) {
		// The global BibDatabase is searched first, then the document's own bibliography. If
		// neither has the id, the result is null.
		IBibRecord record = BibDatabase.getInstance().getItemByID(id);
		if (record != null) {
			return record;
		}
		for (IBibRecord b : document.getBibliography()) {
			if (b.getId().equals(id)) {
				return b;
			}
		}
		return null;
	}

	/**
	 * A ",\n" goes before every field except the first field of the first record, so fields from
	 * superordinate records always continue the entry after a comma. Fields named "language", with
	 * or without a dotted prefix, are dropped. Author and editor names go through the list-joining
	 * path.
	 */
	private void writeKeys(IBibRecord record, boolean firstRecord) {
		boolean firstRow = firstRecord;
		for (String key : record.getKeys()) {
			if (key.equals("language") || key.endsWith(".language")) {
				continue;
			}
			if (firstRow) {
				firstRow = false;
			} else {
				println(",");
			}
			if (key.endsWith("author") || key.endsWith("editor")) {
				writeMultiKey(record, key);
			} else {
				writeSingleKey(record, key, firstRecord);
			}
		}
		// A web page with no explicit key gets one derived from its url, written as an extra
		// field.
		if (record.getType() == BibType.webPage && record.getValue("key") == null) {
			String key = getKey(record.getValue("url"));
			if (key != null) {
				println (",");
				print ("    key = {" + key + "}");
			}
		}
	}

	private String getKey(String url) {
		if (url == null) {
			return null;
		}
		String key = url;
		key = StringUtils.removeHead(key, "http://");
		key = StringUtils.removeHead(key, "https://");
		key = StringUtils.removeHead(key, "www.");
		key = StringUtils.getBefore(key, ".", key);
		return key;
	}

	private void requirePackage(String pkg) {
		requiredPackages.add(pkg);
	}

	/**
	 * Joins names with " and ", as BibTeX name lists expect, and turns a trailing " et al" into "
	 * and others". Each name is parsed from markup and written as a paragraph, so its characters
	 * are escaped. For example, ["A. Smith", "B. Jones et al"] gives {A. Smith and B. Jones and
	 * others}.
	 */
	private void writeMultiKey(IBibRecord record, String key) {
		String[] values = record.getValues(key);
		print("    " + key + " = {");
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				print(" and ");
			}
			String markup = values[i];
			if (markup.endsWith(" et al")) {
				markup = markup.replace(" et al", " and others");
			}
			writeParagraph(Paragraph.fromMarkup(markup), false);
		}
		print ("}");
	}

	private void writeSingleKey(IBibRecord record, String key, boolean firstRecord) {
		String value = record.getValue(key);
		// Two brace levels enclose the value, and markAbbrevs adds one more around each
		// abbreviation inside it.
		print("    " + fixKeyName(key, record, firstRecord) + " = {{");
		Paragraph para = markAbbrevs (Paragraph.fromMarkup(value));
		writeParagraph(para, false);
		print("}}");
	}

	/**
	 * Worked example: an abbreviation at index 3 ends up with "{" at 3, the word at 4 and "}" at
	 * 5, and the loop goes on from index 5.
	 */
	private Paragraph markAbbrevs(Paragraph paragraph) {
		for (int i = 0; i < paragraph.getChildCount(); i++) { // including later added
			IInlineElement c = paragraph.getChild(i);
			if (isAbbrev (c)) {
				paragraph.addChild(i + 1, preservingWord("}")); // earlier added gets greater index
				paragraph.addChild(i, preservingWord("{"));
				i++; // neither more nor less than gives new index of c.
			}
		}
		return paragraph;
	}

	/**
	 * The "preserving" class makes writeInlineElement print the text unescaped, so these braces
	 * reach the output as real grouping.
	 */
	private Word preservingWord(String text) {
		Word word = new Word(text);
		word.setClazz("preserving");
		return word;
	}

	/**
	 * A word qualifies when it is a content word or a single character, and its case type is upper
	 * case or unknown. Anything that is not a Word never qualifies.
	 */
	private boolean isAbbrev(IInlineElement c) {
		if (!(c instanceof Word)){
			return false;
		}
		Word w = (Word) c;
		if (!w.isContentWord() && w.getText().length() > 1) {
			return false;
		}
		CaseType t = CaseType.getCaseType(w.getText());
		return t == CaseType.uppercase || t == CaseType.unknown;
	}

	/**
	 * The rules are tried in order. A title in a journal record becomes journal. Any other title
	 * from a superordinate record, or with a dotted name, becomes booktitle. url becomes
	 * howpublished. Any other dotted name keeps only the text after the dot, so "book.volume"
	 * gives "volume".
	 */
	private String fixKeyName(String key, IBibRecord record, boolean firstRecord) {
		if (key.endsWith("title") && record.getType() == BibType.journal) {
			return "journal";
		}
		if (key.endsWith("title") && (!firstRecord || key.contains("."))) {
			return "booktitle";
		}
		if (key.equals("url")) {
			return "howpublished";
		}
		if (key.contains(".")) {
			return StringUtils.getAfter(key, ".");
		}
		return key;
	}

	/**
	 * The document class is fixed by the first document, while level and the document reference
	 * follow each call. A titled document opens a new chapter file. documentView is cleared
	 * afterwards so the next document builds its own view when needed. An IOException is rethrown
	 * unchecked through Exceptions.wrap.
	 */
	public boolean visitDocument(Document document) {
		try {
			if (clazz == null) {
				clazz = document.getDocumentClass();
			}
			level = document.getLevel();
			this.document = document;
			maybeSwitchWriter(document);
			writeSection(document.getRootSection());
			documentView = null;
			return false;
		} catch (IOException e) {
			throw Exceptions.wrap(e);
		}
	}

	/**
	 * The \label follows the heading so that \ref picks up this section's number. An untitled
	 * section gets neither heading nor label, only its children.
	 */
	private void writeSection(Section section) {
		if (maybeWriteSectionTitle(section)) {
			maybeWriteId (section);
		}
		writeCompound(section);
	}

	private void maybeWriteId(IStyleElement e) {
		if (e.hasID()) {
			writer.write("\\label{" + getLabelForId(e.getID()) + "}");
		}
	}

	/**
	 * The effective level is the section's level plus the document's level. Level 0 writes no
	 * heading but still returns true, so an ID still gets a label. Level n uses the macro at index
	 * n-1: for a book class, level 1 gives \chapter and level 2 gives \section. An unnumbered
	 * section gets the starred form.
	 */
	private boolean maybeWriteSectionTitle(Section section) {
		if (section.getTitle() == null) {
			return false;
		}
		int level = section.getLevel() + this.level;
		if (level != 0) {
			String sectionMacro = getSectionMacros().get(level - 1);
			print("\\" + sectionMacro);
			if (!section.hasNumber()) {
				print("*");
			}
			print("{");
			writeParagraph(section.getTitleParagraph(), false);
			println("}");
		}
		return true;
	}

	/**
	 * Built lazily from clazz, so it reflects the first document's class. A parted book starts at
	 * part, an article starts at section, and any other class starts at chapter.
	 */
	private ArrayList<String> sectionMacros;

	private ArrayList<String> getSectionMacros() {
		if (sectionMacros == null) {
			sectionMacros = new ArrayList<String>();
			if (clazz == DocumentClass.partedBook) {
				sectionMacros.add("part");
			}
			if (clazz != DocumentClass.article) {
				sectionMacros.add("chapter");
			}
			sectionMacros.add("section");
			sectionMacros.add("subsection");
			sectionMacros.add("subsubsection");
			sectionMacros.add("paragraph");
		}
		return sectionMacros;
	}

	private void writeCompound(ICompoundContentElement<?> parent) {
		writeCompound(parent, true);
	}

	/**
	 * The endLine flag passes unchanged to every child, so cells and captions can suppress the
	 * blank line after paragraphs.
	 */
	private void writeCompound(ICompoundContentElement<?> parent, boolean endLine) {
		for (IContentElement e : parent) {
			writeElement(e, endLine);
		}
	}

	/**
	 * Element IDs map to sequential numeric names for \label and \ref. The cite table does the
	 * same for bibliography record ids, and its keys also decide which records the .bib file lists
	 * as cited.
	 */
	private Hashtable<String, String> idToLabel = new Hashtable<String, String>();
	private Hashtable<String, String> idToCiteLabel = new Hashtable<String, String>();

	/**
	 * A lazily built print view of the current document, needed to find the view of each drawing.
	 */
	private IViewElement documentView;

	private static String gsPath;

	private void writeElement(IContentElement e) {
		writeElement(e, true);
	}

	/**
	 * The specific types are tested before the ICompoundContentElement fallback, which only walks
	 * children. Elements that match nothing and are not ignored are reported on stderr and
	 * dropped.
	 */
	private void writeElement(IContentElement e, boolean endLine) {
		if (e instanceof Section) {
			writeSection((Section) e);
		} else if (e instanceof Paragraph) {
			if (!"title".equals(e.getTagName())) {
				writeParagraph((Paragraph) e, endLine);
			}
		} else if (e instanceof TocPage) {
			println("\\tableofcontents");
		} else if (e instanceof BibPage) {
			// With no finishBibEntriesFile set, this emits \bibliography naming the .bib written
			// in finish (same base name as the finishing main file) and the bibliographyStyle
			// value, defaulting to plain. Otherwise the given file is \input instead.
			String bibEntriesFile = profile.getValue("finishBibEntriesFile", "");
			if (bibEntriesFile.length() == 0) {
				println("\\bibliography{" + StringUtils.removeTail(profile.getFinishingMainFile(), ".tex")
						+ "}" + "\\bibliographystyle{"
						+ (String) profile.getValue("bibliographyStyle", "plain") + "}");
			} else {
				println("\\input{" + bibEntriesFile + "}");
			}
		} else if (e instanceof Floating) {
			writeFloating((Floating) e);
		} else if (e instanceof Table) {
			writeTable((Table) e);
		} else if (e instanceof Drawing) {
			writeDrawing((Drawing) e);
		} else if (e instanceof List) {
			writeList((List) e);
		} else if (e instanceof DescriptionList) {
			writeDescList((DescriptionList) e);
		} else if (e instanceof DisplayedMath) {
			writeDisplayedMath((DisplayedMath) e);
		} else if (e instanceof ICompoundContentElement) {
			writeCompound((ICompoundContentElement) e, endLine);
		} else if (!isIgnored(e)) {
			System.err.println ("ignoring block element " + ClassUtils.getShortClassName(e.getClass()) + " " + e);
		}
	}

	private void writeDisplayedMath(DisplayedMath math) {
		if (math.getChildCount() == 0) {
			error ("ignoring empty displayed equation");
		} else if (math.getChildCount() == 1) {
			writeSingleRowDisplayedMath (math);
		} else {
			writeMultiRowDisplayedMath (math);
		}
	}

	private void error(String message) {
		System.err.println (message);
	}

	private void writeSingleRowDisplayedMath(DisplayedMath math) {
		// When numbering is per row, the single row's own flag decides; otherwise the equation's
		// flag does. A numbered equation uses the equation environment, an unnumbered one uses
		// displaymath.
		boolean numbered = math.hasNumberPerRow() ? ((DisplayedMathRow) math.getChild(0)).hasNumber() : math.hasNumber();
		String envName = numbered ? "equation" : "displaymath";
		println("\\begin{" + envName + "}");
		for (IMathBox box : math) {
			if (box instanceof DisplayedMathRow) {
				writeDisplayedMathRow (box);
			} else {
				notYetSupported("displayed math inter text");
			}
		}
		println("\\end{" + envName + "}");
	}

	private void writeDisplayedMathRow(IMathBox box) {
		new MathWriter ().writeMath(box);
	}

	@TemporaryMethod
	private void writeMultiRowDisplayedMath(DisplayedMath math) {
		notYetSupported("MultiRowDisplayedMath");
	}

	private void notYetSupported(String what) {
		System.err.println (what + " not yet supported");
	}

	private String getLabelForId(String id) {
		return getLabelForIdImpl(idToLabel, id);
	}

	private String getCiteLabelForId(String id) {
		return getLabelForIdImpl(idToCiteLabel, id);
	}

	/**
	 * A new id gets the current table size plus one, so the first id is "1" and the second "2". A
	 * repeated id gets its existing label. The tables are never cleared, so labels stay consistent
	 * across documents.
	 */
	private String getLabelForIdImpl(Hashtable<String, String> table, String id) {
		String label = table.get(id);
		if (label == null) {
			label = String.valueOf(table.size() + 1);
			table.put(id, label);
		}
		return label;
	}

	/**
	 * Each run renders into temporary files under the temp directory, named with a unique token so
	 * jobs cannot collide. It copies them into the output as fileName.eps and/or fileName.pdf,
	 * depending on the generateImagesInEps and generateImagesInPdf flags (both default false),
	 * then deletes the temporary files. Subclasses supply the rendering.
	 */
	private abstract class ImageJob implements Runnable<IOException> {
		private String fileName;

		public ImageJob(String fileName) {
			this.fileName = fileName;
		}

		public void run() throws IOException {
			PrintWriter writer = null;
			String token = StringUtils.createStrictUniqueToken();
			File tempEps = new File(IOUtils.getTempDir() + "/jallerex/richDoc/" + token + ".eps");
			File tempPdf = new File(IOUtils.getTempDir() + "/jallerex/richDoc/" + token + ".pdf");
			IOUtils.mkdirs(tempEps);
			try {
				if (profile.getValue("generateImagesInEps", false)) {
					writer = new PrintWriter(new OutputStreamWriter(
							new BufferedOutputStream(new FileOutputStream(tempEps))));
					generateEps(writer);
					if (writer != null) {
						writer.close();
					}
					IOUtils.copyStream(outFactory, fileName + ".eps", tempEps);
				}
				if (profile.getValue("generateImagesInPdf", false)) {
					generatePdf (tempPdf);
					IOUtils.copyStream(outFactory, fileName + ".pdf", tempPdf);
				}
			} finally {
				if (writer != null) {
					writer.close();
				}
				IOUtils.patientDelete(tempEps, 1000);
				tempPdf.delete();
			}
		}

		protected abstract void generateEps(PrintWriter writer);

		protected abstract void generatePdf(File file);
	}

	private void writeDrawing(final Drawing drawing) {
		// The name is taken before this job is queued, so with two jobs already queued it is
		// "figure3", matching the reference printed below.
		final String fileName = "figure" + (pendingOperations.size() + 1);
		print("\\RichDocGraphics{" + profile.getPathPrefix() + fileName + "}");
		Floating floating = drawing.getAncestorOfType(Floating.class);
		final boolean sideways = floating != null
				&& floating.getCustomStyleValue("sideways", false);
		createDocumentView();
		// The view is found now, while documentView belongs to the current document, and the job
		// captures it for finish to use.
		final DrawingView drawingView = (DrawingView) ContentElement
				.locateView(drawing, documentView);
		pendingOperations.add(new ImageJob(fileName) {
			protected void generateEps(PrintWriter writer) {
				DrawingToEps exporter = new DrawingToEps(writer, drawingView);
				exporter.setMaxWidth(profile.getMaxWidth());
				exporter.setMaxHeight(profile.getMaxHeight());
				exporter.export();
			}
			
			@Override
			protected void generatePdf(File file) {
				DrawingToPdf exporter = new DrawingToPdf(file, drawingView);
				double maxW;
				double maxH;
				// A sideways float swaps the profile's default limits for PDF. With a profile
				// limit of 400 by 600, the defaults become maxWidth 600 and maxHeight 400. The
				// drawing's own maxWidth and maxHeight styles still override either default. The
				// EPS path uses only the profile limits.
				if (sideways) {
					maxW = drawing.getCustomStyleValue("maxWidth", (float)profile.getMaxHeight());
					maxH = drawing.getCustomStyleValue("maxHeight", (float)profile.getMaxWidth());
				} else {
					maxW = drawing.getCustomStyleValue("maxWidth", (float)profile.getMaxWidth());
					maxH = drawing.getCustomStyleValue("maxHeight", (float)profile.getMaxHeight());
				}
				exporter.setMaxWidth(maxW);
				exporter.setPadRight(drawing.getCustomStyleValue("padRight", 0f));
				exporter.setMaxHeight(maxH);
				try {
					exporter.export();
				} catch (IOException e) {
					throw Exceptions.wrap(e);
				}
			}
		});
	}

	private void createDocumentView() {
		// Built at most once per visited document, because visitDocument clears the field after
		// each document.
		if (documentView == null) {
			IStyles styles = getStyles();
			documentView = document.createView(styles);
		}
	}

	private IStyles getStyles() {
		DocumentExternalsManager manager = document.getExternals().getManager();
		// Print styles come from the externals manager when the document has one; otherwise they
		// come from the default style chain's print category.
		IStyles styles = manager != null ? 
				 manager.getStyles(document, RichView.StyleCategory.PRINT)
				: RichView.getDefaultStyleChain().createStyles(RichView.StyleCategory.PRINT.getName());
		return styles;
	}

	/**
	 * A latexColumns style value is used as is. Otherwise bordered tables put "|" before and after
	 * each l column, for example "{|l|l|}". With latexParagraph, the profile's maximum width is
	 * split evenly into p columns: 3 columns and 450pt give "{p{150pt}p{150pt}p{150pt}}", with
	 * only a leading bar if bordered.
	 */
	public String getColumnSpec(TableBase<?> table) {
		StringBuilder b = new StringBuilder();
		String latexColumns = (String) table.getCustomStyleValue("latexColumns");
		if (latexColumns != null) {
			return "{" + latexColumns + "}";
		}
		boolean border = "border".equals(table.getClazz());
		b.append("{");
		if (border) {
			b.append("|");
		}
		if (table.getCustomStyleValue("latexParagraph", false)) {
			double w = profile.getMaxWidth();
			double colWidth = w / table.getCols();
			for (int i = 0; i < table.getCols(); i++) {
				b.append("p{" + MathUtils.round(colWidth) + "pt}");
			}
		} else {
			for (int i = 0; i < table.getCols(); i++) {
				b.append("l");
				if (border) {
					b.append("|");
				}
			}
		}
		b.append("}");
		return b.toString();
	}

	/**
	 * A rejected table produces no output at all. A non-floating table gets vertical space around
	 * it. A multipage float becomes a longtable that carries its own caption as its first row,
	 * because writeFloating leaves the caption out in that case.
	 */
	private void writeTable(Table table) {
		String message = checkUnsupportedFeatures (table);
		if (message != null) {
			error ("ignoring table having unsupported features: " + message);
			return;
		}
		boolean isFloating = table.getContentParent() instanceof Floating;
		String envName = "tabular";
		boolean multipage = false;
		if (!isFloating) {
			print("\\vspace{2mm}\\noindent");
		} else {
			Floating floating = table.getAncestorOfType(Floating.class);
			multipage = floating
					.getCustomStyleValue("multipage", false);
			if (multipage) {
				envName = "longtable";
			}
		}
		String specsString = getColumnSpec(table);
		println("\\begin{" + envName + "}" + specsString);
		if (multipage) {
			writeCaption(table.getAncestorOfType(Floating.class));
			print("\\\\");
		}
		// The column spec is parsed back to find each column's paragraph width, so cells in p
		// columns can be wrapped in a \parbox of that width.
		LatexDocumentParser.ColumnSpec columnSpecs = new LatexDocumentParser.ColumnSpec(
				StringUtils.removeQuotes(specsString, "{", "}"));

		int c = table.getCols();
		int r = table.getRows();
		Iterator<Cell> cellIt = table.iterator(); 
		boolean border = "border".equals(table.getClazz());
		if (border) {
			println("\\hline");
		}
		for (int j = 0; j < r; j++) {
			if (j > 0) {
				print("\\\\");
				if (border) {
					print("\\hline");
				}
				println();
			}
			// Cells come from the iterator in grid order, and a spanning cell covers several grid
			// columns, so i skips ahead by colspan-1. With 3 columns and a first cell spanning 2,
			// i goes 0 and then 2, and the second cell from the iterator fills column 2.
			for (int i = 0; i < c; i++) {
				if (i > 0) {
					print(" & ");
				}
				Cell cell = cellIt.next ();
				if (cell.getColSpan() > 1) {
					print ("\\multicolumn{" + cell.getColSpan() + "}{" + getColumnSpec(cell, border) + "}{");
				}
				String width = columnSpecs.getParaWidth(i);
				VerticalAlignment valign = cell.getVerticalAlignment();
				if (valign == null) {
					valign = VerticalAlignment.top;
				}
				// The option is the first letter of the alignment's string form in brackets, such
				// as "[t]" for the default top. Middle alignment gets no option.
				String valignc = valign != VerticalAlignment.middle ? "[" + valign.toString().substring(0, 1) + "]" : "";
				if (width != null) {
					print("\\parbox" + valignc + "{" + width + "}{\\raggedright ");
				}
				writeElement(cell, false);
				if (width != null) {
					print("}\\vspace{4pt}");
				}
				if (cell.getColSpan() > 1) {
					print("}");
				}
				i += cell.getColSpan() - 1;
			}
		}
		if (border) {
			print("\\\\\\hline");
		}
		println("\\end{" + envName + "}");
		if (!isFloating) {
			print("\r\n\r\n\\vspace{2mm}\\noindent\r\n");
		}
	}

	/**
	 * Only row spans other than 1 are rejected; column spans are handled with \multicolumn.
	 */
	private String checkUnsupportedFeatures(Table table) {
		for (Cell c : table) {
			if (c.getRowSpan() != 1) {
				return "spanning rows";
			}
		}
		return null;
	}

	/**
	 * Uses the first letter of the horizontal alignment's string form, wrapped in bars for
	 * bordered tables.
	 */
	private String getColumnSpec(Cell cell, boolean border) {
		String alignment = cell.getHorizontalAlignment().toString().substring(0, 1);
		if (border) {
			alignment = "|" + alignment + "|";
		}
		return alignment;
	}

	/**
	 * The environment name comes from the floating's class. Sideways plus multipage gives
	 * landscape with no placement. Sideways alone gives "sideways" plus the class, placed with
	 * [p]. Multipage alone gives no environment, since the longtable carries the caption. Only an
	 * environment named exactly "table" gets its caption above the content; all others,
	 * sidewaystable included, get it below.
	 */
	private void writeFloating(Floating floating) {
		String latexPlacement = floating.getCustomStyleValue("latexPlacement", "hbt");
		String envName = floating.getClazz();
		Boolean sideways = floating.getCustomStyleValue("sideways", false);
		Boolean multipage = floating.getCustomStyleValue("multipage", false);
		boolean multiSideways = sideways && multipage;
		if (multiSideways) {
			envName = "landscape";
		} else if (sideways) {
			envName = "sideways" + envName;
			latexPlacement = "p";
		} else if (multipage) {
			envName = null;
		}
		if (envName != null) {
			println("\\begin{" + envName + "}" + (multipage ? "" : "[" + latexPlacement + "]"));
		}
		boolean captionTop = "table".equals(envName);
		if (!multipage && captionTop) {
			writeCaption (floating);
		}
		if (!multipage) {
			println("\\begin{center}");
		}
		boolean hasPage = floating.getContent() instanceof Page;
		if (hasPage) {
			// Page content is boxed to a fixed 170mm width inside the centered float.
			println ("\\parbox{170mm}{");
		}
		writeElement(floating.getContent());
		if (hasPage) {
			println ("}");
		}
		if (!multipage) {
			println("\\end{center}");
		}
		if (!multipage && !captionTop) {
			writeCaption (floating);
		}
		if (envName != null) {
			println("\\end{" + envName + "}");
		}
	}

	/**
	 * Every print helper writes through the writer field, so output goes to whichever file is open
	 * at the time of the call.
	 */
	private void println(String text) {
		writer.println(text);
	}

	private void println() {
		writer.println();
	}

	private void print(String text) {
		writer.print(text);
	}

	/**
	 * The label follows the caption so that \ref resolves to the float's number.
	 */
	private void writeCaption(Floating floating) {
		print("\\caption{");
		writeParagraph(floating.getTitleParagraph(), false);
		println("}");
		maybeWriteId(floating);
	}

	/**
	 * Each "dt" paragraph becomes \item[...]. Its first Break closes the item label and sets the
	 * remaining text in bold on the next line, and later breaks are dropped. Other compound
	 * children, the descriptions, are written as normal blocks.
	 */
	private void writeDescList(DescriptionList list) {
		println("\\begin{description}");
		for (IContentElement e : list) {
			if (e instanceof Paragraph && "dt".equals(e.getTagName())) {
				writer.write("\\item[");
				int index = 0;
				int breakCount = 0;
				for (IInlineElement element : ((Paragraph) e)) {
					if (element instanceof Break) {
						if (breakCount++ == 0) {
							writer.write("]\\  \\\\{\\bf ");
						}
					} else {
						writeInlineElement ((Paragraph) e, index++, element, false, false, false);
					}
				}
				if (breakCount > 0) {
					writer.write("}\\\\");
				} else {
					writer.write("]\\ \\\\");
				}
			} else if (e instanceof ICompoundContentElement) {
				writeCompound((ICompoundContentElement<?>) e);
			}
		}
		println("\\end{description}");
	}

	/**
	 * "ol" maps to enumerate and anything else to itemize. A list that continues another sets
	 * enumi to the index of the other list's last item plus one. Only ordered items get labels.
	 */
	private void writeList(List list) {
		String listMacro = "ol".equals(list.getTagName()) ? "enumerate"
				: "itemize";
		println("\\begin{" + listMacro + "}");
		List clist = list.getContinues();
		if (clist != null) {
			println("\\setcounter{enumi}{"
					+ (clist.getChild(clist.getChildCount() - 1).getIndex() + 1) + "}");
		}
		boolean isOrdered = "ol".equals(list.getTagName());
		for (Iterator it=list.iterator(); it.hasNext();) {
			ListItem e = (ListItem) it.next();
			print("\\item ");
			if (isOrdered) {
				maybeWriteId (e);
			}
			writeCompound(e);
		}
		println("\\end{" + listMacro + "}");
	}

	/**
	 * Walks the inline children while tracking each one's style parent. When the parent changes,
	 * groups are closed up to the common ancestor and opened down to the new parent, so the LaTeX
	 * groups nest like the style tree. lineStart is passed along between elements. Inside a table
	 * cell, a Break becomes \break instead of \\. endLine adds the blank line that ends a TeX
	 * paragraph.
	 */
	private void writeParagraph(Paragraph para, boolean endLine) {
		boolean pre = para.isPreformated();
		if (pre) {
			println("{\\tt");
		}
		boolean lineStart = true;
		IStyleElement lastP = para;
		boolean cell = para.getAncestorOfType(Cell.class) != null;
		for (int i=0;			
				i < para.getChildCount();) {
			IInlineElement element = para.getChild(i);
			IStyleElement thisP = element.getStyleParent();
			if (thisP != lastP) {
				IStyleElement common = StyleElement
						.commonParent(thisP, lastP, para);
				closeElements(lastP, common);
				openElements(common, thisP);
				lastP = thisP;
			}
			lineStart = writeInlineElement (para, i++, element, pre || isTypeWriter (element), lineStart, cell);

		}
		closeElements(lastP, para);
		if (pre) {
			println("}");
		}
		if (endLine) {
			println();
			println();
		}
	}

	/**
	 * Climbs the style parents until the paragraph. Any "tt" fragment on the way makes the text be
	 * written as preformatted, with spaces as ~ and < and > left literal.
	 */
	private boolean isTypeWriter(IStyleElement element) {
		if (element == null || element instanceof Paragraph) {
			return false;
		}
		if (element instanceof ParagraphFragment
				&& "tt".equals(element.getTagName())) {
			return true;
		}
		return isTypeWriter(element.getStyleParent());
	}

	/**
	 * The recursion opens the outermost ancestor first, so groups open in nesting order. Hyperlink
	 * and cite fragments are emitted here, when they open, as \ref and \cite.
	 */
	private void openElements(IStyleElement parent, IStyleElement child) {
		if (child == parent) {
			return;
		}
		openElements(parent, child.getStyleParent());
		if (isSupported(child)) {
			if (STYLE_MACROS.containsKey(child.getTagName())) {
				openFormatElement(child);
			}
		} else if (child instanceof HyperLink) {
			writeHyperlink((HyperLink) child);
		} else if (child instanceof Cite) {
			writeCite((Cite) child);
		} else if (!isIgnored (child)) {
			System.err.println("unsupported paragraph fragment " + child);
		}
	}

	/**
	 * Each component path becomes one \index, with its levels joined by "!" as makeindex
	 * subentries. Adding makeidx also turns on \makeindex, \printindex and the makeindex run.
	 */
	private void writeIndexEntry(IndexEntry entry) {
		requirePackage("makeidx");
		for (Paragraph[] comps : entry.getComponentParagraphs()) {
			writer.write("\\index{");
			for (int i = 0; i < comps.length; i++) {
				if (i > 0) {
					writer.write("!");
				}
				writeParagraph(comps[i], false);
			}
			writer.write("}");
		}
	}

	/**
	 * The target id comes from a styled element that has an ID, or from an IdProvider. When the
	 * target name is included, the link text with the name and without it are compared, and
	 * whatever surrounds the short form becomes the text around \ref. For example, "Figure 3" and
	 * "3" give a head of "Figure " and an empty tail. Non-breaking spaces become ~.
	 */
	private void writeHyperlink(HyperLink link) {
		IHyperlinkTarget target = link.getTarget();
		String targetId = null;
		if (target instanceof IStyleElement && ((IStyleElement) target).hasID()) {
			targetId = ((IStyleElement) target).getID();
		} else if (target instanceof IdProvider){
			targetId = ((IdProvider) target).getID();
		}
		if (targetId != null) {
			String head = null;
			String tail = null;
			if (link.includeTargetName()) {
				String with = target.getHyperlinkText(true, link.getMorph(), null);
				String without = target.getHyperlinkText(false, link.getMorph(), null);
				if (with != null && without != null) {
					int x = with.indexOf(without);
					if (x != -1) {
						head = with.substring(0, x);
						tail = with.substring(x + without.length());
					}
				}
			}
			if (head != null) {
				writer.write(head.replace('\u00A0', '~'));
			}
			writer.write("\\ref{" + getLabelForId(targetId)
					+ "}");
			if (tail != null) {
				writer.write(tail.replace('\u00A0', '~'));
			}
		} else {
			System.err.println("invalid hyperlink " + link);
		}
	}

	/**
	 * Maps fragment tags to LaTeX font commands, so b becomes bf and i becomes em; both code and
	 * tt map to tt.
	 */
	private static final Hashtable<String, String> STYLE_MACROS = CollectionUtils
			.constructHashtable(new String[] { "b", "i", "code", "tt", "sf", "u", }, new String[] {
					"bf", "em", "tt", "tt", "sf", "underline", });
	/**
	 * Fragments with these tags add no markup, and their content is still written.
	 */
	private static final HashSet<String> IGNORE_STYLES = CollectionUtils.constructHashSet(new String[] {"auto", "span", });

	private boolean isSupported(IStyleElement child) {
		if (!(child instanceof ParagraphFragment)) {
			return false;
		}
		ParagraphFragment frag = (ParagraphFragment) child;
		if (STYLE_MACROS.containsKey(frag.getTagName())) {
			return true;
		}
		return false;
	}

	private boolean isIgnored(IStyleElement child) {
		if (child instanceof VerticalPadding) {
			return true;
		}
		if (!(child instanceof ParagraphFragment)) {
			return false;
		}
		ParagraphFragment frag = (ParagraphFragment) child;
		if (IGNORE_STYLES.contains(frag.getTagName())) {
			return true;
		}
		return false;
	}

	private void openFormatElement(IStyleElement child) {
		if ("u".equals(child.getTagName())) {
			writer.write("\\" + STYLE_MACROS.get(child.getTagName()) + "{");
		} else {
			writer.write("{\\" + STYLE_MACROS.get(child.getTagName()) + " ");
		}
	}

	/**
	 * Closes from the innermost element outward, adding the italic correction \/ before an italic
	 * group closes. Every element passed through, the stopping one included, then writes its index
	 * entries.
	 */
	private void closeElements(IStyleElement child, IStyleElement parent) {
		if (child != parent) {
			if (isSupported(child)) {
				if ("i".equals(child.getTagName())) {
					print("\\/");
				}
				writer.write("}");
			}
			closeElements(child.getStyleParent(), parent);
		}
		if (child.getIndexEntries() != null) {
			for (IndexEntry entry : child.getIndexEntries()) {
				writeIndexEntry(entry);
			}
		}
	}

	/**
	 * Returns the updated lineStart. Elements whose children are not editable are skipped and
	 * written nowhere. In preformatted text, each space becomes ~, and a space at the start of a
	 * line is preceded by an empty \hbox{}. After a "." word and before a word that does not start
	 * with a capital letter, as in "e.g. the", "\ " forces a normal interword space. Non-breakable
	 * spaces become ~.
	 */
	private boolean writeInlineElement (Paragraph para, int index, IInlineElement element, boolean pre, boolean lineStart, boolean cell) {
		IInlineElement previous = index > 0 ? para.getChild(index - 1) : null;
		IInlineElement next = index < para.getChildCount() - 1 ? para.getChild(index + 1) : null;
		if (!element.areChildrenEditable()) {
			return lineStart;
		}
		if (element instanceof Word) {
			Word word = (Word) element;
			String text = word.getText();
			if (!"preserving".equals(word.getClazz())) {
				text = fixText(pre, text);
			}
			print(text);
			if (text.length() > 0) {
				lineStart = false;
			}
		} else if (element instanceof Space) {
			if (pre) {
				if (lineStart) {
					print("\\hbox{}");
				}
				lineStart = false;
				print("~");
			} else if (previous instanceof WordBase	&& next instanceof WordBase
					&& !WordBase.isEmptyWord(next)
					&& previous.toString().equals(".")
					&& !Character.isUpperCase(next.toString().charAt(0))
					) {
				
				print("\\ ");
			} else {			
				print(((Space) element).isBreakable() ? " " : "~");
			}
		} else if (element instanceof Break) {
			lineStart = true;
			if (cell) {
				print("\\break ");
			} else {
				println("\\\\");
			}
		} else if (element instanceof InlineBitmap) {
			writeInlineBitmap ((InlineBitmap) element);
		} else if (element instanceof InlineMath) {
			writeInlineMath ((InlineMath) element);
		} else{
			System.err.println ("ignoring " + element);
		}
		return lineStart;
	}

	private void writeInlineBitmap(final InlineBitmap element) {
		// Named "inlineN" from the queue size, like drawings. A positive lowerInlineGraphics value
		// lowers the graphic by that many points.
		final String fileName = "inline" + (pendingOperations.size() + 1);
		float lower = profile.getValue("lowerInlineGraphics", 0f);
		if (lower > 0) {
			print("\\lower " + lower + "pt\\hbox{");
		}
		print("\\RichDocGraphics{" + profile.getPathPrefix() + fileName + "}");
		if (lower > 0) {
			print("}");
		}

		pendingOperations.add(new ImageJob(fileName) {

			protected void generateEps(PrintWriter writer) {
				InlineBitmapToEps bitmapToEps = new
				InlineBitmapToEps(writer, element);
				bitmapToEps.export();
			}
			
			@Override
			protected void generatePdf(File file) {
				LatexExporter.this.createDocumentView();
				WeakImage image = element.getImage();
				BufferedImage bitmap = image.lock();
				Drawing drawing = Drawing.createNew(BitmapBox.createNew(bitmap));
				drawing.setCustomStyleValue(new StyleValue ("marginTop", 0f));
				drawing.setCustomStyleValue(new StyleValue ("marginBottom", 0f));
				drawing.setCustomStyleValue(new StyleValue ("marginLeft", 0f));
				drawing.setCustomStyleValue(new StyleValue ("marginRight", 0f));
				try {
					DrawingView drawingView = (DrawingView) Document.createView((ICompoundViewElement) documentView, drawing, getStyles());
					drawingView.setStyleParent(documentView);
					DrawingToPdf exporter = new DrawingToPdf(file, drawingView).setMargin(0.);
					exporter.export();
				} catch (Exception e) {
					throw Exceptions.wrap(e);
				} finally {
					image.unlock ();
				}
			}
		});
	}

	private void writeInlineMath(InlineMath math) {
		writer.write("\\begin{math}");
		new MathWriter().writeMath(math.getRow());
		writer.write("\\end{math}");
	}

	/**
	 * Holds no state and writes through the outer writer, so a fresh instance per formula is
	 * enough.
	 */
	private class MathWriter {
		/**
		 * Compound rows and compound elements are wrapped in braces so a prefix such as \not
		 * applies to all of them.
		 */
		public void maybeQuoteMath(IMathBox box) {
			boolean compound = false;
			if (box instanceof Row) {
				compound = ((Row) box).isCompound();
			} else if (box instanceof ICompoundContentElement) {
				compound = true;
			}
			if (compound) {
				print("{");
			}
			writeMath(box);
			if (compound) {
				print("}");
			}
		}

		public void writeMath(IMathBox box) {
			if (box instanceof Row) {
				for (IMathBox subBox : (Row) box) {
					writeMath (subBox);
				}
			} else if (box instanceof ArrayCell) {
				for (IMathBox subBox : (ArrayCell) box) {
					writeMath (subBox);
				}
			} else if (box instanceof MathWord) {
				writeMathWord((MathWord) box);
			} else if (box instanceof GlyphBox) {
				writeGlyphBox((GlyphBox) box);
			} else if (box instanceof ScriptBox) {
				writeScriptBox((ScriptBox) box);
			} else if (box instanceof SqrtBox) {
				writeSqrtBox((SqrtBox) box);
			} else if (box instanceof CompBox) {
				writeCompBox((CompBox) box);
			} else if (box instanceof FractionBox) {
				writeFractionBox((FractionBox) box);
			} else if (box instanceof Array) {
				writeArray ((Array) box);
			} else if (box instanceof FenceBox) {
				writeFenceBox ((FenceBox) box);
			} else if (box instanceof ParaBox) {
				writeParabox((ParaBox) box);
			} else if (box instanceof OverBox) {
				writeOverbox ((OverBox) box);
			} else if (box instanceof NotBox) {
				writeNotBox ((NotBox) box);
			} else {
				System.err.println (ClassUtils.getShortClassName(box.getClass()) + " not supported");
			}
		}

		private void writeNotBox(NotBox box) {
			print ("\\not");
			maybeQuoteMath (box.getChild(0));
		}

		private void writeOverbox(OverBox box) {
			// The box type is used directly as the macro name around the single child.
			print ("\\" + box.getType() + "{");
			writeMath (box.getChild(0));
			print ("}");
		}

		private void writeParabox(ParaBox box) {
			// Text inside math goes through the normal paragraph writer, wrapped in \mbox.
			print ("\\mbox{");
			writeParagraph(box, false);
			print ("}");
		}

		/**
		 * A rejected array produces no output. Rows are separated by \\ and cells by &.
		 */
		private void writeArray(Array array) {
			String message = checkUnsupportedFeatures (array);
			if (message != null) {
				error ("ignoring array having unsupported features: " + message);
				return;
			}
			println("\\begin{array}" + getColumnSpec (array));
			int c = array.getCols();
			int r = array.getRows();
			Iterator<ArrayCell> cellIt = array.iterator(); 
			for (int j = 0; j < r; j++) {
				if (j > 0) {
					println ("\\\\");
				}
				for (int i = 0; i < c; i++) {
					if (i > 0) {
						print(" & ");
					}
					ArrayCell cell = cellIt.next ();
					writeMath(cell);
				}
			}
			println("\\end{array}");
		}

		private String checkUnsupportedFeatures(Array array) {
			for (ArrayCell c : array) {
				if (c.getColSpan() != 1 || c.getRowSpan() != 1) {
					return "spanning cells";
				}
			}
			return null;
		}

		private void writeFenceBox(FenceBox box) {
			writer.write("\\left" + translateFence (box.getStart()));
			writeMath(box.getChild(0));
			writer.write("\\right" + translateFence (box.getEnd()));
		}

		/**
		 * A missing fence becomes "." (the invisible delimiter). Names longer than one character,
		 * and braces, become macros followed by a space, so "langle" gives "\langle " and "{"
		 * gives "\{ ". Other single characters, such as "(", are written as they are.
		 */
		private String translateFence(String fenceName) {
			if (fenceName == null) {
				return ".";
			}
			if (fenceName.length() > 1 || ArrayUtils.contains(fenceName, new String[]{"{", "}"})) {
				return "\\" + fenceName + " ";
			} else {
				return fenceName;
			}
		}

		private void writeFractionBox(FractionBox box) {
			// Only an explicit TRUE adds \displaystyle; false and null both leave the default
			// style.
			if (Boolean.TRUE.equals (box.isDisplayed())) {
				writer.write("\\displaystyle");
			}
			writer.write("\\frac{");
			writeMath(box.getChild(FractionBox.Part.num));
			writer.write("}{");
			writeMath(box.getChild(FractionBox.Part.den));
			writer.write("}");
		}

		/**
		 * Names starting with "mathcal" become a group, so "mathcalA" gives "{\mathcal A}". Any
		 * other single character is written as it is, and longer names become macros followed by a
		 * space, so "alpha" gives "\alpha ".
		 */
		private void writeGlyphBox(GlyphBox box) {
			if (box.getText().startsWith("mathcal")) {
				writer.write("{\\mathcal " + box.getText().substring("mathcal".length()) + "}");
			} else {
				writer.write((box.getText().length() == 1 ? "" : "\\") + box.getText() + " ");
			}
		}

		/**
		 * Subscript and superscript are written only when not empty, each through writeArg, so a
		 * body x with sub "ij" and sup "2" gives x_{ij}^2.
		 */
		private void writeScriptBox(ScriptBox box) {
			writeArg (box.getChild(ScriptBox.Part.body));
			if (!box.getChild(ScriptBox.Part.sub).isEmpty()) {
				writer.write("_");
				writeArg (box.getChild(ScriptBox.Part.sub));
			}
			if (!box.getChild(ScriptBox.Part.sup).isEmpty()) {
				writer.write("^");
				writeArg (box.getChild(ScriptBox.Part.sup));
			}
		}

		private void writeSqrtBox(SqrtBox box) {
			print("\\sqrt");
			if (!box.getChild(SqrtBox.Part.root).isEmpty()) {
				print("[");
				writeMath(box.getChild(SqrtBox.Part.root));
				print("]");
			}
			if (!box.getChild(SqrtBox.Part.body).isEmpty()) {
				writer.write("{");
				writeMath(box.getChild(SqrtBox.Part.body));
				writer.write("}");
			}
		}

		/**
		 * The box type becomes the operator macro. \limits is written only when explicitly TRUE,
		 * the scripts only when not empty, and the body comes last after a space.
		 */
		private void writeCompBox(CompBox box) {
			if (Boolean.TRUE.equals(box.isDisplayed())) {
				writer.write("\\displaystyle");
			}
			writer.write("\\" + box.getType());
			if (Boolean.TRUE.equals(box.isLimits())) {
				writer.write("\\limits");
			}
			if (!box.getChild(CompBox.Part.sub).isEmpty()) {
				writer.write("_");
				writeArg (box.getChild(CompBox.Part.sub));
			}
			if (!box.getChild(CompBox.Part.sup).isEmpty()) {
				writer.write("^");
				writeArg (box.getChild(CompBox.Part.sup));
			}
			writer.write(" ");
			writeArg (box.getChild(CompBox.Part.body));
		}

		/**
		 * Braces are skipped only for a single one-letter word, so "i" stays bare and "ij" gets
		 * braces. An empty row writes "{}".
		 */
		private void writeArg(Row child) {
			boolean needsGroup = child.isEmpty() || !isSingleLetterWord(child);
			if (needsGroup) {
				writer.write("{");
			}
			writeMath(child);
			if (needsGroup) {
				writer.write("}");
			}
		}

		private boolean isSingleLetterWord(Row row) {
			return row.getChildCount() == 1 && row.getChild(0) instanceof WordBase && ((WordBase) row.getChild(0)).getText().length() == 1;
		}

		/**
		 * A macro registered for the text takes priority. Otherwise the tag picks a font command,
		 * and braces are added when the text is longer than one character or the font is not the
		 * default. For example, vec "v" gives \mathbf{v} and var "xy" gives {xy}. Unlisted
		 * non-default tags get braces but no font command.
		 */
		private void writeMathWord(MathWord word) {
			String macro = LatexMacroManager.getInstance()
					.getMacroForText(word.getText());
			if (macro != null) {
				writer.write("\\" + macro + " ");
			} else {
				String tag = word.getTagName();
				boolean enclose = word
						.getText()
						.length() > 1
						|| !defaultFont (tag);
				if ("mathSf".equals(tag)) {
					writer.write("\\mathsf");
				} else if ("vec".equals(tag) || "mat".equals(tag)) {
					writer.write("\\mathbf");
				} else if ("dom".equals(tag)) {
					writer.write("\\mathbb");
				} else if ("dim".equals(tag)) {
					writer.write("\\mathrm");
				}
				if (enclose) {
					writer.write("{");
				}
				writer.write(word.getText());
				if (enclose) {
					writer.write("}");
				}
			}
		}

		private boolean defaultFont(String tag) {
			// Only var, num and the empty tag keep the default math font.
			return "var".equals(tag) || "num".equals(tag) || "".equals(tag);
		}
	}

	private void writeCite(Cite cite) {
		// Only a cite with a record and a valid index is written. Asking for its label here is
		// also what adds the record to the .bib file.
		if (cite.getRecord() != null && cite.getCiteIndex() != -1) {
			writer.write("\\cite{" + getCiteLabelForId(cite.getRefId()) + "}");
		} else {
			System.err.println("bad cite near " + ParagraphFragment.createNeighborhoodFragment(cite));
		}
	}

	private static LatexCharsTable latexCharsTable = LatexCharsTable
			.getInstance();

	/**
	 * Each character is checked in order. The LaTeX character table is tried first, except that in
	 * preformatted text < and > stay literal. Only under ASCII encoding are other characters then
	 * turned into CharacterTranslator macros; otherwise they are kept as they are.
	 */
	private String fixText(boolean pre, String text) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			String rep = latexCharsTable.get(c);
			if (pre && "<>".indexOf(c) != -1) {
				rep = null;
			}
			if (rep != null) {
				b.append (rep);
			} else {
				if (profile.getCharacterEncoding() == CharacterEncoding.ascii && (rep = CharacterTranslator.getInstance().charToMacro(c)) != null) {
					b.append (rep);
				} else {
					b.append(c);
				}
			}
		}
		return b.toString();
	}

	/**
	 * Unlike fixText, this has no preformatted exception and always falls back to
	 * CharacterTranslator macros, whatever the encoding.
	 */
	public static String toLatexMarkup(String text) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			String rep = latexCharsTable.get(c);
			if (rep != null) {
				b.append(rep);
			} else if ((rep = CharacterTranslator.getInstance().charToMacro(c)) != null) {
				b.append(rep);
			} else {
				b.append(c);
			}
		}
		return b.toString();
	}

	private void maybeSwitchWriter(Document document) throws IOException {
		// A titled document always starts a new file. An untitled one continues the current file,
		// unless no file is open yet.
		if (document.getRootSection().getTitle() != null || writer == null) {
			closeWriter();
			createWriter(document);
		}
	}

	/**
	 * The preamble holds the class, the gathered packages, the macros.txt resource and, when an
	 * index exists, \makeindex. The title comes from the last visited document. \input{body} pulls
	 * in every chapter file.
	 */
	private void createMainFile() throws IOException {
		writer = new PrintWriter(new OutputStreamWriter(
				outFactory.createFile(profile.getMainFile() + ".tex"),
				profile.getCharset()));
		println("\\documentclass{" + clazz.getLatexName() + "}");
		writePackages();
		println(IOUtils.loadTextFile(new InputStreamReader(ResourceManager
				.getInputStream("macros.txt", getClass()))));
		if (hasIndex()) {
			println("\\makeindex");
		}
		if (document.getTitleMarkup() != null) {
			print("\\title{");
			writeParagraph (Paragraph.fromMarkup(document
					.getTitleMarkup()), false);
			println("}");
		}
		println("\\begin{document}");
		if (Boolean.TRUE.equals(profile.getValue("sloppy"))) {
			println ("\\sloppy");
		}
		println("\\input{body}");
		if (hasIndex()) {
			println("\\printindex");
		}
		println("\\end{document}");
		writer.close();
	}

	private void createBodyFile() throws IOException {
		// Writes one \input per chapter file, in the order the files were created.
		writer = new PrintWriter(new OutputStreamWriter(
				outFactory.createFile("body.tex"), profile.getCharset()));
		for (String title : titles) {
			println("\\input{" + title + "}");
		}
		writer.close();
	}

	private boolean hasIndex() {
		return requiredPackages.contains("makeidx");
	}

	private void writePackages() {
		// Any encoding other than ASCII declares inputenc with the cp1250 option; the gathered
		// packages follow.
		if (!profile.isAsciiCharacterEncoding()) {
			println("\\usepackage[cp1250]{inputenc}");
		}
		for (String pkg : requiredPackages) {
			println("\\usepackage{" + pkg + "}");
		}
	}

	private void createWriter(Document document) throws IOException {
		writer = new PrintWriter(new OutputStreamWriter(
				outFactory.createFile(encodeTitle(document.getTitlePlainNoDecoration()) + ".tex"), profile.getCharset()));
	}

	/**
	 * Keeps only letters and digits, so "Chapter 1: Intro" gives "Chapter1Intro". A null title
	 * becomes "untitled", and a title with nothing left becomes "title".
	 */
	private String encodeTitle(String title) {
		if (title == null) {
			title = "untitled";
		}
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < title.length(); i++) {
			char c = title.charAt(i);
			if (acceptableChar(c)) {
				b.append(c);
			}
		}
		if (b.length() == 0) {
			b.append("title");
		}
		return uniquize (b.toString());
	}

	/**
	 * Converts the name to ASCII, then appends 2, 3 and so on until the name is unused. A second
	 * "Intro" becomes "Intro2" and a third "Intro3". The result is recorded in titles.
	 */
	private String uniquize(String title) {
		String decoratedTitle = CharacterTranslator.getInstance().toAscii(title);
		int decorateNumber = 2;
		while (titles.contains(decoratedTitle)) {
			decoratedTitle = CharacterTranslator.getInstance().toAscii(title) + decorateNumber++;
		}
		titles.add(decoratedTitle);
		return decoratedTitle;
	}

	private boolean acceptableChar(char c) {
		return Character.isLetterOrDigit(c);
	}

	private void closeWriter() throws IOException {
		if (writer != null) {
			outFactory.closeWriter(writer);
		}
	}

	/**
	 * Interactive harness: asks for a profile, exports the book at the profile's inputPath and
	 * exits the JVM.
	 */
	@Test
	public static void main(String[] args) throws IOException {
		new OptionsCache(".test.xml");
		Profile profile = ProfilePanel.askForProfile(LatexExporter.class,
				Locale.getDefault());
		if (profile != null) {
			LatexExporter exporter = new LatexExporter(profile,
					Locale.getDefault(), new ConsoleProfileLogger());
			BookManager.visitBook((File) profile.getExpandedValue("inputPath"),
					exporter, Locale.ENGLISH);
			exporter.finish();
		}
		System.exit(0);
	}

	/**
	 * The full export: visits every document of the book, then runs finish. Any failure is
	 * reported to the logger and rethrown as an IOException.
	 */
	public void run() throws IOException {
		try {
			logger.info("Exporting to LaTeX");
			BookManager.visitBook(profile.getInputPath(), this, getLocale());
			finish();
			logger.finish(true, "Export to LaTeX finished.");
		} catch (Throwable e) {
			logger.finish(false, e.toString());
			throw Exceptions.wrap(e, IOException.class);
		}
	}
}
