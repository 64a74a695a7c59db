/*
 * Converts one hard-coded EPS file to PDF by running Ghostscript's console executable as a child
 * process and echoing its output streams. The options crop the page to the EPS bounding box
 * (-dEPSCrop), render at 300 dpi, and run in batch mode without pausing. The PDF is written next
 * to the input with ".pdf" appended to its full name.
 */
package net.ralvazo.jdc.cmdl;

import java.io.IOException;

import org.jallerex.utils.concurrent.Concurrents;

public class ImportEpsTest
{
    public static void main(String[] args) throws IOException
    {
        new ImportEpsTest().run();
    }

    private void run() throws IOException
    {
        String gsPath = "c:\\Program Files\\gs\\gs8.00\\bin\\gswin32c.exe";
        String inputPath = "c:\\user\\jdoe\\examples\\release\\examples\\fluid-power\\checkvlva.eps";
        Process process = Runtime.getRuntime().exec(
                new String []{
                        gsPath,
                        "-q",
                        "-dEPSCrop",
                        "-r300",
                        "-dSAFER",
                        "-dBATCH",
                        "-dNOPAUSE",
                        "-sDEVICE=pdfwrite",
                        "-sOutputFile=" + inputPath + ".pdf",
                        inputPath});

        Concurrents.echoStreams(process, true);
    }
}
