/*
 * Renders each document of a book into a zip archive holding a slide PNG, a 640x480 thumbnail and
 * a title text per slide, plus an MPEG clip for each transition between consecutive slides.
 * createMovie builds the AnimExporter and its temp dir first, because the transition effect and
 * createImages both write into that dir. For each slide, the effect writes hexagon-rasterized
 * frames, the anim exporter transcodes them into an .mpg, and that clip is copied into the zip.
 * The temp dir is erased at the end.
 */
package org.jallerex.richDoc.io.export.movie;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.app.BookManager;
import org.jallerex.richDoc.app.BookPrinter;
import org.jallerex.richDoc.drawing.model.AnimationExporterBase;
import org.jallerex.richDoc.io.ConsoleProfileLogger;
import org.jallerex.richDoc.io.IProfileLogger;
import org.jallerex.richDoc.io.ProfileBase;
import org.jallerex.richDoc.io.export.ExporterBase;
import org.jallerex.richDoc.io.export.movie.effects.HexagonalRasterizer;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.DocumentVisitor;
import org.jallerex.richDoc.view.DrawContext;
import org.jallerex.utils.bitmap.BitmapUtils;
import org.jallerex.utils.geom.geom2d.Size;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.lang.OptionsCache;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.metadata.Test;
import org.jallerex.utils.profile.Profile;
import org.jallerex.utils.profile.ProfilePanel;

public class MovieExporter extends ExporterBase {
	/**
	 * Thumbnails are scaled to exactly this size, so slides with another aspect ratio are
	 * stretched.
	 */
	public static final Dimension THUMB_SIZE = new Dimension(640, 480); // 4:3
	
	private MovieExporterProfile profile;
	private AnimationExporterBase animExporter;
	private TransitionProcessor effect;

	public MovieExporter(Profile profile, Locale locale, IProfileLogger logger) {
		super(profile, locale, logger);
	}
	
	@Override
	protected ProfileBase createProfile (Profile profile) {
		// The field has no initializer, so a profile stored here while the superclass constructor
		// runs is not cleared afterwards.
		return this.profile = new MovieExporterProfile(profile);
	}
	
	@Override
	public void run() throws IOException {
		createMovie();
	}
	
	/**
	 * Movie encoder sized to the profile's movie width and height. Frames reach it through
	 * addFiles, so createStillImages is rejected.
	 */
	private class AnimExporter extends AnimationExporterBase {
		public AnimExporter(int frameRate, int bitRate) {
			super(frameRate, bitRate);
			width = profile.getMovieWidth();
			height = profile.getMovieHeight();
		}

		@Override
		public File getOutputFile() {
			// The clip path is the temp dir path plus .mpg, so it sits beside the directory and
			// not inside it; createImages deletes it after copying it into the zip.
			return new File(tempDir + ".mpg");
		}
		
		@Override
		protected void createStillImages() throws IOException {
			throw new UnsupportedOperationException();
		}
	}
	
	private void createMovie() throws IOException {
		animExporter = new AnimExporter(profile.getFrameRate(), profile.getBitRate());
		animExporter.createTempDir();
		configureEffect(animExporter.getTempDir());
		createImages();
	}

	protected void configureEffect(File tempDir) {
		effect = new TransitionProcessor(profile.getFrameRate(), tempDir) {
			private BufferedImage prev;

			@Override
			public void addTransition(BufferedImage image) throws IOException {
				// Numbering restarts at 1.png for each slide, so this transition's frames
				// overwrite the previous ones, which were already transcoded.
				reset();
				makeTransitionHexize(image);
				first = false;
			}
				
			// Holds copies of the last slide's fade-in frames, largest radius first. Replaying
			// them from the end gives that slide's fade-out without rasterizing it again.
			private LinkedList<File> queue = new LinkedList<>();
	
			private void makeTransitionHexize(BufferedImage image) throws IOException {
				// 0.8 seconds each way, e.g. 24 frames at 30 fps, so one transition has 48 frames.
				int tFrames = durationToFrames(0.8);
	
				if (first) {
					prev = image;
				}
				else {
					// The queue is empty only at the second slide, since the first slide produces
					// no frames. It is fully drained here before the copies below reuse the same
					// .x names.
					if (!queue.isEmpty()) {
						while (!queue.isEmpty()) { // reuse
							addFile(queue.removeLast());
						}
					}
					else {
						for (int i = 0; i < tFrames; i++) {
							addFile(
								new HexagonalRasterizer(phaseToRadius(i, tFrames)).
										run(prev)
							);
						}
					}
					
					for (int i = 0; i < tFrames; i++) {
						File file = addFile(
								new HexagonalRasterizer(phaseToRadius(tFrames - i - 1, tFrames)).
										run(image)
								);
						// The copy survives the next reset, after which the original n.png name is
						// overwritten by a fade-out frame.
						File copy = new File(file + ".x");
						IOUtils.copyFile(file, copy);
						queue.add(copy);
					}
					
					prev = image;
				}
			}
	
			private double phaseToRadius(int phase, int phases) {
				// The radius grows as (phase+2)^1.5 scaled by movie width: at width 640, phase 0
				// gives about 1.8 and phase 23 gives 125 × 0.64 = 80.
				return Math.pow(phase + 2, 1.5) * profile.getMovieWidth() / 1000;
			}
		};
	}

	protected void createImages() throws IOException {
		ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(
				new FileOutputStream(profile.getOutputPath())));
		try {

		// A one-element array lets the anonymous visitor advance a counter held in this method;
		// the value is passed to drawSlide for the background.
		final int[] index = new int[1];
		BookManager.visitBook(profile.getInputPath(), new DocumentVisitor() {
			private int cnt;

			@Override
			public boolean visitDocument(Document document) {
				try {
					BufferedImage image = drawSlide(document, new Dimension(profile.getWidth(), profile.getHeight()), index[0]++);
					
					// putNextEntry closes any open entry first, so only the title and clip entries
					// need an explicit closeEntry.
					zip.putNextEntry(new ZipEntry("slide" + (cnt + 1) + ".png"));
					ImageIO.write(image, "png", zip);
					
					BufferedImage thumb = BitmapUtils.toBufferedImage(image.getScaledInstance(THUMB_SIZE.width, THUMB_SIZE.height, BufferedImage.SCALE_SMOOTH));
					zip.putNextEntry(new ZipEntry("thumb" + (cnt + 1) + ".png"));
					ImageIO.write(thumb, "png", zip);
					
					zip.putNextEntry(new ZipEntry("title" + (cnt + 1) + ".txt"));
					IOUtils.saveTextFile(zip, document.getTitlePlainNonNull(), StringUtils.UTF8);
					zip.closeEntry();
					
					// Transition frames must be at movie size; the slide is rescaled whenever the
					// widths or heights differ.
					if (profile.getWidth() != profile.getMovieWidth() || profile.getHeight() != profile.getMovieHeight()) {
						image = BitmapUtils.toBufferedImage(image.getScaledInstance(profile.getMovieWidth(), profile.getMovieHeight(), BufferedImage.SCALE_SMOOTH));
					}
					
					effect.addTransition(image);
					
					if (cnt != 0) { // no transition before the first slide
						animExporter.addFiles(effect.getFiles());
						animExporter.transcode();
						animExporter.resetFiles();
						
						// Clip between slides cnt and cnt+1, e.g. trans1-2.mpg when the second
						// slide is visited.
						zip.putNextEntry(new ZipEntry("trans" + cnt + "-" + (cnt + 1) + ".mpg"));
						IOUtils.saveBinaryFile(zip, animExporter.getOutputFile());
						zip.closeEntry();

						animExporter.getOutputFile().delete();
					}
					
					cnt++;
					return false;
				}
				catch (IOException e) {
					// Failures are rethrown through Exceptions.wrap. The finally below still
					// closes the zip and then, even if closing throws, erases the temp dir.
					throw Exceptions.wrap(e);
				}
			}
		}, Locale.ENGLISH);
		} finally {
			try {
				zip.close();
			} finally {
				IOUtils.eraseDirectory(animExporter.getTempDir(), true);
			}
		}
	}
	
	private BufferedImage drawSlide(Document document, Dimension dimension, final int index) {
		BufferedImage image = new BufferedImage(dimension.width, dimension.height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		final RichView view = new RichView() {
		   @Override
		   protected DrawContext createDrawContext(Graphics2D g) {
		      DrawContext context = super.createDrawContext(g);
		   	context.setAllowLazyBitmapRendering(false);
		   	return context;
		   }

			@Override
			protected void paintBackground(Graphics2D g2) {
		        BookPrinter.printPresentationBackground(g2, new Size(getSize()), index, 
		        		getBackground(), getRootPage().getFontSize(null));
			}
		};
		view.setEditable(false);
		
		{
			// The starting scale grows with width, e.g. 2 at 640 px and 4 at 1280 px.
			float scale = 2 * ((float) dimension.width) / 640; // for 640px initial scale is 2x times
			float pageFitScale = scale;
			double pageFitCorrection = scale / 2;
			double pageFitPrecision = 0.001;
			// Content must fit within 90% of the height, and within the width plus 1 px.
			double heightLimit = dimension.height * 0.9; // 10% margin
			boolean pageFits, widthFits;
			// The starting scale is kept if it fits. Otherwise the step starts at half the scale
			// and halves each round, moving up on fit and down on misfit; e.g. at 640 px, a misfit
			// at 2 tries 1, then 1.5 if 1 fits. The loop ends when the step is at most 0.001 and
			// the content fits.
			do {
				view.setScale(pageFitScale);
				view.setPreferredWidth(dimension.width);
				view.setDocument(document);
				Dimension dim;
				synchronized(view.getTreeLock()) {
					dim = view.measure();
				}
				pageFits = dim.height <= heightLimit;
				widthFits = dim.width <= dimension.width + 1;
				pageFits &= widthFits;
				
				if (pageFitScale == scale && pageFits) break;
			
				if (pageFits)
					pageFitScale += pageFitCorrection < pageFitPrecision ? 0 : pageFitCorrection;
				else
					pageFitScale -= pageFitCorrection < pageFitPrecision ? pageFitCorrection * 2 : pageFitCorrection;
				pageFitCorrection /= 2;
			}
			while (pageFitCorrection > pageFitPrecision || !pageFits);
			view.setScale(pageFitScale);
		}
		
		view.setPreferredWidth(dimension.width);
		view.setDocument(document);
		synchronized (view.getTreeLock()) { // measure
			view.measure();
		}
		view.setSize(dimension.width, dimension.height);
		
		view.paint(g);
		
		try {
			// Each slide is also written to jallerex/x.png in the temp dir, overwritten every
			// time; a failed write is only printed.
			ImageIO.write(image, "png", new File(IOUtils.getTempDir() + "/jallerex/x.png"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return image;
	}

	@Test
	public static void main(String[] args) throws IOException {
		// Loads options from .test.xml and asks for a profile in a dialog; the JVM exits even when
		// the dialog is cancelled.
		new OptionsCache(".test.xml");
		
		Profile profile = ProfilePanel.askForProfile(MovieExporter.class, Locale.ENGLISH);
		if (profile != null) {
			MovieExporter exporter = new MovieExporter(
					profile, 
					Locale.getDefault(),
					new ConsoleProfileLogger()
			);
			exporter.run();
		}
		
		System.exit(0);
	}
}
