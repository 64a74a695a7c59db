/*
 * Finds every compiled MemoryBenchmark subclass under a class directory, runs each one or reuses
 * its stored result, and writes all results as one HTML table. The constructor turns command-line
 * flags into the fields below. run() gets from collectClasses a map from each benchmark class to
 * either a MemBenchmarkResult loaded from XML or its no-argument constructor. It then visits the
 * classes sorted by name, runs those mapped to constructors and passes their fresh results to
 * writeXml. Each result then adds its row to memBenchmarks.html in outDir.
 */
package org.jallerex.utils.bench;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;

import org.jallerex.utils.io.DirectoryFilter;
import org.jallerex.utils.io.FileFilter;
import org.jallerex.utils.lang.ClassUtils;
import org.jallerex.utils.lang.PathUtils;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.misc.cmdLine.CmdLineProcessor;
import org.jallerex.utils.text.Format;
import org.jallerex.utils.xml.XmlWriter;

public class MemoryBenchmarkBatchRunner {

    /**
     * Root of the compiled class tree, given by -dir and required by postCheck; class names are
     * derived from file paths relative to it, so it must also be a class path root.
     */
    private String mainDir;
    /**
     * Optional dotted package name from -package that limits the scan to that package's
     * subdirectory.
     */
    private String thePackage;
    /**
     * Directory that receives memBenchmarks.html, set by -o; defaults to the working directory.
     */
    protected String outDir = ".";
    /**
     * Set by -force so every benchmark is rerun even when a stored XML result is newer than its
     * class file.
     */
    private boolean force;

    public MemoryBenchmarkBatchRunner(String[] args) {
        // The anonymous processor writes each recognised flag straight into this runner's fields,
        // reading the flag's argument with next(); unrecognised flags go to the default handling.
        new CmdLineProcessor(args) {

            protected void processFlag() {

                if (equals("-mips")) {
                    // The flag value is in millions, so "-mips 500" sets Benchmark.MIPS to
                    // 500,000,000; MIPS is static, so it applies to every benchmark run in this
                    // JVM.
                    Benchmark.MIPS = Integer.parseInt(next()) * 1000000L;
                    System.out.println(Format.formatNum(Benchmark.MIPS) + "IPS");
                }
                else if (equals("-dir"))
                    mainDir = next();
                else if (equals("-package"))
                    thePackage = next();
                else if (equals("-force"))
                    force = true;
                else if(equals("-o")){
                    outDir=next();
                }
                else
                    super.processFlag();

            }

            protected void postCheck() {
                if (mainDir == null)
                    error("please specify -dir");
            }

        };
    }

    public static void main(String[] args) throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException,
            InvocationTargetException, IOException {
        new MemoryBenchmarkBatchRunner(args).run();
        // Exits explicitly so threads left running by benchmarks cannot keep the JVM alive.
        System.exit(0);
    }

    public void run() throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException,
            InvocationTargetException, IOException {

        // Each value is either a MemBenchmarkResult to reuse or a Constructor to invoke.
        Hashtable<Class, Object> benchmarks = collectClasses();

        // The file is written as UTF-8 to match the charset declared in the meta element below,
        // and it replaces any earlier report.
        XmlWriter writer = new XmlWriter(new PrintWriter(new OutputStreamWriter(new FileOutputStream(outDir + "/memBenchmarks.html"), StringUtils.UTF8)));
        try {
        
        writer.writeStartElement("html");
        writer.writeStartElement("head");
        writer.writeElement("meta", "http-equiv", "content-type",
                "content", "text/html; charset=utf-8");
        writer.writeEndElement("head");
        writer.writeStartElement("body");
        writer.writeStartElement("table", "border", "1", "cellpadding", "5",
                "cellspacing", "0");

        writer.writeStartElement("tr");
        writer.writeElement("td",
                "Benchmark");
        writer.writeElement("td",
                "First Instance");
        writer.writeElement("td",
                "Next Instance");
        writer.writeElement("td", "Units");
        writer.writeEndElement("tr");
        
        ArrayList<Class> classes = new ArrayList<Class>(benchmarks.keySet());
        // Sorting by fully qualified name keeps row order stable, because Hashtable iteration
        // order is not.
        Collections.sort(classes, new Comparator<Class>() {
            public int compare(Class c1, Class c2) {
                return c1.getName().compareTo(c2.getName());
            }
        });
        for (Class clazz : classes) {
            Object value = benchmarks.get(clazz);

            MemBenchmarkResult result = null;
            // A reused result is reported as is, with no rerun and no console output.
            if (value instanceof MemBenchmarkResult) {
                result = (MemBenchmarkResult) value;
            } else {
                // The short name is printed first and "." after the benchmark finishes, so the
                // console shows which benchmark is running.
                System.out.print(ClassUtils.getShortClassName(clazz));
                Constructor<MemoryBenchmark> ctor = (Constructor) value;
                try {
                    System.out.flush();
                    // An exception thrown by the benchmark's constructor arrives wrapped in
                    // InvocationTargetException and propagates out of run().
                    // InstantiationException, raised for an abstract class, leaves result null, so
                    // that class gets no row.
                    MemoryBenchmark benchmark = ctor.newInstance();
                    result = benchmark.run();
                } catch (InstantiationException e) { 
                }
                // Only freshly computed results are written back; reused ones were read from their
                // XML in the first place.
                if (result != null)
                    result.writeXml(mainDir);
                System.out.println(".");
            }

            if (result != null)
                result.formatHtml(writer);
        }
        writer.writeEndElement("table");
        writer.writeEndElement("body");
        writer.writeEndElement("html");
        } finally {
            // Closing in finally releases the output file even when a benchmark throws, though the
            // table is then left unterminated.
            writer.close();
        }
    }

    private Hashtable<Class, Object> collectClasses() throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException,
            IllegalAccessException, InvocationTargetException, IOException {
        Hashtable<Class, Object> table = new Hashtable<Class, Object>();

        if (thePackage != null) {
            // Dots become path separators, so "-package a.b" with "-dir out" scans out/a/b, while
            // class names stay relative to mainDir and keep their full package.
            collectClasses(table, mainDir + "/" + thePackage.replace('.', '/'));
        } else
            collectClasses(table, mainDir);
        return table;
    }

    private void collectClasses(Hashtable<Class, Object> table, String dir) throws ClassNotFoundException, SecurityException, NoSuchMethodException,
            IllegalArgumentException, IllegalAccessException, InvocationTargetException, IOException {
        // Subdirectories are searched first and recursively, so benchmark classes are found at any
        // depth.
        String[] dirs = new File(dir).list(new DirectoryFilter());
        for (int i = 0; i < dirs.length; i++)
            collectClasses(table, dir + "/" + dirs[i]);
        String[] files = new File(dir).list(new FileFilter("*.class"));
        for (int i = 0; i < files.length; i++) {
            String fileName = dir + "/" + files[i];
            // Example: with mainDir "out", "out/a/b/Bench.class" becomes "out/a/b/Bench", then
            // "a/b/Bench", then "a.b.Bench"; a nested "Outer$Inner" keeps the binary name that
            // Class.forName expects.
            String className = StringUtils.removeHead(StringUtils.removeTail(fileName, ".class"), mainDir + "/").replaceAll("/", ".");
            // Class.forName loads and initialises the class with this runner's class loader, so
            // the classes under mainDir must be on the class path.
            Class<?> clazz = Class.forName(className);
            if (clazz != null && MemoryBenchmark.class.isAssignableFrom(clazz)) {

                String classFileName = mainDir + "/" + ClassUtils.getClassFileName(clazz);
                // The stored result sits beside the class file, using its path with the extension
                // changed to xml.
                File resultFile = new File(PathUtils.changeExtension(classFileName, "xml"));
                // reuse a stored result if it is newer than the benchmark class
                if (!force && resultFile.isFile() && resultFile.lastModified() > new File(classFileName).lastModified())
                    table.put(clazz, MemBenchmarkResult.fromXml(resultFile.getPath(),clazz));
                else {
                    // getConstructor only finds a public no-argument constructor; without one,
                    // NoSuchMethodException ends the whole scan.
                    Constructor ctor = clazz.getConstructor();
                    if (ctor != null)
                        table.put(clazz, ctor);
                }
            }

        }
    }

}
