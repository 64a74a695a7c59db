/*
 * Exports the animation of a document's first Drawing as a zip of PDF snapshots, one per frame.
 * export asks for a profile, with the output path defaulting to the input file with a .zip
 * extension. It takes the duration from the "time" vector of the document's
 * RalvazoPlotValueProvider and runs doExport under a progress dialog. doExport steps the animation
 * time at frame-rate intervals and renders each state to a temporary PDF with DrawingToPdf. It
 * copies that PDF into the zip under a name built from the time, then removes the temporary files.
 * main runs the export from a document path, loading plots from the same base name with an "o"
 * extension.
 */
package net.ralvazo.jdc.animTool;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.zip.ZipEntry;

import javax.swing.Icon;

import net.ralvazo.jdc.JdcManagerFrame;
import net.ralvazo.jdc.batch.BatchProcessorBase;

import org.jallerex.plot.Plot;
import org.jallerex.plot.PlotLoader;
import org.jallerex.plot.Plots;
import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.drawing.model.Drawing;
import org.jallerex.richDoc.drawing.view.DrawingView;
import org.jallerex.richDoc.io.export.latex.DrawingToPdf;
import org.jallerex.richDoc.io.export.pdf.PdfExporter;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.DocumentBuildContext;
import org.jallerex.richDoc.style.StyleFileChain;
import org.jallerex.richDoc.style.StyleValue;
import org.jallerex.utils.gui.progress.ProgressDialog;
import org.jallerex.utils.gui.progress.ProgressRunable;
import org.jallerex.utils.i18n.MyLocalizable;
import org.jallerex.utils.icons.CompoundIcon;
import org.jallerex.utils.icons.IconAltRight;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.io.MyZipOutputStream;
import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.lang.PathUtils;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.math.MathUtils;
import org.jallerex.utils.profile.Profile;
import org.jallerex.utils.profile.ProfileDefaultValues;
import org.jallerex.utils.profile.ProfilePanel;
import org.jallerex.utils.swing.Banner;
import org.jallerex.utils.swing.StatusBar;

public class PdfAnimationExporter extends MyLocalizable {
	private RichView view;
	private StatusBar bar;
	private File file;

	public PdfAnimationExporter(RichView view, StatusBar bar, File file) {
		super(view.getLocale());
		this.view = view;
		this.bar = bar;
		this.file = file;
	}

	public void export() {

		Banner.BannerSpec banner = new Banner.BannerSpec("PDF Exporter",
				"Export to PDF", new CompoundIcon(10, new Icon[] {
						ResourceManager.getIcon("ralvazo.png",
								BatchProcessorBase.class),
						new IconAltRight().setDimension(24, 16),
						ResourceManager.getIcon("icon48.png", PdfExporter.class) }));

		ProfileDefaultValues values = new ProfileDefaultValues();
		values.put("outputPath",
				PathUtils.changeExtension(file, "zip"));

		final Profile profile = ProfilePanel.askForProfile(
				PdfAnimationExporter.class, values, banner, view.getLocale());

		// No profile came back from the dialog, so nothing is exported.
		if (profile == null)
			return;

		try {
			Drawing drawing = view.getDocument().getRootSection()
					.getFirstGrandchildOfType(Drawing.class);
			RalvazoPlotValueProvider dvp = view
					.getDocument().getRootSection().getFirstGrandchildOfType(
							RalvazoPlotValueProvider.class);
			// Assumes the provider resolves "time" to a VectorValueProvider, whose vector gives
			// the duration.
			final RalvazoPlotValueProvider.VectorValueProvider vvp = (RalvazoPlotValueProvider.VectorValueProvider) dvp
					.getObject("time");

			// The end of the time range times 1000, rounded. For example, an end of 12.5 gives
			// 12500.
			final int duration = MathUtils.round(vvp.getVector().getRange()
					.getTo() * 1000d);

			ProgressDialog.doLengthyOperationDlg(view, "Exporting to PDF",
					new ProgressRunable<IOException>() {
						public void run(ProgressDialog progressDlg)
								throws IOException {
							doExport(drawing, duration, progressDlg, profile);
						}

					});
			// Reached only when the operation finished without an IOException.
			bar.setMessage("Export finished", 2000);
		} catch (IOException e) {
			ProgressDialog.reportException(view, e);
		}
	}

	protected void doExport(final Drawing drawing, final int duration,
			ProgressDialog progressDlg, Profile profile)
			throws IOException {

		ArrayList<Double> nodes = new ArrayList<Double>();

		File dest = (File) profile.getValue("outputPath");
		int frameRate = profile.getValue("frameRate", 0);
		float multiplier = drawing.getCustomStyleValue("timeScale", 1f);

		// Builds one time per frame, stopping before duration divided by timeScale. At a frameRate
		// of 25 the step is 40, so a duration of 2000 with timeScale 1 gives 0, 40, up to 1960,
		// which is 50 frames.
		double timeIncrement = 1000d / frameRate;
		for (double i = 0; i < duration / multiplier; i += timeIncrement)
			nodes.add(i);

		progressDlg.setJobSize(nodes.size());

		File tempDir = new File(IOUtils.getTempDir(),
				"jdc/export/pdf/" + StringUtils.createUniqueToken());
		MyZipOutputStream zip = null;
		try {
			zip = new MyZipOutputStream(new BufferedOutputStream(
					new FileOutputStream(dest)));
			tempDir.mkdirs();
			// These changes apply to the passed drawing itself: its SWF buttons are removed and
			// its top and bottom margins are set to zero before rendering.
			drawing.removeSwfButtons();
			drawing.setCustomStyleValue(new StyleValue("marginTop", 0f, false));
			drawing.setCustomStyleValue(new StyleValue("marginBottom", 0f,
					false));
			// A separate offscreen view, styled from the JdcManagerFrame and RichView style files,
			// used only for rendering.
			RichView view = new RichView();
			view.setStyles(new StyleFileChain(new Class[] {
					JdcManagerFrame.class, RichView.class }));

			for (double time : nodes) {
				drawing.getAnimation().update(Math.round(time));
				// The document is set again after each animation update, before the drawing's view
				// is located and exported.
				view.setDocument(drawing.getDocument());

				DrawingView drawingView = (DrawingView) view
						.locateView(drawing);
				// The same temporary file name is reused for every frame and deleted once copied
				// into the zip.
				File tempPdf = new File(tempDir, "x.pdf");

				DrawingToPdf dtp = new DrawingToPdf(tempPdf, drawingView);

				try {
					dtp.export();
				} catch (IOException e) {
					throw Exceptions.wrap(e);
				}

				// The entry name is the time divided by 1000 in "00.00" form. For example, a time
				// of 1960 gives "01.96.pdf".
				zip.putNextEntry(new ZipEntry(new DecimalFormat("00.00")
						.format(time / 1000) + ".pdf"));

				IOUtils.saveBinaryFile(zip, tempPdf);
				zip.closeEntry();
				tempPdf.delete();
				progressDlg.increment();
			}
		} finally {
			// The zip is closed and the temporary directory erased even when a frame fails.
			if (zip != null)
				zip.close();
			IOUtils.eraseDirectory(tempDir, true);
		}
	}

	public static void main(String[] args) throws IOException {
		// args[0] is the document file.
		File file = new File(args[0]);
		RichView richView = new RichView();
		Document document = Document.load(new DocumentBuildContext(file));
		richView.setDocument(document);

		Plots plots = new PlotLoader().load(PathUtils.changeExtension(file, "o"));

		// Attaches the first plot as a provider, so export finds the "time" vector.
		richView.getDocument().getRootSection().addChild(
				new RalvazoPlotValueProvider(plots.get(0)));

		new PdfAnimationExporter(richView, new StatusBar(), file).export();

	}

}
