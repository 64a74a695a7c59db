/*
 * A tabbed pane holding one batch panel per job type: HTML, PDF, Import and Test, each built by
 * that processor's createPanel. The last selected tab is restored in the constructor through
 * OptionsCache and saved in disposed. The PDF tab is omitted when its classes are missing at
 * runtime, so the pane has three or four tabs.
 */
package net.ralvazo.jdc.batch;

import java.awt.BorderLayout;

import javax.swing.JTabbedPane;

import org.jallerex.richDoc.io.export.html.HtmlExporter;
import org.jallerex.richDoc.io.export.pdf.PdfExporter;
import org.jallerex.richDoc.io.export.richdoc.RichdocExporter;
import org.jallerex.utils.lang.OptionsCache;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.math.MathUtils;
import org.jallerex.utils.swing.DisposeListener;
import org.jallerex.utils.swing.MyFrame;

public class BatchProcessorFrame extends JTabbedPane implements DisposeListener
{
	
	public BatchProcessorFrame()
	{
		addTab("HTML", ResourceManager.getIcon("icon16.png", HtmlExporter.class), HtmlBatchProcessor.createPanel());
		try
		{
			addTab("PDF", ResourceManager.getIcon("icon16.png", PdfExporter.class), PdfBatchProcessor.createPanel());
		}
		catch (NoClassDefFoundError e)
		{
			System.err.println("PDF not available: " + e);
		}
		addTab("Import", ResourceManager.getIcon("icon16.png", RichdocExporter.class), ImportBatchProcessor.createPanel());
		addTab("Test", ResourceManager.getIcon("ralvazo16.png", getClass()), TestBatchProcessor.createPanel());
		// The saved index is clamped to the range 0 to tabCount-1. For example, a saved 3 with the
		// PDF tab missing (three tabs) becomes 2.
		setSelectedIndex(MathUtils.fix(OptionsCache.getInt(getClass(), "selectedTab", 0), 0, getTabCount() - 1));
	}
	
	/**
	 * Shows only the HTML batch panel in a standalone main window.
	 */
	public static void main(final String[] args)
	{
		MyFrame frame = new MyFrame();
		frame.getContentPane().setLayout(new BorderLayout());
		frame.getContentPane().add(HtmlBatchProcessor.createPanel(), BorderLayout.CENTER);
		frame.pack();
		frame.makeMainWindow();
		frame.setVisible(true);
	}
	
	public void disposed()
	{
		OptionsCache.put(getClass(), "selectedTab", getSelectedIndex());
	}
	
}
