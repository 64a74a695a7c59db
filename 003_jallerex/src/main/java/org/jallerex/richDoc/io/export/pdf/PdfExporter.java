/*
 * Exports a document to PDF in two stages: it prints the document into an intermediate print file,
 * then PdfFileBuilder plays that file back into the PDF. A zip input is handled as a book through
 * BookManager and BookPrinter, which print on a separate thread that run waits for. Any other
 * input is loaded into a RichView and printed directly, and its element page map is written into
 * the print file before conversion. The profile field is set only by createProfile, so run and
 * flushToPdf depend on that call having happened first.
 */
package org.jallerex.richDoc.io.export.pdf;

import java.awt.print.PrinterException;
import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.app.BookManager;
import org.jallerex.richDoc.app.BookPrinter;
import org.jallerex.richDoc.docStructure.SectionProxy;
import org.jallerex.richDoc.io.ConsoleProfileLogger;
import org.jallerex.richDoc.io.IProfileLogger;
import org.jallerex.richDoc.io.ProfileBase;
import org.jallerex.richDoc.io.export.ExporterBase;
import org.jallerex.richDoc.print.RichViewPrinter;
import org.jallerex.utils.concurrent.Concurrents;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.lang.OptionsCache;
import org.jallerex.utils.metadata.Test;
import org.jallerex.utils.printing.ElementPageMap;
import org.jallerex.utils.profile.Profile;

public class PdfExporter extends ExporterBase {

    private PdfExporterProfile profile;

    public PdfExporter(Profile oProfile, Locale loc, IProfileLogger logger) throws IOException {
        super(oProfile, loc, logger);
    }

    @Override
    protected ProfileBase createProfile(Profile oProfile) {
        // Keeps the typed profile in the field as well as returning it.
        return profile = new PdfExporterProfile(oProfile);
    }

    @Override
    public void run() throws IOException {
        File input = profile.getInputPath();
        if (IOUtils.isZipFile(input)) {
            BookManager manager = new BookManager(new RichView(), null, input, getLocale());
            // Incremental defaults to true; in that case the print file is kept and the printer
            // may reuse the previous page map.
            boolean incremental = profile.getValue("incremental", Boolean.valueOf(true)).booleanValue();

            BookPrinter printer = new BookPrinter(manager, logger, getLocale());
            printer.setProfile(profile);
            printer.setSectionID((String) profile.getValue("sectionId"));
            printer.setReusePreviousMap(incremental);
            printer.setLogger(logger);
            Thread thread = printer.printToFile(RichView.StyleCategory.PDF);
            // Printing runs on the returned thread, so it must finish before the manager is closed
            // and the print file is read.
            Concurrents.join(thread);
            manager.close();
            flushToPdf(printer.getPrintFileName());
            // Without incremental mode the print file is not reused, so it is deleted after
            // conversion.
            if (!incremental) {
                printer.getPrintFileName().delete();
            }
        } else {
            RichView view = new RichView();
            view.load(input);
            // Temporary print file beside the input, named after the input path plus ".kprn.zip";
            // it is deleted once the PDF is written.
            File printFile = new File(input+".kprn.zip");

            RichView.StyleCategory media = RichView.StyleCategory.PDF;
            ElementPageMap map = new ElementPageMap();
            RichViewPrinter printer = new RichViewPrinter(view, view.getStyles(media), media, true, null, map);
            try {
                printer.printToFile(printFile);
            } catch (PrinterException e) {
                // Wrapped so run keeps its IOException signature.
                throw new IOException(e);
            }
            // Written after printing so the builder's playback can read page and link positions
            // from the print file.
            map.write(printFile);
            flushToPdf(printFile);
            printFile.delete();
        }
    }

    private void flushToPdf(File file) throws IOException {
        File input = profile.getInputPath();
        // A section tree for bookmarks is only loaded for zip inputs; otherwise null is passed and
        // no outline is written.
        PdfFileBuilder builder = new PdfFileBuilder(profile, file, IOUtils.isZipFile(input) ? SectionProxy.load(input) : null, logger);
        builder.build();
    }

    @Test
    public static void main(String[] args) throws IOException {
        new OptionsCache(".test.xml");

        Profile profile = askForProfile(PdfExporter.class, Locale.ENGLISH);
        if (profile != null) {
            PdfExporter exporter = new PdfExporter(profile, Locale.getDefault(), new ConsoleProfileLogger());
            exporter.run();
        }
        System.exit(0);
    }
}
