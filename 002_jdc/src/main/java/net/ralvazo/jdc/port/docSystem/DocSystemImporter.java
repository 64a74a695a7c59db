/*
 * Turns the legacy documentation text stored with a system or model file into a rich document, and
 * can write that document back over the file. The system, model and result descriptions from the
 * database are scanned as one stream into a shared LaTeX buffer. Each line that starts with a
 * known command or section key is turned into a deferred command, queued in docSystemCommands, and
 * marked in the buffer by a \docSystemCommand placeholder. All other text is copied unchanged. A
 * modified LaTeX parser then parses the whole buffer and, at each placeholder, takes the oldest
 * queued command and applies it, so queue order and placeholder order must stay in step. The
 * cursor fields text, pos and newLine are shared by all the scanning methods.
 */
package net.ralvazo.jdc.port.docSystem;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.swing.JScrollPane;

import net.ralvazo.jdc.RalvazoDatabase;
import net.ralvazo.jdc.JdcEditor;
import net.ralvazo.jdc.JdcInterface;
import net.ralvazo.jdc.animTool.RalvazoPlotValueProvider;
import net.ralvazo.jdc.batch.HtmlBatchProcessor;
import net.ralvazo.jdc.batch.RunSimulationMode;
import net.ralvazo.jdc.g3d.IX3DComponent;
import net.ralvazo.jdc.g3d.Rule;
import net.ralvazo.jdc.g3d.X3DCompFactory;
import net.ralvazo.jdc.g3d.X3dRewriter;
import net.ralvazo.jdc.model.RalvazoData;
import net.ralvazo.jdc.model.RalvazoFormalEntities;
import net.ralvazo.jdc.model.RalvazoFormalParameters;
import net.ralvazo.jdc.model.RalvazoModuleParameters;
import net.ralvazo.jdc.model.RalvazoSection;
import net.ralvazo.jdc.model.RalvazoSystemParameters;
import net.ralvazo.jdc.model.SitesOfInteraction;
import net.ralvazo.jdc.port.RalvazoPlotBox;
import net.ralvazo.jdc.port.diagram.DiagramBox;
import net.ralvazo.jdc.port.symbol.SymbolBox;

import org.jallerex.plot.Plot;
import org.jallerex.plot.PlotImport;
import org.jallerex.plot.PlotLoader;
import org.jallerex.plot.PlotRenderingSpec;
import org.jallerex.plot.Plots;
import org.jallerex.plot.PlotsRenderingSpec;
import org.jallerex.richDoc.drawing.model.Anim3DBox;
import org.jallerex.richDoc.drawing.model.Drawing;
import org.jallerex.richDoc.drawing.model.DrawingBox;
import org.jallerex.richDoc.drawing.model.IDrawingElement;
import org.jallerex.richDoc.io.ConsoleProfileLogger;
import org.jallerex.richDoc.io.IProfileLogger;
import org.jallerex.richDoc.io.imPort.latex.AbstractMacroProcessor;
import org.jallerex.richDoc.io.imPort.latex.EpsImporter;
import org.jallerex.richDoc.io.imPort.latex.LatexDocumentParser;
import org.jallerex.richDoc.io.imPort.latex.MacroProcessor;
import org.jallerex.richDoc.io.imPort.latex.MacroToken;
import org.jallerex.richDoc.io.imPort.svg.SvgImporter;
import org.jallerex.richDoc.math.model.InlineMath;
import org.jallerex.richDoc.math.model.MathWord;
import org.jallerex.richDoc.model.Break;
import org.jallerex.richDoc.model.Cell;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.DocumentBuildContext;
import org.jallerex.richDoc.model.Floating;
import org.jallerex.richDoc.model.HorizontalAlignment;
import org.jallerex.richDoc.model.ICompoundContentElement;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.model.IInlineElement;
import org.jallerex.richDoc.model.InfoMessage;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.richDoc.model.Section;
import org.jallerex.richDoc.model.StyleElement;
import org.jallerex.richDoc.model.Table;
import org.jallerex.richDoc.model.VerticalAlignment;
import org.jallerex.richDoc.style.StyleValue;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Size;
import org.jallerex.utils.gui.error.Severity;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.io.NormalizeEndlinesReader;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.DoubleRange;
import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.lang.OptionsCache;
import org.jallerex.utils.lang.PathUtils;
import org.jallerex.utils.lang.StringNC;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.math.MathUtils;
import org.jallerex.utils.profile.ProfileTemplate;
import org.jallerex.utils.swing.MyFrame;
import org.jallerex.utils.xml.XmlWriter;

public class DocSystemImporter
{
	private static final boolean USE_FLOATINGS = false;
	private File file;
	/**
	 * Index of the next unread character of text; every scanning method reads from and advances
	 * this one cursor.
	 */
	private int pos;
	private String text;
	/**
	 * True only when the file extension is "mod", ignoring case; for such files no major
	 * "Solution" section is inserted.
	 */
	private boolean model;
	private IProfileLogger logger;
	protected org.jallerex.utils.profile.Profile profile;
	/**
	 * True while pos sits at the start of a line; findKey looks for keys only there.
	 */
	private boolean newLine;
	/**
	 * Document being built; created by prepareDocument and filled by parseLatexCode.
	 */
	private Document doc;
	private RalvazoDatabase.SystemInfo sysinfo;


	/**
	 * Only stores the arguments and, when no gsPath option is cached for EpsImporter, tries the
	 * GS_PATH environment variable; the file itself is not read here.
	 */
	public DocSystemImporter(File file, IProfileLogger logger, org.jallerex.utils.profile.Profile profile) throws IOException
	{
		this.file = file;
		this.logger = logger;
		this.profile = profile;
		this.model = PathUtils.getExtension(file).compareToIgnoreCase("mod") == 0;

		String gs = OptionsCache.get(EpsImporter.class, "gsPath");
		if (gs == null)
		{
			File gsPath = guessGsPath();
			if (gsPath != null)
				OptionsCache.put(EpsImporter.class, "gsPath", gsPath);
		}
	}

	/**
	 * Keys of this map are the section words recognised at line starts; each value is the title
	 * given to the created section.
	 */
	public static Map<String, String> getSectionTitles()
	{
		return DocSystemCommands.getInstance().getSectionTitles();
	}

	/**
	 * Keys of this map are the command words recognised at line starts; parseCommand dispatches on
	 * them.
	 */
	public static Map<String, String> getCommandTitles()
	{
		return DocSystemCommands.getInstance().getCommandTitles();
	}

	/**
	 * Defaults to true, so doImport rewrites the source file unless the caller clears this first.
	 */
	private boolean replaceDocumentation = true;

	/**
	 * Returns this so the setter can be chained before doImport.
	 */
	public DocSystemImporter setReplaceDocumentation(boolean replaceDocumentation)
	{
		this.replaceDocumentation = replaceDocumentation;
		return this;
	}

	public Document doImport() throws IOException
	{
		sysinfo = RalvazoDatabase.getInstance().getFileSystemInfo(file);

		String system = sysinfo.getSystemDescription();
		String model = sysinfo.getModelDescription();
		String result = sysinfo.getResultDescription();

		// Must run before parsing, because parseLatexCode moves the parsed content into this
		// document's root.
		prepareDocument();

		// All three descriptions append to the same latexCode buffer in this order, and the single
		// parse comes only after all of them.
		processDocumentationFragment(system);
		// The major section placeholder goes between the system text and the model text. Only
		// files other than "mod" get it, and only when both parts hold non-blank text. Later
		// subsection-level sections can then find it as a parent in startRalvazoSection.
		if (!this.model && hasPart(system) && hasPart(model) && hasPart(system) && hasPart(model))
			registerCommand(
				new DocSystemCommand()
				{
					public void applyCommand(ModifiedLatexDocumentParser parser)
					{
						parser.startRalvazoMajorSection();
					}
				});
		processDocumentationFragment(model);
		processDocumentationFragment(result);

		parseLatexCode();

		// The backup is copied before removeLegacyDocumentation rewrites the file, so the
		// ".backup" copy still holds the ":::" lines; the editor then saves the new document to
		// the same path.
		if (replaceDocumentation)
		{
			JdcEditor editor = new JdcEditor();
			editor.setEditable(false);
			editor.setDocument(doc);
			backupOldFile();
			removeLegacyDocumentation();
			editor.saveFile(file);
		}
		return doc;
	}

	private void prepareDocument()
	{
		// Uses sysinfo for the title, so sysinfo must be set first, as doImport and
		// parseSubCommand both do.
		doc = Document.createNew(sysinfo.getTitle());
		// Stores the source file under the key "<JdcEditor class name>.file" in the document's
		// user data.
		doc.getUserData().put(JdcEditor.class.getName() + ".file", file);
	}

	/**
	 * Looks at the first RalvazoSection keyed "orig" and, only if its direct parent is the
	 * "solution" section, moves it out so it sits right after that parent in the grandparent; the
	 * loop stops after the first "orig" either way.
	 */
	protected void moveOriginOutOfSolution()
	{
		for (Section s : doc.getRootSection().getSubsectionsClosure(false, true))
			if ((s instanceof RalvazoSection) && "orig".equals(((RalvazoSection)s).getKey()))
			{
				ICompoundContentElement parent = s.getContentParent();
				if ((parent instanceof RalvazoSection) && "solution".equals(((RalvazoSection)parent).getKey()))
				{
					s.remove();
					ICompoundContentElement gparent = parent.getContentParent();
					gparent.addChild(gparent.indexOf(parent) + 1, s, false);
				}
				break;
			}
	}

	// strips the ":::" documentation lines and trailing ":::" parts from the source file
	private void removeLegacyDocumentation() throws IOException
	{
		PrintWriter writer = null;
		BufferedReader reader = null;
		// Writes to a sibling file ending in "~" and renames it over the source only after every
		// line has been written.
		File tmp = new File(file + "~");
		try
		{
			reader = new BufferedReader(new NormalizeEndlinesReader(new FileReader(file)));
			writer = new PrintWriter(new BufferedWriter(new FileWriter(tmp)));
			String line;
			while ((line = reader.readLine()) != null)
			{
				// Whole lines starting with ":::" are dropped.
				if (line.startsWith(":::"))
					continue;

				// Otherwise the line is cut where its first colon run that contains ":::" ends,
				// minus three characters, so the last three colons mark the cut. Example: "a :::::
				// b" gives indexOf 2, x runs to 7, and the kept text is substring(0, 4) = "a ::".
				int x = line.indexOf(":::");
				if (x != -1)
				{
					x += 3;
					for ( ; x < line.length() && line.charAt(x) == ':'; x++)
						;
					line = line.substring(0, x - 3);
				}
				writer.println(line);
			}
		}
		finally
		{
			// Both streams are closed in the finally block even when reading or writing fails part
			// way.
			if (writer != null)
				writer.close();
			if (reader != null)
				reader.close();
		}

		// On a failed rename the temporary file is deleted and the source stays as it was; only a
		// message on standard error reports it, with no exception.
		if (!IOUtils.rename(tmp, file))
		{
			tmp.delete();
			System.err.println("failed to remove legacy documentatino");
		}
	}

	private void backupOldFile() throws IOException
	{
		File backupFile = new File(file.toString() + ".backup");
		IOUtils.copyFile(file, backupFile);
	}

	private boolean hasPart(String part)
	{
		// True for non-null text that has at least one character that is not whitespace.
		return (part != null) && (part.trim().length() > 0);
	}

	/**
	 * LaTeX parser adapted to the importer. It sends messages to the importer's logger and
	 * resolves labels through userIdToSystemId. It also handles the \docSystemCommand placeholders
	 * and the extra \Section macro itself.
	 */
	private class ModifiedLatexDocumentParser extends LatexDocumentParser
	{
		public ModifiedLatexDocumentParser(File rootFile, Reader reader)
			throws IOException
		{
			super(rootFile, reader);
			// Registers Section as a known macro so the expander accepts \Section{title} in the
			// documentation text.
			expander.addKnownMacro("Section", new AbstractMacroProcessor.Macro(1, false));
		}

		protected void println(String message, boolean error)
		{
			if (error)
				logger.severe(message);
			else
				logger.warning(message, null);
		}

		protected String getIdForLabel(String userLabel)
		{
			// Labels map to IDs registered by parseFigCommand; an unknown label gives null from
			// the Hashtable.
			return userIdToSystemId.get(userLabel);
		}

		protected void parseBodyItem(MacroProcessor expander) throws IOException
		{
			if (MacroToken.isMacro(token, "docSystemCommand"))
			{
				// Each placeholder takes the oldest queued command, which pairs placeholders with
				// registerCommand calls in order; a placeholder with nothing left in the queue
				// makes removeFirst throw NoSuchElementException.
				docSystemCommands.removeFirst().applyCommand(this);

				// The macro was consumed here and not by the superclass, so the next token has to
				// be fetched explicitly.
				token = expander.getToken();
			}
			else if (MacroToken.isMacro(token, "Section"))
			{
				// \Section{title} becomes a plain subsection-level section titled by its first
				// mandatory argument.
				startRalvazoSection(
					Section.createNewSection(((MacroToken)token).
					getMandatoryAsText(0), new IContentElement[0]), "subsection");
				token = expander.getToken();
			}
			else
				super.parseBodyItem(expander);
		}

		public void startRalvazoMajorSection()
		{
			// Key "solution" is what moveOriginOutOfSolution looks for; class "major" is set on it
			// and it sits at the "section" level.
			RalvazoSection sec = new RalvazoSection("solution", "Solution");
			sec.setClazz("major");
			startRalvazoSection(sec, "section");
		}

		public void startRalvazoMinorSection(RalvazoSection sec)
		{
			startRalvazoSection(sec, "subsection");
		}

		public void startRalvazoSection(Section sec, String secName)
		{
			// The level is the position of secName in the inherited sectionNames array.
			int level = Arrays.asList(sectionNames).indexOf(secName);

			// The parent is the last Section found at a lower level while iterating objectsStack,
			// falling back to rootPage when none exists.
			Section parent = rootPage;
			for (int i : objectsStack.keySet())
				if ((i < level) && (objectsStack.get(i) instanceof Section))
					parent = (Section)objectsStack.get(i);

			parent.addChild(sec, false);
			// Records the new section at its level and calls unwindObjectsStack with that level,
			// then resets the current paragraph so following text starts anew inside the section.
			objectsStack.put(level, sec);
			unwindObjectsStack(level);
			resetCurrentParagraph();
		}

		public void addRalvazoObject(IContentElement element)
		{
			// A null element is ignored. Otherwise the current paragraph is reset before the
			// element is appended to the top element.
			if (element != null)
			{
				resetCurrentParagraph();
				topElement().addChild(element);
			}
		}
	}

	private void parseLatexCode() throws IOException
	{
		// Local copy of the whole buffer, holding the text of every fragment processed so far with
		// its placeholders.
		String latexCode = this.latexCode.toString();
		ModifiedLatexDocumentParser parser =
			new ModifiedLatexDocumentParser(file, new NormalizeEndlinesReader(new StringReader(latexCode)));

		Document fragment = parser.parseFragment();
		// The fragment's root children are moved into doc's root, after anything already there.
		fragment.getRootSection().moveChildrenTo(doc.getRootSection());
	}

	/**
	 * LaTeX text gathered across all fragments, holding \docSystemCommand placeholders where
	 * commands and sections were found.
	 */
	private StringBuilder latexCode = new StringBuilder();
	/**
	 * Commands in the order their placeholders were written; ModifiedLatexDocumentParser consumes
	 * them from the front.
	 */
	private LinkedList<DocSystemCommand> docSystemCommands = new LinkedList<DocSystemCommand>();
	private int plotCount;
	/**
	 * Maps the lower-cased base file name plus a figure suffix to the ID of the imported figure,
	 * for label lookups.
	 */
	private Hashtable<String, String> userIdToSystemId = new Hashtable<String, String>();

	/**
	 * Holds an element built during scanning so it is inserted at its placeholder's position when
	 * the parser reaches it.
	 */
	private class ObjectDocSystemCommand implements DocSystemCommand
	{
		private IContentElement element;

		public ObjectDocSystemCommand(IContentElement element)
		{
			this.element = element;
		}

		public void applyCommand(ModifiedLatexDocumentParser parser)
		{
			// A RalvazoSection element opens a new subsection. Anything else goes into the current
			// container.
			if (element instanceof RalvazoSection)
				parser.startRalvazoMinorSection((RalvazoSection)element);
			else
				parser.addRalvazoObject(element);
		}
	}

	/**
	 * Opens a subsection-level RalvazoSection whose key is the lower-cased section word and whose
	 * title comes from the section title map.
	 */
	private class SectionDocSystemCommand implements DocSystemCommand
	{
		private String key;

		public SectionDocSystemCommand(String key)
		{
			this.key = key;
		}

		public void applyCommand(ModifiedLatexDocumentParser parser)
		{
			RalvazoSection sec = new RalvazoSection(
				key.toLowerCase(), DocSystemImporter.getSectionTitles().get(key));

			parser.startRalvazoMinorSection(sec);
		}
	}

	private void processDocumentationFragment(String text) throws IOException
	{
		// A null fragment adds nothing. Otherwise the cursor restarts at 0 with newLine true, so a
		// key on the first line is found.
		if (text == null)
			return;
		this.text = text;
		this.newLine = true;
		this.pos = 0;
		while (pos < text.length())
		{
			String key = findKey();
			if (key != null)
			{
				// Command keys are checked before section keys; findKey only returns keys present
				// in one of the two maps, so one branch always runs.
				if (getCommandTitles().containsKey(key))
					parseCommand(key);
				else if (getSectionTitles().containsKey(key))
					parseSection(key);
			}
			else
			{
				// Text outside keys is copied one character at a time; only a '\n' sets newLine,
				// so the next key check happens on the following character.
				char c = text.charAt(pos++);
				latexCode.append(c);
				newLine = (c == '\n');
			}
		}
	}

	private void parseSection(String key) throws IOException
	{
		registerCommand(new SectionDocSystemCommand(key));
		// The rest of the heading line is dropped; the newline itself stays for the main loop to
		// copy.
		skipLine();
	}

	/**
	 * Stops on '\n' or '\r' without consuming it, so the main loop copies the newline and the next
	 * line is checked for a key again.
	 */
	private void skipLine()
	{
		while ((pos < text.length()) &&
			(text.charAt(pos) != '\n') && (text.charAt(pos) != '\r'))
			pos++;
	}

	/**
	 * Arguments of a command line: optional holds the items of one [...] list split at top-level
	 * commas, and compulsory holds the following {...} groups. optionalDict is built eagerly and
	 * splits at the first '='. The lazy map keeps only items with exactly one '='. Example:
	 * "import=a=b" gives dict entry import → "a=b" but no map entry, and "x=" gives dict x → ""
	 * and no map entry.
	 */
	private static class Parameters
	{
		public ArrayList<String> optional = new ArrayList<String>();
		public ArrayList<String> compulsory = new ArrayList<String>();
		public Hashtable<String, String> optionalDict = new Hashtable<String, String>();
		private Hashtable<String, String> map;

		public String getCompulsory(int i, String def)
		{
			return (i < compulsory.size()) ? compulsory.get(i) : def;
		}

		/**
		 * Looks the key up in the lazy map, unlike get, which uses optionalDict.
		 */
		public String getOptional(String key)
		{
			return getOptionalMap().get(key);
		}

		public String get(String key)
		{
			return optionalDict.get(key);
		}

		public String getOptional(int i, String def)
		{
			return (i < optional.size()) ? optional.get(i) : def;
		}

		/**
		 * A missing key or a value that does not parse as an int gives the default.
		 */
		public int getOptionalInt(String key, int def)
		{
			String value = getOptional(key);
			if (value == null)
				return def;
			try
			{
				return Integer.parseInt(value);
			}
			catch (NumberFormatException e)
			{
				return def;
			}
		}

		private Hashtable<String, String> getOptionalMap()
		{
			// Built once on first use; later changes to optional are not reflected.
			if (map == null)
			{
				map = new Hashtable<String, String>();
				for (String token : optional)
				{
					String[] tokens = token.split("=");
					if (tokens.length == 2)
						map.put(tokens[0].trim(), tokens[1].trim());
				}
			}
			return map;
		}

		/**
		 * Reads the optional item at position i as a percentage: "75%" gives 0.75, an item without
		 * '%' or a missing item gives null, and "abc%" throws NumberFormatException.
		 */
		public Double getPercentage(int i)
		{
			String value = getOptional(i, null);
			if (value != null && value.endsWith("%"))
				return Double.parseDouble(value.substring(0, value.length() - 1)) / 100;
			else
				return null;
		}

		void buildDict()
		{
			for (String c : optional)
			{
				int x = c.indexOf('=');
				if (x != -1)
					optionalDict.put(c.substring(0, x).trim(), c.substring(x + 1).trim());
			}
		}
	}

	/**
	 * Called with pos on the command word. It skips the word and the whitespace after it, newlines
	 * included, then reads an optional [...] list and any number of {...} groups. Example:
	 * "PLOT[w=80,h=40]{Voltage} rest" gives optional ["w=80","h=40"] and compulsory ["Voltage"],
	 * leaving pos on the space before "rest", which the caller then copies as text.
	 */
	private Parameters parseParameters()
	{
		StringBuilder token = new StringBuilder();

		Parameters parameters = new Parameters();
		while ((pos < text.length()) && Character.isLetterOrDigit(text.charAt(pos)))
			pos++;
		while ((pos < text.length()) && Character.isWhitespace(text.charAt(pos)))
			pos++;
		int level = 0;
		if ((pos < text.length()) && (text.charAt(pos) == '['))
		{
			do
			{
				pos++;
				token.setLength(0);
				// level counts nested brackets, so a comma or ']' inside "[...]" within an item
				// does not end it.
				while ((pos < text.length()) &&
					((level > 0) || ((text.charAt(pos) != ']') && (text.charAt(pos) != ','))))
				{
					char c = text.charAt(pos++);
					if (c == '[')
						level++;
					else if (c == ']')
						level--;

					token.append(c);
				}
				parameters.optional.add(token.toString().trim());
				while ((pos < text.length()) && Character.isWhitespace(text.charAt(pos)))
					pos++;
			}
			while ((pos < text.length()) && (text.charAt(pos) == ','));
			// Steps over the closing ']'.
			if (pos < text.length())
				pos++;
			parameters.buildDict();
		}

		int e = pos;

		while ((pos < text.length()) && Character.isWhitespace(text.charAt(pos)))
			pos++;
		if ((pos < text.length()) && text.charAt(pos) == '{')
		{
			do
			{
				pos++;
				token.setLength(0);
				level = 0;
				// Inside {...} nested braces are counted, and a brace preceded by a backslash
				// neither ends the group nor changes the nesting.
				while ((pos < text.length()) &&
					((level > 0) || ((text.charAt(pos) != '}') || (text.charAt(pos - 1) == '\\'))))
				{
					if (text.charAt(pos - 1) != '\\')
					{
						if (text.charAt(pos) == '{')
							level++;
						else if (text.charAt(pos) == '}')
							level--;
					}
					token.append(text.charAt(pos++));
				}
				parameters.compulsory.add(token.toString().trim());
				if (pos < text.length())
					pos++;
				// e marks the position just after the last '}'; whitespace is skipped only to see
				// whether another group follows.
				e = pos;
				while ((pos < text.length()) && Character.isWhitespace(text.charAt(pos)))
					pos++;
			}
			while ((pos < text.length()) && (text.charAt(pos) == '{'));
			// Rewinds to just after the last group, so trailing whitespace and the newline are
			// left for the caller.
			pos = e;
		}
		else
			pos = e;
		return parameters;
	}

	private IContentElement parseFigCommand() throws IOException
	{
		Parameters parameters = parseParameters();

		// The first optional item is a suffix on the source file's base path: for "rc3.prb" and
		// suffix "a", the files tried are "rc3a.svg" and then "rc3a.eps" in the same directory.
		String suffix = parameters.getOptional(0, "");
		File shortName = PathUtils.removeExtension(file);
		File epsPath = new File(shortName + suffix + ".eps");
		File svgPath = new File(shortName + suffix + ".svg");

		IContentElement fl;
		// An SVG file takes precedence over an EPS file of the same name.
		if (svgPath.isFile())
			fl = importSvg(parameters, svgPath); 
		else
			fl = importEps(parameters, epsPath);

		if (fl != null)
			userIdToSystemId.put(shortName.getName().toLowerCase() + suffix, fl.getID());
		return fl;
	}

	private IContentElement importSvg(Parameters parameters, File svgPath) throws IOException
	{
		// The first compulsory argument is the caption, "Figure" by default.
		Floating fl = Floating.createNewFigure(
			titleFromLatexMarkup(parameters.getCompulsory(0, "Figure")));
		fl.setContent(new SvgImporter(svgPath).doImport());
		return fl;
	}

	private IContentElement importEps(Parameters parameters, File epsPath)
		throws IOException
	{
		// A missing EPS file gives a warning and null, so parseCommand queues nothing for it.
		if (!epsPath.isFile())
		{
			logger.warning("Cannot find eps file " + epsPath.getName() + ".", null);
			return null;
		}

		float scale = 1.0f;
		// The second optional item scales the image, so "[a,50%]" gives scale 0.5.
		if (parameters.getPercentage(1) != null)
			scale *= parameters.getPercentage(1);

		Object o = new PdfImporter(epsPath, scale).convert();
		// When conversion yields nothing, a DrawingBox with a text about the missing image takes
		// its place.
		if (o == null)
			o = DrawingBox.createNew("Image " + epsPath.getName() + " not found");

		return centeredDrawing((IDrawingElement)o);
	}

	/**
	 * Same scaling rule as importEps, but converts through EpsImporter placed at 0, 0.
	 */
	private IContentElement importEpsOld(Parameters parameters, File epsPath)
	{
		EpsImporter converter = new EpsImporter(epsPath);

		float scale = 1.0f;
		if (parameters.getPercentage(1) != null)
			scale *= parameters.getPercentage(1);

		Object o = converter.convert(epsPath.getName(), 0.0, 0.0, scale);
		if (o == null)
			o = DrawingBox.createNew("Image " + epsPath.getName() + " not found");

		return centeredDrawing((IDrawingElement)o);
	}

	/**
	 * Wraps a single drawing element in a Drawing whose custom horizontal alignment is center.
	 */
	private IContentElement centeredDrawing(IDrawingElement box)
	{
		Drawing drawing = Drawing.createNew(new IDrawingElement[] { box });
		StyleElement.setCustomStyleValue(drawing, new StyleValue("horizontalAlignment", HorizontalAlignment.center, false));
		return drawing;
	}

	/**
	 * Only the GS_PATH environment variable is consulted, and only if it names an existing file;
	 * otherwise null is returned and the options cache is left alone.
	 */
	private static File guessGsPath()
	{
		String gsPath = System.getenv("GS_PATH");
		if (gsPath != null && new File(gsPath).isFile())
			return new File(gsPath);

		return null;
	}

	private IContentElement parseDiagramCommand()
	{
		Parameters parameters = parseParameters();

		Floating.createNewFigure(titleFromLatexMarkup(parameters.getCompulsory(0, "Diagram")));

		DiagramBox diagram = new DiagramBox();

		// The first optional item as a percentage sets the diagram scale, e.g. "[120%]" gives 1.2.
		Double percentage = parameters.getPercentage(0);
		if (percentage != null)
			diagram.setScale(percentage);

		return centeredDrawing(diagram);
	}

	private IContentElement parseSymbolCommand()
	{
		Parameters parameters = parseParameters();
		// Two compulsory arguments, each empty by default.
		SymbolBox box = SymbolBox.createNew(
			parameters.getCompulsory(0, ""),
			parameters.getCompulsory(1, ""));
		return centeredDrawing(box);
	}

	private IContentElement parsePlotCommand() throws IOException
	{
		Parameters parameters = parseParameters();
		String title = parameters.getCompulsory(0, "Plot");

		Floating.createNewFigure(titleFromLatexMarkup(title));

		// May run the solver so that the output file exists before the plot tables are read.
		verifyOutputFile();

		RalvazoPlotBox plotBox = new RalvazoPlotBox();
		Plots plots = plotBox.updatePlots(file);

		// Without plot tables the error is logged and null is returned, so no placeholder is
		// written.
		if (plots == null || plots.size() == 0)
		{
			logger.severe("No plot tables found in output file.");
			return null;
		}

		PlotsRenderingSpec plotsSpec = plotBox.getRenderingSpec();
		// The 1-based "plot" option, default 1, is made zero-based and passed with the bounds 0
		// and plots.size() - 1.
		plotsSpec.setCurrent(MathUtils.fix(parameters.getOptionalInt("plot", 1) - 1, 
			0, plots.size() - 1));

		PlotRenderingSpec plotSpec = plotsSpec.getCurrentSpec();

		int width = parameters.getOptionalInt("w", 50), height = parameters.getOptionalInt("h", 50);
		// Width and height default to 50 each and are scaled by the factor 0.3.
		plotBox.setSize(new Size(width, height).scale(0.3));

		// Options compared with "yes" are off unless set; those compared with "no" (multiple,
		// title, desc) are on unless set to "no".
		plotSpec.setCommonY("yes".equals(parameters.getOptional("common")));
		plotSpec.setMultipleY(!"no".equals(parameters.getOptional("multiple")));
		plotSpec.setZeroOffsetY("yes".equals(parameters.getOptional("zero")));
		plotSpec.setLogX("yes".equals(parameters.getOptional("log")));
		plotSpec.setDiscreteX("yes".equals(parameters.getOptional("discrete")));
		plotSpec.setShowMarks("yes".equals(parameters.getOptional("marks")));
		plotSpec.setMarkOccurrence(parameters.getOptionalInt("occ", 1));
		plotSpec.setShowTitle(!"no".equals(parameters.getOptional("title")));
		plotSpec.setShowDepsDescs(!"no".equals(parameters.getOptional("desc")));
		plotSpec.setColors(parameters.getOptional("colors"));

		// Keys such as "range1-3" assign one value range to several plot indexes; only items with
		// exactly one '=' reach the map.
		for (String key : parameters.getOptionalMap().keySet())
			if (key.startsWith("range"))
				processRange(key, parameters.getOptional(key), plotSpec);

		for (String key : parameters.getOptionalMap().keySet())
			if (key.startsWith("points"))
				processPoints(key, parameters.getOptional(key), plotSpec);

		// "deps", e.g. "1,3-5", replaces the dependent list; when absent the list is kept as it
		// is.
		interpretRange(plotSpec.getDependents(), parameters.getOptional("deps"));
		plotSpec.setIndependent(parameters.getOptionalInt("indep", 0));

		String imp = parameters.getOptional("import");
		if (imp != null)
		{
			// The import value is read in triples separated by ';': a file name (empty gives
			// null), a 1-based number made zero-based (empty gives 0), and a number used as is
			// (empty gives 0). "a.o;2;3" gives PlotImport("a.o", 1, 3), and fewer than three
			// fields import nothing.
			String[] tokens = imp.split(";");
			if (tokens.length >= 3)
				for (int i = 0; i < tokens.length; i += 3)
				{
					String fileName = tokens[i];
					if (fileName.length() == 0)
						fileName = null;
					plotSpec.addPlotImport(
						new PlotImport(
							fileName,
							((tokens[i + 1].length() > 0) ? (Integer.parseInt(tokens[i + 1]) - 1) : 0),
							((tokens[i + 2].length() > 0) ? Integer.parseInt(tokens[i + 2]) : 0)));
				}
		}

		return centeredDrawing(plotBox);
	}

	/**
	 * The digits after "points" give the index, and the value lists x y pairs separated by
	 * whitespace: "points2" with "0 1 2 3" appends (0,1) and (2,3) under index 2.
	 */
	private void processPoints(String key, String value, PlotRenderingSpec plotSpec)
	{
		String[] values = value.split("\\s+");
		int index = Integer.parseInt(key.substring("points".length()));

		for (int i = 0; i < values.length; i += 2)
			CollectionUtils.addToArrayListMap(plotSpec.getCustomPoints(), index,
				new Point(
					Double.parseDouble(values[i]),
					Double.parseDouble(values[i + 1])));
	}

	private File verifyOutputFile() throws IOException
	{
		// The output sits next to the source file with the extension "o".
		File outputFile = PathUtils.changeExtension(file, "o");
		RunSimulationMode runSimulation =
			profile.getValue("runSimulation", RunSimulationMode.never);
		// The solver runs when the mode is "always", when the output file is missing whatever the
		// mode, or in "outputOutOfDate" mode when the output is older than the source. The path is
		// returned either way.
		if ((runSimulation == RunSimulationMode.always) ||
			!outputFile.isFile() ||
			((runSimulation == RunSimulationMode.outputOutOfDate) && (outputFile.lastModified() < file.lastModified())))
			JdcInterface.getInstance().solveFile(file);
		return outputFile;
	}

	/**
	 * The key suffix after "range" lists the indexes: "range1-2" with value "0..5" gives the range
	 * 0..5 to indexes 1 and 2, and an unparsable value gives nothing.
	 */
	private void processRange(String key, String value, PlotRenderingSpec spec)
	{
		ArrayList<Integer> indexes = new ArrayList<Integer>();
		interpretRange(indexes, StringUtils.removeHead(key, "range"));
		for (int index : indexes)
		{
			DoubleRange range = parseDoubleRange(value);
			if (range != null)
				spec.putCustomRange(index, range);
		}
	}

	private DoubleRange parseDoubleRange(String value)
	{
		// Splits at "..", so "-1..2.5" yields -1 and 2.5; anything other than two numeric parts
		// gives null.
		String[] tokens = value.split("\\.\\.");
		if (tokens.length != 2)
			return null;
		try
		{
			return new DoubleRange(Double.parseDouble(tokens[0]), Double.parseDouble(tokens[1]));
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	// parses lists like "1,3-5+7" into indexes
	private void interpretRange(ArrayList<Integer> dest, String str)
	{
		if (str == null)
			return;

		// The destination is cleared only for a non-null string, so the result replaces earlier
		// contents.
		dest.clear();
		// '+' acts like ','.
		String[] tokens = str.replace('+', ',').split(",");
		for (String token : tokens)
		{
			int x = token.indexOf('-');
			if (x == -1)
				dest.add(Integer.parseInt(token));			
			else
			{
				int from = Integer.parseInt(token.substring(0, x));
				int to = Integer.parseInt(token.substring(x + 1));
				// A dash range is inclusive and added only when from < to, so "5-5" and "5-3" add
				// nothing while "3-5" adds 3, 4 and 5.
				if (from < to)
					for (int j = from; j <= to; j++)
						dest.add(j);
			}
		}
	}

	private IContentElement parseDataCommand()
	{
		// Anything else on the DATA line is ignored.
		skipLine();
		return RalvazoData.createDataSection();
	}

	/**
	 * All parts start as empty strings, so callers test length() without null checks.
	 */
	public static class ParameterParts
	{
		public String dimension = "";
		public String comment = "";
		public String namealias = "";
		public String valalias = "";
	}

	/**
	 * Turns a plain unit string into LaTeX in three passes: exponents, letter runs wrapped in
	 * \mbox, then '*' to '.'. Example: "kg*m**2/s^-1" becomes "kg*m^{2}/s^{-1}", then
	 * "\mbox{kg}*\mbox{m}^{2}/\mbox{s}^{-1}", then "\mbox{kg}.\mbox{m}^{2}/\mbox{s}^{-1}".
	 */
	static String convertDimension(String dimension)
	{
		int i = 0;
		while ((i = new StringNC(dimension).indexOf("ohm", i)) != -1)
		{
			// "ohm" in any case is replaced only as a whole word, so "kohm" stays a letter run.
			// The markers contain no letters, so the \mbox pass leaves them alone.
			if (((i == 0) || !isalnum2(dimension.charAt(i - 1))) &&
			    ((i + 3 >= dimension.length()) || !isalnum2(dimension.charAt(i + 3))))
				dimension = dimension.substring(0, i) + "++++1++++" + dimension.substring(i + 3);
			else
				i += 3;
		}
		dimension = StringUtils.simpleReplace(dimension, "(Deg C)", "++++2++++");

		i = 0;
		String result = "";
		while (i < dimension.length())
		{
			if (StringUtils.follows(dimension, i, "^") ||
				StringUtils.follows(dimension, i, "**"))
			{
				// After "^" or "**", any non-digits such as a minus sign and then the digits go
				// into the braces.
				i += (StringUtils.follows(dimension, i, "^")) ? 1 : 2;
				result += "^{";
				while ((i < dimension.length()) && !Character.isDigit(dimension.charAt(i)))
					result += dimension.charAt(i++);
				while ((i < dimension.length()) && Character.isDigit(dimension.charAt(i)))
					result += dimension.charAt(i++);
				result += "}";
			}
			else
				result += dimension.charAt(i++);
		}

		dimension = result;
		i = 0;
		result = "";
		while (i < dimension.length())
		{
			while ((i < dimension.length()) && 
				!isalpha2(dimension.charAt(i)))
				result += dimension.charAt(i++);
			if (i < dimension.length())
			{
				result += "\\mbox{";
				while ((i < dimension.length()) && 
					isalpha2(dimension.charAt(i)))
					result += dimension.charAt(i++);
				result += "}";
			}
		}
		dimension = result;

		// The '*' characters left in the string become '.' here.
		dimension = dimension.replace('*', '.');
		// Only now do the markers become \Omega and ^{\circ}\mbox{C}, after the \mbox pass.
		dimension = StringUtils.simpleReplace(dimension, "++++1++++", "\\Omega");
		dimension = StringUtils.simpleReplace(dimension, "++++2++++", "^{\\circ}\\mbox{C}");
		return dimension;
	}

	private static boolean isalpha2(int c)
	{
		// Letters plus the underscore.
		return Character.isLetter(c) || c == '_';
	}

	public static boolean isalnum2(int c)
	{
		// Letters, digits plus the underscore.
		return Character.isLetterOrDigit(c) || c == '_';
	}

	/**
	 * Splits a comment of the form "[dim] text ::: [dim2] name=value". Example: "[V] supply
	 * voltage ::: U_0 = 5" gives dimension "\left[\mbox{V}\right]", comment "supply voltage",
	 * namealias "U_0" and valalias "5".
	 */
	public static ParameterParts splitParameter(String parameter)
	{
		ParameterParts parts = new ParameterParts();
		int i, j = 0;
		String realpart, aliaspart = "";

		int x = parameter.indexOf(":::");
		if (x == -1)
			realpart = parameter;
		else
		{
			realpart = parameter.substring(0, x);
			aliaspart = parameter.substring(x + 3);
		}

		i = realpart.indexOf('[');
		if (i != -1)
			j = realpart.indexOf(']', i);
		if ((i != -1) && (j != -1))
		{
			// Text before the first '[' is dropped; the unit goes through convertDimension and the
			// text after ']' becomes the comment.
			parts.dimension = convertDimension(realpart.substring(i + 1, j));
			parts.comment = realpart.substring(j + 1).trim();
		}
		else
			parts.comment = realpart.trim();

		if (aliaspart.length() > 0)
		{
			i = aliaspart.indexOf('[');
			if (i != -1)
				j = aliaspart.indexOf(']', i);
			if ((i != -1) && (j != -1))
			{
				// A unit in the alias part replaces the converted one as written, without
				// conversion, and is cut out before the name and value are split.
				parts.dimension = aliaspart.substring(i + 1, j);
				aliaspart = StringUtils.erase(aliaspart, i, j + 1);
			}

			// Splits at the first '=' only; without '=' the whole alias is a name alias.
			i = aliaspart.indexOf('=');
			if (i != -1)
			{
				parts.namealias = aliaspart.substring(0, i).trim();
				parts.valalias = aliaspart.substring(i + 1).trim();
			}
			else
				parts.namealias = aliaspart.trim();
		}

		if (parts.dimension.length() > 0)
			parts.dimension = "\\left[" + parts.dimension + "\\right]";

		return parts;
	}

	static boolean isNumberChar(char ch, boolean allowpm)
	{
		// Letters, digits, '_' and '.' always count; '+' and '-' count only when allowpm is set.
		if (isalnum2(ch) || (ch == '.'))
			return true;

		if ((ch == '+') || (ch == '-'))
			return allowpm;

		return false;
	}

	/**
	 * Formats one token: a non-numeric start gives \mbox, and ".5" becomes "0.5". "2.5e+03" gives
	 * "2.5\cdot10^{3}", and "1E-3" gives "10^{-3}" because the mantissa "1" is dropped. "1e0"
	 * gives "1", "4.7u" gives "4.7\mu", "3uF" gives "3\mu\mbox{F}", "2pi" gives "2\pi" and "10k"
	 * gives "10\mbox{k}".
	 */
	private static String convertExpressionToken(String token)
	{
		assert token.length() > 0;
		if (!Character.isDigit(token.charAt(0)) && (token.charAt(0) != '.'))
			return "\\mbox{" + token + "}";
		else
		{
			if (token.charAt(0) == '.')
				token = "0" + token;
			int i;
			for (i = 0; (i < token.length()) && 
				(Character.isDigit(token.charAt(i)) || (token.charAt(i) == '.')); i++)
				;

			String mantissa = token.substring(0, i);
			if ((i < token.length()) && (Character.toUpperCase(token.charAt(i)) == 'E'))
			{
				if (mantissa.equals("1"))
					mantissa = "";
				String exponent = token.substring(i + 1);
				// Drops one leading '+' and then all leading zeros, so "03" becomes "3" and "0"
				// becomes empty.
				for (exponent = StringUtils.removeHead(exponent, "+");
					exponent.startsWith("0"); exponent = StringUtils.removeHead(exponent, "0"))
					;
				if (exponent.length() > 0)
					exponent = "10^{" + exponent + "}";

				if ((mantissa.length() == 0) && (exponent.length() == 0))
					return "1";
				else if (mantissa.length() == 0)
					return exponent;
				else if (exponent.length() == 0)
					return mantissa;
				else
					return mantissa + "\\cdot" + exponent;
			}
			else if (i < token.length())
			{
				String mult = token.substring(i);
				if (mult.startsWith("u"))
				{
					String pfix = mult.substring(1);
					mult = "\\mu";
					if (pfix.length() > 0)
						mult += "\\mbox{" + pfix + "}";
				}
				else if (new StringNC(mult).startsWith("pi"))
				{
					String pfix = mult.substring(2);
					mult = "\\pi";
					if (pfix.length() > 0)
						mult += "\\mbox{" + pfix + "}";
				}
				else
					mult = "\\mbox{" + mult + "}";
				return mantissa + mult;
			}
			else
				return token;
		}
	}

	/**
	 * Copies every character that is not a number character and converts each run of them with
	 * convertExpressionToken. Example: "2*x+1E-3" becomes "2*\mbox{x}+10^{-3}".
	 */
	public static String convertExpression(String value)
	{
		StringBuilder newvalue = new StringBuilder();
		int i = 0;
		while (true)
		{
			while ((i < value.length()) && !isNumberChar(value.charAt(i), false))
				newvalue.append(value.charAt(i++));
			if (i >= value.length())
				break;
			String token = "";
			boolean mantissa = Character.isDigit(value.charAt(i)) || (value.charAt(i) == '.');
			boolean exponent = false, allowpm = false;
			while ((i < value.length()) && isNumberChar(value.charAt(i), allowpm))
			{
				token += value.charAt(i++);
				// A sign is accepted only right after an 'E' that follows an all-digit-or-dot
				// start, so "1E-3" is one token while the '+' in "x+1" ends "x".
				allowpm = exponent;
				if (i < value.length())
				{
					exponent = mantissa && (Character.toUpperCase(value.charAt(i)) == 'E');
					mantissa = mantissa && (Character.isDigit(value.charAt(i)) || (value.charAt(i) == '.'));
				}
			}
			newvalue.append(convertExpressionToken(token));
		}

		return newvalue.toString();
	}

	private IContentElement parseInterCommand()
	{
		skipLine();

		RalvazoFormalEntities entities = RalvazoFormalEntities.createRalvazoFormalEntitiesSection();
		// The section is expected to hold its table as child 1.
		Table table = (Table)entities.getChild(1);

		int row = 0;
		// Rows follow the iteration order of the formal entities map's values.
		for (RalvazoDatabase.NamedSymbol s : sysinfo.getFormalEntities().values())
		{
			ParameterParts parts = splitParameter(s.getComment());

			table.addCell(0, row, Cell.createNew(
				Paragraph.fromMarkup("<code>" + XmlWriter.xmlEscape(s.getName()) + "</code>")));
			table.addCell(1, row, Cell.createNew(
				fromLatexMarkup((parts.dimension.length() > 0) ? ("$" + parts.dimension + "$") : "")));
			table.addCell(2, row, Cell.createNew(
				fromLatexMarkup(parts.comment)));

			row++;
		}

		return entities;
	}

	private IContentElement parseExtpCommand()
	{
		skipLine();

		// Builds its own table instead of using a prepared section layout.
		RalvazoFormalParameters para = new RalvazoFormalParameters();
		Table table = Table.createNew(false);
		para.addChild(table);
		int row = 0;
		for (RalvazoDatabase.Secondary s : sysinfo.getFormalParameters())
		{
			ParameterParts parts = splitParameter(s.getComment());
			if (parts == null)
				continue;

			// Name aliases are not supported here; the parameter's own name is always used.
			if (parts.namealias.length() > 0)
				logger.warning("name alias for EXTP ignored: " + parts.namealias, null);

			String value;
			if (parts.valalias.length() == 0)
				value = convertExpression(s.getValue());
			else
				value = parts.valalias;

			// The value is parsed as "$=value$" and the parameter name, in code style, is inserted
			// before the '=' inside the first inline math, giving "name=value".
			Paragraph nameValue = Paragraph.fromMarkup(
				parseFragment("$=" + value + "$"));

			nameValue.getFirstGrandchildOfType(InlineMath.class).getChild(0).addChild(
				0, MathWord.createNew("mtext", "code", s.getName()));
			table.addCell(0, row, Cell.createNew(nameValue));
			table.addCell(1, row, Cell.createNew(
				Paragraph.fromMarkup(
					(parts.dimension.length() > 0)
					? parseFragment("$" + parts.dimension + "$")
					: "")));
			table.addCell(2, row, Cell.createNew(
				Paragraph.fromMarkup(
					parseFragment(parts.comment))));

			row++;
		}
		return para;
	}

	private String parseFragment(String markup)
	{
		// Round-trips LaTeX through a paragraph to get markup text.
		return parseFragmentAsPara(markup).getAsMarkup(false);
	}

	/**
	 * Parses a LaTeX snippet and joins its root's paragraphs into the first one, each after a
	 * line break; blocks that a paragraph can't hold (displayed math, lists, tables) are left
	 * out. Without a paragraph an empty one is returned, and an IOException is rethrown unchecked.
	 */
	public Paragraph parseFragmentAsPara(String latexMarkup)
	{
		try
		{
			LatexDocumentParser parser =
				new LatexDocumentParser(null, new StringReader(latexMarkup))
				{
					protected void println(String message, boolean error)
					{
						if (error)
							logger.severe(message);
						else
							logger.warning(message, null);
					}
				};
			Document doc = parser.parseFragment();
			Section rootSection = doc.getRootSection();
			Paragraph para = null;
			for (IContentElement child : rootSection.getChildrenArray())
				if ((para == null) && (child instanceof Paragraph))
					para = (Paragraph)child;
				else if (child instanceof Paragraph)
				{
					para.addChild(new Break());
					para.join(child);
				}
			return (para != null) ? para : Paragraph.createEmptyParagraph();
		}
		catch (IOException e)
		{
			throw Exceptions.wrap(e);
		}
	}

	private IContentElement parseParaCommand()
	{
		skipLine();

		// The section is expected to hold its table as child 1; columns are raw name, "name=value"
		// math, unit and comment.
		RalvazoSystemParameters para = RalvazoSystemParameters.createSystemParametersSection();
		Table table = (Table)para.getChild(1);
		int row = 0;
		for (RalvazoDatabase.Secondary s : sysinfo.getSystemParameters().values())
		{
			ParameterParts parts = splitParameter(s.getComment());
			if (parts == null)
				continue;

			// A name alias of "%" marks the row hidden and still uses the derived name.
			boolean hidden = parts.namealias.equals("%");

			String name;
			if ((parts.namealias.length() == 0) || hidden)
			{
				name = s.getName();
				name = updateSystemParameterString(name);
			}
			else
				name = parts.namealias;

			String value;
			if (parts.valalias.length() == 0)
				value = convertExpression(s.getValue());
			else
				value = parts.valalias;

			table.addCell(0, row, Cell.createNew(s.getName()));
			table.addCell(1, row, Cell.createNew(
				Paragraph.fromMarkup(
					parseFragment("$" + name + "=" + value + "$"))));
			table.addCell(2, row, Cell.createNew(
				Paragraph.fromMarkup(
					(parts.dimension.length() > 0)
					? LatexDocumentParser.parseFragment("$" + parts.dimension + "$")
					: "")));
			table.addCell(3, row, Cell.createNew(
				Paragraph.fromMarkup(
					parseFragment(parts.comment))));
			// Hidden rows are only tagged with class "hidden"; they stay in the table.
			if (hidden)
				table.getRow(row).setClazz("hidden");

			row++;
		}
		return para;
	}

	/**
	 * Escapes underscores; any other name longer than one character gets a subscript. "R1" gives
	 * "R_{1}", "Vin" gives "V_{in}", "R_a" gives "R\_a" and "x" stays "x".
	 */
	public static String updateSystemParameterString(String name)
	{
		name = StringUtils.simpleReplace(name, "_", "\\_");
		if (name.length() > 1 && !name.contains("_"))
			name = name.substring(0, 1) + "_{" + name.substring(1) + "}";
		return name;
	}

	// leaves a placeholder macro in the LaTeX code, resolved in order by the parser
	private void registerCommand(DocSystemCommand command)
	{
		// The trailing space ends the macro name, so text after the placeholder is not read as
		// part of it.
		latexCode.append("\\docSystemCommand ");
		docSystemCommands.add(command);
	}

	private String findKey()
	{
		// Keys are only recognised at the start of a line.
		if (!newLine)
			return null;

		String bestKey = null;

		int i;
		// Takes the run of letters and digits at pos and picks the longest known key it starts
		// with. With both ANIM and ANIM3D listed, "ANIM3D" matches ANIM3D.
		for (i = 0; ((i + pos) < text.length()) && Character.isLetterOrDigit(text.charAt(i + pos)); i++)
			;

		String key = text.substring(pos, i + pos);
		bestKey = findKey(bestKey, getCommandTitles().keySet(), key);
		bestKey = findKey(bestKey, getSectionTitles().keySet(), key);

		return bestKey;
	}

	/**
	 * A later key replaces bestKey only when strictly longer, so on equal length a command key
	 * wins over a section key.
	 */
	private String findKey(String bestKey, Set<String> keys, String key)
	{
		for (String k : keys)
			if (key.startsWith(k))
				if ((bestKey == null) || (bestKey.length() < k.length()))
					bestKey = k;
		return bestKey;
	}

	private void parseCommand(String key) throws IOException
	{
		IContentElement element;
		if (key.equals("DATA"))
			element = parseDataCommand();
		else if (key.equals("DIAGRAM"))
			element = parseDiagramCommand();
		else if (key.equals("SYMBOL"))
			element = parseSymbolCommand();
		else if (key.equals("PLOT"))
			element = parsePlotCommand();
		else if (key.equals("FIG"))
			element = parseFigCommand();
		else if (key.equals("PARA"))
			element = parseParaCommand();
		else if (key.equals("INTER"))
			element = parseInterCommand();
		else if (key.equals("EXTP"))
			element = parseExtpCommand();
		else if (key.equals("SITE"))
			element = parseSiteCommand();
		else if (key.equals("ANIM3D"))
			element = parseAnimCommand(true);
		else if (key.equals("ANIM"))
			element = parseAnimCommand(false);
		else if (key.equals("MODP"))
			element = parseModpCommand();
		else
		{
			// A key that is listed but not handled here drops its line, logs a warning and leaves
			// a paragraph with a warning message in the document.
			skipLine();
			String message = "Command " + key + " not implemented.";
			logger.warning(message, null);
			element = Paragraph.createNormalParagraph(new IInlineElement[] {new InfoMessage(Severity.WARNING, message)});
		}

		// A null element, from a failed import, writes no placeholder, so the queue stays in step
		// with the buffer.
		if (element != null)
			registerCommand(new ObjectDocSystemCommand(element));
	}

	private IContentElement parseModpCommand()
	{
		// Anything else on the MODP line is ignored.
		skipLine();
		return RalvazoModuleParameters.createSection();
	}

	/**
	 * Builds an animation from the simulation output. For 3D it is a box over a rewritten scene
	 * and preview image; otherwise it is the drawing from the ".anim" document. Optional "left"
	 * and "right" texts are placed beside it in a one-row table.
	 */
	private IContentElement parseAnimCommand(boolean threeD) throws IOException
	{
		Parameters parameters = parseParameters();
		File outputFile = verifyOutputFile();
		File animFile = PathUtils.changeExtension(file, "anim");

		PlotLoader loader = new PlotLoader();
		Plots plots = loader.load(outputFile);
		if ((plots == null) || plots.isEmpty())
		{
			logger.warning("No plot tables found in output file.", null);
			return null;
		}

		Object o;
		if (threeD)
		{
			Anim3DBox box = new Anim3DBox();

			// The first compulsory argument is "width,height" with default "20,15"; the whole
			// string is passed as the fallback of getBefore and getAfter.
			String sDim = parameters.getCompulsory(0, "20,15");
			double width = Double.parseDouble(StringUtils.getBefore(sDim, ",", sDim));
			double height = Double.parseDouble(StringUtils.getAfter(sDim, ",", sDim));
			Size dim = new Size(width, height);

			File[] files = createOutputX3dFile(plots, dim);
			if (files == null)
			{
				logger.warning("No 3D animation description found.", null);
				return null;
			}
			box.setDimension(dim);
			box.setFile(files[0]);
			box.setImageFile(files[1]);
			box.setCustomStyleValue(new StyleValue("horizontalAlignment", HorizontalAlignment.center, false));

			// The temporary scene and image files are deleted right after being handed to the box.
			for (File f : files)
				if (f != null)
					f.delete();

			o = box;
		}
		else
		{
			if (!animFile.isFile())
			{
				logger.warning("No animation file found.", null);
				return null;
			}
			DocumentBuildContext ctx = new DocumentBuildContext(animFile);
			Document doc = Document.load(ctx);
			Drawing drawing = doc.getRootSection().getFirstGrandchildOfType(Drawing.class);

			RalvazoPlotValueProvider provider =
				new RalvazoPlotValueProvider(plots.get(0));
			this.doc.getRootSection().addChild(provider);
			// The animation duration is the end of the provider's animation range.
			drawing.setCustomStyleValue(new StyleValue("duration", (float)provider.getAnimationRange().getTo()));
			drawing.setCustomStyleValue(new StyleValue("horizontalAlignment", HorizontalAlignment.center, false));
			o = drawing;
		}

		// These are read from optionalDict, which splits at the first '=', so the texts may
		// themselves contain '='.
		String left = parameters.get("left");
		String right = parameters.get("right");
		String valign = parameters.get("valign");

		if ((left != null) || (right != null))
		{
			// Each side text is documentation markup run through a separate importer, so commands
			// inside it are expanded too.
			Section leftSection = parseSubCommand(left);
			Section rightSection = parseSubCommand(right);

			Table table = Table.createNew(false);
			Cell cellLeft = Cell.createNew(false);
			if (left != null)
				leftSection.moveChildrenTo(cellLeft);
			Cell cellRight = Cell.createNew(false);
			if (right != null)
				rightSection.moveChildrenTo(cellRight);
			Cell cellAnim = Cell.createNew((IContentElement)o);
			// Columns run left text, spacer, animation, spacer, right text, with the side columns
			// and their spacers only present when that side is given.
			int c = 0;
			if (left != null)
			{
				table.addCell(c++, 0, cellLeft);
				table.addCell(c++, 0, Cell.createNew(" "));
			}
			table.addCell(c++, 0, cellAnim);
			if (right != null)
			{
				table.addCell(c++, 0, Cell.createNew(" "));
				table.addCell(c++, 0, cellRight);
			}
			table.setCustomStyleValue(new StyleValue("horizontalAlignment", HorizontalAlignment.center, false));
			// An unrecognised or missing valign gives null and leaves the row's alignment unset.
			VerticalAlignment v = VerticalAlignment.fromString(valign, null);
			if (v != null)
				table.getRow(0).setCustomStyleValue(new StyleValue("verticalAlignment", v, true));
			o = table;
		}

		return (IContentElement)o;
	}

	/**
	 * Reads "<base>.anim3d" as a zip with "rules.xml" and "scene.x3d". It renders a PNG preview at
	 * 16.6 times the given size, so 20×15 gives 332×249 pixels, and rewrites the scene with the
	 * plot data. The result is {rewritten scene, preview or null}, or null when the archive is
	 * missing.
	 */
	private File[] createOutputX3dFile(Plots plots, Size size) throws IOException
	{
		ArrayList<Rule> rules;
		File tmpIn = IOUtils.getTempFile();
		File tmpOut = IOUtils.getTempFile();
		File tmpImage = IOUtils.getTempFile();
		ZipFile zfile = null;
		try
		{
			File aFile = PathUtils.changeExtension(file, "anim3d");
			if (!aFile.isFile())
				return null;

			zfile = new ZipFile(aFile);
			rules = Rule.parse(zfile.getInputStream(zfile.getEntry("rules.xml")));

			IOUtils.saveBinaryFile(tmpIn, zfile.getInputStream(zfile.getEntry("scene.x3d")));

			IX3DComponent comp = new X3DCompFactory().createComponent();

			Size bsize = size.scale(16.6);
			BufferedImage image = comp.createPreview(
						MathUtils.round(bsize.getWidth()),
						MathUtils.round(bsize.getHeight()), tmpIn, rules, plots);
			// A null preview leaves the second array entry null instead of pointing at an
			// unwritten file.
			if (image == null)
				tmpImage = null;
			else
				ImageIO.write(image, "png", tmpImage);
			comp.shutdown();
		}
		finally
		{
			// The zip file is closed even when reading or rendering fails.
			if (zfile != null)
				zfile.close();
		}

		new X3dRewriter(tmpIn, tmpOut, rules, plots).rewrite();

		// Only the extracted input scene is deleted here; the returned files are left to the
		// caller.
		tmpIn.delete();
		return new File[] { tmpOut, tmpImage };
	}

	private Section parseSubCommand(String text) throws IOException
	{
		if (text == null)
			return null;

		// The sub-importer shares file, logger, profile and sysinfo but has its own buffer,
		// command queue and label map, so its figure labels do not reach this importer.
		DocSystemImporter subImporter = new DocSystemImporter(file, logger, profile);
		subImporter.sysinfo = sysinfo;
		subImporter.prepareDocument();
		subImporter.processDocumentationFragment(text);
		subImporter.parseLatexCode();
		Section section = subImporter.doc.detachRoot();
		// Drops the root's first child before returning.
		section.removeChild(0);
		return section;
	}

	private static class Site
	{
		public String ident = "";
		public String desc = "";
	}

	private Site getSite()
	{
		Site site = new Site();
		int i;
		for (i = pos; (i < text.length()) && Character.isWhitespace(text.charAt(i)); i++)
			;
		while ((i < text.length()) &&
			(text.charAt(i) != '\r') && (text.charAt(i) != '\n') &&
			!StringUtils.follows(text, i, "..."))
			site.ident += text.charAt(i++);

		if (!StringUtils.follows(text, i, "..."))
			return null;

		i += 3;
		for ( ; (i < text.length()) && Character.isWhitespace(text.charAt(i)); i++)
			;
		while ((i < text.length()) &&
			(text.charAt(i) != '\r') && (text.charAt(i) != '\n'))
			site.desc += text.charAt(i++);

		pos = i;
		// Moves pos to the end of the site line so the next call starts at the following line.
		skipLine();
		return site;
	}

	private IContentElement parseSiteCommand()
	{
		// Everything after SITE on its line is ignored; the sites come from the following lines
		// until one lacks "...".
		skipLine();
		RalvazoSection section = new RalvazoSection("sites", null);

		SitesOfInteraction sites = new SitesOfInteraction();
		section.addChild(sites);

		Site site;
		while ((site = getSite()) != null)
			sites.addNewSite(fromLatexMarkup(site.ident), fromLatexMarkup(site.desc));
		return section;
	}

	private Paragraph fromLatexMarkup(String markup)
	{
		// Trims, converts the LaTeX to markup and builds a paragraph from it.
		return Paragraph.fromMarkup(parseFragment(markup.trim()));
	}

	private Paragraph titleFromLatexMarkup(String markup)
	{
		// Same as fromLatexMarkup, but passes "title" to Paragraph.fromMarkup as the second
		// argument.
		return Paragraph.fromMarkup(parseFragment(markup.trim()), "title");
	}

	/**
	 * Deferred action run by the parser when it reaches the matching \docSystemCommand
	 * placeholder.
	 */
	private interface DocSystemCommand
	{
		void applyCommand(ModifiedLatexDocumentParser parser);
	}

	/**
	 * Manual run: sets up an options cache and imports one example file with the last
	 * HtmlBatchProcessor profile and a console logger. Since replaceDocumentation stays true, the
	 * file is rewritten before it is shown in an editor window.
	 */
	public static void main(String[] args) throws IOException
	{
		new OptionsCache(".test.xml");

		File file = new File("C:\\user\\jdoe\\misc\\tmp\\release\\examples\\electrical\\rc3.prb");

		new DocSystemImporter(file,
			new ConsoleProfileLogger(), ProfileTemplate.getTemplate(HtmlBatchProcessor.class).getLastProfile()).
			doImport();
		JdcEditor editor = new JdcEditor();
		editor.setDocument(file);

		MyFrame frame = new MyFrame();
		frame.setSize(1000, 800);
		frame.getContentPane().add(new JScrollPane(editor));
		frame.makeMainWindow();
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}
}
