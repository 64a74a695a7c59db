/*
 * Maps MIME type names to file extensions and back, loaded from the mimeTypes.xml resource beside
 * this class. getInstance parses the XML once and holds the result behind a soft reference. The
 * tables may therefore be dropped under memory pressure and rebuilt on a later call. XmlHandler
 * accepts only a mimeTypes root with type children, and each type adds its name and extension to
 * both tables.
 */
package org.jallerex.utils.inet;

import java.lang.ref.SoftReference;
import java.util.Hashtable;

import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.jallerex.utils.xml.IElementHandler;
import org.jallerex.utils.xml.RecursiveDescentSaxHandler;
import org.xml.sax.Attributes;

public class MimeTypes {

    private static SoftReference<MimeTypes> instanceRef;
    
    /**
     * Synchronized so that concurrent first calls cannot parse twice and replace each other's
     * instance.
     */
    public static synchronized MimeTypes getInstance() {
        // The local keeps a strong reference, so the instance cannot be collected between the
        // check and the return.
        MimeTypes instance = null;
        if (instanceRef != null) {
            instance = instanceRef.get();
        }
        if (instance ==  null) {
            instance = new MimeTypes();
            RecursiveDescentSaxHandler.parse(ResourceManager.getInputStream(
                "mimeTypes.xml", MimeTypes.class), instance.new XmlHandler());
            instanceRef = new SoftReference<MimeTypes>(instance);
        }
        return instance;
    }
    
    private class XmlHandler extends ElementHandlerAdapter {

        @Override
        public IElementHandler startChildElement(String tagName, Attributes attributes) {
            if ("mimeTypes".equals(tagName)) {
                return new ElementHandlerAdapter() {
                    @Override
                    public IElementHandler startChildElement(String tagName, Attributes attributes) {
                        if ("type".equals(tagName)) {
                            addType(attributes.getValue("name"), attributes.getValue("extension"));
                            return NOP;
                        }
                        throw unexpectedTag(tagName);
                    }
                };
            }
            // Any root other than mimeTypes, or any child other than type, is rejected through
            // unexpectedTag.
            throw unexpectedTag(tagName);
        }
    }
    
    private Hashtable<String, String>
        nameToExtension = new Hashtable<String, String>(),
        extensionToName = new Hashtable<String, String>();
    
    /**
     * A repeated name or extension replaces the earlier entry in that table. Hashtable rejects
     * null keys and values, so each type needs both attributes.
     */
    private void addType(String name, String extension) {
        nameToExtension.put(name, extension);
        extensionToName.put(extension, name);
    }
    
    /**
     * A null or unknown extension falls back to application/octet-stream, the generic binary type.
     */
    public String getNameByExtension(String extension) {
        if (extension == null) {
            return "application/octet-stream";
        }
        String name = extensionToName.get(extension);
        if (name == null) {
            return "application/octet-stream";
        }
        return name;
    }

    /**
     * Unlike the reverse lookup, this returns null for an unknown name, and Hashtable throws on a
     * null name.
     */
    public String getExtensionByName(String name) {
        return nameToExtension.get(name);
    }
}
