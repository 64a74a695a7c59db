/*
 * Asks the user for an output profile, then writes the view's first drawing as a Flash animation
 * whose length comes from the "time" vector of the document's first RalvazoPlotValueProvider.
 * export() shows a profile dialog prefilled with the source path with its extension changed to
 * swf. If the user cancels, it returns without doing anything. Otherwise it runs the animation
 * exporter inside a progress dialog, feeds frame progress back to that dialog, and either reports
 * completion on the status bar or shows the IOException. main builds a view from an anim file and
 * its plot results so that export can run directly.
 */
package net.ralvazo.jdc.animTool;

import java.awt.Color;
import java.io.File;
import java.io.IOException;

import javax.swing.Icon;

import net.ralvazo.jdc.JdcManagerFrame;
import net.ralvazo.jdc.batch.BatchProcessorBase;

import org.jallerex.plot.Plot;
import org.jallerex.plot.PlotLoader;
import org.jallerex.plot.Plots;
import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.drawing.model.Drawing;
import org.jallerex.richDoc.io.export.swf.SwfAnimationExporter;
import org.jallerex.richDoc.io.export.swf.SwfGraphics;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.DocumentBuildContext;
import org.jallerex.richDoc.style.StyleFileChain;
import org.jallerex.utils.gui.progress.ProgressDialog;
import org.jallerex.utils.gui.progress.ProgressRunable;
import org.jallerex.utils.i18n.MyLocalizable;
import org.jallerex.utils.icons.CompoundIcon;
import org.jallerex.utils.icons.IconAltRight;
import org.jallerex.utils.lang.PathUtils;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.math.MathUtils;
import org.jallerex.utils.profile.Profile;
import org.jallerex.utils.profile.ProfileDefaultValues;
import org.jallerex.utils.profile.ProfilePanel;
import org.jallerex.utils.swing.Banner;
import org.jallerex.utils.swing.StatusBar;

public class SwfExporter extends MyLocalizable
{
	
	private RichView view;
	
	private StatusBar bar;
	
	private File file;
	
	/**
	 * The view supplies the locale, the document and the parent component for the dialogs. The bar
	 * receives the completion message, and the file is used only to derive the default output
	 * path.
	 */
	public SwfExporter(final RichView view, final StatusBar bar, final File file)
	{
		super(view.getLocale());
		this.view = view;
		this.bar = bar;
		this.file = file;
	}
	
	public void export()
	{
		final Banner.BannerSpec banner = new Banner.BannerSpec(s("SwfExporter"), s("SwfExporter-title"), new CompoundIcon(10,
				new Icon[] { ResourceManager.getIcon("ralvazo.png", BatchProcessorBase.class),
						new IconAltRight().setDimension(24, 16), ResourceManager.getIcon("icon48.png", SwfGraphics.class) }));
		final ProfileDefaultValues values = new ProfileDefaultValues();
		values.put("outputPath", PathUtils.changeExtension(this.file, "swf"));
		// A null profile means the user cancelled the dialog.
		final Profile profile = ProfilePanel.askForProfile(SwfExporter.class, values, banner, this.view.getLocale());
		if (profile == null) return;
		try
		{
			// Both lookups take the first match among the root section's grandchildren. The
			// document must therefore already contain a RalvazoPlotValueProvider with a "time"
			// entry, as main adds one.
			final Drawing drawing = this.view.getDocument().getRootSection().getFirstGrandchildOfType(Drawing.class);
			final RalvazoPlotValueProvider ralvazo = this.view.getDocument().getRootSection()
					.getFirstGrandchildOfType(RalvazoPlotValueProvider.class);
			final RalvazoPlotValueProvider.VectorValueProvider obj = (RalvazoPlotValueProvider.VectorValueProvider) ralvazo.getObject("time");
			// Duration in milliseconds is the upper end of the time vector's range times 1000,
			// rounded. For example, a range ending at 2.5 gives 2500.
			final int duration = MathUtils.round(1000 * obj.getVector().getRange().getTo());
			ProgressDialog.doLengthyOperationDlg(this.view, s("exportingToAdobeFlash"), new ProgressRunable<IOException>()
			{
				
				public void run(final ProgressDialog dialog) throws IOException
				{
					// The background is white, and styles resolve through the chain of
					// JdcManagerFrame then RichView classes. The time scale is read from the
					// drawing's custom "timeScale" style, defaulting to 1.
					new SwfAnimationExporter((File) profile.getValue("outputPath"), duration, drawing, Color.WHITE, new StyleFileChain(
							JdcManagerFrame.class, RichView.class), true, false).setTimeScale(
							drawing.getCustomStyleValue("timeScale", 1f).floatValue()).setNotification(
							new SwfAnimationExporter.Notification()
							{
								
								public void notify(final int frame, final int frames)
								{
									// The total frame count is known only from the exporter's
									// callbacks, so the job size is set on the first notification,
									// while the dialog has no model yet. Later calls only advance
									// the progress.
									if (dialog.getModel() == null) dialog.setJobSize(frames);
									dialog.setProgress(frame);
								}
							}).export();
				}
			});
			this.bar.setMessage("Export finished", 2000);
		}
		catch (final IOException e)
		{
			// An IOException from the export is shown relative to the view instead of being
			// propagated to the caller.
			ProgressDialog.reportException(this.view, e);
		}
	}
	
	/**
	 * Loads an anim document and adds the plot results from the file of the same name with
	 * extension "o" to the root section, so that export finds its time vector.
	 */
	public static void main(final String[] args) throws IOException
	{
		final File file = new File("c:\\user\\jdoe\\examples\\release\\Examples\\mechanical\\rotational\\doubletorpend.anim");
		final RichView view = new RichView();
		final Document document = Document.load(new DocumentBuildContext(file));
		view.setDocument(document);
		final Plots plots = new PlotLoader().load(PathUtils.changeExtension(file, "o"));
		view.getDocument().getRootSection().addChild(new RalvazoPlotValueProvider(plots.get(0)));
		new SwfExporter(view, new StatusBar(), file).export();
	}
	
}
