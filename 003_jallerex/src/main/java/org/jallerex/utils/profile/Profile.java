/*
 * Holds one named set of typed settings described by a ProfileTemplate and stores it as XML. A
 * lookup tries this profile's own map, then the force values, then a parent profile, then the
 * template default. String and File results are then expanded for ${name} variables and name(args)
 * function calls, and a result that changes comes back as a Formula holding both raw and expanded
 * text. load and save handle only the own map, and the modified flag records edits since the last
 * load or save.
 */
package org.jallerex.utils.profile;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.lang.ClassUtils;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.PathUtils;
import org.jallerex.utils.lang.PublicCloneable;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.swing.cellEditors.Formula;
import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.jallerex.utils.xml.IElementHandler;
import org.jallerex.utils.xml.RecursiveDescentSaxHandler;
import org.jallerex.utils.xml.XmlWriter;
import org.xml.sax.Attributes;

public class Profile implements PublicCloneable
{
    private String name;
    private Profile parent;
    private ProfileTemplate template;
    /**
     * Checked after own values but before the parent and the defaults, so these values override
     * inherited ones without being saved.
     */
    private ProfileDefaultValues forceValues;
    /**
     * Own values in insertion order; only these are saved, copied by putAll(Profile) and exposed
     * by entrySet.
     */
    private LinkedHashMap<String, Object> profile = new LinkedHashMap<String, Object>();
    private boolean modified;
    
    public Profile(ProfileTemplate template, String name)
    {
        this.template = template;
        this.name = name;
    }

	public boolean hasValue(String name)
	{
		// This can be false while getValue is non-null, because multiple fields fall back to an
		// empty array.
		return hasSelfValue(name) || forceValues != null && forceValues.get(name) != null || parent != null && parent.hasValue(name) || template.hasDefaultValue(name);
	}

	public boolean hasSelfValue(String name)
	{
		return profile.containsKey(name);
	}
	
	public void setForceValues(ProfileDefaultValues forceValues) 
	{
		this.forceValues = forceValues;
	}
	
	/**
	 * Unwraps a Formula into its expanded text, made into a File when the template declares the
	 * field as File; other values are returned as getValue gives them.
	 */
	public Object getExpandedValue(String name)
	{
		Object value = getValue(name);
		if (value instanceof Formula) {
			ProfileField field = template.getField(name);
			Formula formula = (Formula) value;
			if (field.getType() == File.class) {
				return new File(formula.getExpandedValue());
			} 
			else {
				return formula.getExpandedValue();
			}
		}
		else {
			return value;
		}
	}
	
	/**
	 * The cast is unchecked, so a value of another type fails only where the caller uses it. def
	 * applies only when every source is empty, and so not to known multiple fields, which resolve
	 * to an empty array.
	 */
	public <T> T getValue(String name, T def)
	{
		T value = (T) getValue(name);
		if (value == null) {
			return def;
		}
		else {
			return value;
		}
	}
	
	/**
	 * Resolution stops at the first non-null source, so an own value hides the force values, the
	 * parent and the default.
	 */
	public Object getValue(String name)
    {
        ProfileField field = template.getField(name);
        Object value = profile.get(name);
        if (value == null && forceValues != null)
        {
        	value = forceValues.get(name);
        }
        if (value == null && parent != null)
        {
            value = parent.getValue(name);
        }
        if (value == null)
        {
            value = template.getDefaultValue(name);
        }
        // Only the text form is compared: for ${base}/out with base set to /tmp the result is
        // Formula("${base}/out", "/tmp/out"), while text with no constructs is returned as it is.
        if (value instanceof String)
        {
            String expandedValue = processValue((String) value);
            if (! expandedValue.equals(value))
            {
            	return new Formula((String) value, expandedValue);
            }
        }
        else if (value instanceof File)
        {
            String expandedValue = processValue(value.toString());
            if (! expandedValue.equals(value.toString()))
            {
            	return new Formula(value.toString(), expandedValue);
            }
        }
        // A multiple field with no value in any source gives a new zero-length array of the field
        // type, so callers can take its length without a null check.
        if (value == null && field != null && field.isMultiple())
        {
        	return Array.newInstance(field.getType(), 0);
        }
        return value;
    }
    
    private static abstract class Tfm implements CollectionUtils.Transformer<String, String> {}
    
    /**
     * Named text functions used in values as name(args); each receives the raw text between the
     * parentheses.
     */
    private static Hashtable<String, Tfm> functions =
    	new Hashtable<String, Tfm>();
    
    static {
    	
        functions.put("fileTitle", new Tfm() {
        	public String transform(String value) { 
        		return PathUtils.getShortName(value, false); 
        	}
        });
        
        functions.put("shortName", new Tfm() {
        	public String transform(String value) { 
        		return PathUtils.getShortName(value, true); 
        	}
        });
        
        // chExt takes path,extension; for a.txt,xml it returns PathUtils.changeExtension("a.txt",
        // "xml"), and any other token count gives an empty string.
        functions.put("chExt", new Tfm() {
        	public String transform(String value) {
        		String[] tokens = value.split(",");
        		if (tokens.length != 2) {
        			return "";
        		}
        		return PathUtils.changeExtension(tokens[0], tokens[1]);
        	}
        });
        
        functions.put("dir", new Tfm() {
        	public String transform(String value) {
        		String dir = PathUtils.getDir(value);
        		return dir != null ? dir : "."; // a bare name lies in the working directory
        	}
        });

        // if takes condition,then,else and picks then when the condition is non-empty and not
        // false. split drops trailing empty tokens, so x,yes, has two tokens and gives an empty
        // string, while ,yes,no gives no.
        functions.put("if", new Tfm() {
        	public String transform(String value) { 
        		String[] tokens = value.split(",");
        		if (tokens.length != 3) {
        			return "";
        		}
        		return tokens[0].length() > 0 && ! tokens[0].equals("false") ? tokens[1] : tokens[2];
        	}
        });
        
        // oneOf returns the first non-empty token, so ,b gives b; with none it returns null, which
        // processValue turns into an empty string.
        functions.put("oneOf", new Tfm() {
        	public String transform(String value)
        	{
        		String[] tokens = value.split(",");
				for (String token: tokens)
        		{
        			if (token.length() > 0)
        			{
        				return token;
        			}
        		}
        		return null;
        	}
        });
    }

    /**
     * Scans from the end toward the start, so the rightmost and innermost construct is replaced
     * first. After a replacement the scan goes on leftward from the end of the inserted text, so
     * that text is scanned as well. For dir(${f}) with f set to /a/b.txt, the variable is replaced
     * first, giving dir(/a/b.txt), and then dir is applied.
     */
    protected String processValue(String value)
    {
        int x = value.length();
        String[] construct = new String[1];
        while ((x = findConstruct(value, x, construct)) != -1)
        {
            if (StringUtils.follows(value, x, "${"))
            {
                Object argValue = getValue(construct[0]);
                if (argValue == null)
                {
                    argValue = "";
                }
                // Cuts out ${, the name and }, which is the name length plus three. The lookup
                // goes through getValue, so the variable gets the whole chain and its own
                // expansion.
                value = value.substring(0, x) + argValue + value.substring(x + construct[0].length() + 3);
                x += argValue.toString().length();
            }
            else
            {
                // The argument runs to the first ) after the name; nested calls still work because
                // the inner call, lying further right, has already been replaced.
                int e = value.indexOf(")", x);
                String arg = value.substring(x + construct[0].length() + 1, e);
                if (arg != null)
                {
                    arg = functions.get(construct[0]).transform(arg);
                }
                if (arg == null)
                {
                    arg = "";
                }
                value = value.substring(0, x) + arg + value.substring(e + 1);
                x += arg.toString().length();
            }
        }
        return value;
    }
    
    /**
     * Returns the highest index at or below x where a function call or ${ variable starts and puts
     * its name in construct[0], or returns -1 when there is none; at each index, functions are
     * checked before variables.
     */
    private int findConstruct(String value, int x, String construct[])
    {
        for (; x >= 0; x--)
        {
            construct[0] = getFunction(value, x);
            if (construct[0] != null)
            {
                return x;
            }
            construct[0] = getVariable(value, x);
            if (construct[0] != null)
            {
                return x;
            }
        }
        return -1;
    }

    private String getFunction(String value, int x)
    {
        for (String function: functions.keySet())
        {
            // A call needs the name, an opening parenthesis and a ) somewhere at or after x.
            if (StringUtils.follows(value, x, function + "(") && value.indexOf(")", x) != -1)
            {
                return function;
            }
        }
        return null;
    }

    private String getVariable(String value, int x)
    {
        if (StringUtils.follows(value, x, "${"))
        {
            // Without a closing brace, the ${ stays as literal text.
            int e = value.indexOf("}", x); 
            if (e != -1)
            {
                return value.substring(x + 2, e);   
            }
        }
        return null;
    }

    /**
     * Changes an element in place in the array that getValue resolves, wherever that array comes
     * from; no own entry is added, and the index must lie within the array.
     */
    public void setValue(String name, int index, Object value)
    {
        Object array = getValue(name);
        Array.set(array, index, value);
        modified = true;
    }
    
    public void removeValue(String name, int index)
    {
        // The shortened array from ArrayUtils.deleteValue is stored as an own value, so removing
        // from an inherited or default list creates an own list.
        Object array = getValue(name);
        profile.put(name, ArrayUtils.deleteValue(array, index));
        modified = true;
    }

    public void setValue(String name, Object value)
    {
    	// Removing the key makes lookups fall through to the force values, the parent and the
    	// default again.
    	if (value == null) 
    	{
    		profile.remove(name);
    	}
    	else 
    	{
    		profile.put(name, value);
    	}
        modified = true;
    }
    
    public String getName()
    {
        return name;
    }
    
    public static String getProfileDir()
    {
        return IOUtils.getUserHome() + "/jallerex/profiles";
    }
    
    public static Profile load(ProfileTemplate template, String name)
        throws IOException
    {
        Profile profile = new Profile(template, name);
        File fileName = getProfileFileName(template, name);
        // A missing file gives a profile with no own values.
        if (fileName.isFile())
        {
            RecursiveDescentSaxHandler.parse(fileName, profile.new Handler());
        }
        // Parsing calls setValue, which sets modified, so the flag is reset for a freshly loaded
        // profile.
        profile.modified= false;
        return profile;
    }
    
    /**
     * Expects a profile root element holding field elements. A single-valued field reads its value
     * attribute, and a multiple field collects nested value elements into an array that is set
     * when the field ends. Fields the template does not know are skipped along with their
     * children, and any other tag raises unexpectedTag.
     */
    private class Handler extends ElementHandlerAdapter
    {

        @Override
        public IElementHandler startChildElement(String tagName, Attributes attributes)
        {
            if ("profile".equals(tagName))
            {
                return new ElementHandlerAdapter()
                    {
                        @Override
                        public IElementHandler startChildElement(String tagName, Attributes attributes)
                        {
                            if ("field".equals(tagName))
                            {
                                final String name = attributes.getValue("name");
                                final ProfileField field = template.getField(name);
                                if (field != null && ! field.isMultiple())
                                {
                                    setValue(name, field.valueFromString(attributes.getValue("value")));
                                    return NOP;
                                }
                                else
                                {
                                    // value is null for unknown fields, which makes the handler
                                    // below ignore their contents; a known multiple field with no
                                    // value elements ends up as an empty array.
                                    final Object value[] = field != null ? new Object[] {Array.newInstance(field.getType(), 0)} : null;
                                    return new ElementHandlerAdapter()
                                        {
                                            @Override
                                            public IElementHandler startChildElement(String tagName, Attributes attributes)
                                            {
                                                if ("value".equals(tagName))
                                                {
                                                    if (value != null)
                                                    {
                                                        value[0] = ArrayUtils.addValue(value[0], field.valueFromString(attributes.getValue("value")));
                                                    }
                                                    return NOP;
                                                }
                                                else
                                                {
                                                    throw unexpectedTag(tagName);
                                                }
                                            }
                                            
                                            @Override
                                            public void endElement(String tagName)
                                            {
                                                if (value != null)
                                                {
                                                    setValue(name, value[0]);
                                                }
                                            }
                                        };
                                }
                            }
                            else
                            {
                                 throw unexpectedTag(tagName);
                            }
                        }
                    };
            }
            else
            {
                throw unexpectedTag(tagName);
            }
        }
        
    }

    /**
     * Only the profile's own keys are written; inherited and default values are not. modified is
     * cleared once the file has been written.
     */
    public void save() throws IOException
    {
        XmlWriter writer = null;
        template.register(this);
        try
        {
            File fileName = getProfileFileName(template, name);
            fileName.getParentFile().mkdirs();
            writer = new XmlWriter(new PrintWriter(new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(fileName)), StringUtils.UTF8)));
            writer.writeStartElement("profile");
            for (String key: profile.keySet()) 
            {
                ProfileField field = template.getField(key);
                writer.writeStartElement("field", "name", key);
                if (field.isMultiple())
                {
                    // getValue returns the own entry here, because the key comes from the own map
                    // and own values come first.
                    Object value = getValue(key);
                    int length = Array.getLength(value);
                    for (int i = 0; i < length; i++)
                    {
                        writer.writeElement("value", "value", field.valueOf(ArrayUtils.getArrayValue(value, i)));
                    }
                }
                else
                {
                	writer.writeAttributeString("value", getValueAsString(key));
                }
                writer.writeEndElement("field");
            }
            writer.writeEndElement("profile");
            modified = false;
        }
        finally
        {
            // Closing in finally releases the file even when writing fails; modified then stays as
            // it was.
            if (writer != null)
            {
                writer.close();
            }
        }
    }

	/**
	 * Gives the resolved value in the field's text form, or null when no source has a value.
	 */
	public String getValueAsString(String key) {
		Object value = getValue(key);
		return template.getField(key).valueOf(value);
	}
    
    public static File getProfileFileName(ProfileTemplate template, String name)
    {
        // For example, template "t" and name "p" give <home>/jallerex/profiles/t/p.profile.xml.
        return new File(getProfileDir() + "/" + template.getName() + "/" + name + ".profile.xml");
    }

    /**
     * Returns whether the flag actually changed, so setModified(true) on an already modified
     * profile returns false.
     */
    public boolean setModified(boolean modified)
    {
        if (this.modified == modified)
        {
            return false;
        }
        this.modified = modified;
        return true;
    }

    public boolean isModified()
    {
        return modified;
    }

    /**
     * Returns the first required field, in getAllFields order, whose resolved value is null, or
     * null when all are filled.
     */
    public ProfileField check() 
    {
        for (ProfileField field: template.getAllFields())
        {
            if (field.isRequired() && getValue(field.getName()) == null)
            {
                return field;
            }
        }
        return null;
    }

	/**
	 * Keys are applied one by one, so an unknown key throws IllegalArgumentException after the
	 * keys visited before it have been set, and Hashtable order is unspecified.
	 */
	public void putAll(Hashtable<String, String> values)
	{
		for (String key: values.keySet())
		{
			ProfileField field = template.getField(key);
			if (field == null) {
				throw new IllegalArgumentException("invalid field " + key + " for " + template.getName());
			}
			setValue(key,field.valueFromString(values.get(key)));
		}
	}
	
	/**
	 * Copies only the other profile's own raw values, not inherited or default ones, and stores
	 * the same objects without copying them.
	 */
	public void putAll(Profile profile) 
	{
		for (String key: profile.profile.keySet())
		{
			ProfileField field = template.getField(key);
			if (field == null) {
				throw new IllegalArgumentException("invalid field " + key + " for " + template.getName());
			}
			setValue(key, profile.profile.get(key));
		}
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("template: " + template.getShortName() + "\n");
		for (String key: profile.keySet()) 
		{
			b.append(" " + key + "=[" + ClassUtils.getShortClassName(template.getField(key).getType()) + "] " + getValueAsString(key));  
		}
		return b.toString();
	}

	public Set<Map.Entry<String,Object>> entrySet() {
		return profile.entrySet();
	}

	@Override
	@SuppressWarnings("unchecked")
	public Profile clone() 
	{
		try
		{
			// super.clone shares the name, template, parent and force values with the original;
			// only the own map is replaced, by the result of CollectionUtils.deepClone.
			Profile clone = (Profile) super.clone();
			clone.profile = CollectionUtils.deepClone(profile);
			return clone;
		}
		catch (CloneNotSupportedException e)
		{
			throw new InternalError();
		}
	}

}
