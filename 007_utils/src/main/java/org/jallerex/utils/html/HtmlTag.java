/*
 * Represents one parsed start, end or self-closed tag, with its name lowercased and its attributes
 * held in a table keyed by attribute name. The constructor feeds the given list through
 * addAttribute, so a later attribute with the same key replaces an earlier one. The lookups
 * lowercase the name they are asked for before searching. removeAttribute, setAttribute(String,
 * String) and setEmpty change a clone and return it, leaving this tag as it was, while
 * addAttribute and setAttribute(String, long) change this tag in place.
 */
package org.jallerex.utils.html;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.StringNC;

/**
 * A HTML tag.
 */
public class HtmlTag extends HtmlToken implements Cloneable {
    private String tagName;
    private boolean ending = false;
    /** Terminated by "/". */
    private boolean empty;

    /**
     * Keys come from HtmlAttribute.getKey in addAttribute, or from a lowercased name in the
     * setters. A Hashtable keeps no insertion order, so toString may print the attributes in a
     * different order than the source had them.
     */
    private Hashtable<String, HtmlAttribute> attributes = 
                    new Hashtable<String, HtmlAttribute>();
    private static HashSet<String> INLINE_TAGS = 
        CollectionUtils.constructHashSet(new String[] {
                "a", "img","i","b","u","sub","sup", "var"});
    private static HashSet<String> SINGULAR_TAGS = 
        CollectionUtils.constructHashSet(new String[] {"br", "hr"});
    
    public HtmlTag(long position, String tagName, boolean ending, 
            boolean empty, ArrayList<HtmlAttribute> attributes) {
        super(position);
        this.tagName = tagName.toLowerCase();
        this.ending = ending;
        this.empty = empty;
        for(HtmlAttribute attribute : attributes) {
            addAttribute(attribute);
        }
    }
    /** @return True if the tag is terminated by "/". */
    public boolean isEmpty() { return empty; }
    /** @return True if the tag has form "</name>". */
    public boolean isEnding() { return ending; }
    public String getTagName() { return tagName; }
    public boolean hasAttribute(String parameter) {
        // Because the query is lowercased, only entries whose stored key is also lower case can be
        // found.
        return attributes.containsKey(parameter.toLowerCase());
    }

    /** @return A set of attributes of the tag. */
    public Set<String> attributes() { return attributes.keySet(); }

    public HtmlAttribute getAttribute(String parameter) {
        HtmlAttribute attr = attributes.get(parameter.toLowerCase());
        return attr;
    }

    /**
     * Returns null both when the attribute is absent and when it was written without a value, such
     * as a bare "checked".
     */
    public String getValue(String parameter) {
        HtmlAttribute attr = getAttribute(parameter);
        if (attr != null){
            HtmlAttributeValue value=attr.getValue();
            if (value != null)
                return value.getValue();
        }
        return null;
    }

    /** @return Value of attribute in lower case. */
    public String getValueL(String parameter) {
        String value = getValue(parameter);
        return value != null ? value.toLowerCase() : value;
    }

    /** 
     * @return True for inline tags:
     * A, IMG, I, B, U, SUB, SUP, VAR
     */ 
    public boolean isInline() {
        return INLINE_TAGS.contains(tagName);
    }

    public void addAttribute(HtmlAttribute attribute) {
        attributes.put(attribute.getKey(), attribute);
    }

    public void setAttribute(String name, long kp) {
        String key = name.toLowerCase();
        attributes.put(key, new HtmlAttribute(key, kp));
    }
    
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append('<');
        if (ending) buffer.append('/');
        buffer.append(tagName);
        for(HtmlAttribute attr : attributes.values()) {
            buffer.append(' ').append(attr); 
        }
        if (empty) buffer.append(" /");
        buffer.append('>');
        return buffer.toString();
    }

    /** @return URL of link which the tag points to. */
    public String getFollowUp() {
        // Only start tags named a, frame or img, and meta refresh tags, yield a link; every other
        // tag gives null.
        if (isEnding()) return null;
        if ("a".equals(tagName)) {
            return getValue("href");
        } else if ("frame".equals(tagName) || "img".equals(tagName)) {
            return getValue("src");
        } else if ("meta".equals(tagName) 
                && new StringNC("refresh").equals(getValue("http-equiv"))){
            String content = getValue("content");
            if (content != null) {
                // For content "5; url=next.html" the first '=' is the one after "url", and
                // "next.html" is returned; content without any '=' gives null.
                int x = content.indexOf("=");
                if (x != -1) {
                    return content.substring(x+1);
                }
            }
        }
        return null;
    }

    /** @return End HTML tag corresponding to this tag. */
    public String getEndTag() {
        return "</" + tagName + ">";
    }

    /** Heading such as H1,...,H9 */
    public boolean isHeading() {
        // Accepts any two-character name made of 'h' and a digit, so "h0" qualifies as well as
        // "h1".
        return tagName != null && tagName.length() == 2
            && tagName.toLowerCase().charAt(0) == 'h'
            && Character.isDigit(tagName.charAt(1));
    }
    
    public HtmlTag removeAttribute(String name) {
        HtmlTag clone = clone();
        // The clone has its own table but shares the HtmlAttribute objects, so removing the key
        // does not touch this tag's attributes.
        clone.attributes.remove(name.toLowerCase());
        return clone;
    }
    
    public HtmlTag setAttribute(String name, String value) {
        HtmlTag clone = clone();
        clone.attributes.put(name.toLowerCase(), 
                new HtmlAttribute(name.toLowerCase(), 0, new HtmlAttributeValue(value, 0)));
        return clone;
    }

    @Override
    public HtmlTag clone() {
        try {
            HtmlTag clone = (HtmlTag) super.clone();
            // Object.clone copies fields shallowly, so without cloning the table here the copy and
            // the original would share and change one table.
            clone.attributes = (Hashtable<String, HtmlAttribute>) attributes.clone();
            return clone;
        } catch (CloneNotSupportedException e) {
            // This cannot be reached because the class implements Cloneable.
            throw new InternalError();
        }
    }
    
    public HtmlTag setEmpty(boolean empty) {
        HtmlTag clone = clone();
        clone.empty = empty;
        return clone;
    }
    
}
