/*
 * Imports BibTeX text from a Reader into a BibDomain in two passes. parse copies the reader into a
 * temporary file so the text can be read twice. It then runs BibtexParser over the file, first in
 * preprocess mode and then in the normal mode, and deletes the file afterwards even if parsing
 * fails. Each pass opens its own UTF-8 reader and closes it in a finally block.
 */
package org.jallerex.richDoc.io.bibtex;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

import org.jallerex.richDoc.bibliography.BibDomain;
import org.jallerex.utils.gui.progress.ProgressDialog;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.lang.StringUtils;

public class BibtexImport
    {
    private ProgressDialog dialog;
    private BibDomain domain;
    private Reader reader;
    
    public BibtexImport(BibDomain domain, Reader reader, ProgressDialog dialog) throws IOException
        {
        try
            {
            this.domain = domain;
            this.dialog = dialog;
            this.reader = reader;
            }
        catch (Throwable e)
            {
            dialog.signalException(e);
            }
        }

    public void parse() throws IOException
	{
	String tempName = IOUtils.getTempFilePath();
	try
	    {
	    IOUtils.copyStream(tempName, reader);
	    // The preprocess pass only sends warnings to the dialog and the second pass only creates
	    // records, so each warning and each record appears once.
	    parse(tempName, true);
	    parse(tempName, false);
	    }
	finally
	    {
	    new File(tempName).delete();
	    }
	}
	
    private void parse(String tempName, boolean preprocess) throws IOException
        {
        Reader reader = null;
	try
	    {
	    reader = new InputStreamReader(new BufferedInputStream(new FileInputStream(tempName)), StringUtils.UTF8);

	    new BibtexParser(domain, reader, dialog, preprocess).parse();
	    }
	finally
	    {
	    if (reader != null)
		reader.close();
	    }
        }
    }
