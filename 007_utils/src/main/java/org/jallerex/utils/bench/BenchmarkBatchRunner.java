/*
 * Walks a compiled-class directory for Benchmark subclasses. Each one either reuses statistics
 * cached in an XML file newer than its class file, or is instantiated and timed repeatedly. Fresh
 * timings are scaled, cached back to XML, and every non-empty result becomes a row in
 * benchmarks.html under the output directory. Command-line flags fill the fields that
 * collectClasses and run read.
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
import org.jallerex.utils.lang.Statistics;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.misc.cmdLine.CmdLineProcessor;
import org.jallerex.utils.text.Format;
import org.jallerex.utils.xml.XmlWriter;

/*
 * usage: BenchmarkBatchRunner -dir <classDir> [-package <name>] [-mips <n>] [-verbose] [-force] [-o <outDir>]
 */

public class BenchmarkBatchRunner {
    private File mainDir;
    private String thePackage;
    protected String outDir = ".";
    private boolean verbose;
    private boolean force;

    /**
     * The anonymous processor exists only for its side effects on this runner's fields. Unknown
     * flags go to the base class, and a missing -dir is reported through error().
     */
    public BenchmarkBatchRunner(String[] args) {
        new CmdLineProcessor(args) {
            protected void processFlag() {
                if (equals("-mips")) {
                    // The value is in millions, e.g. "-mips 2000" gives 2,000,000,000. The long
                    // multiplier keeps large values from overflowing int.
                    Benchmark.MIPS = Integer.parseInt(next()) * 1000000L;
                    System.out.println(Format.formatNum(Benchmark.MIPS) + "IPS");
                } else if (equals("-dir")) {
                    mainDir = new File(next());
                } else if (equals("-package")) {
                    thePackage = next();
                } else if (equals("-verbose")) {
                    verbose = true;
                } else if (equals("-force")) {
                    force = true;
                } else if (equals("-o")) {
                    outDir = next();
                } else {
                    super.processFlag();
                }
            }

            protected void postCheck() {
                if (mainDir == null) {
                    error("please specify -dir");
                }
            }
        };
    }

    public static void main(String[] args) throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, IOException {
        new BenchmarkBatchRunner(args).run();
        // Exits explicitly once the report is written.
        System.exit(0);
    }

    /**
     * Benchmarks are collected first, then the HTML file is opened and one row is written per
     * class. A class maps either to cached Statistics or to a no-arg constructor that must still
     * be run.
     */
    public void run() throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, IOException {
        Hashtable<Class, Object> benchmarks = collectClasses();
        XmlWriter writer = new XmlWriter(new PrintWriter(new OutputStreamWriter(new FileOutputStream(outDir + "/benchmarks.html"), StringUtils.UTF8)));
        try {
        writer.writeStartElement("html");
        writer.writeStartElement("head");
        writer.writeElement("meta", "http-equiv", "content-type", "content", "text/html; charset=utf-8");
        writer.writeEndElement("head");
        writer.writeStartElement("body");
        writer.writeStartElement("table", "border", "1", "cellpadding", "5", "cellspacing", "0");
        writer.writeStartElement("tr");
        writer.writeElement("td", "Benchmark");
        writer.writeElement("td", "Duration");
        writer.writeElement("td", "Error");
        writer.writeElement("td", "Min");
        writer.writeElement("td", "Max");
        writer.writeElement("td", "OPS");
        writer.writeElement("td", "cycles");
        writer.writeEndElement("tr");
        // Hashtable order is unspecified, so classes are sorted by fully qualified name to give a
        // stable row order.
        ArrayList<Class> classes = new ArrayList(benchmarks.keySet());
        Collections.sort(classes, new Comparator<Class>() {
            public int compare(Class c1, Class c2) {
                return c1.getName().compareTo(c2.getName());
            }
        });
        for (Class clazz : classes) {
            Object value = benchmarks.get(clazz);
            Statistics stat = null;
            // Cached statistics are reported as-is, with no new run and no XML rewrite.
            if (value instanceof Statistics) {
                stat = (Statistics) value;
            } else {
                System.out.print(ClassUtils.getShortClassName(clazz) + " ");
                Constructor<?> ctor = (Constructor) value;
                // MAX_VALUE marks "not yet known"; the first instance replaces it with that
                // benchmark's own outer and inner counts.
                int repeats = Integer.MAX_VALUE;
                int innerRepeats = 0;
                stat = new Statistics();
                try {
                    System.out.print("[");
                    System.out.flush();
                    for (int i = 0; i < repeats; i++) {
                        System.gc();
                        // A new instance per outer repeat, created right after a GC request, so no
                        // state carries over between samples.
                        final Benchmark benchmark = (Benchmark) ctor.newInstance();
                        if (repeats == Integer.MAX_VALUE) {
                            repeats = benchmark.getOuterRepeats();
                            innerRepeats = benchmark.getInnerRepeats();
                        }
                        // Prints about ten progress dots: 10 repeats print every sample, 25 print
                        // every second one. The max keeps the divisor at least 1 when repeats <
                        // 10.
                        final int display = Math.max(1, repeats / 10);
                        final long duration = benchmark.run();
                        stat.addSample(duration);
                        if (verbose) {
                            // Milliseconds times 1e9 are picoseconds, divided by inner repeats: 5
                            // ms over 1000 gives 5,000,000 ps. The micro sign is swapped for 'u'
                            // for console output.
                            System.out.println("Duration: " + Format.formatPicos(duration * 1000000000 / benchmark.getInnerRepeats()).replace('\u03bc', 'u') + "s (" + Format.formatMillis(duration) + "s / " + benchmark.getInnerRepeats() + ")");
                        } else if (i % display == 0) {
                            System.out.print(".");
                        }
                    }
                } catch (InstantiationException e) {
                    // not intended to be instantiated
                }
                // Converts per-pass milliseconds to picoseconds per inner iteration: with 1000
                // inner repeats a 5 ms sample becomes 5,000,000. The result is then cached as XML,
                // so later runs skip this class unless it is recompiled or -force is given.
                stat = stat.scale(1e9 / innerRepeats);
                Benchmark.formatXml(clazz, stat, mainDir);
                System.out.println("]");
            }
            // Classes with no samples produce no table row.
            if (stat != null && !stat.isEmpty()) {
                Benchmark.formatHtml(writer, clazz, stat);
            }
        }
        writer.writeEndElement("table");
        writer.writeEndElement("body");
        writer.writeEndElement("html");
        } finally {
            // Closed in finally so the HTML file is released even when a benchmark throws.
            writer.close();
        }
    }

    /**
     * With -package only that package's directory subtree is scanned; class names are still
     * derived relative to mainDir.
     */
    private Hashtable<Class, Object> collectClasses() throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, IOException {
        Hashtable<Class, Object> table = new Hashtable<Class, Object>();
        if (thePackage != null) {
            collectClasses(table, new File(mainDir + "/" + thePackage.replace('.', '/')));
        } else {
            collectClasses(table, mainDir);
        }
        return table;
    }

    private void collectClasses(Hashtable<Class, Object> table, File dir) throws ClassNotFoundException, SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException, IOException {
        // Subdirectories are searched depth-first before this directory's own class files.
        File[] dirs = dir.listFiles(new DirectoryFilter());
        for (File subdir : dirs) {
            collectClasses(table, subdir);
        }
        File[] files = dir.listFiles(new FileFilter("*.class"));
        for (File file : files) {
            // Strips mainDir plus a separator and turns separators into dots, e.g.
            // "dir/org/a/XBenchmark.class" becomes "org.a.XBenchmark". The class must be loadable
            // by that name.
            String className = StringUtils.removeHead(StringUtils.removeTail(file.getPath(), ".class"), mainDir + File.separator).replace(File.separatorChar, '.');
            // Throws ClassNotFoundException if the derived name cannot be loaded, which aborts the
            // whole collection.
            Class<?> clazz = Class.forName(className);
            if (clazz != null && Benchmark.class.isAssignableFrom(clazz)) {
                String classFileName = mainDir + "/" + ClassUtils.getClassFileName(clazz);
                File statFile = new File(PathUtils.changeExtension(classFileName, "xml"));
                // Cached statistics are used only without -force and only when the XML file is
                // newer than the class file.
                if (!force && statFile.isFile() && statFile.lastModified() > new File(classFileName).lastModified()) {
                    table.put(clazz, Statistics.fromXml(statFile.getPath()));
                } else {
                    // Requires a public no-arg constructor; otherwise NoSuchMethodException
                    // propagates out of collectClasses.
                    Constructor ctor = clazz.getConstructor();
                    if (ctor != null) {
                        table.put(clazz, ctor);
                    }
                }
            }
        }
    }
}
