/*
 * A Section subtype with no state of its own, produced when documents are read from XML through
 * its nested handler; its XML output is the inherited one.
 */
package net.ralvazo.jdc.model;

import java.util.Locale;

import org.jallerex.richDoc.model.ContentElement;
import org.jallerex.richDoc.model.DocumentBuildContext;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.model.Section;
import org.jallerex.richDoc.model.WriteXmlContext;
import org.xml.sax.Attributes;

public class MainSection extends Section {
	public MainSection(String tagName, String clazz, String title, String comment, Locale lang) {
		super(tagName, clazz, title, comment, lang);
	}
	
	static public class XmlHandler extends Section.XmlHandler {
		public XmlHandler(DocumentBuildContext builder, IStyleElement parent, String name, Attributes attrs) {
			super(builder, parent, name, attrs);
		}
	
		/**
		 * Overrides the handler's factory step so that sections read through this handler become
		 * MainSection instances rather than plain Section ones.
		 */
		protected ContentElement createElement(String tagName, String clazz, 
				String title, String comment, Locale lang)
		{
			return new MainSection(tagName, clazz, title, comment, lang);
		}
	}

	@Override
	public void writeXml(WriteXmlContext ctx) {
		super.writeXml(ctx);
	}

}
