/*
 * Builds an SWF animation from a document stored in the directory named by the first command-line
 * argument. The directory's data.anim.def holds the document as Base64 text over
 * deflate-compressed bytes. If data.o yields plots, the first plot is attached to the document's
 * root section and sets the animation length. The first Drawing found is exported to data.swf, and
 * the exported width and height are written as text to the files w and h. The process exits with 0
 * on success and 1 after printing any exception.
 */
package net.ralvazo.jdc.serverSide;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.zip.InflaterInputStream;

import net.ralvazo.jdc.JdcManagerFrame;
import net.ralvazo.jdc.animTool.RalvazoPlotValueProvider;

import org.jallerex.plot.Plot;
import org.jallerex.plot.PlotLoader;
import org.jallerex.plot.Plots;
import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.drawing.model.Drawing;
import org.jallerex.richDoc.io.export.swf.SwfAnimationExporter;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.DocumentBuildContext;
import org.jallerex.richDoc.style.StyleFileChain;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.lang.BASE64;
import org.jallerex.utils.math.MathUtils;

public class CreateAnimation
{
	private File dir;

	public CreateAnimation(File dir)
	{
		this.dir = dir;
	}

	public static void main(String[] args)
	{
		try
		{
			new CreateAnimation(new File(args[0])).run();
			System.exit(0);
		}
		catch (Exception e)
		{
			e.printStackTrace(System.out);
			System.exit(1);
		}
	}

	private void run() throws IOException
	{
		Document doc = loadDocument();
		Plots plots = new PlotLoader().load(new File(dir + "/data.o"));
		// Fallback length when data.o gives no plots; scaled by 1000 below, it becomes 1000.
		double duration = 1;
		if (plots != null)
		{
			doc.getRootSection().addChild(new RalvazoPlotValueProvider(plots.get(0)));
			// The length is the upper end of the first vector's range in the first plot; for
			// example 2.5 becomes MathUtils.round(2500.0), passed as 2500.
			duration = plots.get(0).getVector(0).getRange().getTo();
		}
		Drawing drawing = doc.getRootSection().getFirstGrandchildOfType(Drawing.class);
		Color backColor = Color.WHITE;
		SwfAnimationExporter exporter = new SwfAnimationExporter(new File(dir + "/data.swf"), MathUtils.round(duration * 1000), drawing, backColor, new StyleFileChain(JdcManagerFrame.class, RichView.class), true, false);
		// A drawing without a timeScale style value uses 1.
		exporter.setTimeScale(drawing.getCustomStyleValue("timeScale", 1f));
		exporter.export();
		// Bounds are read after export() because they come from the export run.
		Rectangle bounds = exporter.getBounds().toAwtCeil();
		IOUtils.saveTextFile(dir + "/w", String.valueOf(bounds.width));
		IOUtils.saveTextFile(dir + "/h", String.valueOf(bounds.height));
	}

	private Document loadDocument() throws IOException
	{
		// The text is Base64-decoded first, then InflaterInputStream undoes the zlib deflate while
		// the document is built.
		byte[] data = BASE64.decode(IOUtils.loadTextFile(dir + "/data.anim.def"));
			DocumentBuildContext context = new DocumentBuildContext(new InflaterInputStream(new ByteArrayInputStream(data)));
			Document doc = Document.load(context);
			return doc;
	}
}
