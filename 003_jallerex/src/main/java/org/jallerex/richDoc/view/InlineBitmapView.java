/*
 * Renders an inline bitmap element of a rich document, sizing it from the font size, the model's
 * scale factors and SCALE, and drawing it either as a cached resampled image on screen or from the
 * source data when printing or exporting. On screen, getResampledImage keeps a soft-referenced
 * resampled copy keyed by target size and bitmap modification time. When lazy rendering is allowed
 * and the image is large, it returns a quick replicate-scaled copy at once and queues a smooth
 * rescale on one shared worker thread, whose taskDone installs the result and schedules a repaint.
 * Print output uses a separately cached PrintDrawingData, with a transparency clip for ordinary
 * printer graphics. A context menu offers scaling, cropping, background removal, editing and a
 * transparent-colour pick mode consumed by the next mouse click, and the view's tree lock guards
 * the shared resampling state.
 */
package org.jallerex.richDoc.view;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Transparency;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.lang.ref.SoftReference;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.jallerex.pdfWriter.OpaqueObserver;
import org.jallerex.pdfWriter.PDFGraphics2D;
import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.drawing.view.RasterImageEditor;
import org.jallerex.richDoc.io.export.pdf.PdfExporterProfile;
import org.jallerex.richDoc.io.export.swf.SwfGraphics;
import org.jallerex.richDoc.math.view.ContextMenuControllerBase;
import org.jallerex.richDoc.math.view.MathWordView;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.model.InlineBitmap;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.utils.bitmap.BitmapUtils;
import org.jallerex.utils.bitmap.WeakImage;
import org.jallerex.utils.concurrent.Concurrents;
import org.jallerex.utils.concurrent.MyThreadPool;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.geom.geom2d.Size;
import org.jallerex.utils.i18n.MyLocalizable;
import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.math.MathUtils;
import org.jallerex.utils.printing.AbstractFileGraphics;
import org.jallerex.utils.swing.MenuTitle;
import org.jallerex.utils.swing.MyDialog;
import org.jallerex.utils.swing.MySwingUtils;
import org.jallerex.utils.swing.undo.AbstractUndoRecord;

public class InlineBitmapView extends InlineViewElement {
	/**
	 * Converts bitmap pixels to view units per unit of font size; measure, getShapeBounds and
	 * processMouseClick all multiply or divide by it, so changing it rescales every inline bitmap.
	 */
	public static final double SCALE = 0.06024096385542168;
	
	/**
	 * When set, the next processMouseClick picks the transparent colour at the click point; the
	 * context menu's checkbox item toggles it.
	 */
	protected boolean settingTransparentColor;
	/**
	 * Font descent captured on the first measure; getBaselineAscent subtracts it from the height
	 * so the bitmap's bottom edge sits that far below the baseline.
	 */
	private double descent;

	public InlineBitmapView(IContentElement contentElement,
			ICompoundViewElement parent, IStyles styles) {
		super(contentElement, parent, styles);
	}

	@Override
	public Size measure(double width, IMeasureContext context) {
		return measure(context);
	}

	@Override
	public InlineBitmap getModel() {
		return (InlineBitmap) super.getModel();
	}

	@Override
	public Size measure(IMeasureContext context) {
		// Cached until size is cleared; the font size acts as the scale, so at font size 12 a
		// 100x50 bitmap with model scale 1 becomes 100*12*SCALE by 50*12*SCALE, about 72.3 by
		// 36.1.
		if (size == null) {
			double scale = getScale(context);
			size = getBitmapSize().scale(scale * SCALE).scale(getModel().getScale());
			descent = MathWordView.getDescent(context.getGraphics(), getFont(context));
		}
		return size;
	}

	private double getScale(IMeasureContext context) {
		return getFontSize(context); // TODO Why fontsize is scale?
	}

	@Override
	public double getBaselineAscent() {
		// Valid only after measure has filled size and descent.
		return size.getHeight() - descent;
	}

	protected Size getBitmapSize() {
		return new Size(getModel().getImage().getWidth(), getModel().getImage().getHeight());
	}

	/**
	 * Last image resampled for screen drawing; soft so memory pressure can drop it, and nulled by
	 * invalidateContent and by transparent-colour picks to force a rebuild.
	 */
	protected SoftReference<Image> resampledImageRef = null;
	/**
	 * Target size the cached image was built for; compared with the current scaled shape bounds to
	 * detect zoom or scale changes.
	 */
	private Size resampledImageSize;
	/**
	 * Bitmap lastModified value when the cache was built; if the model's value is newer, the cache
	 * is rebuilt.
	 */
	private long resampledImageModified;
	/**
	 * Pending background smooth rescale; while non-null no new request is queued, and taskDone
	 * clears it under the tree lock.
	 */
	private FutureTask<Image> task;
	// Single worker thread that computes the smooth resampled images in the background
	private static final ThreadPoolExecutor THREAD_POOL = new MyThreadPool(1, 1, 0L, TimeUnit.MILLISECONDS
			, new LinkedBlockingQueue<Runnable>(), "Bitmap Manager");
	/**
	 * Cached print image and clip, reused by getPrintDrawingData while the bitmap's modification
	 * time and the plain flag match.
	 */
	private SoftReference<PrintDrawingData> printDrawingData;
	private long printDrawingDataModified;
	/**
	 * Whether the cached data was built for file, PDF or SWF graphics, which get the source raster
	 * with no clip.
	 */
	private boolean printDrawingDataPlain;

	/**
	 * Returns the image to draw on screen, or null while the cache is stale and a background
	 * rescale is still pending, in which case draw shows the loading placeholder.
	 */
	protected Image getResampledImage(final DrawContext context) {
		final RichView view = context.getRichView();
		Image resampledImage = null;
		// The cache fields are read and written under the view's tree lock, which taskDone also
		// takes, so the worker cannot swap the image in the middle of this check.
		synchronized (view.getTreeLock()) {
			Size imageSize = getShapeBounds().getSize().scale(getScale(context));
			if (resampledImageRef != null) {
				resampledImage = resampledImageRef.get();
			}
			// Rebuild when the soft reference was cleared, the target size changed, or the bitmap
			// was modified after the cache was built.
			if (resampledImage == null
					|| !imageSize.equals(resampledImageSize)
					|| resampledImageModified < getModel().getImage().getLastModified()) {
				resampledImage = null;
				// Only one rescale is queued at a time; until it finishes callers get null, and
				// taskDone later recomputes against whatever size is current then.
				if (task != null) {
					return null;
				}
				resampledImageModified = getModel().getImage().getLastModified();

				// Recomputes the target size when it runs, so a run on the worker uses the bounds
				// current at that moment, and records that size; the 1x1 minimum keeps each
				// dimension at least one pixel.
				final Callable<Image> imageCreator = new Callable<Image>() {
					@Override
					public Image call() throws Exception {
						BufferedImage image = getModel().getImage().getImage();
						Size imageSize = getShapeBounds().getSize().scale(getScale(context));
						Dimension dim = new Dimension(imageSize.max(new Size(1, 1)).toAwtRound());
						Image resampled = image.getScaledInstance(dim.width, dim.height, Image.SCALE_SMOOTH);
						resampled = BitmapUtils.toBufferedImage(resampled);
						resampledImageSize = imageSize;
						return resampled;
					}
				};
				// Recorded before the rough copy is made, so later calls at the same size and time
				// return that copy instead of queueing again.
				resampledImageSize = imageSize;
				BufferedImage image=getModel().getImage().getImage();
				// Scales synchronously when the context forbids lazy rendering or when both the
				// displayed size and the source are under 10000 square pixels, for example 80x60
				// on screen from a 90x70 bitmap; otherwise the quick replicate scale is shown and
				// the smooth one runs on the worker.
				if ((!context.isLazyBitmapRenderingAllowed())
						|| (isSmall(getSize()) && isSmall(new Size(image.getWidth(),image.getHeight())))) { // If both of the image in view and original image size are considerably small
					try {
						resampledImage = imageCreator.call();
						resampledImageRef = new SoftReference<Image>(resampledImage);
					} catch (Exception e) {
						Exceptions.wrap(e);
					}
				} else {
					Dimension dim = new Dimension(imageSize.max(new Size(1, 1)).toAwtRound());
					resampledImage = BitmapUtils.fastReplicateScale(getModel().getImage().getImage(), dim.width, dim.height);
					resampledImageRef = new SoftReference<Image>(resampledImage);
					// done runs when the task completes or is cancelled and hands the result to
					// taskDone.
					THREAD_POOL.execute(task=new FutureTask<Image>(imageCreator) {
						@Override
						protected void done() {
							taskDone(view, imageCreator, this, context);
						}
					});
				}
			}
			return resampledImage;
		}
	}

	/** True if the area of the specified size is below 10000 pixels */
	private boolean isSmall(Size size) {
		return size.getWidth()*size.getHeight()<10000;
	}

	/**
	 * Installs the smooth image and schedules a repaint of the bitmap's area on the event thread.
	 */
	private void taskDone(final RichView view, final Callable<Image> imageCreator, FutureTask<Image> task, DrawContext context) {
		synchronized(view.getTreeLock()) {
			try {
				if (!task.isCancelled()) {
					Image value = task.get();
					// If zoom or scale changed while the worker ran, resamples again on this
					// thread until the recorded size matches the current target.
					while (!resampledImageSize.equals(getShapeBounds().getSize().scale(getScale(context)))) {
						value = imageCreator.call();
					}
					if (value != null) {
						resampledImageRef = new SoftReference<>(value);
						// Retries up to ten times, 100 ms apart, while getAbsoluteBounds returns
						// null, and gives up without a repaint after about one second.
						for (int i = 0; i<10; i++) {
							Insets insets = view.getInsets();
							final Rectangle absolute = getAbsoluteBounds();
							// Adds the view's left and top insets to get the coordinates passed to
							// repaint.
							final Rectangle bounds = absolute == null ? null : absolute.move(new Point(insets.left, insets.top));
							if (bounds != null) {
								SwingUtilities.invokeLater(new Runnable() {
									@Override
									public void run() {
										// Inflated by one unit each way so rounded edges of the
										// image are repainted too.
										view.repaint((bounds.inflate(1,1)).toAwtCeil());
									}
								});
								break;
							}
							Concurrents.sleep(100);
						}
					}
				}
			} catch(Throwable ex) {
				ex.printStackTrace();
			}
			// Cleared after cancellation and errors as well, since the catch takes any Throwable,
			// so getResampledImage can queue a new rescale.
			this.task=null;
		}
	}

	/**
	 * Image and optional clip for print output; the clip is in bitmap pixel coordinates and is
	 * null for opaque images and for file, PDF or SWF graphics.
	 */
	private static class PrintDrawingData {
		private BufferedImage image;
		private Shape clipShape;

		public PrintDrawingData(BufferedImage image, Shape clipShape) {
			this.image = image;
			this.clipShape = clipShape;

		}

		public BufferedImage getImage() {
			return image;
		}

		public Shape getClipShape() {
			return clipShape;
		}
	}

	@Override
	public void draw(Point location, DrawContext context) {
		// Shape bounds scaled by font size, then moved by the parent location and this element's
		// offset; a 72.3 by 36.1 bitmap at location (10,5) with offset (4,0) gets left 14 and top
		// 5.
		Rectangle bounds = getShapeBounds().scale(getScale(context)).offset(location).offset(getLocation());
		if (context.isPrinting()) {
			// File graphics take the raw image data with a transform mapping pixel space onto
			// bounds, so no print raster is prepared.
			if (context.getGraphics() instanceof AbstractFileGraphics) {
				AffineTransform transform = new AffineTransform();
				transform.translate(bounds.getLeft(),  bounds.getTop());
				WeakImage image = getModel().getImage();
				// A 100 pixel wide image filling 72.3 units of width is scaled by 0.723 along x.
				transform.scale(bounds.getWidth()/image.getWidth(), bounds.getHeight()/image.getHeight());
				((AbstractFileGraphics) context.getGraphics()).drawImage(image.getData(), transform);
			} else {
				PrintDrawingData printDrawingData = getPrintDrawingData(context.getGraphics(), bounds);
				AffineTransform transform = new AffineTransform();
				transform.translate(bounds.getLeft(), bounds.getTop());
				transform.scale(bounds.getWidth()/printDrawingData.getImage().getWidth(), bounds.getHeight()/printDrawingData.getImage().getHeight());
				if (context.getGraphics() instanceof PDFGraphics2D || context.getGraphics() instanceof SwfGraphics) {
					// Opaque drawing is off when there is no profile but on when a profile lacks
					// the opaqueImages key.
					PdfExporterProfile profile = (PdfExporterProfile) context.getUserValue(PdfExporterProfile.class);
					boolean opaque = false;
					if (profile != null) {
						opaque = profile.getValue("opaqueImages", true);
					}
					if (context.getGraphics() instanceof PDFGraphics2D) {
						((PDFGraphics2D)context.getGraphics()).drawImage(printDrawingData.getImage(), transform, opaque?new OpaqueObserver():null);
					} else {
						// SWF output draws without an observer, so the opaque setting affects only
						// PDF.
						context.getGraphics().drawImage(printDrawingData.getImage(), transform, null);
					}
				} else {
					// Ordinary printer graphics: clip to the transparency outline mapped into page
					// space, then restore the previous clip so later elements are not clipped.
					Shape oldClip = context.getGraphics().getClip();
					Shape clip = printDrawingData.getClipShape();
					if (clip != null) {
						context.getGraphics().clip(transform.createTransformedShape(clip));
					}
					context.getGraphics().drawImage(printDrawingData.getImage(), transform, null);
					context.getGraphics().setClip(oldClip);
				}
			}
		} else {
			// The image was already resampled to the target size, so it is drawn unscaled at
			// rounded coordinates.
			Image resampled=getResampledImage(context);
			if (resampled!=null) {
				context.getGraphics().drawImage(resampled, MathUtils.round(bounds.getLeft()), MathUtils.round(bounds.getTop()), null);
			} else {
				// Placeholder shown while the resampled image is being prepared
				java.awt.Rectangle r2 = bounds.toAwtRound();
				Paint oldPaint=context.getGraphics().getPaint();
				// The gradient runs diagonally from the top-left corner over the average of width
				// and height.
				int gradSize=(r2.width+r2.height)/2;
				context.getGraphics().setPaint(new GradientPaint(r2.x,r2.y,new Color(224,240,255),r2.x+gradSize,r2.y+gradSize,new Color(240,248,255)));
				context.getGraphics().fillRect(r2.x, r2.y, r2.width, r2.height);
				context.getGraphics().setPaint(oldPaint);
				Font oldFont = context.getGraphics().getFont();
				context.getGraphics().setFont(UIManager.getFont("Label.font"));
				context.getGraphics().setColor(new Color(64,128,192));
				Shape oldClip = context.getGraphics().getClip();
				// Clipping keeps the loading text, drawn 20 pixels in from the corner, inside the
				// placeholder when the bitmap is small.
				context.getGraphics().clipRect(r2.x, r2.y, r2.width, r2.height);
				context.getGraphics().drawString(MyLocalizable.s(getClass(),Locale.getDefault(),"loading")+"...",r2.x+20,r2.y+20);
				context.getGraphics().setClip(oldClip);
				context.getGraphics().setFont(oldFont);
			}
		}
		// The selection overlay, the highlight colour at alpha 64 plus a full-strength outline, is
		// drawn on both the screen and print paths.
		if (isSelected(context)) {
			context.getGraphics().setColor(new Color(HIGHLIGHT_COLOR.getRed(), HIGHLIGHT_COLOR.getGreen(), HIGHLIGHT_COLOR.getBlue(), 64));
			context.getGraphics().fill(bounds.toAwt());
			context.getGraphics().setColor(HIGHLIGHT_COLOR);
			context.getGraphics().draw(bounds.toAwt());
		}
	}

	/**
	 * Built once and reused until the soft reference is cleared, the bitmap is modified or the
	 * output kind changes; bounds matter only on a build.
	 */
	private PrintDrawingData getPrintDrawingData(Graphics2D graphics, Rectangle bounds) {
		PrintDrawingData printDrawingData = null;
		long modified = getModel().getImage().getLastModified();
		// Plain output kinds get the source raster without a clip, so switching between plain and
		// other graphics must rebuild the cache.
		boolean plain = graphics instanceof AbstractFileGraphics || graphics instanceof PDFGraphics2D || graphics instanceof SwfGraphics;
		if (this.printDrawingData != null && printDrawingDataModified == modified && printDrawingDataPlain == plain) {
			printDrawingData = this.printDrawingData.get();
		}
		if (printDrawingData == null) {
			printDrawingData = getPrintDrawingDataImpl(graphics, bounds);
			this.printDrawingData = new SoftReference<>(printDrawingData);
			printDrawingDataModified = modified;
			printDrawingDataPlain = plain;
		}
		return printDrawingData;
	}

	private PrintDrawingData getPrintDrawingDataImpl(Graphics2D graphics, final Rectangle bounds) {
		WeakImage weakImage = getModel().getImage();
		BufferedImage buffered = weakImage.lock();
		weakImage.unlock();
		if (graphics instanceof AbstractFileGraphics || graphics instanceof PDFGraphics2D || graphics instanceof SwfGraphics) {
			return new PrintDrawingData(buffered, null);
		}
		// Opaque images need no clip and are used as they are.
		if (BitmapUtils.getTransparencyFast(buffered) == Transparency.OPAQUE) {
			return new PrintDrawingData(buffered, null);
		}
		// Other printers get an ARGB copy plus an outline that BitmapUtils computes from the
		// pixels, which draw then clips to.
		buffered = BitmapUtils.argbCopy(buffered);
		Shape clip = BitmapUtils.getTransparencyShape(buffered, new Color(0, 0, 0, 0), Color.WHITE);
		return new PrintDrawingData(buffered, clip);
	}

	@Override
	public boolean isSelected(DrawContext context) {
		// Selected when a selection fully covers it or when the rich view has it among its
		// selected elements.
		return getSelectionMode() == SelectionMode.FULL
				|| (context.getRichView() != null && context.getRichView().isSelectedElement(this));
	}

	public Rectangle getShapeBounds() {
		// Not scaled by font size: bitmap pixels times SCALE and the model's separate x and y
		// scales, and callers multiply by the font size.
		return new Rectangle(Point.ZERO, getBitmapSize().scale(SCALE * getModel().getScaleX(), SCALE * getModel().getScaleY()));
	}

	protected class ContextMenuController extends ContextMenuControllerBase {
		public ContextMenuController(ActionContext context) {
			super(context);
		}

		@Override
		protected void createMenu() {
			menu.add(new JSeparator());
			menu.add(new MenuTitle(s("bitmap")));
			menu.add(new JMenuItem(new AbstractAction(s("setScale")) {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Shows the current x scale as a percentage, e.g. 150.0 for 1.5, and divides
					// the answer by 100; cancelling returns null and changes nothing.
					String newValue = JOptionPane.showInputDialog(MySwingUtils.getFrameAncestor(getRichView()),
							s("enterScaleForTheBitmap"), getModel().getScaleX() * 100.0);
					if (newValue != null) {
						final double oldScale = getModel().getScaleX();
						// Text that is not a number makes parseDouble throw NumberFormatException.
						final double newScale = Double.parseDouble(newValue) / 100.0;
						getModel().setScaleX(newScale);
						// Recorded after the change is applied, with both values captured so undo
						// and redo restore them exactly.
						getModel().getDocument().addUndoRecord(new AbstractUndoRecord("Scale") {
							public void undo() {
								getModel().setScaleX(oldScale);
							}

							public void redo() {
								getModel().setScaleX(newScale);
							}
						});
					}
				}
			}));
			menu.add(new JMenuItem(new AbstractAction("Crop") {
				@Override
				public void actionPerformed(ActionEvent e) {
					getModel().crop();
				}
			}));
			menu.add(new JMenuItem(new AbstractAction("Remove Background") {
				@Override
				public void actionPerformed(ActionEvent e) {
					getModel().removeBackground(context.getRichView());
				}
			}));
			// Its checked state is set from settingTransparentColor before it is added at the end
			// of the menu, and choosing it flips the mode.
			JCheckBoxMenuItem transparentItem = new JCheckBoxMenuItem(new AbstractAction("Set Transparent Color") {
				@Override
				public void actionPerformed(ActionEvent e) {
					settingTransparentColor = !settingTransparentColor;
				}
			});
			menu.add(new JMenuItem(new AbstractAction("Edit Bitmap") {
				@Override
				public void actionPerformed(ActionEvent e) {
					WeakImage wimage = getModel().getImage();
					BufferedImage source = wimage.lock();
					// The editor works on an ARGB copy, so cancelling leaves the model bitmap
					// untouched; on OK modifyBitmap replaces it with the edited image.
					BufferedImage copy = BitmapUtils.argbCopy(source);
					wimage.unlock();
					final RasterImageEditor editor = new RasterImageEditor(copy);
					if (MyDialog.launchOkCancelDialog(context.getRichView(), "Raster Image Editor", editor)) {
						getModel().modifyBitmap("Edit Bitmap", new InlineBitmap.BitmapTransformer() {
							@Override
							public BufferedImage transform(BufferedImage value) {
								return editor.getImage();
							}
						});
					}
				}
			}));
			transparentItem.setSelected(settingTransparentColor);
			menu.add(transparentItem);
		}
	}

	@Override
	public JComponent[] getContextMenu(ActionContext context, MouseEvent e) {
		return new ContextMenuController(context).getContextMenu();
	}

	@Override
	public boolean processMouseClick(Point point, MouseEvent event,
			ActionContext context) {
		if (settingTransparentColor) {
			// Converts the view point back to bitmap pixels, x by scaleX and y by scaleY. At font
			// size 12 and scale 1, (72.3, 36.1) becomes about (100, 50).
			getModel().setTransparentColor(point.scale(1 / (getScale(context) * SCALE * getModel().getScaleX()),
					1 / (getScale(context) * SCALE * getModel().getScaleY())));
			// One pick per menu choice; dropping the cache makes the next paint resample the
			// bitmap.
			settingTransparentColor = false;
			resampledImageRef = null;
		}
		// Inherited handling runs even after a pick; otherwise the click selects this element and
		// is reported as handled.
		if (super.processMouseClick(point, event, context)) {
			return true;
		}
		context.getRichView().setSelectedElements(this);
		return true;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public double maxWidth(IMeasureContext context) {
		return measure(context).getWidth();
	}

	@Override
	public void invalidateContent(IMeasureContext context,
			boolean invalidateChildrenLayout) {
		// Dropping the cache makes the next screen draw resample at the new size.
		resampledImageRef = null;
		super.invalidateContent(context, invalidateChildrenLayout);
	}
}
