/*
 * A document paragraph that mirrors the data part of the model file whose path is stored in the
 * document's user data. update rereads that file, cuts it at the first data-marker line, strips
 * trailing whitespace and ":::" documentation, and reparses the rest as preformatted children
 * inside a silent document action. writeHtml emits several div sections, each bracketed by
 * sectionStart and sectionEnd comments: shell buttons and an online form for non-".mod" files,
 * syntax-highlighted data in every case, and a submodel list built from XML supplied by
 * JdcInterface. The nested XmlHandler calls update as soon as the element is created, so the shown
 * content comes from the file rather than from saved document XML.
 */
package net.ralvazo.jdc.model;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Locale;
import java.util.zip.DeflaterOutputStream;

import net.ralvazo.jdc.JdcEditor;
import net.ralvazo.jdc.JdcInterface;
import net.ralvazo.jdc.animTool.RalvazoPlotValueProvider;
import net.ralvazo.jdc.tree.RalvazoFile;
import net.ralvazo.jdc.tree.RalvazoPath;

import org.jallerex.richDoc.model.ContentElement;
import org.jallerex.richDoc.model.DocumentBuildContext;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.richDoc.model.Updateable;
import org.jallerex.richDoc.model.WriteHtmlContext;
import org.jallerex.richDoc.model.WriteXmlContext;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.lang.BASE64;
import org.jallerex.utils.lang.BooleanGauge;
import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.lang.PathUtils;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.jallerex.utils.xml.IElementHandler;
import org.jallerex.utils.xml.RecursiveDescentSaxHandler;
import org.jallerex.utils.xml.XmlWriter;
import org.xml.sax.Attributes;

public class RalvazoData extends Paragraph implements Updateable {
	public RalvazoData() {
		// Tag name "data".
		super("data", null, null);
	}

	@Override
	public void writeXml(WriteXmlContext context) {
		// In rich-doc compatibility mode this element is left out of the XML entirely.
		if (!RalvazoSection.richDocCompatMode(context))
			super.writeXml(context);
	}

	public void update() {
		getDocument().runSilentAction(new Runnable() {
			public void run() {
				File file = getRalvazoDocumentPath();
				// Without a file path the current children stay as they are.
				if (file == null)
					return;
				try {
					// Line endings are normalised to "\n" so the marker searches below match
					// regardless of the file's line endings.
					String content = StringUtils.consolidateEndlines(
							IOUtils.loadTextFile(file), "\n");

					// The warning marker is tried first, then the version marker; text from the
					// first one found is dropped, and with neither the whole file is kept.
					int x = content.indexOf(StringUtils
							.consolidateEndlines(
									"\r\n\r\n:Warning! Do not alter the following data!\r\n",
									"\n").substring(2));
					if (x == -1)
						x = content
								.indexOf(":RALVAZO Documentation System v1.0 data\n");
					if (x != -1)
						content = content.substring(0, x);

					content = StringUtils.trimRight(content);
					content = removeDocumentation(content);

					// Children are replaced wholesale, then editability listeners are notified.
					removeAllChildren();
					parsePreformated(content, null, true);
					contentEditableChanged();
				} catch (IOException e) {
					// When loading fails, the children are not replaced and the previous content
					// remains.
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Lines starting with ":::" are dropped; otherwise everything from the first ":::" is cut,
	 * e.g. "k = 2 ::: gain" becomes "k = 2 ".
	 */
	protected String removeDocumentation(String content) {
		ArrayList<String> newLines = new ArrayList<String>();
		for (String line : content.split("\n")) {
			if (line.startsWith(":::"))
				continue;
			int x = line.indexOf(":::");
			if (x != -1)
				line = line.substring(0, x);
			newLines.add(line);
		}
		return StringUtils.join(newLines, "\n");
	}

	@Override
	public void writeHtml(WriteHtmlContext context) throws IOException {
		// Case-insensitive extension check, so "pump.MOD" also counts as a submodel.
		boolean isSubmodel = "mod".compareToIgnoreCase(PathUtils.getExtension(getRalvazoDocumentPath())) == 0;

		XmlWriter writer = context.getWriter();
		if (!isSubmodel)
			writeMhhButtons(writer);
		writeHighlightedData(writer);
		if (!isSubmodel)
			writeOnlineForm(writer);
		writeSubmodelList(writer);
	}

	/**
	 * The outer handler accepts a root element of any name; the inner one accepts only "submodel"
	 * children and throws on any other tag. The section, heading and list are opened lazily on the
	 * first item, so no submodels means nothing is written.
	 */
	private void writeSubmodelList(final XmlWriter writer) {
		final File docPath = getRalvazoDocumentPath();
		String submodels = JdcInterface.getInstance().getUsedSubmodels(docPath);

		final BooleanGauge first = new BooleanGauge(true);
		RecursiveDescentSaxHandler.parse(new StringReader(submodels),
				new ElementHandlerAdapter() {
					public IElementHandler startChildElement(String tagName,
							Attributes attributes) {
						return new ElementHandlerAdapter() {
							public IElementHandler startChildElement(
									String tagName, Attributes attributes) {
								if ("submodel".equals(tagName)) {
									// Checked before addSubmodelListItem resets the gauge, so the
									// section opens exactly once, ahead of the first item.
									if (first.getValue())
										sectionStart(writer, "submodelList");
									addSubmodelListItem(writer, docPath, first,
											attributes.getValue("path"),
											attributes.getValue("title"));
								} else
									throw unexpectedTag(tagName);
								return NOP;
							}
						};
					}
				});

		// The gauge is false only after at least one item, so the list and section are closed only
		// when they were opened.
		if (!first.getValue()) {
			writer.writeEndElement("ul");
			sectionEnd(writer, "submodelList");
		}
	}

	private void addSubmodelListItem(XmlWriter writer, File thisPath,
			BooleanGauge first, String submodelPath, String title) {
		// The heading and the list are written on the first item only.
		if (first.reset()) {
			writer.writeElement("h3", new String[] { "Submodels" });
			writer.writeStartElement("ul", new String[0]);
		}
		writer.writeStartElement("li", new String[0]);

		RalvazoFile thisNode = (RalvazoFile) RalvazoPath.getNodeByKey(thisPath);
		RalvazoFile submodelNode = (RalvazoFile) RalvazoPath
				.getNodeByKey(new File(submodelPath));
		// When either file is not a known tree node, the title is written as plain text without a
		// link.
		if (thisNode != null && submodelNode != null) {
			// The link points to index.html inside a folder named after the submodel's short name,
			// under the path that leads from this model's directory to the submodel's directory.
			String sourcePath = thisNode.getLongLocalFileName().replace('\\',
					'/')
					+ "/index.html";
			String destPath = submodelNode.getLongLocalFileName().replace('\\',
					'/');

			String relPath = PathUtils.getRelativePath(
					PathUtils.getDir(sourcePath), PathUtils.getDir(destPath));
			if (relPath.length() > 0)
				relPath += "/";

			writer.writeElement("a", new String[] {
					"href",
					relPath + PathUtils.getShortName(destPath, false)
							+ "/index.html", title });
		} else {
			writer.writeString(title);
		}

		writer.writeEndElement("li");
	}

	/**
	 * Builds a post form opening in a new window, with a textarea holding the data without
	 * documentation plus submit and reset buttons. The mode selector and the hidden animation
	 * field appear only when the root section has a RalvazoPlotValueProvider grandchild.
	 */
	private void writeOnlineForm(XmlWriter writer) {
		sectionStart(writer, "onlineForm");
		writer.writeElement(
				"p",
				new String[] { "The following data were generated by RALVAZO for the above given system model. "
						+ "You can modify the model parameters and re-submit the data to RALVAZO to receive new results." });
		writer.writeStartElement("table",
				new String[] { "align", "center", "class", "onlineForm" });
		writer.writeStartElement("tr", new String[0]);
		writer.writeStartElement("td", new String[0]);
		writer.writeStartElement(
				"form",
				new String[] { "method", "post", "target", "_blank",
						"action",
						"http://forms.example/cgi-bin/RalvazoFormHandler" });
		writer.writeStartElement("table", new String[0]);
		writer.writeStartElement("tr", new String[0]);
		writer.writeStartElement("td", new String[] { "colspan", "2" });
		writer.writeStartElement(
				"textarea",
				new String[] { "name", "Source", "cols", "60", "rows", "12",
						"wrap", "off" });
		writer.writeString(JdcInterface.getInstance()
				.getDataWithoutDocumentation(getRalvazoDocumentPath()));
		writer.writeEndElement("textarea");
		writer.writeEndElement("td");
		writer.writeEndElement("tr");
		writer.writeStartElement("tr", new String[0]);
		writer.writeStartElement("td", new String[] { "align", "center" });
		File file = getRalvazoDocumentPath();
		// The ".anim" file next to the document is read only when the document has a
		// RalvazoPlotValueProvider.
		File anim = PathUtils.changeExtension(file, "anim");
		boolean hasAnimation = getDocument().getRootSection()
				.getFirstGrandchildOfType(RalvazoPlotValueProvider.class) != null;
		if (hasAnimation) {
			writer.writeString("Show results as ");
			writer.writeStartElement("select", new String[] { "name", "mode" });
			writer.writeElement("option", new String[] { "value", "plot0",
					"Plot" });
			writer.writeElement("option", new String[] { "value", "animation",
					"Animation" });
			writer.writeEndElement("select");
		}
		writer.writeRaw("&nbsp;&nbsp;");
		writer.writeElement("input", new String[] { "type", "submit", "value",
				"Submit to RALVAZO" });
		writer.writeEndElement("td");
		writer.writeStartElement("td", new String[] { "align", "center" });
		writer.writeElement("input", new String[] { "type", "reset", "value",
				"Reset Data" });
		writer.writeEndElement("td");
		writer.writeEndElement("tr");
		writer.writeEndElement("table");
		// The hidden field carries the whole animation file, deflated and Base64-encoded by
		// getAnimationData.
		if (hasAnimation) {
			writer.writeElement("input", new String[] { "type", "hidden",
					"name", "animation", "value", getAnimationData(anim) });
		}
		writer.writeEndElement("form");
		writer.writeEndElement("td");
		writer.writeEndElement("tr");
		writer.writeEndElement("table");
		sectionEnd(writer, "onlineForm");
	}

	/**
	 * Compresses the file in memory; closing the deflater finishes the compressed stream, so it
	 * must happen before the bytes are read. An IOException is rethrown wrapped as unchecked.
	 */
	private String getAnimationData(File anim) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DeflaterOutputStream def = new DeflaterOutputStream(out);
			IOUtils.saveBinaryFile(def, anim);
			def.close();

			return BASE64.encode(out.toByteArray());
		} catch (IOException e) {
			throw Exceptions.wrap(e);
		}
	}

	/**
	 * Two buttons, mode 0 for the system and mode 1 for the results.
	 */
	private void writeMhhButtons(XmlWriter writer) {
		sectionStart(writer, "mhhButtons");
		writer.writeRaw("Open in RALVAZO Shell<br />");
		writeMhhButton(writer, 0, "Analyzed system");
		writeMhhButton(writer, 1, "Analysis results");
		sectionEnd(writer, "mhhButtons");
	}

	/**
	 * Closes what sectionStart opened; the two calls must pair up with the same section name.
	 */
	private void sectionEnd(XmlWriter writer, String sectionName) {
		writer.writeEndElement("div");
		writer.writeComment("end/" + sectionName);
	}

	private void sectionStart(XmlWriter writer, String sectionName) {
		writer.writeComment("begin/" + sectionName);
		writer.writeStartElement("div", new String[] { "id", sectionName });
	}

	/**
	 * Item1 is "mode, short name of the document", e.g. "1, pump" for the results button.
	 */
	private void writeMhhButton(XmlWriter writer, int mode, String title) {
		writer.writeStartElement(
				"object",
				new String[] { "id", "training", "type",
						"application/x-oleobject", "classid",
						"clsid:adb880a6-d8ff-11cf-9377-00aa003b7a11",
						"codebase", "HHCTRL.ocx" });
		writer.writeElement("param", new String[] { "name", "Command", "value",
				"TCard" });
		writer.writeElement("param", new String[] { "name", "Button", "value",
				"Bitmap:shortcut" });
		writer.writeElement(
				"param",
				new String[] {
						"name",
						"Item1",
						"value",
						mode
								+ ", "
								+ PathUtils.getShortName(
										getRalvazoDocumentPath(), false) });
		writer.writeEndElement("object");
		// Written raw, so the title is not escaped.
		writer.writeRaw("&nbsp " + title + "<br>");
	}

	private void writeHighlightedData(XmlWriter writer) {
		sectionStart(writer, "highlightedData");
		writer.writeStartElement("pre", new String[0]);

		// The text is escaped before the highlighting spans are inserted, so the added markup
		// itself stays unescaped.
		String data = XmlWriter.xmlEscape(getAsText());
		data = doSyntaxHighlighting(data);

		writer.writeRaw(data);
		writer.writeEndElement("pre");
		sectionEnd(writer, "highlightedData");
	}

	/**
	 * In each line, everything from the first ':' onwards is wrapped in a "comment" span. When
	 * "::" follows at that point, the text is first wrapped as "title" on the first line or
	 * "docComment" on later lines, giving nested spans, e.g. <span class="comment"><span
	 * class="docComment">:: note</span></span>.
	 */
	private String doSyntaxHighlighting(String data) {
		String[] lines = data.split("\n");
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];

			int x = line.indexOf(':');
			if (x != -1) {
				if (StringUtils.follows(line, x, "::")) {
					if (i == 0)
						line = mark(line, x, "title");
					else
						line = mark(line, x, "docComment");
				}
				line = mark(line, x, "comment");
			}

			lines[i] = line;
		}
		return StringUtils.join(lines, "\n");
	}

	private String mark(String line, int x, String type) {
		line = line.substring(0, x) + "<span class=\"" + type + "\">"
				+ line.substring(x) + "</span>";
		return line;
	}

	/**
	 * Children are rebuilt from the file by update, so they are not edited directly.
	 */
	public boolean areChildrenEditable() {
		return false;
	}

	/**
	 * Null when the editor has not stored a file under this key.
	 */
	public File getRalvazoDocumentPath() {
		return (File) getDocument().getUserData().get(
				JdcEditor.class.getName() + ".file");
	}

	/**
	 * Calls update right after construction, refilling the paragraph from the model file.
	 */
	public static class XmlHandler extends
			Paragraph.XmlHandler {
		public XmlHandler(DocumentBuildContext context, IStyleElement parent,
				String tagName, Attributes attributes) {
			super(context, parent, tagName, attributes);

			RalvazoData data = (RalvazoData) element;
			data.update();
		}

		protected ContentElement createElement(String tagName, String clazz,
				String id, String userId, Locale locale) {
			return new RalvazoData();
		}

	}

	/**
	 * Builds a section holding a single empty data paragraph; the paragraph fills itself only when
	 * update runs.
	 */
	public static RalvazoSection createDataSection() {
		RalvazoSection sec = new RalvazoSection("data", "Data");
		RalvazoData data = new RalvazoData();
		sec.addChild(data);
		return sec;
	}
}
