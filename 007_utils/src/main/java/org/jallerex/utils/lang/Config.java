/*
 * Loads an XML configuration into a flat table of string values and answers lookups on it. A SAX
 * handler keeps a stack of the open element names, and each property element is stored under those
 * names joined by dots plus its name attribute, so property x inside <a><b> becomes key "a.b.x".
 * Values first pass through interpretValue, which expands $MAIN to the configuration directory and
 * other $NAME tokens from the environment. Each constructor records itself as the static instance
 * before loading, so the static accessors see the most recently constructed Config.
 */
package org.jallerex.utils.lang;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Stack;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.jallerex.utils.logging.LoggerUtils;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class Config
{
    private static final File FILE_NAME = new File("config.xml");
    /**
     * Maps each dotted key to a String when it appeared once, or to an ArrayList<String> once it
     * repeats; loads add to it and never clear it, so a second load appends to keys from the
     * first.
     */
    protected Hashtable<String, Object> table = new Hashtable<>();
    /**
     * Set at the start of every load and read by interpretValue and absolutizePath.
     */
    private File mainDir;
    /**
     * Assigned before loading, so it points at the new object even when that load throws.
     */
    private static Config instance;

    public Config() throws ConfigException { instance = this; load(FILE_NAME); }

    public Config(File file) throws ConfigException { instance = this; load(file); }

    public Config(InputStream stream, File mainDir) throws ConfigException { instance = this; load(stream, mainDir); }

    protected static Config _getInstance() { return instance; }

    /**
     * Returns an empty array for an unknown key, one element for a single value, and every repeat
     * in document order otherwise.
     */
    public String[] getValues(String key)
    {
        Object value = table.get(key);
        if(value == null)
            return new String[0];
        if(value instanceof String)
            return new String[] { (String) value };
        return ((ArrayList<String>) value).toArray(new String[0]);
    }

    /**
     * Keeps the expanded path if it looks absolute: a leading slash or backslash, or a colon at
     * index 1 with more than two characters, as in "C:\x". Anything else gets mainDir prefixed, so
     * "data/x" with mainDir /opt/app gives "/opt/app/data/x".
     */
    protected String absolutizePath(String path)
    {
        if(path == null) return null;
        String expanded = StringUtils.simpleReplace(path, "$MAIN", mainDir.toString());
        if(expanded.startsWith("/") || expanded.startsWith("\\") || (expanded.length() > 2 && expanded.charAt(1) == ':'))
            return expanded;
        fine(path + " expanded to " + expanded);
        return mainDir + "/" + expanded;
    }

    /**
     * Reads the mainDir of the last constructed Config and throws NullPointerException if none
     * exists.
     */
    public static File getMainDirectory() { return instance.mainDir; }

    private class Handler extends DefaultHandler
    {
        /**
         * Names of the open non-property elements, root included, joined to form key prefixes.
         */
        private Stack<String> stack = new Stack<>();

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
        {
            if(qName.equals("property"))
            {
                String name = attributes.getValue("name");
                // The value attribute must be present, since interpretValue throws
                // NullPointerException on null.
                String value = interpretValue(attributes.getValue("value"));
                String fullName = StringUtils.join(stack, ".") + "." + name;
                // The existing value decides the shape: absent stores the string, a String is
                // promoted to a two-element list, and a list is appended to.
                Object oldValue = table.get(fullName);
                if(oldValue == null)
                    table.put(fullName, value);
                else if(oldValue instanceof String)
                {
                    ArrayList<String> list = new ArrayList<String>();
                    list.add((String) oldValue);
                    list.add(value);
                    table.put(fullName, list);
                }
                else
                {
                    ArrayList<String> list = (ArrayList<String>) oldValue;
                    list.add(value);
                }
            }
            else
                stack.push(qName);
        }

        @Override
        public void endElement(String uri, String localName, String qName)
        {
            // Property elements were never pushed, so only the other elements pop, keeping the
            // stack balanced with startElement.
            if(!qName.equals("property"))
                stack.pop();
        }
    }

    /**
     * Replaces each '$' plus a run of letters, digits or underscores with mainDir for MAIN or with
     * the environment variable; unknown names and a '$' without a name stay as written. Example:
     * "$HOME/x" with HOME=/h finds x=0, reads HOME up to y=5 and builds "/h/x".
     */
    public String interpretValue(String value)
    {
        for(int x = 0; (x = value.indexOf("$", x)) != -1;)
        {
            if(x == value.length() - 1)
                break;
            int y;
            // After ++x, x is the first name character and y stops at the first non-name
            // character.
            for(y = ++x; y < value.length() && isTokenChar(value.charAt(y)); ++y) ;
            if(y == x) continue;
            String varName = value.substring(x, y);
            String varValue = varName.equals("MAIN") ? mainDir.getPath() : System.getenv(varName);
            if(varValue != null)
            {
                value = value.substring(0, x - 1) + varValue + value.substring(y);
                // Moves x to the end of the inserted text so substituted values are not scanned
                // again; in the example x becomes 1+2-1=2.
                x += varValue.length() - 1;
            }
        }
        return value;
    }

    private boolean isTokenChar(char c) { return Character.isLetterOrDigit(c) || c == '_'; }

    /**
     * Uses the file's absolute parent directory as mainDir, so $MAIN and relative paths resolve
     * beside the file.
     */
    public void load(File file) throws ConfigException
    {
        FileInputStream stream = null;
        try
        {
            stream = new FileInputStream(file);
            load(stream, file.getAbsoluteFile().getParentFile());
        }
        catch (IOException e)
        {
            throw new ConfigException("error during parsing configuration file", e);
        }
        finally
        {
            if(stream != null)
            {
                try
                {
                    stream.close();
                }
                catch (IOException e)
                {
                    // A close failure is printed rather than thrown, so it does not replace the
                    // load result.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Leaves the stream open for the caller; any parse or handler failure becomes a
     * ConfigException.
     */
    public void load(InputStream stream, File mainDir) throws ConfigException
    {
        try
        {
            // Must come before parsing because the handler's value expansion reads mainDir.
            this.mainDir = mainDir;

            try
            {
                SAXParserFactory saxPF = SAXParserFactory.newInstance();
                // external entities are not resolved
                saxPF.setFeature("http://xml.org/sax/features/external-general-entities", false);
                saxPF.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                SAXParser saxP = saxPF.newSAXParser();
                // Parse failures and handler errors reach the caller as a ConfigException.
                saxP.parse(new InputSource(stream), new Handler());
            }
            catch(Exception ex)  { throw ex; }

            fine("loaded configuration file, mainDir is " + mainDir);
        }
        catch (Exception e)
        {
            throw new ConfigException("error during parsing configuration file", e);
        }
    }

    /**
     * Logs under the runtime class, so subclasses log under their own names.
     */
    protected void fine(String msg)
    {
        LoggerUtils.fine(getClass(), msg);
    }
}
