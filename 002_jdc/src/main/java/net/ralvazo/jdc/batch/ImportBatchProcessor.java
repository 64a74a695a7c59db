package net.ralvazo.jdc.batch;

import java.io.File;
import java.io.IOException;

import javax.swing.JPanel;

import net.ralvazo.jdc.JdcEditor;

import org.jallerex.richDoc.io.export.richdoc.RichdocExporter;
import org.jallerex.utils.lang.ResourceManager;

public class ImportBatchProcessor extends BatchProcessorBase
{
	public static JPanel createPanel()
	{return createPanel("Import", "Import Batch Processor", ImportBatchProcessor.class, ResourceManager.getIcon("icon48.png", RichdocExporter.class));}

	@Override
	protected void processFile(File file) throws IOException
	{
		info("Processing {0}.", file.getName());

		File destFile = new File(file + ".html.zip");
		// A missing .html.zip has lastModified 0, so such a file is always processed.
		if (!force && destFile.lastModified() >= file.lastModified())
		{
			logger.fine("  up-to-date, skipping.");
			return;
		}

		logger.fine("  loading document.");
		JdcEditor edit = new JdcEditor();
		edit.setEditable(false);
		edit.setDocument(file, false, true);

		edit.saveFile(file);
	}
}
