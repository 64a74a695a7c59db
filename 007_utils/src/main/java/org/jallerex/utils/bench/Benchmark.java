/*
 * Subclasses implement runOne and may override the repeat counts and postProcess. run times one
 * pass, and the static helpers turn a Statistics of picosecond timings into an HTML table row or
 * an XML file next to the class file. MIPS feeds the cycles column and can be replaced at start-up
 * by the batch runner.
 */
package org.jallerex.utils.bench;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;

import org.jallerex.utils.lang.ClassUtils;
import org.jallerex.utils.lang.PathUtils;
import org.jallerex.utils.lang.Statistics;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.math.MathUtils;
import org.jallerex.utils.text.Format;
import org.jallerex.utils.xml.XmlWriter;

public abstract class Benchmark {
    /**
     * Called twice by run: first with 2 as an untimed warm-up, then with getInnerRepeats() inside
     * the timed window.
     */
    protected abstract void runOne(int aRepeatNum);

    protected void postProcess() {
        // do nothing
    }

    public int getOuterRepeats() {
        return 10;
    }

    public int getInnerRepeats() {
        return 1000;
    }

    /**
     * Returns wall-clock milliseconds for the timed pass only; the warm-up and postProcess fall
     * outside the measured span.
     */
    public long run() {
        runOne(2);
        long start = System.currentTimeMillis();
        runOne(getInnerRepeats());
        long now = System.currentTimeMillis();
        postProcess();
        return now - start;
    }

    /**
     * The mean is treated as picoseconds per operation. Error is twice the standard deviation as a
     * percent of the mean: mean 500 and deviation 10 give 4.0%. OPS is 1e12/mean, and cycles is
     * mean seconds times MIPS. A zero rounded mean shows "-" instead of dividing.
     */
    public static void formatHtml(XmlWriter writer, Class clazz, Statistics stat) {
        long duration = MathUtils.lround(stat.mean());
        long conf = MathUtils.lround(stat.stdDeviation()*2);
        long min = MathUtils.lround(stat.getMin());
        long max = MathUtils.lround(stat.getMax());
        long base = Format.getBase(duration);
        writer.writeStartElement("tr");
        writer.writeElement("td", StringUtils.removeTail(ClassUtils.getShortClassName(clazz), "Benchmark"));
        writer.writeElement("td", "align", "right", Format.formatPicos(duration, base) + "s");
        writer.writeElement("td", "align", "right", duration > 0 ? (new DecimalFormat("0.0").format(100.0*conf/duration) + "%") : "-");
        writer.writeElement("td", "align", "right", Format.formatPicos(min, base) + "s");
        writer.writeElement("td", "align", "right", Format.formatPicos(max, base) + "s");
        writer.writeElement("td", "align", "right", Format.formatNum(MathUtils.lround(1e12 / stat.mean())) + "ps");
        writer.writeElement("td", "align", "right", Format.formatNum(MathUtils.round(stat.mean() / 1e12 * MIPS)));
        writer.writeEndElement("tr");
    }

    /**
     * Writes to mainDir plus the class's file path with its extension changed to xml, the same
     * file the batch runner later checks for cached results.
     */
    public static void formatXml(Class clazz, Statistics stat, File mainDir) throws IOException {
        String fileName = mainDir + "/" + PathUtils.changeExtension(ClassUtils.getClassFileName(clazz), "xml");
        stat.toXml(fileName);
    }

    /**
     * Overwritten by the batch runner's -mips option.
     */
    public static long MIPS = 1670000000;
}
