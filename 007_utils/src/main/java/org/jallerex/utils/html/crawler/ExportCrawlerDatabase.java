/*
 * Copies selected entries of a crawler archive into a new zip, naming each one by the URL it was
 * crawled from. run fixes the order of steps: parseArgs sets inputFile and outputFile, parseIndex
 * reads index.xml from the input zip into idToPath, and processFile then streams the entries and
 * keeps only those whose name is a key in that map. Entries with no id listed under the good
 * element are dropped, and so is index.xml itself unless an item lists it.
 */
package org.jallerex.utils.html.crawler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.misc.cmdLine.CmdLineProcessor;
import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.jallerex.utils.xml.IElementHandler;
import org.jallerex.utils.xml.RecursiveDescentSaxHandler;
import org.xml.sax.Attributes;

/**
 *
 * Create archive from file crawler database.
 */
public class ExportCrawlerDatabase {
    protected String outputFile;
    protected String inputFile;

    public static void main(String[] args) throws IOException {
        new ExportCrawlerDatabase().run(args);
    }

    private void run(String[] args) throws IOException {
        parseArgs(args);
        parseIndex();
        processFile();
    }

    private void processFile() throws IOException {
        ZipInputStream stream=null;
        ZipOutputStream outputStream=null;
        try {
            stream = new ZipInputStream(
                    new BufferedInputStream(new FileInputStream(inputFile)));
            outputStream = new ZipOutputStream(
                    new BufferedOutputStream(new FileOutputStream(outputFile)));

            ZipEntry entry;
            // ZipInputStream reports end of data at the end of the current entry, so copying from
            // it writes just that entry's bytes before getNextEntry moves on.
            while ((entry = stream.getNextEntry()) != null) {
                String path = idToPath.get(entry.getName());
                if (path != null) {
                    System.out.println(path);
                    // ZipOutputStream rejects a second entry with the same name, so two ids whose
                    // URLs give the same path make the export fail with a ZipException.
                    outputStream.putNextEntry(new ZipEntry(path));
                    IOUtils.copyStream(outputStream, stream);
                }
            }
        } finally {
            // The output's close writes the zip central directory; without it the new archive
            // cannot be read.
            if (stream != null) {
                stream.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
        }
    }

    /**
     * Maps zip entry names, which are item ids, to output paths. parseIndex fills it before
     * processFile reads it, and a repeated id keeps only its last path.
     */
    private Hashtable<String, String> idToPath = new Hashtable<String, String>();
    protected String rootUrl;
    
    private void parseIndex() throws IOException {
        ZipFile file = new ZipFile(inputFile);
        try {
        ZipEntry index = file.getEntry("index.xml");
        // Handlers nest by depth. The root must be index, and its rootUrl attribute is stored
        // before its children are visited, so it is already set when the items compute their
        // paths. Under index only good is descended into and other children are ignored; inside
        // good any element other than item raises an error.
        RecursiveDescentSaxHandler.parse(file.getInputStream(index), 
                new ElementHandlerAdapter(){
            @Override
            public IElementHandler startChildElement(String tagName, Attributes attributes) {
                if ("index".equals(tagName)) {
                    rootUrl = attributes.getValue("rootUrl");
                    return new ElementHandlerAdapter(){
                        @Override
                        public IElementHandler startChildElement(String tagName,
                                Attributes attributes) {
                            if ("good".equals(tagName)) {
                                return new ElementHandlerAdapter(){
                                    @Override
                                    public IElementHandler startChildElement(
                                            String tagName,
                                            Attributes attributes) 
                                    {
                                        if ("item".equals(tagName)) {
                                            String id = attributes.getValue("id");
                                            String url = attributes.getValue("url");
                                            // URLs ending in '/' get no path, so their entries are
                                            // never exported.
                                            if (!url.endsWith("/")) {
                                                String path = StringUtils.removeHead(url, rootUrl);
                                                idToPath.put(id, path);
                                            }
                                            return NOP;
                                        } else
                                            throw unexpectedTag(tagName);
                                    }
                                };
                            } else 
                                return NOP; 
                        }
                    };
                } else
                    throw unexpectedTag(tagName);
            }
        });
        } finally {
            // Closing the ZipFile also closes the stream it opened for index.xml.
            file.close();
        }
    }


    private void parseArgs(final String[] args) {
        new CmdLineProcessor(args) {
            @Override
            protected void processFlag() {
                // "-o name" sets the output file; any other flag goes to the default handling.
                if (equals("-o")) {
                    outputFile = next();
                } else
                    super.processFlag();
            }

            @Override
            protected void processArg() {
                if (inputFile == null) {
                    inputFile = next();
                } else
                    throw error("too many files specified");
            }

            @Override
            protected void postCheck() {
                // Without -o the output name is the input name plus ".zip", so "crawl.db" becomes
                // "crawl.db.zip".
                if (inputFile == null) throw error("no input file specified");
                if (outputFile == null) {
                    outputFile = inputFile + ".zip";
                }
            }
        };
    }

}
