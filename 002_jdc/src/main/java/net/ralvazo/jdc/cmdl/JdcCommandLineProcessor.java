/*
 * Command-line front end that imports a single input file into a document and exports it as PDF or
 * HTML. The args constructor parses an input path and a -mode flag into the fields, and run
 * imports the file with the default profile of the matching batch processor, round-trips the
 * document through XML, loads it into a read-only editor, and hands that editor to the PDF or HTML
 * export. main wraps this so that any failure is written to an error file or to standard error.
 */
package net.ralvazo.jdc.cmdl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;

import net.ralvazo.jdc.JdcEditor;
import net.ralvazo.jdc.animTool.RalvazoPlotValueProvider;
import net.ralvazo.jdc.batch.HtmlBatchProcessor;
import net.ralvazo.jdc.batch.PdfBatchProcessor;
import net.ralvazo.jdc.port.docSystem.DocSystemImporter;

import org.jallerex.pdfWriter.PdfWriter;
import org.jallerex.richDoc.PrintTrailer;
import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.io.ConsoleProfileLogger;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.WriteXmlContext;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.io.IOutputStreamFactory;
import org.jallerex.utils.lang.CollectionUtils;
import org.jallerex.utils.lang.OptionsCache;
import org.jallerex.utils.lang.PathUtils;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.misc.cmdLine.CmdLineProcessor;
import org.jallerex.utils.profile.Profile;
import org.jallerex.utils.profile.ProfileTemplate;

public class JdcCommandLineProcessor
{
    /**
     * Constant names double as command-line values: -mode takes "pdf" or "html", matched
     * case-sensitively by valueOf.
     */
    public static enum Mode
    {
        pdf,
        html
    }

    public JdcCommandLineProcessor(Mode mode, File input)
    {
        this.mode = mode;
        this.input = input;
    }

    /**
     * The anonymous CmdLineProcessor fills input and mode through its callbacks while handling
     * args; postCheck reports an error if either is still missing afterwards.
     */
    public JdcCommandLineProcessor(String[] args)
    {
        new CmdLineProcessor(args)
        {
            @Override
            protected void processArg()
            {
                // The first positional argument is the input file; any further positional argument
                // is an error.
                if (input == null)
                    input = new File(next());
                else
                    error("Too many input files specified");
            }

            protected void processFlag()
            {
                if (equals("-mode"))
                {
                    String value = next();
                    try
                    {
                        // valueOf throws for unknown names such as "PDF", which is turned into an
                        // "Invalid mode" error.
                        mode = Mode.valueOf(value);
                    }
                    catch (Throwable e)
                    {
                        error("Invalid mode " + value);
                    }
                }
                else
                    super.processFlag();
            }

            @Override
            protected void postCheck()
            {
                if (input == null)
                    error("No input file specified\r\n" + usage());
                if (mode == null)
                    error("No mode specified\r\n" + usage());
            }

            private String usage()
            {
                // Produces "Usage: jdcCmdl <inputFile> -mode {pdf|html}", built from the enum
                // values.
                return "Usage: jdcCmdl <inputFile> -mode {" + StringUtils.join(Mode.values(), "|") + "}";
            }
        };
    }

    public static void main(String[] args) throws IOException
    {
        try {
            // Created before processing so option settings are backed by the ".options.xml" file.
            new OptionsCache(".options.xml");
            new JdcCommandLineProcessor(args).run();
        }
        catch (Throwable e) {
            // When this system property is set, the report goes to that file instead of standard
            // error.
            String error = System.getProperty("org.jallerex.errorFile");
            if (error != null)
            {
                IOUtils.saveTextFile(
                        error,
                        "JDC Command Line Processor unexpected error:\r\n" +
                                "arguments: " +
                                StringUtils.join(args, " ", new CollectionUtils.Transformer<String, String>() {
                                    public String transform(String value)
                                    {
                                        // Arguments containing spaces are quoted so the logged
                                        // command line can be read back unambiguously.
                                        return value.indexOf(' ') != -1 ? "\"" + value + "\"" : value;
                                    }
                                }) +
                                "\r\n\r\n" + StringUtils.getStackTrace(e));
            }
            else
                e.printStackTrace();
        }	finally {
            // The process always exits with status 0, even after an error. Failures are written to
            // the file named by the org.jallerex.errorFile system property, or to the standard error
            // stream if that property is unset.
            System.exit(0);
        }
    }

    public void run() throws IOException
    {
        // The default profile is taken from HtmlBatchProcessor for html mode and from
        // PdfBatchProcessor otherwise, and existing documentation is not replaced during import.
        Document document = new DocSystemImporter(
                input,
                new ConsoleProfileLogger(),
                ProfileTemplate.getTemplate(
                        mode == Mode.html ? HtmlBatchProcessor.class : PdfBatchProcessor.class).getProfile("default")).
                setReplaceDocumentation(false).
                doImport();

        // The imported document is replaced by one saved to XML and reloaded, and update() is then
        // run on that reloaded copy before display.
        document = reserialize(document, input);

        document.update();

        JdcEditor edit = new JdcEditor()
        {
            @Override
            public PrintTrailer getPrintPageHeader(RichView.StyleCategory category)
            {
                // Every printed page header uses the "header" style of the category and shows the
                // input file.
                return new PdfBatchProcessor.RalvazoTrailer(getStyles(category).get("header"), input);
            }
        };
        // The editor is only a rendering host for export, so editing and animation are switched
        // off before the document is set.
        edit.setEditable(false);
        edit.setAnimationEnabled(false);

        edit.setDocument(document);

        switch (mode)
        {
            case html :
                exportToHtml(edit);
                break;
            case pdf :
                exportToPdf(edit);
                break;
        }
    }

    /**
     * Saves the document to an in-memory XML string and loads it back as a new document bound to
     * file.
     */
    public static Document reserialize(Document document, File file) throws IOException
    {
        // The plot value provider is looked up before saving so that the same instance can be
        // attached to the reloaded document's root section.
        RalvazoPlotValueProvider provider = document.getRootSection().getFirstGrandchildOfType(
                RalvazoPlotValueProvider.class);

        StringWriter writer = new StringWriter();
        WriteXmlContext oc = new WriteXmlContext(writer);
        document.save(oc);
        writer.flush();
        document = JdcEditor.loadDocument(
                new ByteArrayInputStream(StringUtils.getBytes(writer.toString())),
                file);
        if (provider != null)
            document.getRootSection().addChild(provider);
        return document;
    }

    /**
     * Renders the editor into a temporary archive named after the input (e.g. "model.mod" gives
     * "model.mod.prn.zip"), then builds a collection PDF holding the input and that archive.
     */
    private void exportToPdf(JdcEditor edit) throws IOException
    {
        Profile profile = ProfileTemplate.getTemplate(PdfBatchProcessor.class).getProfile("default");
        final File tmp = new File(input + ".prn.zip");
        PdfBatchProcessor processor = new PdfBatchProcessor()
        {
            @Override
            protected void addFilesToPdfCollection(PdfWriter doc) throws IOException
            {
                // Called while the collection PDF is built; the archive must already exist, which
                // is why processDocument runs before createCollectionPdf.
                addFile(doc, input, tmp);
            }};
        processor.setProfile(profile);
        processor.processDocument(tmp, edit);
        processor.createCollectionPdf(PathUtils.changeExtension(input, "pdf"));
    }

    /**
     * Writes the HTML export to the input path with ".html.zip" appended; an input with extension
     * "mod" is exported as a submodel, anything else as a problem.
     */
    public void exportToHtml(JdcEditor edit) throws IOException
    {
        Profile profile = ProfileTemplate.getTemplate(HtmlBatchProcessor.class).getProfile("default");
        HtmlBatchProcessor processor = new HtmlBatchProcessor()
        {
            @Override
            protected String getStyleSheetPath(boolean isSubmodel)
            {
                return isSubmodel ? "submodel.css" : "problem.css";
            }

            @Override
            protected void addExtraFiles(IOutputStreamFactory factory, boolean isSubmodel)
            throws IOException
            {
                // Each export gets "style.css" plus either "submodel.css" or "problem.css", read
                // from resources next to HtmlBatchProcessor and written through the output
                // factory.
                for (String style : (isSubmodel ? new String [] {"style", "submodel"} : new String [] {"style", "problem"}))
                    IOUtils.copyStream(
                            factory,
                            style + ".css",
                            ResourceManager.getInputStream(style + ".css", HtmlBatchProcessor.class));
            }
        };
        processor.setProfile(profile);

        File dest = new File(input + ".html.zip");
        processor.writeHtml(dest, "mod".equals(PathUtils.getExtension(input)), edit);
    }

    protected File input;
    private Mode mode;
}
