/*
 * Loads a style template from XML into a tree of groups and typed items, indexes both by name, and
 * can write the group tree back out. Parsing uses a recursive-descent SAX handler. An outer
 * adapter accepts only a styleTemplate element and passes it to Handler, which creates a nested
 * Handler per group and registers each item as a leaf. The indexes are flat, so a later group or
 * item with a repeated name replaces the earlier one in lookups. getInstance lazily loads a shared
 * template from the styleTemplate.xml resource.
 */
package org.jallerex.richDoc.style;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.jallerex.utils.lang.ClassUtils;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.jallerex.utils.xml.IElementHandler;
import org.jallerex.utils.xml.RecursiveDescentSaxHandler;
import org.jallerex.utils.xml.XmlWriter;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;

public class StyleTemplate {
	
	private Hashtable<String,StyleTemplateItem> itemIndex = new Hashtable<String,StyleTemplateItem>();
	
	private Hashtable<String,StyleTemplateGroup> groupIndex = new Hashtable<String,StyleTemplateGroup>();

	private StyleTemplateGroup root;
	
	/**
	 * Inside this class the simple name Exception means this wrapper, so the throws clauses and
	 * the catch in getInstance refer to it, not to java.lang.Exception.
	 */
	public class Exception extends java.lang.Exception {
		public Exception(Throwable inner) {
			super(inner);
		}
	}
	
	public static StyleTemplate read(InputStream stream) throws Exception {
		StyleTemplate template = new StyleTemplate();
		template.readImpl(stream);
		return template;
	}
	
	public void write(String fileName) throws IOException {
        XmlWriter writer = null;
        try {
            writer = new XmlWriter(new PrintWriter(new OutputStreamWriter(new FileOutputStream(fileName), StringUtils.UTF8)));
            writer.writeStartElement("styleTemplate");
            root.write(writer);
            writer.writeEndElement("styleTemplate");
        	
        } finally {
            if (writer != null) {
        		writer.close();
        	}
        }
	}

	private void writeEnum(XmlWriter writer, Class<Enum> enm) {
        writer.writeElement("enum", "class", enm.getName());
	}

	private class Handler extends ElementHandlerAdapter {
		private StyleTemplateGroup group;
		
		
		public Handler(StyleTemplateGroup group) {
			this.group = group;
		}

		public IElementHandler startChildElement(String tagName, Attributes attributes) {
			if ("group".equals(tagName)) {
				StyleTemplateGroup subGroup = new StyleTemplateGroup(group, attributes.getValue("name"));
				groupIndex.put(subGroup.getName(), subGroup);
				group.addChild(subGroup);
				return new Handler(subGroup);
			} else if ("item".equals(tagName)) {
				// The item is inheritable unless the attribute is exactly "false"; an unknown type
				// name makes parseType throw, and any default text is parsed with the item's type.
				StyleTemplateItem item = new StyleTemplateItem(group, attributes.getValue("name"), StyleTemplateItem.parseType(attributes.getValue("type")), !"false".equals(attributes.getValue("inheritable")),
						attributes.getValue("variant"), attributes.getValue("default"));
				itemIndex.put(item.getName(), item);
				group.addChild(item);
				return NOP;
			} else {
				throw unexpectedTag(tagName);
			}
		}
	}
	
	private void readImpl(InputStream stream) throws Exception {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// external entities are never resolved
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = factory.newSAXParser();
			// A holder group with no parent and no name collects the children of the styleTemplate
			// element.
			final StyleTemplateGroup group = new StyleTemplateGroup(null, null);
			
			parser.parse(new InputSource(new InputStreamReader(stream, StringUtils.UTF8)), new RecursiveDescentSaxHandler(new ElementHandlerAdapter() {
				public IElementHandler startChildElement(String tagName, Attributes attributes) {
					if ("styleTemplate".equals(tagName)) {
						return new Handler(group);
					} else {
						throw unexpectedTag(tagName);
					}
				}
			}));
			// Only the first child of styleTemplate becomes the root. If it is not a group, the
			// cast fails, and if there are no children, the removal fails; either error is wrapped
			// by the catch below.
			root = (StyleTemplateGroup) group.removeChild(0);
		} catch (Throwable e) {
			throw new Exception(e);
		}
	}
	
	public static void main(String[] args) {
		// Writes the loaded template to .styleTemplateOut.xml in the source folder matching this
		// class's package path.
		String fileNameOut = "src/"+ClassUtils.getLocalClassPath(StyleTemplate.class)+"/.styleTemplateOut.xml";
		StyleTemplate template;
		try {
			template = getInstance();
			template.write(fileNameOut);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	private static StyleTemplate instance;
	/**
	 * On a load failure the stack trace is printed and null is returned, and the next call tries
	 * to load again.
	 */
	public static StyleTemplate getInstance() {
		if (instance == null) {
			InputStream stream = null;
			try {
				stream = ResourceManager.getInputStream("styleTemplate.xml", StyleTemplate.class);
				instance = StyleTemplate.read(stream);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException e) {
						// ignored
					}
				}
			}
		}
		return instance;
	}
	
	public StyleTemplateItem getItem(String name) {
		return itemIndex.get(name);
	}
	
	public StyleTemplateGroup getGroup(String name) {
		return groupIndex.get(name);
	}
	
	public StyleTemplateGroup getRoot() {
		return root;
	}

	/**
	 * Returns true as soon as one of the named groups contains, at any depth, an item with this
	 * name. Unknown group names are skipped, and no group names gives false.
	 */
	public boolean hasProperty(String propertyName, String ... groups) {
		for(String g : groups) {
			StyleTemplateGroup group = getGroup(g);
			if (group != null && group.hasValue(propertyName)) {
				return true;
			}
		}
		return false;
	}
}
