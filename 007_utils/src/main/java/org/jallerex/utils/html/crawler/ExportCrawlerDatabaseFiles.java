/*
 * Copies crawled files from an input directory into an output directory tree, naming each by the
 * URL recorded for its id in good.xml. run calls parseArgs, then parseIndex, which fills idToPath,
 * then processFile, which looks up each listed file's name in that map. Unlike the zip export,
 * rootUrl here is a fixed field and is not read from the index.
 */
package org.jallerex.utils.html.crawler;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import org.jallerex.utils.io.FileFilter;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.lang.UrlUtils;
import org.jallerex.utils.misc.cmdLine.CmdLineProcessor;
import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.jallerex.utils.xml.IElementHandler;
import org.jallerex.utils.xml.RecursiveDescentSaxHandler;
import org.xml.sax.Attributes;

/**
 * Copy file crawler database to directory structure.
 */
public class ExportCrawlerDatabaseFiles {
    protected File outputDir;
    protected File inputDir;

    public static void main(String[] args) throws IOException {
        new ExportCrawlerDatabaseFiles().run(args);
    }

    private void run(String[] args) throws IOException {
        parseArgs(args);
        parseIndex();
        processFile();
    }

    private void processFile() throws IOException {
        File[] files = inputDir.listFiles(new FileFilter());
        for(File f : files) {
            String path = idToPath.get(f.getName());
            if (path != null) {
                File fout = new File(outputDir, path);
                // A target whose canonical path falls outside outputDir, such as one from a path
                // beginning "../", is skipped and not written.
                if (!isInside(outputDir, fout)) {
                    continue;
                }
                IOUtils.mkdirs(fout);
                System.out.println(path);
                IOUtils.copyFile(f, fout);
            }
        }
    }

    private static boolean isInside(File base, File f) throws IOException {
        String basePath = base.getCanonicalPath();
        // The trailing separator stops a sibling such as "/data/out2/x" from matching the base
        // "/data/out" as a plain prefix.
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return f.getCanonicalPath().startsWith(basePath);
    }

    private Hashtable<String, String> idToPath = new Hashtable<String, String>();
    protected String rootUrl="http://www.files.example/download/mp3/";

    private void parseIndex() throws IOException {
        RecursiveDescentSaxHandler.parse(new File(inputDir,"good.xml"), 
                new ElementHandlerAdapter(){
            @Override
            public IElementHandler startChildElement(String tagName, Attributes attributes) {
                // Only an items root is descended into, and any other root is ignored, so a
                // good.xml without one exports nothing. A child of items other than item raises an
                // error.
                if ("items".equals(tagName)) {
                    return new ElementHandlerAdapter(){
                        @Override
                        public IElementHandler startChildElement(String tagName,
                                Attributes attributes) 
                        {
                            if ("item".equals(tagName)) {
                                String id = attributes.getValue("id");
                                String url = attributes.getValue("url");
                                if (!url.endsWith("/")) {
                                    String path = StringUtils.removeHead(url, rootUrl);
                                    // Unescaping comes after the root is removed, so escaped
                                    // characters in the URL become real characters in the file
                                    // name.
                                    path = UrlUtils.urlUnescape(path);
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
        });
    }


    private void parseArgs(final String[] args) {
        new CmdLineProcessor(args) {
            @Override
            protected void processFlag() {
                if (equals("-o")) {
                    outputDir = new File(next());
                } else
                    super.processFlag();
            }

            @Override
            protected void processArg() {
                if (inputDir == null) {
                    inputDir = new File(next());
                } else
                    throw error("too many files specified");
            }

            @Override
            protected void postCheck() {
                if (inputDir == null) throw error("no input file specified");
                if (outputDir == null) {
                    // Without -o the output is the input path plus ".out", so "crawl" gives
                    // "crawl.out".
                    outputDir = new File(inputDir + ".out");
                }
            }
        };
    }

}
