/*
 * Indexes .lbr and .mod files by file name. The index is built on the first getInstance call by
 * recursively scanning every model root from JdcManager, and grows when a lookup names a folder
 * not yet scanned. findRalvazoFile resolves a name against this index, findRalvazoLibrary loads
 * and caches the Library for the found .lbr file, and findRalvazoSymbol asks that library for a
 * symbol. The instance sits behind a SoftReference, so after a collection the whole scan is
 * redone.
 */
package net.ralvazo.jdc;

import java.io.File;
import java.io.FileFilter;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.TreeMap;
import java.util.TreeSet;

import net.ralvazo.jdc.port.symbol.Library;
import net.ralvazo.jdc.port.symbol.Symbol;

import org.jallerex.utils.io.DirectoryFilter;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.PathUtils;
import org.jallerex.utils.lang.StringNC;

/**
 * This class maintains information about libraries and files
 *  
 * TODO: Make it thread safe!
 */
public class RalvazoFileDatabase
{
    private static SoftReference<RalvazoFileDatabase> instanceRef;
    
    public static RalvazoFileDatabase getInstance()
    {
        RalvazoFileDatabase instance = null;
        if (instanceRef != null)
            instance = instanceRef.get();
        
        if (instance == null)
        {
            instance = new RalvazoFileDatabase();
            // build runs before the instance is stored, so a caller never receives an unscanned
            // index.
            instance.build();
            instanceRef = new SoftReference<RalvazoFileDatabase>(instance);
        }
        return instance;
    }
    
    /**
     * Records folders already scanned, which stops repeat scans and a second recursion into the
     * same folder.
     */
    private TreeSet<File> knownDirs = new TreeSet<File>();
    /**
     * Holds every file sharing a name, in the order found.
     */
    private TreeMap<StringNC, ArrayList<File>> fileToPath = new TreeMap<StringNC,ArrayList<File>>();
    private Hashtable<File, Library> libraries = new Hashtable<File, Library>();
    
    private void build()
    {
        for (String root : JdcManager.getModelRoots())
            build(new File(root));
    }

    private void build(File dir)
    {
        if (dir == null)
            return;
        if (knownDirs.contains(dir))
            return;
        
        knownDirs.add(dir);
        
        //scan for subdirectories
        File []subDirs = dir.listFiles(new DirectoryFilter());        
        // listFiles returns null for a non-folder or on an I/O error, and that case is skipped.
        // Subfolders are indexed before the folder's own files.
        if (subDirs != null)
            for (File subDir : subDirs)
                build(subDir);
        
        //scan for files
        File []files = dir.listFiles(new FileFilter()
        {
            public boolean accept(File pathname)
            {
                String sext = PathUtils.getExtension(pathname);
                if (sext == null)
                    return false;
                    
                StringNC ext = new StringNC(sext);
                // Only .lbr and .mod files are indexed; a file without an extension is rejected
                // above.
                return ext.equals("lbr") || ext.equals("mod");
            }
        });

        if (files != null)
            for (File file : files)
                CollectionUtils.addToArrayListMap(fileToPath, new StringNC(file.getName()), file);
    }

    public File findRalvazoFile(String fileName, File dir)
    {
        // Scans dir first if it is new. Because the roots were indexed at startup, get(0) prefers
        // a same-named file under the roots over one found only in dir. Returns null when nothing
        // matches.
        build(dir);
        ArrayList<File> list = fileToPath.get(new StringNC(fileName));
        
        return list != null ? list.get(0) : null;
    }
    
    public Library findRalvazoLibrary(String fileName, File dir)
    {
        File path = findRalvazoFile(fileName + ".lbr", dir);
        if (path == null)
            return null;
        
        // Each library is loaded once per path for as long as this instance lives.
        Library library = libraries.get(path);
        if (library == null)
        {
            library = Library.load(path);
            libraries.put(path, library);
        }
        
        return library;
    }

    public Symbol findRalvazoSymbol(String libraryName, String symbolname, File dir)
    {
        Library library = findRalvazoLibrary(libraryName, dir);
        // Returns null when the library is not found; otherwise the result is whatever getSymbol
        // gives.
        return library != null ? library.getSymbol(symbolname) : null;
    }
}
