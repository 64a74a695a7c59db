/*
 * Shows a diff as a read-only rich document. Text from the engine arrives through the Output
 * adapter and is collected as typed lines. buildDocument, run after the engine is done, turns them
 * into paragraphs headed by the two paths and a rule. createDiffStyles gives each OutputType a
 * colour and font through styles named by tag and type, which addPara matches by setting each
 * paragraph's tag and class.
 */
package org.jallerex.utils.diff;

import java.awt.Color;
import java.awt.Font;
import java.util.LinkedList;

import javax.swing.UIManager;

import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.HorizontalRule;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.richDoc.model.Section;
import org.jallerex.richDoc.style.MutableStyle;
import org.jallerex.richDoc.style.MutableStyles;
import org.jallerex.richDoc.style.StyleFile;
import org.jallerex.richDoc.style.StyleFileChain;
import org.jallerex.richDoc.style.StyleValue;
import org.jallerex.utils.lang.FontFamily;

public class DiffView extends RichView {

	private static class Line {
		private String text;
		private OutputType type;

		public Line(String text, OutputType type) {
			this.text = text;
			this.type = type;
		}
	}

	/**
	 * Lines collected by print and println until buildDocument reads them.
	 */
	private LinkedList<Line> lines = new LinkedList<Line>();
	private boolean newLine = true;
	private String path1;
	private String path2;

	private DiffEngineOutput output;

	public DiffView() {
		this(null, null);
	}

	public DiffView(String path1, String path2) {

		this.path1 = path1;
		this.path2 = path2;

		setEditable(false);

		createDiffStyles(this);
	}

	/**
	 * Style names take the form tag#TYPE, the same enum names that addPara and the engine's spans
	 * use as classes. Removed text is red and struck through, added is blue, unchanged is grey and
	 * titles are bold. The diff styles are added to a clone of the default chain.
	 */
	public static void createDiffStyles(RichView view) {
		Font font = UIManager.getFont("TextField.font");

		MutableStyle styleRemoved = new MutableStyle("pre#" + OutputType.REMOVED, "pre",

				new StyleValue("foreColor", Color.RED, true),

				new StyleValue("strikeThrough", true, true)

		);
		MutableStyle styleAdded = new MutableStyle("pre#" + OutputType.ADDED, "pre",
				new StyleValue("foreColor", Color.BLUE, true)
		);

		MutableStyle styleFragRemoved = new MutableStyle("span#" + OutputType.REMOVED, "span",

				new StyleValue("foreColor", Color.RED, true),

				new StyleValue("strikeThrough", true, true)

		);

		MutableStyle styleFragUnchanged = new MutableStyle("span#"
				+ OutputType.UNCHANGED, "span",

		new StyleValue("foreColor", Color.GRAY, true)

		);

		MutableStyle styleFragAdded = new MutableStyle("span#"
				+ OutputType.ADDED, "span",
				new StyleValue("foreColor", Color.BLUE, true)
		);

		MutableStyle styleUnchanged = new MutableStyle("pre#" + OutputType.UNCHANGED, "pre",
				new StyleValue("foreColor", Color.GRAY, true)
		);

		FontFamily family = new FontFamily(font.getName());

		MutableStyle styleTitle = new MutableStyle("p#" + OutputType.TITLE, "p",
				new StyleValue("bold", true, true),
				new StyleValue("fontName", family, true)
		);

		MutableStyle styleNormal = new MutableStyle("p#" + OutputType.NORMAL, "p",
				new StyleValue("fontName", family, true)
		);

		MutableStyle styleSection = new MutableStyle("section",
				new StyleValue("fontSize", 1f, true)
		);

		MutableStyle styleP = new MutableStyle("p",
				new StyleValue("marginTop", 0f, false),
				new StyleValue("marginBottom", 0f, false),
				new StyleValue("lineSpacing", 0f, false));

		MutableStyle stylePre = new MutableStyle("pre", "p",
				new StyleValue("fontSize", 1f, false),
				new StyleValue("fontName", new FontFamily("lucida console"), true));

		StyleFileChain chain = RichView.getDefaultStyleChain().clone();
		chain.addFirst(new StyleFile(new MutableStyles("display", "common",
				styleSection, styleP, stylePre, styleRemoved, styleAdded,
				styleFragRemoved, styleFragAdded, styleFragUnchanged,
				styleUnchanged, styleNormal, styleTitle)));
		view.setStyles(chain);

	}

	public void buildDocument() {
		Document doc = new Document();
		Section root = new Section();

		// The path header appears only for a view built with paths; the no-argument constructor
		// leaves it out.
		if (path1 != null) {
			addPara(root, path1, OutputType.REMOVED);
			addPara(root, path2, OutputType.ADDED);
		}
		
		root.addChild(new HorizontalRule());
		
		for (Line line : lines) {
			addPara(root, line.text, line.type);
		}

		doc.addChild(root);

		setDocument(doc);
	}

	/**
	 * Markup lines are parsed as markup and the rest as preformatted text. Diff line types go into
	 * pre paragraphs so the monospace pre styles apply, while TITLE and NORMAL stay p.
	 */
	private void addPara(Section root, String text, OutputType type) {
		Paragraph para;		
		if (type == OutputType.MARKUP) {
			para = Paragraph.fromMarkup(text);
		} else {
			para = Paragraph.createEmptyParagraph(false);
			para.parsePreformated(text, null, false);
		}
		
		if (type == OutputType.ADDED || type == OutputType.REMOVED || type == OutputType.UNCHANGED || type == OutputType.MARKUP) {
			para.setTagName("pre");			
		}
		
		para.setClazz(type.toString());
		root.addChild(para, false);
	}

	public class Output implements DiffEngineOutput {

		public void print(String text, OutputType type) {
			DiffView.this.print(text, type);
		}

		public void println(String text, OutputType type) {
			DiffView.this.println(text, type);
		}

		/**
		 * Always rich, so the engine emits word-level markup for similar lines.
		 */
		public boolean isRich() {
			return true;
		}

	}

	/**
	 * A line takes the type of its first fragment: "name: " printed as NORMAL, then "binary files
	 * differ", forms one NORMAL line.
	 */
	protected void print(String text, OutputType type) {
		Line line;
		if (newLine) {
			line = new Line("", type);
			lines.addLast(line);
		} else {
			line = lines.getLast();
		}
		line.text += text;
		newLine = false;
	}

	protected void println(String text, OutputType type) {
		print(text, type);
		newLine = true;
	}

	/**
	 * Created on the first call and reused after that.
	 */
	public DiffEngineOutput getOutput() {
		if (output == null)
			output = new Output();
		return output;
	}

}
