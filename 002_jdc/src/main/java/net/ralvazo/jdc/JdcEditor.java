/*
 * Edits documentation stored inside a RALVAZO source file, after DOC_SIGNATURE, as deflated XML
 * encoded in BASE64 lines. setDocument goes through loadDocument, which takes the first source
 * that applies: the stored data, a read-only placeholder, an import of older ':::' documentation,
 * or a new document from the wizard. Parsed data is built with the JDC object registry and gets a
 * generated Last Update section. Saving backs the file up first. It then rewrites the RALVAZO
 * parameter and entity comments in the source text from the document's tables and replaces
 * everything after the signature with freshly written XML. The timeStamp field links loading,
 * saving and maybeUpdate, which checks on each focus gain whether the file or its .dia and .o
 * siblings changed outside the editor.
 */
package net.ralvazo.jdc;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.print.PageFormat;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

import net.ralvazo.jdc.batch.HtmlBatchProcessor;
import net.ralvazo.jdc.batch.PdfBatchProcessor;
import net.ralvazo.jdc.cmdl.JdcCommandLineProcessor;
import net.ralvazo.jdc.cmdl.JdcShowHtml;
import net.ralvazo.jdc.model.RalvazoData;
import net.ralvazo.jdc.model.RalvazoFormalEntities;
import net.ralvazo.jdc.model.RalvazoFormalParameters;
import net.ralvazo.jdc.model.RalvazoModuleParameters;
import net.ralvazo.jdc.model.RalvazoSection;
import net.ralvazo.jdc.model.RalvazoSystemParameters;
import net.ralvazo.jdc.model.SitesOfInteraction;
import net.ralvazo.jdc.model.TitleParagraph;
import net.ralvazo.jdc.port.RalvazoPlotBox;
import net.ralvazo.jdc.port.diagram.DiagramBox;
import net.ralvazo.jdc.port.docSystem.DocSystemImporter;
import net.ralvazo.jdc.port.symbol.SymbolBox;
import net.ralvazo.jdc.wizards.RalvazoFileWizard;

import org.jallerex.pdfWriter.FontMap;
import org.jallerex.pdfWriter.PdfWriter;
import org.jallerex.plot.PlotBox;
import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.io.ConsoleProfileLogger;
import org.jallerex.richDoc.model.DefaultObjectRegistry;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.DocumentBuildContext;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.model.IObjectRegistry;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.richDoc.model.Section;
import org.jallerex.richDoc.model.WriteXmlContext;
import org.jallerex.richDoc.style.StyleFile;
import org.jallerex.richDoc.style.StyleFileChain;
import org.jallerex.utils.gui.progress.ProgressDialog;
import org.jallerex.utils.io.FileFilter;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.lang.BASE64;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.PathUtils;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.lang.StringNC;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.printing.PaperSize;
import org.jallerex.utils.profile.ProfileTemplate;
import org.jallerex.utils.swing.MyDialog;
import org.jallerex.utils.swing.MySwingUtils;
import org.jallerex.utils.xml.XmlWriter;

public class JdcEditor extends RichView {
	/**
	 * Added in front of the signature only when the file has none yet, so the stored data starts
	 * after blank lines that follow the source text.
	 */
	public final static String DOC_SIGNATURE_PREFIX =
		"\r\n\r\n:Warning! Do not alter the following data!\r\n";
	/**
	 * Everything after this marker is replaced on save and parsed as documentation on load;
	 * without it the file holds no documentation in the new format.
	 */
	public final static String DOC_SIGNATURE = ":RALVAZO Documentation System v1.0 data\r\n";

	/**
	 * The RALVAZO file shown; null when nothing is loaded or the last load failed, and
	 * maybeUpdate, the previews and emergencyBackups return early on null.
	 */
	private File file;
	public File getFile() {return file;}
	/**
	 * Newest modification time the editor knows for the file and its .dia and .o siblings;
	 * maybeUpdate prompts only when one of them is newer.
	 */
	private long timeStamp;

	/**
	 * Styles are looked up through the resources of both JdcEditor and RichView; each focus gain
	 * checks for outside changes.
	 */
	public JdcEditor() {
		setStyles(new StyleFileChain(new Class[] {JdcEditor.class, RichView.class}));
		addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				maybeUpdate();
			}
		});
	}

	public void update() {
		getDocument().update();
	}

	/**
	 * Runs on each focus gain. Saving here rewrites the file's comments and stored data and
	 * reloads the file into JdcInterface before the document is refreshed.
	 */
	protected void maybeUpdate() {
		if (file == null) return;
		File diagramFile = PathUtils.changeExtension(file, "dia");
		File outputFile = PathUtils.changeExtension(file, "o");
		// A file that does not exist reports lastModified 0, so a missing .dia or .o never
		// triggers the prompt. The time stamp is reset whatever the answer, unless saving fails,
		// so declining is not asked again on every focus gain.
		if ((file.lastModified() > timeStamp ||
			diagramFile.lastModified() > timeStamp || outputFile.lastModified() > timeStamp) &&
			MySwingUtils.askYesNo(this,
				"{0}\nThe underlying RALVAZO file has been changed.\nDo you want to update the documentation?",
				new Object[] {file.getAbsolutePath()})) {
			try {
				saveFile(file);
				getDocument().update();
			} catch (IOException e) {
				ProgressDialog.reportException(this, e);
				return;
			}
		}
		// Taking the maximum of the three times means a later change to any one of them prompts
		// again.
		timeStamp = Math.max(file.lastModified(),
			Math.max(diagramFile.lastModified(), outputFile.lastModified()));
	}

	public void resetDocument() {
		file = null;
		super.setDocument(null);
		setEnabled(false);
	}

	/**
	 * Normal open: no backup restore, and prompts are allowed.
	 */
	public void setDocument(File file) {
		setDocument(file, false, false);
	}

	/**
	 * Loops until a document loads or the user gives up. On the first pass data is null and the
	 * file itself is parsed. After a failure the user may edit the XML source, and the edited text
	 * becomes data for the next pass, parsed from memory. If the user cancels or the source cannot
	 * be read, the loop ends with no document and file set to null. With noInteraction the first
	 * error is only printed.
	 */
	public void setDocument(File file, boolean force, boolean noInteraction) {
		this.file = file;
		String data = null;
		while (true) {
			try {
				// Edited text is encoded as UTF-8 before it is parsed.
				Document document = data == null ? loadDocument(file, force, noInteraction) :
					loadDocument(new ByteArrayInputStream(ArrayUtils.getBytes(StringUtils.UTF8.encode(data))), file);
				setDocument(document);
				this.file = file;
				// Recording the time stamp here keeps the focus check from prompting about the
				// file just loaded; a read-only file opens disabled.
				timeStamp = file.lastModified();
				setEnabled(file.canWrite());
			} catch (Throwable e) {
				setDocument((Document) null);
				this.file = null;
				if (noInteraction) {
					e.printStackTrace();
					break;
				} else {
					ProgressDialog.reportException(this, e);
					if (MySwingUtils.askYesNo(this,
						"There was an error opening the document.\r\nDo you want to edit its XML source to fix the problem?",
						new Object[0])) {
						MyDialog dialog = new MyDialog();
						dialog.setTitle("Documentation XML Source");
						JEditorPane pane = new JEditorPane();
						Container content = dialog.getContentPane();
						content.setLayout(new BorderLayout());
						content.add(new JScrollPane(pane), BorderLayout.CENTER);
						content.add(dialog.createOkCancelPanel(), BorderLayout.PAGE_END);
						try {
							// The raw text is fetched only once; later passes reuse the user's
							// last edit. A file with no signature opens an empty editor.
							if (data == null) {
								InputStream stream = extractDocData(file, force);
								data = stream != null ? IOUtils.loadTextFile(stream) : "";
							}
							pane.setText(data);
							if (dialog.launchModal()) {
								data = pane.getText();
								// Retries the load with the edited text; nothing is written to
								// disk here.
								continue;
							}
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
				}
			}
			break;
		}
	}

	/**
	 * True only when the file carries the new-format signature; older ':::' documentation does not
	 * count.
	 */
	public static boolean hasNewDocumentation(File file) throws IOException {
		return extractDocData(file, false) != null;
	}

	/**
	 * Picks the first case that applies: stored data after the signature; a placeholder for a
	 * read-only file; an import of older ':::' documentation, when confirmed or when noInteraction
	 * is set; otherwise a new document from RalvazoFileWizard. An IOException gives an empty
	 * document, titled from the file's system info, instead of failing.
	 */
	private Document loadDocument(File file, boolean force, boolean noInteraction) {
		try {
			InputStream stream = extractDocData(file, force);
			if (stream != null) {
				Document document = loadDocument(stream, file);
				maybeCreateOutputFile(file, document);
				return document;
			}
			if (!file.canWrite()) {
				Document document = Document.createNew("No documentation found.");
				document.getRootSection().addChild(Paragraph.createNormalParagraph(
					"The documentation cannot be added to this file, because this is read-only document." +
					" To add documentation, you must enable writing first."));
				return document;
			} else if (hasLegacyDocumentation(file)) {
				if (noInteraction ||
					MySwingUtils.askYesNo(this,
						"{0}\r\nThe RALVAZO file contains documentation\nin the old LaTeX format. Do you want to import it\nto the new format?",
						new Object[] {file.getAbsolutePath()})) {
					// The import uses the default HTML batch profile. Writing the result to XML
					// and reading it back gives it the same element types, styles and Last Update
					// section as a loaded document.
					Document document = new DocSystemImporter(file, new ConsoleProfileLogger(),
						ProfileTemplate.getTemplate(HtmlBatchProcessor.class).getProfile("default")).doImport();
					maybeCreateOutputFile(file, document);
					document = reserialize(document, file);
					setupDocument(document, file);
					return document;
				} else
					return RalvazoFileWizard.createDocument(file, noInteraction);
			} else
				return RalvazoFileWizard.createDocument(file, noInteraction);
		} catch (IOException e) {
			ProgressDialog.reportException(this, e);
			String title =
				RalvazoDatabase.getInstance().getFileSystemInfo(file).getTitle();
			Document document = Document.createNew(getFileTitle(title));
			setupDocument(document, file);
			return document;
		}
	}

	/**
	 * Searches the root section's children closure for PlotBox elements, not only its direct
	 * children.
	 */
	private void maybeCreateOutputFile(File file, Document document) throws IOException {
		Iterable<IContentElement> plots =
			CollectionUtils.filter(document.getRootSection().getChildrenClosure(false),
				new CollectionUtils.Filter<IContentElement>() {
					public boolean matches(IContentElement value) {
						return value instanceof PlotBox;
					}});
		// The .o file is solved only when the document holds at least one PlotBox and the file is
		// missing. The document is then updated, so its plots show the new output.
		if (plots.iterator().hasNext()) {
			File output = PathUtils.changeExtension(file, "o");
			if (!output.isFile()) {
				JdcInterface.getInstance().solveFile(file);
				document.update();
			}
		}
	}

	/**
	 * Round-trips the document through XML in memory and loads it again with loadDocument, so the
	 * result is built by the JDC registry and gets a fresh Last Update section.
	 */
	public static Document reserialize(Document document, File file) throws IOException {
		ByteArrayOutputStream ostream = new ByteArrayOutputStream();
		WriteXmlContext oc = new WriteXmlContext(ostream);
		document.save(oc);
		ostream.flush();
		return loadDocument(
			new ByteArrayInputStream(ostream.toByteArray()), file);
	}

	/**
	 * A ':::' anywhere in the text counts as documentation in the old format.
	 */
	private boolean hasLegacyDocumentation(File file) throws IOException {
		return IOUtils.loadTextFile(file).contains(":::");
	}

	/**
	 * Returns the stored documentation as text, or null when the file has no signature.
	 */
	public static String extractDocDataAsText(File file, boolean force) throws IOException {
		InputStream stream = extractDocData(file, false);
		return stream != null ? IOUtils.loadTextFile(stream) : null;
	}

	// The documentation is stored after DOC_SIGNATURE as deflated XML in BASE64 lines prefixed by ':'
	public static InputStream extractDocData(File file, boolean force) throws IOException {
		// With force, a '.backup' copy of the file, if present, replaces the file, and
		// JdcInterface reloads it. Null is then returned, so callers treat the file as holding no
		// new documentation.
		if (force) {
			File backup = new File(file + ".backup");
			if (backup.isFile())
				IOUtils.rename(backup, file);
			JdcInterface.getInstance().reloadFile(file.getAbsolutePath());
			return null;
		}
		String content = IOUtils.loadTextFile(file);
		int x = content.indexOf(DOC_SIGNATURE);
		if (x != -1) {
			content = content.substring(x + DOC_SIGNATURE.length());
			// Example: after the signature, the text ':AbC\r\n:dE=\r\n' loses its line breaks and
			// colons and becomes 'AbCdE=' for decoding. Any '::' run and the rest of its line are
			// dropped first, so such lines never reach the decoder.
			content = content.replaceAll("::[^\\n]+\\n", "");
			content = content.replaceAll("\r|\n|:", "");
			byte[] data = BASE64.decode(content);
			return new InflaterInputStream(new ByteArrayInputStream(data));
		} else
			return null;
	}

	/**
	 * Returns the text after the first match of the pattern, up to the next carriage return and
	 * trimmed; with null input or no match the title is 'Documentation'.
	 */
	private String getFileTitle(String content) {
		if (content != null) {
			Matcher matcher = Pattern.compile("^*:").matcher(content);
			if (matcher.find()) {
				int y = content.indexOf('\r', matcher.end());
				if (y == -1)
					y = content.length();
				return content.substring(matcher.end(), y).trim();
			}
		}
		return "Documentation";
	}

	/**
	 * The stream must hold the inflated XML. The file is used only to fill the user data before
	 * parsing and to date the Last Update section added after it.
	 */
	public static Document loadDocument(InputStream stream, File file) throws IOException {
		DocumentBuildContext context = new DocumentBuildContext(stream);
		IObjectRegistry registry = createJdcRegistry();
		Document document = new Document(registry);
		setupDocument(document, file);
		context.setDocument(document);
		context.addStyleFileChain(StyleFile.loadFile(
			ResourceManager.getInputStream("documentStyle.xml", JdcEditor.class), "jdc"));
		context.setRegistry(registry);
		Document.load(context);
		document.getRootSection().addChild(lastUpdate(document, file));
		document.update();
		return document;
	}

	/**
	 * Maps XML element names to handler classes for the RALVAZO-specific content; loadDocument
	 * gives the same registry to the document and to the build context.
	 */
	public static IObjectRegistry createJdcRegistry() {
		DefaultObjectRegistry registry = new DefaultObjectRegistry();
		registry.registerObject("diagram", DiagramBox.XmlHandler.class);
		registry.registerObject("title", TitleParagraph.XmlHandler.class);
		registry.registerObject("plot", RalvazoPlotBox.XmlHandler.class);
		registry.registerObject("sites", SitesOfInteraction.XmlHandler.class);
		registry.registerObject("symbol", SymbolBox.XmlHandler.class);
		registry.registerObject("data", RalvazoData.XmlHandler.class);
		registry.registerObject("modp", RalvazoModuleParameters.XmlHandler.class);
		registry.registerObject("systemParameters", RalvazoSystemParameters.XmlHandler.class);
		registry.registerObject("formalParameters", RalvazoFormalParameters.XmlHandler.class);
		registry.registerObject("formalEntities", RalvazoFormalEntities.XmlHandler.class);
		registry.registerObject("ralvazoSection", RalvazoSection.XmlHandler.class);
		return registry;
	}

	private final static String FORMAT = "MMMM d, yyyy";

	/**
	 * The section's writeXml does nothing, so it is never stored, and because each load appends a
	 * new one it does not pile up across saves. Its paragraph is the file's modification time,
	 * written as the full month name, the day and the year in the section's locale.
	 */
	private static Section lastUpdate(Document document, File file) {
		Section sec = new RalvazoSection("last", "Last Update") {
			public void writeXml(WriteXmlContext context) { }
		};
		sec.addChild(Paragraph.createNormalParagraph(
			new SimpleDateFormat(FORMAT, new DateFormatSymbols(sec.getSafeLocale()))
				.format(new Date(file.lastModified()))));
		return sec;

	}

	/**
	 * Stores the file and, when known, the model description in the document's user data, under
	 * keys prefixed by this class name.
	 */
	private static void setupDocument(Document document, File file) {
		document.getUserData().put(JdcEditor.class.getName() + ".file", file);
		String modelDesc = RalvazoDatabase.getInstance().getFileSystemInfo(file).getModelDesc();
		if (modelDesc != null)
			document.getUserData().put(JdcEditor.class.getName() + ".modelDesc", modelDesc);
	}

	/**
	 * Backups live under the temp directory, one subdirectory per file name as returned by
	 * getBackupDir.
	 */
	public final static File BACKUP_FILES = new File(IOUtils.getTempDir() + "/dyn/jdc/backup");

	/**
	 * The backup is taken before the file is read. The RALVAZO comments in the header are then
	 * rewritten from the document tables before the documentation data is appended.
	 */
	public void saveFile(File file) throws IOException {
		maybeBackupFile(file);
		byte[] bytes = IOUtils.loadBinaryFile(file);
		bytes = updateRalvazoComments(bytes);
		// The returned time becomes timeStamp, so the editor's own write does not set off the
		// focus prompt.
		timeStamp = saveFile(getDocument(), file, bytes);
	}

	private void maybeBackupFile(File file) {
		try {
			// Old backup entries are pruned on each save before a new copy is considered.
			IOUtils.deleteOldFilesOrDirs(BACKUP_FILES, 60, 0.01);
			if (file.isFile()) {
				// The file is copied only when it differs from the latest backup, so saving
				// an unchanged file adds no copy. Backup errors are only printed, so the save goes
				// on.
				File bakFile = new File(getBackupDir(file) + "/" + StringUtils.createTokenByDate());
				IOUtils.mkdirs(bakFile);
				// The new backup is named by a date token inside the file's backup directory; the
				// last entry after sorting the listing is the one compared.
				File[] files = bakFile.getParentFile().listFiles(new FileFilter());
				if (files != null)
					Arrays.sort(files);
				if (files == null || files.length == 0 ||
					!IOUtils.equalFiles(files[files.length - 1], file)) {
					IOUtils.copyFile(file, bakFile);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Backups are grouped by file name only, not by full path.
	 */
	public static File getBackupDir(File file) {
		return new File(BACKUP_FILES + "/" + file.getName());
	}

	/**
	 * Saves without rewriting the RALVAZO comments, using the file's current bytes as the text
	 * before the signature.
	 */
	public static long saveFile(Document document, File file) throws IOException {
		return saveFile(document, file, IOUtils.loadBinaryFile(file));
	}

	private static long saveFile(Document document, File file, byte[] bytes) throws IOException {
		File tmpFile = new File(file + "~");
		String content = StringUtils.UTF8.decode(ByteBuffer.wrap(bytes)).toString();
		int x = content.indexOf(DOC_SIGNATURE);
		if (x == -1) {
			content += DOC_SIGNATURE_PREFIX;
		} else
			content = content.substring(0, x);
		content += DOC_SIGNATURE;
		IOUtils.saveTextFile(tmpFile, content);
		content = null;
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		XmlWriter writer = new XmlWriter(
			new PrintWriter(new OutputStreamWriter(new DeflaterOutputStream(stream), StringUtils.UTF8)));
		WriteXmlContext context = new WriteXmlContext(writer);
		document.writeXml(context);
		// Closing finishes the deflater stream; without it the compressed bytes read next would be
		// incomplete.
		writer.close();
		// The compressed XML is encoded with line width 80 and ':', the form extractDocData strips
		// again before decoding.
		IOUtils.appendTextFile(tmpFile, BASE64.encode(stream.toByteArray(), 80, ":"));
		if (IOUtils.equalFiles(tmpFile, file))
			tmpFile.delete();
		else {
			IOUtils.rename(tmpFile, file);
			// The time stamp is taken right after the rename, before the reload and the RalvazoData
			// update run.
			long timeStamp = file.lastModified();
			JdcInterface.getInstance().reloadFile(file.getAbsolutePath());
			RalvazoData data = document.getRootSection().getFirstGrandchildOfType(RalvazoData.class);
			if (data != null) data.update();
			return timeStamp;
		}
		return file.lastModified();
	}

	/**
	 * Each step replaces byte ranges whose offsets all come from the same SystemInfo, read before
	 * any edit. A step's edit therefore keeps the following steps' offsets valid only when it lies
	 * after their regions in the file. The bytes come back unchanged when no file or no system
	 * info is known.
	 */
	private byte[] updateRalvazoComments(byte[] bytes) {
		if (file == null) return bytes;
		RalvazoDatabase.SystemInfo info = RalvazoDatabase.getInstance().getFileSystemInfo(file);
		if (info == null) return bytes;
		bytes = updateSystemParameters(bytes, info);
		bytes = updateFormalParameters(bytes, info);
		bytes = updateFormalNodes(bytes, info);
		return bytes;
	}

	/**
	 * Rewrites each system parameter as 'name = value; :: comment', with the comment taken from
	 * column 2 of its table row. The values are walked in reverse order, and each range ends at
	 * the next line start, capped at the start of the parameter handled just before. Example: with
	 * 'a = 1; b = 2;' on one line, b is rewritten first, then a's range stops at b's start instead
	 * of the line end, so b's new text survives.
	 */
	private byte[] updateSystemParameters(byte[] bytes, RalvazoDatabase.SystemInfo info) {
		RalvazoSystemParameters paramsSection =
			getDocument().getRootSection()
				.getFirstGrandchildOfType(RalvazoSystemParameters.class);
		int previousStart = -1;
		if (paramsSection != null) {
			Hashtable<StringNC, Integer> row = paramsSection.getTableRows();
			if (row == null) return bytes;
			for (RalvazoDatabase.Secondary s : CollectionUtils.createReversedList(info.getSystemParameters().values())) {
				int start = s.getLocation().getFrom();
				String nodesString =
					s.getName() + " = " + s.getValue() +
						"; :: " + paramsSection.getComment(row.get(new StringNC(s.getName())), 2) + "\r\n";
				int end = nextLineStart(bytes, s.getLocation().getTo());
				if (previousStart != -1)
					end = Math.min(previousStart, end);
				previousStart = start;
				bytes = ArrayUtils
					.concatenate(new byte[][] { ArrayUtils.subArray(bytes, 0, start),
						ArrayUtils.getBytes(StringUtils.UTF8.encode(nodesString)),
						ArrayUtils.subArray(bytes, end) });
			}
		}
		return bytes;
	}

	/**
	 * Replaces the block from the first formal parameter to the line after the last with one line
	 * per parameter. Each line ends with ',' except the last, which ends with ';'. ' = value' is
	 * added only for a non-empty value, and the comment comes from column 1. Example: parameters k
	 * = 2 and n give 'k = 2, :: …' and 'n; :: …'.
	 */
	private byte[] updateFormalParameters(byte[] bytes, RalvazoDatabase.SystemInfo info) {
		RalvazoFormalParameters paramsSection =
			getDocument().getRootSection()
				.getFirstGrandchildOfType(RalvazoFormalParameters.class);
		if (paramsSection != null && info.getFormalParametersLocation() != null &&
			!info.getFormalParameters().isEmpty()) {
			int start = -1, end = 0;
			StringBuilder nodesString = new StringBuilder();
			int i = 0;
			Hashtable<StringNC, Integer> row = paramsSection.getTableRows();
			for (RalvazoDatabase.Secondary s : info.getFormalParameters()) {
				if (start == -1)
					start = s.getLocation().getFrom();
				char sep;
				if (i == info.getFormalParameters().size() - 1) {
					sep = ';';
					end = nextLineStart(bytes, s.getLocation().getTo());
				} else
					sep = ',';
				nodesString.append(
					s.getName() + (s.getValue().length() > 0 ? " = " + s.getValue() : "") + sep +
						" :: " + paramsSection.getComment(row.get(new StringNC(s.getName())), 1) + "\r\n");
				++i;
			}
			bytes = ArrayUtils
				.concatenate(new byte[][] {
					ArrayUtils.subArray(bytes, 0, start),
					ArrayUtils.getBytes(StringUtils.UTF8.encode(nodesString.toString())),
					ArrayUtils.subArray(bytes, end)
				});
		}
		return bytes;
	}

	/**
	 * Rebuilds the formal entity block the same way as the formal parameters, but without values.
	 * The last entity ends with '/' when formal parameters exist and with ';' otherwise.
	 */
	private byte[] updateFormalNodes(byte[] bytes, RalvazoDatabase.SystemInfo info) {
		RalvazoFormalEntities nodesSection =
			getDocument().getRootSection()
				.getFirstGrandchildOfType(RalvazoFormalEntities.class);
		if (nodesSection != null && info.getFormalNodesLocation() != null) {
			int nodesStart = -1;
			boolean hasParameters = !info.getFormalParameters().isEmpty();
			int nodesEnd = 0;
			StringBuilder nodesString = new StringBuilder();
			int i = 0;
			Hashtable<StringNC, Integer> formalNodesRows = nodesSection.getTableRows();
			for (RalvazoDatabase.NamedSymbol s :
				info.getFormalEntities().values()) {
				if (nodesStart == -1)
					nodesStart = s.getLocation().getFrom();
				char sep;
				if (i == info.getFormalEntities().size() - 1) {
					sep = hasParameters ? '/' : ';';
					nodesEnd = nextLineStart(bytes, s.getLocation().getTo());
				} else
					sep = ',';
				nodesString.append(s.getName() + sep +
					" :: " + nodesSection.getComment(
						formalNodesRows.get(new StringNC(s.getName())), 1) + "\r\n");
				++i;
			}
			bytes = ArrayUtils
				.concatenate(new byte[][] {
					ArrayUtils.subArray(bytes, 0, nodesStart),
					ArrayUtils.getBytes(StringUtils.UTF8.encode(nodesString.toString())),
					ArrayUtils.subArray(bytes, nodesEnd)
				});
		}
		return bytes;
	}

	// Returns the index just after the line break (CR, LF, CRLF or LFCR) at or following index
	private int nextLineStart(byte[] bytes, int index) {
		// Example: for 'a;\r\nb' and index 1, the scan stops at '\r' at index 2, the following
		// '\n' is skipped too, and 4 is returned, the start of 'b'. With no break the result is
		// the array length.
		for (; index < bytes.length && bytes[index] != '\r' && bytes[index] != '\n'; ++index) ;
		if (index < bytes.length) {
			byte c = bytes[index];
			++index;
			if (c == '\n' && index < bytes.length && bytes[index] == '\r') {
				++index;
			} else if (c == '\r' && index < bytes.length && bytes[index] == '\n')
				++index;
		}
		return index;
	}

	/**
	 * Saves to the current file, including the backup and the comment rewrite.
	 */
	public void save() throws IOException {
		saveFile(file);
	}

	/**
	 * Reloads with force, which restores the '.backup' copy if there is one. The time stamp is
	 * then set to now, so the changes the restore itself made do not prompt on the next focus
	 * gain.
	 */
	public void restoreOriginalDocumentation() {
		setDocument(file, true, false);
		timeStamp = System.currentTimeMillis();
	}

	/**
	 * Lets the user pick a backup from the file's backup directory, then copies it over the file
	 * and reloads without prompts.
	 */
	public void emergencyBackups() throws IOException {
		if (file == null) return;
		if (!getBackupDir(file).isDirectory()) {
			MySwingUtils.showMessage(this, "There are no backus for the file\r\n{0}", new Object[] {file});
			return;
		}
		File bakFile = EmergencyBackupsFrame.showDialog(this, file);
		if (bakFile != null &&
			MySwingUtils.askYesNo(this, "Are you sure you want to restore backup {0}?", new Object[] {file.getName()})) {
			IOUtils.copyFile(bakFile, file);
			setDocument(file, false, true);
		}
	}

	/**
	 * Builds a PDF preview in the temp directory as jdcPdf.pdf. The batch processor first
	 * processes the file, then adds it with its '.prn.zip' companion on A4 paper. The PDF is
	 * opened only when JdcInterface knows a default application for 'pdf'. Any error is reported,
	 * and the output stream, once opened, is closed in the finally block.
	 */
	public void viewPdf() {
		if (file == null) return;

		File pdfFile = new File(IOUtils.getTempDir() + "/jdcPdf.pdf");
		try {
			FileOutputStream stream = null;
			try {
				PdfBatchProcessor batch = new PdfBatchProcessor();
				batch.setProfile(ProfileTemplate.getTemplate(PdfBatchProcessor.class).getProfile("default"));
				batch.processFile(file);
				stream = new FileOutputStream(pdfFile);
				PageFormat format = new PageFormat();
				format.setPaper(PaperSize.A4.getPaper());
				PdfWriter doc = new PdfWriter(stream, "DYN", format, new FontMap());
				doc.outputHeader();
				batch.addFile(doc, file, new File(file + ".prn.zip"));
				doc.outputTrailer();
				doc.close();
				File f = JdcInterface.getInstance().getDefaultApplication("pdf");
				if (f != null) {
					Runtime.getRuntime().exec(new String[] { f.getPath(), pdfFile.getPath() });
				}
			} finally {
				if (stream != null)
					stream.close();
			}
		} catch (Throwable e) {
			ProgressDialog.reportException(this, e);
		}
	}

	public void viewHtml() {
		if (file == null) return;

		try {
			new JdcCommandLineProcessor(JdcCommandLineProcessor.Mode.html, file).exportToHtml(this);
			new JdcShowHtml(new File(file + ".html.zip")).run();
		} catch (Throwable e) {
			ProgressDialog.reportException(this, e);
		}
	}

}
