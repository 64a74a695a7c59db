/*
 * Unpacks an HTML export archive into a fresh temporary folder and opens its index.html in the
 * system's default HTML application. run extracts the zip, checking each entry's path against the
 * folder, then strips marked sections from index.html before launching the viewer. The static
 * helpers find, remove or replace sections delimited by "<!-- begin/name -->" and "<!-- end/name
 * -->" markers in a text file.
 */
package net.ralvazo.jdc.cmdl;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.ralvazo.jdc.JdcInterface;

import org.jallerex.utils.gui.progress.ProgressDialog;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.misc.cmdLine.CmdLineProcessor;
import org.jallerex.utils.swing.MySwingUtils;

public class JdcShowHtml
{
    public JdcShowHtml(File input)
    {
        this.input = input;
    }

    public JdcShowHtml(String[] args)
    {
        // The anonymous processor assigns input from the single positional argument; a second one
        // is an error that lists all the arguments.
        new CmdLineProcessor(args, false)
        {
            @Override
            protected void processArg()
            {
                if (input == null)
                    input = new File(next());
                else
                    error("Too many input files specified\r\n" + StringUtils.join(args, "\r\n"));
            }

            @Override
            protected void postCheck()
            {
                if (input == null)
                    error("No input file specified");
            }
        };
    }

    public static void main(String[] args) throws IOException
    {
        try {
            new JdcShowHtml(args).run();
        }
        catch (Throwable e) {
            // Failures are shown to the user in a dialog rather than printed, since this runs as a
            // desktop action.
            ProgressDialog.reportException(null, e);
        }
    }

    public void run() throws IOException
    {
        File app = JdcInterface.getInstance().getDefaultApplication("html");
        // Without a registered HTML viewer there is nothing to launch, so the user is told and
        // nothing is extracted.
        if (app == null)
        {
            MySwingUtils.showError(null, "No application for viewing HTML files found.");

            return;
        }

        // A unique token keeps concurrent runs from sharing a folder; older folders under the same
        // parent are pruned first.
        File temp = new File(IOUtils.getTempDir() + "/dyn/jdc/html/" + StringUtils.createStrictUniqueToken());

        IOUtils.deleteOldFiles(temp.getParentFile(), 2.0, 0.1);

        temp.mkdirs();

        ZipInputStream stream = null;

        try
        {
            stream = new ZipInputStream(new BufferedInputStream(new FileInputStream(input)));

            ZipEntry entry;
            while ((entry = stream.getNextEntry()) != null)
            {
                // Rejects entries that resolve outside temp, such as "../x.html", before anything
                // is written for them.
                if (!isInside(temp, new File(temp, entry.getName())))
                    throw new IOException("Invalid entry name " + entry.getName() + " in " + input);
                IOUtils.saveBinaryFile(temp + "/" + entry.getName(), stream);
            }
        }
        finally
        {
            if (stream != null)
                stream.close();
        }

        // Removes the submodel list and the button block from the extracted page.
        filterIndexFile(new File(temp + "/index.html"), "submodelList", "mhhButtons");
        if (!input.getName().contains(".mod."))
            filterIndexFile(new File(temp + "/index.html"));

        Runtime.getRuntime().exec(new String [] {app.getAbsolutePath(), "file://" + temp + "/index.html"});
    }

    /**
     * Compares canonical paths against the directory path plus a separator, so a sibling like
     * "/t/ab2" does not match "/t/ab" and the directory itself is not counted as inside.
     */
    private static boolean isInside(File dir, File file) throws IOException
    {
        String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    public static void filterIndexFile(File file, String... removeSections) throws IOException
    {
        replaceIndexFile(file, "", removeSections);
    }

    /**
     * Does nothing if file is not a regular file or no sections are named; otherwise each named
     * section is replaced in turn and the file is rewritten once.
     */
    public static void replaceIndexFile(File file, String replacement, String... removeSections) throws IOException
    {
        if (!file.isFile() || removeSections.length == 0)
            return;

        String content = IOUtils.loadTextFile(file);

        for (String section : removeSections)
            content = removeSection(content, section, replacement);

        IOUtils.saveTextFile(file, content);
    }

    /**
     * Replaces the span from the begin marker through the end of the end marker, both markers
     * included, so "a<!-- begin/s -->x<!-- end/s -->b" with replacement "" gives "ab"; a missing
     * marker leaves content unchanged.
     */
    private static String removeSection(String content, String sectionName, String replacement)
    {
        int x = content.indexOf("<!-- begin/" + sectionName + " -->");
        if (x == -1)
            return content;
        String end = "<!-- end/" + sectionName + " -->";
        int y = content.indexOf(end);
        if (y == -1)
            return content;
        return content.substring(0, x) + replacement + content.substring(y + end.length());
    }

    /**
     * Returns the text strictly between the markers, excluding both, or null when either marker is
     * absent.
     */
    public static String getSection(File file, String sectionName) throws IOException
    {
        String content = IOUtils.loadTextFile(file);
        String start = "<!-- begin/" + sectionName + " -->";
        int x = content.indexOf(start);
        if (x == -1)
            return null;
        int y = content.indexOf("<!-- end/" + sectionName + " -->");
        if (y == -1)
            return null;
        return content.substring(x + start.length(), y);
    }
    private File input;
}
