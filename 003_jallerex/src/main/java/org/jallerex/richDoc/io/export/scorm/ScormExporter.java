/*
 * Exports a book of SCORM Course documents as a SCORM package written through an output stream
 * factory rooted at the profile's output path. run first renders every document to an HTML page,
 * then writes imsmanifest.xml, then copies the schema and script files from classpath resources.
 * The HTML pass fills shared state that the manifest pass reads: resourceFiles, externals and the
 * wrapper's list of created files. Inside the manifest, writeOrganizations fills multipages before
 * writeResources reads it. The order of these calls therefore cannot change.
 */
package org.jallerex.richDoc.io.export.scorm;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Locale;

import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.app.BookManager;
import org.jallerex.richDoc.docStructure.SectionProxy;
import org.jallerex.richDoc.io.ConsoleProfileLogger;
import org.jallerex.richDoc.io.IProfileLogger;
import org.jallerex.richDoc.io.ProfileBase;
import org.jallerex.richDoc.io.export.ExporterBase;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.DocumentClass;
import org.jallerex.richDoc.model.DocumentExternals;
import org.jallerex.richDoc.model.DocumentVisitor;
import org.jallerex.richDoc.model.Section;
import org.jallerex.richDoc.model.WriteHtmlContext;
import org.jallerex.utils.gui.progress.InterruptException;
import org.jallerex.utils.io.AbstractOutputStreamFactory;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.io.IOutputStreamFactory;
import org.jallerex.utils.io.OutputStreamFactoryWrapper;
import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.lang.OptionsCache;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.lang.UrlUtils;
import org.jallerex.utils.metadata.Test;
import org.jallerex.utils.profile.Profile;
import org.jallerex.utils.profile.ProfileTemplate;
import org.jallerex.utils.swing.MySwingUtils;
import org.jallerex.utils.xml.XmlWriter;

public class ScormExporter extends ExporterBase {

	private ScormExporterProfile profile;
	/**
	 * Set by run and closed in its finally block; every file, including the support files, is
	 * written through it.
	 */
	private IOutputStreamFactory outFactory;
	private WriteHtmlContext context;
	private RichView view;

	public ScormExporter(Profile profile, Locale locale,
			IProfileLogger logger) {
		super(profile, locale, logger);
	}

	@Override
	protected ProfileBase createProfile(Profile profile) {
		return this.profile = new ScormExporterProfile(profile);
	}

	/**
	 * Maps each document ID to the paths created while that document was written, in creation
	 * order; writeResources lists them as the files of that document's resource.
	 */
	private Hashtable<String, ArrayList<String>> resourceFiles = new Hashtable<String, ArrayList<String>>();
	/**
	 * Taken from the first visited document only; writeOrganizations reads its TOC, so it must be
	 * set before createManifest runs.
	 */
	protected DocumentExternals externals;
	private FactoryWrapper wrapper;
	/**
	 * Filled by writeItem as multipage SCO sections are met and read by writeResources afterwards;
	 * the linked set keeps manifest order and ignores repeats.
	 */
	private LinkedHashSet<SectionProxy> multipages = new LinkedHashSet<SectionProxy>();
	/**
	 * Set before each page is written so the anonymous context's writeBodyPreamble can decide its
	 * onload and onunload handlers.
	 */
	private SectionProxy currentNode;
	
	public void run() throws IOException {
		// Cleared first so the finally block closes only a factory that this call actually
		// created.
		outFactory = null;
		try {
			outFactory = AbstractOutputStreamFactory.createFactory(profile
					.getOutputPath().getAbsolutePath());
			createHtmlFiles();
			createManifest();
			addSupportFiles("adlcp_v1p3.xsd", "adlnav_v1p3.xsd",
					"adlseq_v1p3.xsd", "datatypes.dtd", "imscp_rootv1p1p2.xsd",
					"imscp_v1p1.xsd", "imsmd_v1p2p2.xsd", "imsss_v1p0.xsd",
					"imsss_v1p0auxresource.xsd", "imsss_v1p0control.xsd",
					"imsss_v1p0delivery.xsd", "imsss_v1p0limit.xsd",
					"imsss_v1p0objective.xsd", "imsss_v1p0random.xsd",
					"imsss_v1p0rollup.xsd", "imsss_v1p0seqrule.xsd",
					"imsss_v1p0util.xsd", "ims_xml.xsd", "xml.xsd",
					"XMLSchema.dtd", "APIWrapper.js", "dmceFunctions.js");
		} finally {
			if (outFactory != null) {
				outFactory.close();
			}
		}
	}

	private void addSupportFiles(String... files) throws IOException {
		for (String file : files) {
			// Each name is both the resource name looked up next to this class and the output
			// path, so the files land at the package root.
			IOUtils.copyStream(outFactory, file, ResourceManager
					.getInputStream(file, getClass()));
		}
	}

	/**
	 * Records every path opened through it, so a caller can diff the list size before and after
	 * writing a document to learn which files that document produced.
	 */
	private static class FactoryWrapper extends OutputStreamFactoryWrapper {

		private ArrayList<String> created = new ArrayList<String>();

		public FactoryWrapper(IOutputStreamFactory factory) {
			super(".", factory);
		}

		@Override
		public OutputStream createFile(String localPath) throws IOException {
			created.add(localPath);
			return super.createFile(localPath);
		}

	}

	private void createHtmlFiles() throws IOException {
		view = new RichView();
		view.setEditable(false);
		wrapper = new FactoryWrapper(outFactory);
		// Adds the stylesheet and the two script tags to each page head, and hooks the SCORM
		// runtime calls onto the body.
		context = new WriteHtmlContext(null, view, wrapper) {

			@Override
			protected void writeHeadSection() {
				super.writeHeadSection();
				getWriter().writeElement(
						"link",
						"rel",
						"stylesheet",
						"href",
						profile.getStyleSheetLocalPath(),
						"type",
						"text/css");
				getWriter().writeElement("script", "type", "text/javascript",
						"src", "dmceFunctions.js", " ");
				getWriter().writeElement("script", "type", "text/javascript",
						"src", "APIWrapper.js", " ");
			}
			
			@Override
			protected void writeBodyPreamble() {
				// A page outside a multipage SCO counts as both first and last, so it gets both
				// Initialize on load and Terminate on unload.
				if (isFirstPage(currentNode)) {
					getWriter().writeAttributeString("onload",
							"javascript:Initialize();");
				}
				if (isLastPage(currentNode)) {
					getWriter().writeAttributeString("onunload",
							"javascript:Terminate();");
				} else {
					// A page inside a multipage SCO that is not the last calls onUnexpectedExit
					// with its plain title. The title is escaped because it is placed inside a
					// single-quoted script literal.
					getWriter().writeAttributeString(
							"onunload",
							"javascript:onUnexpectedExit('"
									+ escapeJsString(currentNode.getTitlePlain()) + "');");
				}
			}
			
			private boolean isFirstPage(SectionProxy node) {
				return node.getParent() == null
						|| !node.getParent().isMultipageSco()
						|| node == node.getParent().getChildren().get(0);
			}

			private boolean isLastPage(SectionProxy node) {
				return node.getParent() == null
						|| !node.getParent().isMultipageSco()
						|| node == node
								.getParent()
								.getChildren()
								.get(
										node.getParent().getChildren().size() - 1);
			}
		};
		context.setFormat(true);
		if (profile.getValue("supressHeader", false)) {
			context.setWriteHeader(false, false);
		}
		// Stored as a user value so page writers can fetch it from the context; the cast expects
		// the profile to hold a File.
		context.putUserValue("imageMagickConvert", (File) profile
				.getValue("imageMagickConvert"));
		context.setCharset(profile.getCharset());
		processSourceBook();
		// The stylesheet is copied after the pages under its local path, taken from the profile's
		// path when one is given and otherwise from the bundled style.css.
		if (profile.getStyleSheetPath() != null) {
			IOUtils.copyStream(outFactory, profile.getStyleSheetLocalPath(),
					profile.getStyleSheetPath());
		} else {
			IOUtils.copyStream(outFactory, profile.getStyleSheetLocalPath(),
					ResourceManager.getInputStream("style.css", getClass()));
		}

	}

	private void processSourceBook() throws IOException {
		DocumentVisitor visitor = new DocumentVisitor() {

			// Makes only the first visited document write title.txt.
			private boolean first = true;

			public boolean visitDocument(Document document) {
				try {
					// Any non-SCORM document stops the export after showing an error dialog, by
					// throwing InterruptException.
					if (document.getDocumentClass() != DocumentClass.scormCourse) {
						MySwingUtils
								.showError(
										null,
										"The source document is not of type SCORM Course.\r\n"
												+ "You must convert it to SCORM Course first.");
						throw new InterruptException();
					}
					// The number of files created so far; the sublist from here to the new size is
					// this document's own output.
					int oldSize = wrapper.created.size();
					if (first) {
						if (document.getTitleMarkup() != null) {
							IOUtils.saveTextFile(outFactory, "title.txt", document
									.getTitleMarkup());
						}
						first = false;
					}
					System.out.println(document.getTitleMarkup());
					if (externals == null) {
						externals = document.getExternals();
					}
					// Locates this document's node in the TOC by its ID; writeNavigation and the
					// body hooks use the node's parent and siblings.
					currentNode = document.getToc().locateNode(document.getID());
					writeDocument(document.getRootSection(), currentNode, document.getExternals());
					resourceFiles.put(document.getID(), new ArrayList<String>(
							wrapper.created.subList(oldSize,
									wrapper.created.size())));
					return false;
				} catch (IOException e) {
					// The visitor method cannot throw IOException, so the exception is wrapped and
					// rethrown unchecked.
					throw Exceptions.wrap(e);
				}
			}

		};
		BookManager.visitBook(profile.getInputPath(), visitor, getLocale());
	}

	/**
	 * Renders one section as a standalone page named after the section ID plus .html, such as
	 * s1.html for ID s1. The section is wrapped in a fresh Document that carries the shared
	 * externals and is shown in the read-only view. Writing happens between createHtmlWriter and
	 * closeHtmlWriter; pending context jobs run only after the page is closed.
	 */
	protected void writeDocument(Section section, SectionProxy node, DocumentExternals externals)
			throws IOException {
		Document document = new Document();
		document.setExternals(externals);
		document.addChild(section);
		view.setDocument(document);
		context.setLocalName(section.getID() + ".html");
		context.createHtmlWriter();
		context.maybeWriteHeader(section.getTitle());
		section.writeHtml(context);
		writeNavigation(context.getWriter(), node);
		maybeWriteBottomLine();
		context.maybeWriteFooter();
		context.closeHtmlWriter();
		context.runPendingJobs();
	}

	private void writeNavigation(XmlWriter writer, SectionProxy node) {
		SectionProxy prev = null, next = null;
		// Prev and Next links exist only between siblings of a multipage SCO; every other page has
		// no Prev button, and its Next button calls Continue().
		if (node.getParent() != null && node.getParent().isMultipageSco()) {
			prev = node.getPreviousSibling();
			next = node.getNextSibling();
		}
		writer.writeStartElement("form", "id", "navigation");
		writer.writeStartElement("table");
		writer.writeStartElement("tr");
		if (prev != null) {
			writer.writeStartElement("td");
			writer.writeElement("input", "id", "prevBtn", "type", "button",
					"value", "<< Prev", "onclick",
					"javascript:GoToPage('"
							+ UrlUtils.urlEscape(prev.getID() + ".html")
							+ "');");
			writer.writeEndElement("td");
		}
		writer.writeStartElement("td", "align", "right");
		// On the last page of a multipage SCO next is null, so Next falls back to Continue() and
		// hands control to the LMS.
		writer.writeElement(
				"input",
				"id",
				"nextBtn",
				"type",
				"button",
				"value",
				"Next >>",
				"onclick",
				next != null ? ("javascript:GoToPage('"
						+ UrlUtils.urlEscape(next.getID() + ".html") + "');")
						: "javascript:Continue();");
		writer.writeEndElement("td");
		writer.writeEndElement("tr");
		writer.writeEndElement("table");
		writer.writeEndElement("form");
	}

	private void maybeWriteBottomLine() {
		if (profile.getBottomLine() != null) {
			context.getWriter().writeElement("hr", "align", "left", "size",
					"1", "width", "300", "class", "bottomLine");
			context.getWriter().writeElement("i", profile.getBottomLine());
		}
	}

	@Test
	public static void main(String[] args) throws IOException {
		new OptionsCache(".test.xml");
		ProfileTemplate.getTemplate(ScormExporter.class).getLastProfile();
		Profile profile = askForProfile(ScormExporter.class, Locale.ENGLISH);
		if (profile != null) {
			ScormExporter exp = new ScormExporter(profile, Locale.getDefault(),
					new ConsoleProfileLogger());
			exp.run();
		}
		System.exit(0);
	}

	/**
	 * Writes the manifest in UTF-8 whatever charset the profile sets for pages. Organizations are
	 * written before resources because writeOrganizations fills multipages.
	 */
	private void createManifest() throws IOException {
		XmlWriter writer = null;
		OutputStream stream = null;
		try {
			stream = outFactory.createFile("imsmanifest.xml");
			writer = new XmlWriter(new PrintWriter(new OutputStreamWriter(
					stream, StringUtils.UTF8)));
			writer.writeStartElement("manifest");
			writeAttributes(writer);
			writePackageMetadata(writer);
			writeOrganizations(writer);
			writeResources(writer);
			writer.writeEndElement("manifest");
		} finally {
			// Flushing before the stream is handed back to the factory makes sure buffered XML
			// reaches the file.
			if (writer != null) {
				writer.flush();
			}
			if (stream != null) {
				outFactory.closeStream(stream);
			}
		}
	}

	private void writePackageMetadata(XmlWriter writer) {
		writer.writeStartElement("metadata");
		writer.writeElement("schema", "ADL SCORM");
		writer.writeElement("schemaversion",
				profile.getScormVersion().getCode());
		writer.writeEndElement("metadata");
	}

	private void writeResources(XmlWriter writer) {
		writer.writeStartElement("resources");
		// individual pages
		
		for (String id : resourceFiles.keySet()) {
			// One SCO resource per rendered document, identified as res_ plus the fixed document
			// ID, listing the files that document produced and the shared files.
			writer.writeStartElement("resource", "type", "webcontent",
					"adlcp:scormType", "sco", "href",
					UrlUtils.urlEscape(id) + ".html", "identifier",
					"res_" + fixId(id));
			for (String file : resourceFiles.get(id)) {
				writer.writeElement("file", "href", UrlUtils.urlEscape(file));
			}
			writeCommonFiles(writer);
			writer.writeEndElement("resource");
		}
		// only main for multipages
		for (SectionProxy multipage : multipages) {
			// A multipage SCO gets one resource whose launch page is its first child's page and
			// whose file list joins all its children's files.
			writer.writeStartElement("resource", "type", "webcontent",
					"adlcp:scormType", "sco", "href",
					UrlUtils.urlEscape(multipage.getChildren().get(0)
							.getID())
							+ ".html", "identifier",
					"res_" + fixId(multipage.getID()));
			for (SectionProxy child : multipage.getChildren()) {
				for (String file : resourceFiles.get(child.getID())) {
					writer.writeElement("file", "href", UrlUtils
							.urlEscape(file));
				}
			}
			writeCommonFiles(writer);
			writer.writeEndElement("resource");
		}
		writer.writeEndElement("resources");
	}

	/**
	 * Listed in each resource because every page links the stylesheet and loads both scripts.
	 */
	private void writeCommonFiles(XmlWriter writer) {
		writer.writeElement("file", "href", profile.getStyleSheetLocalPath());
		writer.writeElement("file", "href", "APIWrapper.js");
		writer.writeElement("file", "href", "dmceFunctions.js");
	}

	/**
	 * The ID prefix and hex escaping turn arbitrary section IDs into manifest identifiers;
	 * writeItem and writeResources use it the same way so identifierref values match.
	 */
	private static String fixId(String id) {
		return "ID" + StringUtils.hexEscape(id);
	}

	// escapes a value for use inside a single-quoted JavaScript string literal
	private static String escapeJsString(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	private void writeOrganizations(XmlWriter writer) {
		SectionProxy toc = externals.getToc();
		String id = "org_" + fixId(toc.getID());
		writer.writeStartElement("organizations", "default", id);
		writer.writeStartElement("organization", "identifier", id);
		writer.writeElement("title", toc.getTitle());
		for (SectionProxy child : toc) {
			writeItem(writer, child);
		}
		writer.writeEndElement("organization");
		writer.writeEndElement("organizations");
	}

	private void writeItem(XmlWriter writer, SectionProxy section) {
		// With omitEmptyActivities on, a section that fails hasChildrenClosure(true) produces no
		// item at all.
		if (profile.omitEmptyActivities() && !section.hasChildrenClosure(true)) {
			return;
		}
		String fixedId = fixId(section.getID());
		writer.writeStartElement("item", "identifier", fixedId);
		if (section.hasFile()) {
			writer.writeAttributeString("identifierref", "res_" + fixedId);
		}
		boolean isMultipageSco = false;
		// A multipage SCO becomes a single item pointing at its combined resource, and its
		// children are not written as nested items.
		if (section.isMultipageSco() && section.hasChildren(true)) {
			isMultipageSco = true;
			multipages.add(section);
			writer.writeAttributeString("identifierref", "res_" + fixedId);
		}
		writer.writeElement("title", section.getTitle());
		boolean hasItems = false;
		if (!isMultipageSco) {
			for (SectionProxy child : section) {
				hasItems = true;
				writeItem(writer, child);
			}
		}
		// Items with no nested items hide the LMS Continue and Previous controls, because the
		// pages carry their own Prev and Next buttons.
		if (!hasItems) {
			writer.writeStartElement("adlnav:presentation");
			writer.writeStartElement("adlnav:navigationInterface");
			writer.writeElement("adlnav:hideLMSUI", "continue");
			writer.writeElement("adlnav:hideLMSUI", "previous");
			writer.writeEndElement("adlnav:navigationInterface");
			writer.writeEndElement("adlnav:presentation");
		}
		writer.writeStartElement("imsss:sequencing");
		writer.writeElement("imsss:controlMode", "flow", "true");
		writer.writeEndElement("imsss:sequencing");
		writer.writeEndElement("item");
	}

	private void writeAttributes(XmlWriter writer) {
		writer.writeAttrs(
				"xmlns",
				"http://www.imsglobal.org/xsd/imscp_v1p1",
				"xmlns:xsi",
				"http://www.w3.org/2001/XMLSchema-instance",
				"xmlns:adlcp",
				"http://www.adlnet.org/xsd/adlcp_v1p3",
				"xmlns:imsss",
				"http://www.imsglobal.org/xsd/imsss",
				"xmlns:adlseq",
				"http://www.adlnet.org/xsd/adlseq_v1p3",
				"xmlns:adlnav",
				"http://www.adlnet.org/xsd/adlnav_v1p3",
				"identifier",
				"MANIFEST-6CF68835-9183-7DD5-93E9-46A5952A16A6",
				"xsi:schemaLocation",
				"http://www.imsglobal.org/xsd/imscp_v1p1 imscp_v1p1.xsd http://www.adlnet.org/xsd/adlcp_v1p3 adlcp_v1p3.xsd http://www.imsglobal.org/xsd/imsss imsss_v1p0.xsd http://www.adlnet.org/xsd/adlseq_v1p3 adlseq_v1p3.xsd http://www.adlnet.org/xsd/adlnav_v1p3 adlnav_v1p3.xsd",
				"version", "1.3");
	}
}
