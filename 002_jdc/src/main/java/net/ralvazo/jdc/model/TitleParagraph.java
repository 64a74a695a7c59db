/*
 * A paragraph type, built by its XML handler, that renders a document title using the main file
 * from the document's user data. When its parent's parent is the Document, writeHtml wraps the
 * output in an h1 that carries a file-code line and, for submodels, the model description.
 * getTitlePrefix puts the uppercased file base name in place of the "_PREFIX_" placeholder.
 */
package net.ralvazo.jdc.model;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import net.ralvazo.jdc.JdcEditor;

import org.jallerex.richDoc.model.ContentElement;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.DocumentBuildContext;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.richDoc.model.WriteHtmlContext;
import org.jallerex.utils.lang.PathUtils;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.xml.XmlWriter;
import org.xml.sax.Attributes;

public class TitleParagraph extends Paragraph {
	public TitleParagraph(String tagName, String clazz, String title, Locale lang) {
		super(tagName, clazz, title, lang);
	}
	
	static public class XmlHandler extends Paragraph.XmlHandler {
		public XmlHandler(DocumentBuildContext builder, IStyleElement parent, String name, Attributes attrs) {
			super(builder, parent, name, attrs);
		}
	
		protected ContentElement createElement(String tagName, String clazz, String title, String comment,
				Locale lang)
		{
			return new TitleParagraph(tagName, clazz, title, lang);
		}
	}

	@Override public void writeHtml(WriteHtmlContext ctx) throws IOException {
		if (getContentParent()!=null && getContentParent().getContentParent() instanceof Document) {
			XmlWriter w = ctx.getWriter();
      File file=getMainFile();
			String modelDesc=(String)getDocument().getUserData().get(JdcEditor.class.getName()+".modelDesc");
			// A "mod" extension, in any case, marks a submodel; any other extension is labelled
			// Example. For instance "pump.mod" yields "Submodel: PUMP".
			boolean submodel = "mod".compareToIgnoreCase(PathUtils.getExtension(file))==0;
			w.writeStartElement("h1");
			w.writeElement("div",
				"class","fileCode",
				(submodel?"Submodel":"Example")+": "+PathUtils.changeExtension(file, null).getName().toUpperCase()
				);
			// The description div is written only for submodels with a non-empty description.
			boolean hasModelDesc=submodel && modelDesc!=null && modelDesc.length()>0;
			if (hasModelDesc) {
				w.writeElement("div", "class", "modelDesc", modelDesc);
			}
			super.writeHtml(ctx);
			w.writeEndElement("h1");
		} else {
			super.writeHtml(ctx);
		}
	}

	/**
	 * Returns true for every tag name.
	 */
	protected boolean supressTag(String tagName) {
		return true;
	}

	private File getMainFile() {
		return (File)getDocument().getUserData().get(JdcEditor.class.getName()+".file");
	}
	
	/**
	 * Example: with main file "pump.mod", "_PREFIX_" becomes "PUMP–" (en dash); a null title is
	 * returned unchanged.
	 */
	@Override public String getTitlePrefix(boolean putInSpan, String sectionNumber) {
		String title = super.getTitlePrefix(putInSpan, sectionNumber);
		if (title!=null) {
			String prefix=PathUtils.removeExtension(getMainFile()).getName().toUpperCase()+"\u2013";
			title = StringUtils.simpleReplace(title, "_PREFIX_",prefix);
		}
		return title;
	}
}
