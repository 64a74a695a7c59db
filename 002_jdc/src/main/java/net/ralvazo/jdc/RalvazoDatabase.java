/*
 * Caches descriptions of problem (.prb) and submodel files. Each description is built by asking
 * JdcInterface for an XML report and parsing it with nested SAX element handlers. getProblemInfo
 * and getSubmodelInfo rebuild an entry only when it is absent or when its stored timestamp differs
 * from the file's lastModified value, so edits on disk are picked up on the next call. Parsing
 * passes from ProblemInfo's handler into SystemInfo's handler and, for each module, into Module's
 * handler. Module's handler calls back into getSubmodelInfo for the module's submodel file, which
 * it locates through RalvazoFileDatabase. The shared instance is held through a SoftReference, so
 * the garbage collector may drop it together with every cached entry.
 */
package net.ralvazo.jdc;

import java.io.File;
import java.io.StringReader;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;

import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.lang.IntRange;
import org.jallerex.utils.lang.PathUtils;
import org.jallerex.utils.lang.StringNC;
import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.jallerex.utils.xml.IElementHandler;
import org.jallerex.utils.xml.RecursiveDescentSaxHandler;
import org.xml.sax.Attributes;

/**
 * This class contains information about dynamic systems.
 * 
 * TODO: Make it thread safe!
 */
public class RalvazoDatabase
{
    /**
     * This interface guarantees a unified behaviour of symbol
     * database item.
     */
    public static interface RalvazoSymbols
    {
        /**
         * Returns symbols last modification timestamp.
         */
        public long getTimestamp();
    }
    
    /**
     * Dispatches on the extension. A .prb file yields the SystemInfo nested in its ProblemInfo,
     * which is null if no problem element was parsed; any other file is read as a submodel.
     */
    public SystemInfo getFileSystemInfo(File file)
    {
        if (isProblemFile(file))
            return getProblemInfo(file).getSystemInfo();
        else
            return getSubmodelInfo(file);
    }
    
    public static boolean isProblemFile(File file)
    {
        // The comparison ignores case, so both "a.PRB" and "a.prb" count; a null extension gives
        // false.
        return "prb".equalsIgnoreCase(PathUtils.getExtension(file));
    }
    
    /**
     * Caches keyed by File. An entry stays until flush removes it or a timestamp mismatch replaces
     * it.
     */
    private Hashtable<File, ProblemInfo> problemInfos = new Hashtable<File, ProblemInfo>();
    private Hashtable<File, SystemInfo> systemInfos = new Hashtable<File, SystemInfo>();
    
    /**
     * This class contains information about submodels.
     */
    public static class SystemInfo implements RalvazoSymbols
    {
        /**
         * Maps entity name to comment and is filled by addEntity; Hashtable throws
         * NullPointerException if the name or the comment attribute is missing.
         */
        private Hashtable<String, String> entities = new Hashtable<String, String>();
        private String systemDescription;
        private String modelDescription;
        private String resultDescription;
        /**
         * Set from the formalNodes element and null until that element is read;
         * formalParametersLocation works the same way for formalParameters.
         */
        private IntRange formalNodesLocation;
        private IntRange formalParametersLocation;
        /**
         * These ordered maps keep the XML's declaration order; a repeated name replaces the
         * earlier value but keeps its original position.
         */
        private LinkedHashMap<StringNC, Secondary> systemParameters = new LinkedHashMap<StringNC, Secondary>();
        private LinkedHashMap<StringNC, NamedSymbol> formalEntities = new LinkedHashMap<StringNC, NamedSymbol>();
        private LinkedHashMap<StringNC, Module> modules = new LinkedHashMap<StringNC, Module>();
        /**
         * A list rather than a map because module parameter elements refer to formal parameters by
         * position through their index attribute.
         */
        private ArrayList<Secondary> formalParameters = new ArrayList<Secondary>();
        private String title;
        /**
         * The lastModified value of the file this info was parsed from; for a problem's system it
         * is the problem file's time.
         */
        private long timeStamp;
        
        public LinkedHashMap<StringNC, Secondary> getSystemParameters()
        {
            return systemParameters;
        }
        
        public LinkedHashMap<StringNC, NamedSymbol> getFormalEntities()
        {
            return formalEntities;
        }
        
        public IntRange getFormalNodesLocation()
        {
            return formalNodesLocation;
        }
        
        public ArrayList<Secondary> getFormalParameters()
        {
            return formalParameters;
        }
        
        /**
         * Linear search that ignores case and returns the first match or null; for example "r"
         * finds a parameter named "R".
         */
        public Secondary getFormalParameter(String name)
        {
            for (Secondary s : formalParameters)
                if (s.getName().compareToIgnoreCase(name) == 0)
                    return s;
            return null;
        }
        
        public LinkedHashMap<StringNC, Module> getModules()
        {
            return modules;
        }
        
        public IntRange getFormalParametersLocation()
        {
            return formalParametersLocation;
        }
        
        public String getSystemDescription()
        {
            return systemDescription;
        }
        
        public String getModelDescription()
        {
            return modelDescription;
        }
        
        public String getResultDescription()
        {
            return resultDescription;
        }
        
        public String getTitle()
        {
            return title;
        }
        
        /**
         * Comes from the modelDesc attribute of the system element, unlike modelDescription, which
         * holds the text of a modelDescription child element.
         */
        public String modelDesc;
        
        public String getModelDesc()
        {
            return modelDesc;
        }
        
        /**
         * Instances are created only by getSubmodelInfo and by ProblemInfo's handler, each
         * stamping them with the source file's time.
         */
        private SystemInfo(long timeStamp)
        {
            this.timeStamp = timeStamp;
        }
        
        /**
         * Collects the texts of error elements reported in the XML, in the order received.
         */
        private ArrayList<String> errors = new ArrayList<String>();
        
        /**
         * Reads the content of a system element into the enclosing SystemInfo. dir is the folder
         * of the parsed file and is passed to Module handlers so they can locate submodel files.
         */
        class XmlHandler extends ElementHandlerAdapter
        {
            private File dir;
            
            public XmlHandler(File dir)
            {
                this.dir = dir;
            }
            
            @Override
            public IElementHandler startChildElement(String tagName, Attributes attributes)
            {
                // Accepts only a system element here, storing its title and modelDesc attributes
                // and dispatching its children to the anonymous handler below; any other tag
                // throws.
                if ("system".equals(tagName))
                {
                    title = attributes.getValue("title");
                    modelDesc = attributes.getValue("modelDesc");
                    return new ElementHandlerAdapter()
                    {
                        @Override
                        public IElementHandler startChildElement(String tagName, Attributes attributes)
                        {
                            if ("entity".equals(tagName))
                            {
                                addEntity(attributes.getValue("name"), attributes.getValue("comment"));
                            }
                            else if ("formalEntity".equals(tagName))
                            {
                                // Keyed by a StringNC of the name, with the location parsed by
                                // IntRange.parseRange from the same attributes.
                                formalEntities.put(new StringNC(attributes.getValue("name")),
                                    new NamedSymbol(attributes.getValue("name"), attributes.getValue("comment"),
                                        IntRange.parseRange(attributes)));
                            }
                            else if ("module".equals(tagName))
                            {
                                Module module = new Module(attributes.getValue("name"),
                                                    attributes.getValue("comment"), 
                                                    IntRange.parseRange(attributes), 
                                                    attributes.getValue("submodel"));
                                // The module is put in the map before its children are read, so
                                // its parameters are filled in place.
                                modules.put(new StringNC(attributes.getValue("name")), module);
                                // Returning the module's own handler routes its parameter children
                                // into this module.
                                return module.new XmlHandler(dir);
                            }
                            else if ("systemParameter".equals(tagName))
                            {
                                systemParameters.put(new StringNC(attributes.getValue("name")), 
                                            new Secondary(attributes.getValue("name"), 
                                                          attributes.getValue("value"), 
                                                          IntRange.parseRange(attributes),
                                                          attributes.getValue("comment")));
                            }
                            else if ("formalParameter".equals(tagName))
                            {
                                // Appended in document order; this position is the index that
                                // parameter elements of modules using this system as their
                                // submodel refer to.
                                formalParameters.add(
                                        new Secondary(attributes.getValue("name"), 
                                                      attributes.getValue("value"), 
                                                      IntRange.parseRange(attributes),
                                                      attributes.getValue("comment")));
                            }                                
                            else if (ArrayUtils.contains(tagName, "systemDescription", "modelDescription", "resultDescription"))
                            {
                                // The enclosing tagName is captured, so the text goes to the field
                                // of whichever description element was opened.
                                return new ElementHandlerAdapter()
                                {
                                    @Override
                                    public void characters(String characters)
                                    {
                                        if (tagName.equals("systemDescription"))
                                            systemDescription = characters;
                                        else if (tagName.equals("modelDescription"))
                                            modelDescription = characters;
                                        else if (tagName.equals("resultDescription"))
                                            resultDescription = characters;
                                    }
                                };
                            }                                
                            else if (tagName.equals("formalNodes"))
                            {
                                formalNodesLocation = IntRange.parseRange(attributes);
                            }
                            else if (tagName.equals("formalParameters"))
                            {
                                formalParametersLocation = IntRange.parseRange(attributes);
                            }
                            else if (tagName.equals("error"))
                            {
                                // Each characters call on an error element adds one entry to
                                // errors.
                                return new ElementHandlerAdapter()
                                {
                                    @Override
                                    public void characters(String characters)
                                    {
                                        errors.add(characters);
                                    }
                                };
                            }
                            else
                                throw unexpectedTag(tagName);
                            // Elements that need no child handling return NOP instead of a handler
                            // of their own.
                            return ElementHandlerAdapter.NOP;
                        }
                    };
                }
                // Any top-level tag other than system is rejected.
                throw unexpectedTag(tagName);
            }
            
            protected void addEntity(String name, String comment)
            {
                entities.put(name, comment);
            }
            
        }
        
        /**
         * Exact, case-sensitive lookup of an entity's comment; returns null for an unknown name.
         */
        public String getDescription(String entityName)
        {
            return entities.get(entityName);
        }
        
        /**
         * Returns a list of errors that occured during parsing.
         */
        public ArrayList<String> getErrors()
        {
            return errors;
        }
        
        @Override
        public long getTimestamp()
        {
            return timeStamp;
        }
    }
    
    /**
     * This class contains information about modules
     */
    public static class Module extends NamedSymbol
    {
        /**
         * Maps each formal parameter name of the submodel, looked up by index, to the actual value
         * given for this module.
         */
        private LinkedHashMap<StringNC, String> parameters = new LinkedHashMap<StringNC, String>();
        private String submodel;
        
        public Module(String name, String comment, IntRange location, String submodel)
        {
            super(name, comment, location);
            this.submodel = submodel;
        }
        
        private class XmlHandler extends ElementHandlerAdapter
        {
            private File dir;
            
            public XmlHandler(File dir)
            {
                this.dir = dir;
            }
            
            @Override
            public IElementHandler startChildElement(String tagName, Attributes attributes)
            {
                if ("parameter".equals(tagName))
                {
                    SystemInfo sysinfo = getSubmodelInfo();
                    // For example, index "1" with submodel formal parameters [A, B] stores the
                    // value under "B". A non-numeric index throws NumberFormatException, and an
                    // index past the list throws IndexOutOfBoundsException.
                    parameters.put(new StringNC(sysinfo.getFormalParameters().get(Integer
                                            .parseInt(attributes.getValue("index"))).getName()),
                                            attributes.getValue("value"));
                }
                else
                    throw unexpectedTag(tagName);
                return ElementHandlerAdapter.NOP;
            }
            
            /**
             * Looks up the submodel name plus ".mod" in the file index, which also scans dir, and
             * reads it through the shared database. Parsing one file can therefore trigger parsing
             * of another. Repeated parameter elements reuse the cached result.
             */
            public SystemInfo getSubmodelInfo()
            {
                return RalvazoDatabase.getInstance().getSubmodelInfo(
                    RalvazoFileDatabase.getInstance().findRalvazoFile(submodel + ".mod", dir));
            }
        }
        
        public String getSubmodel()
        {
            return submodel;
        }
        
        public LinkedHashMap<StringNC, String> getParameters()
        {
            return parameters;
        }
    }
    
    /**
     * Class containing name=value pairs
     */
    public static class Secondary extends NamedSymbol
    {
        private String value;
        
        /**
         * The argument order is name, value, location, comment, unlike NamedSymbol's name,
         * comment, location.
         */
        public Secondary(String name, String value, IntRange location, String comment)
        {
            super(name, comment, location);
            this.value = value;
        }
        
        public String getValue()
        {
            return value;
        }
        
        @Override
        public String toString()
        {
            // Formats as, for example, "R = 10 :: load".
            return getName() + " = " + value + " :: " + getComment();
        }
    }
    
    /**
     * Class containing named entity
     */
    public static class NamedSymbol
    {
        private String name;
        private String comment;
        private IntRange location;
        
        public NamedSymbol(String name, String comment, IntRange location)
        {
            this.name = name;
            this.comment = comment;
            this.location = location;
        }
        
        public IntRange getLocation()
        {
            return location;
        }
        
        public String getComment()
        {
            return comment;
        }
        
        public String getName()
        {
            return name;
        }
        
        @Override
        public String toString()
        {
            return name + " :: " + comment;
        }
    }
    
    /**
     * This class contains information about problems
     */
    public static class ProblemInfo implements RalvazoSymbols
    {
        /**
         * Null until a problem element has been parsed.
         */
        private SystemInfo systemInfo;
        private long timeStamp;
        
        public ProblemInfo(long timeStamp)
        {
            this.timeStamp = timeStamp;
        }
        
        class XmlHandler extends ElementHandlerAdapter
        {
            private File dir;
            
            public XmlHandler(File dir)
            {
                this.dir = dir;
            }
            
            @Override
            public IElementHandler startChildElement(String tagName, Attributes attributes)
            {
                // Only problem is accepted. It creates the SystemInfo with this problem's
                // timestamp and hands the element's content to that system handler, so the XML
                // must nest a system element inside problem.
                if ("problem".equals(tagName))
                {
                    systemInfo = new SystemInfo(timeStamp);
                    return systemInfo.new XmlHandler(dir);
                }
                else
                    throw unexpectedTag(tagName);
            }
        }
        
        public SystemInfo getSystemInfo()
        {
            return systemInfo;
        }
        
        @Override
        public long getTimestamp()
        {
            return timeStamp;
        }
    }
    
    /**
     * Returns problem information from the problem (.prb) file
     * 
     * @param problemFile
     *            file to get problem information
     */
    public ProblemInfo getProblemInfo(File problemFile)
    {
        ProblemInfo info = problemInfos.get(problemFile);
        // Reparses when the file is not cached or has changed; for example, a cached stamp of 1000
        // against a current lastModified of 2000 causes a rebuild. A missing file reports
        // lastModified 0.
        if (info == null || info.getTimestamp() != problemFile.lastModified())
        {
            info = new ProblemInfo(problemFile.lastModified());
            String xml = JdcInterface.getInstance().buildProblemInfo0(problemFile.getAbsolutePath());
            RecursiveDescentSaxHandler.parse(new StringReader(xml), info.new XmlHandler(problemFile.getParentFile()));
            // Stored only after parsing returns, so a parse exception leaves any previous entry in
            // place and the next call tries again.
            problemInfos.put(problemFile, info);
        }
        return info;
    }
    
    /**
     * Returns submodel information from the submodel (.mod) file
     * 
     * @param submodelFile
     *            the .mod file of the submodel
     */
    public SystemInfo getSubmodelInfo(File submodelFile)
    {
        SystemInfo info = systemInfos.get(submodelFile);
        // Same staleness rule as getProblemInfo, compared against the .mod file's own time.
        if (info == null || info.getTimestamp() != submodelFile.lastModified())
        {
            info = new SystemInfo(submodelFile.lastModified());
            String xml = 
                JdcInterface.getInstance().buildSubmodelInfo0(submodelFile.getAbsolutePath(),
                        PathUtils.getShortName(submodelFile.getName(), false));
            
            RecursiveDescentSaxHandler.parse(
                new StringReader(xml),
                    info.new XmlHandler(submodelFile.getParentFile()));
            // A submodel parsed here as a side effect of a module lookup is cached the same way as
            // one requested directly.
            systemInfos.put(submodelFile, info);
        }
        return info;
    }
    
    /**
     * A soft reference, so after a collection getInstance starts over with empty caches.
     */
    private static SoftReference<RalvazoDatabase> instanceRef;
    
    public static RalvazoDatabase getInstance()
    {
        RalvazoDatabase instance = null;
        if (instanceRef != null)
            instance = instanceRef.get();
        
        if (instance == null)
        {
            instance = new RalvazoDatabase();
            instanceRef = new SoftReference<RalvazoDatabase>(instance);
        }
        return instance;
    }

    /** 
     * Flushes the information about system file.
     */
    public void flush(File file)
    {
        // Clears the file from both caches, so the next request reparses it even if its timestamp
        // is unchanged. Infos of other files that referenced it stay cached.
        problemInfos.remove(file);
        systemInfos.remove(file);
    }
}
