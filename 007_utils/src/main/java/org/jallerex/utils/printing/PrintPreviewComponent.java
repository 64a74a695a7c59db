/*
 * Shows one page of a Pageable scaled to fit the component, with collapseBorders cropped off, and
 * lets the user magnify, follow links, flip pages and print. Each page is rendered once into the
 * cached img, which is dropped and rebuilt whenever the size, page, pageable or borders change.
 * Page flips from keys, the wheel and links only notify PrintPreviewListeners, and the shown page
 * changes only when setPageIndex is called. Digit keys start a background thread that re-renders
 * the page at 2, 4 or 8 times resolution in strips and copies each one into img. The chosen factor
 * is saved through OptionsCache on disposal and read back in the constructor.
 */
package org.jallerex.utils.printing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.text.DecimalFormat;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.SwingUtilities;

import org.jallerex.utils.bitmap.BitmapUtils;
import org.jallerex.utils.geom.geom2d.Circle;
import org.jallerex.utils.geom.geom2d.Insets;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.gui.progress.ProgressDialog;
import org.jallerex.utils.lang.OptionsCache;
import org.jallerex.utils.math.MathUtils;
import org.jallerex.utils.swing.DisposeListener;
import org.jallerex.utils.swing.MySwingUtils;

/**
 * Displays print Pageable with Loupe.
 */
public class PrintPreviewComponent extends JComponent implements DisposeListener {
	/**
	 * Supplies page formats and printables; while null, neither the preview nor the loupe paints
	 * anything.
	 */
	private Pageable pageable;
	private String title;
	/**
	 * Page-space insets cut from the page when scaling, centering, drawing and hit-testing links.
	 */
	private Insets collapseBorders = CollapseMarginsPanel.getMarginInsetsStatic();
	private int pageIndex;
	/**
	 * Cached render of the current page at fit scale, or null to make the next paint rebuild it.
	 * It is read by the antialias thread and replaced on the event thread.
	 */
	private BufferedImage img;

	private double[] loupeScales = new double[] { 1.5, 2, 3, 4, 6, 8, 10, 12, 16, 20, 24, 30, 40, 50 };
	/**
	 * Index into loupeScales; it starts at 1, which is 2x.
	 */
	private int loupeIndex = 1;

	/**
	 * Supersampling factor chosen by the digit keys, where 1 means none. A value above 1 starts a
	 * new antialias pass each time prepareImage builds an image.
	 */
	private int autoAlpha = 1;

	/**
	 * Shows magnified part of the page near to the mouse cursor.
	 */
	private class Loupe extends JComponent {
		/**
		 * Half of the 400-pixel loupe size, used to put the loupe's center on the cursor.
		 */
		private static final int RADIUS = 200;

		/**
		 * Cursor position in the preview component's coordinates, not the loupe's own.
		 */
		private Point point;

		public Loupe() {
			setSize(new Dimension(400, 400));
		}

		@Override
		protected void paintComponent(Graphics g) {
			if (pageable == null) return;

			Graphics2D g2 = (Graphics2D) g;
			// Inscribed circle, shrunk by one pixel so its outline stays inside the component.
			Circle circle = new Circle(new Point(getWidth() / 2, getHeight() / 2), getWidth() / 2 - 1);
			Shape clip = g2.getClip();
			g2.clip(circle.toAwt());

			PageFormat format = pageable.getPageFormat(pageIndex);
			double scale = getScale(format);
			Point offset = getOffset(format, scale);

			// Cursor position relative to the top-left of the scaled page image.
			Point logicalPoint = point.minus(offset);

			Printable page = pageable.getPrintable(pageIndex);

			AffineTransform transform = g2.getTransform();
			final double loupeScale = loupeScales[loupeIndex];
			try {
				MySwingUtils.setAntialiasing(g2, true);
				MySwingUtils.setTextAntialiasing(g2, true);
				g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
				// The cursor's page point ends up at the loupe center. With scale 0.5, loupe 2x
				// and logicalPoint x 100, page x 200+left maps to 200 - 200 + 200 = 200.
				g2.translate(RADIUS, RADIUS); // center
				g2.translate(-logicalPoint.getX() * loupeScale, -logicalPoint.getY() * loupeScale);
				g2.scale(scale * loupeScale, scale * loupeScale);
				g2.translate(-collapseBorders.getLeft(), -collapseBorders.getTop());
				g2.setColor(new Color(0xE0E0FF));
				g2.setColor(new Color(0xD4FAFAFF, true));
				// Tints the page rectangle; the clip limits it, and everything after it, to the
				// circle.
				g2.fill(new org.jallerex.utils.geom.geom2d.Rectangle(0, 0, format.getWidth(), format.getHeight()).toAwt());

				// Centered on the page point under the cursor. Its radius in page units comes out
				// on screen as RADIUS/loupeScale pixels, for example 100 at 2x.
				Shape focusCircle = new Circle(new Point(logicalPoint.getX() / scale + collapseBorders.getLeft(), logicalPoint.getY() / scale + collapseBorders.getTop()), (double)(RADIUS) / scale / loupeScale / loupeScale).toAwt();

				g2.setColor(new Color(0xE0E0FF));
				// One device pixel wide after the combined scale.
				g2.setStroke(new BasicStroke((float) (1 / scale / loupeScale)));
				g2.draw(focusCircle);
				page.print(g2, format, pageIndex);
			} catch (PrinterException e) {
				e.printStackTrace();
			}
			// Restores the transform and clip so the outline and label below use plain loupe
			// pixels.
			g2.setTransform(transform);
			g2.setClip(clip);

			g2.setStroke(new BasicStroke((float) 1));
			g2.setColor(new Color(0xE0E0FF));
			g2.draw(circle.toAwt());

			g2.setFont(new Font("Dialog", Font.PLAIN, 20));
			// Only 1.5 needs a decimal; every other factor prints as an integer.
			DecimalFormat format2 = new DecimalFormat(loupeIndex == 0 ? "0.0" : "0");
			String decString = format2.format(loupeScale);
			// Nine copies offset by one pixel in the light color form a halo behind the darker
			// label drawn below.
			for (int i = -1; i <= 1; i++)
				for (int j = -1; j <= 1; j++) {
					g2.drawString(decString + "x", i + 40, j + 40);
				}
			g2.setColor(new Color(0x8080FF));
			g2.drawString(decString + "x", 40, 40);
		}

		public void setPoint(Point point) {
			this.point = point;
		}
	}

	/**
	 * Fit scale that keeps the aspect ratio: for a 500x500 component and a 600x800 page with no
	 * borders, min(0.833, 0.625) = 0.625.
	 */
	private double getScale(PageFormat format) {
		double xScale = getWidth() / (format.getWidth() - collapseBorders.getWidth());
		double yScale = getHeight() / (format.getHeight() - collapseBorders.getHeight());
		return Math.min(xScale, yScale);
	}

	private Loupe loupe = new Loupe();
	/**
	 * Preview row up to which the antialias pass has refined img, or -1 when no pass is shown;
	 * paintComponent draws a progress line there.
	 */
	protected int antialiasHeight = -1;
	private Thread thread;
	/**
	 * Polled by the antialias loop between strips.
	 */
	protected boolean threadInterruptRequest;

	public PrintPreviewComponent(int pageIndex) {
		setFocusable(true);
		this.pageIndex = pageIndex;
		addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				processKey(e);
			}
		});


		addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				// The scale depends on the size, so the cached image no longer fits.
				img = null;
				repaint();
			}
		});

		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				requestFocusInWindow(); // for getting key events after mouse was clicked on print preview
				// Links take priority; the loupe opens only when no link is under the cursor.
				ElementPageMap.LinkSource link = findLink(new Point(e.getPoint()));
				if (link != null) {
					navigateLink(link);
				} else {
					showLoupe(new Point(e.getX(), e.getY()));
				}
			}

			public void mouseReleased(MouseEvent e) {
				hideLoupe(new Point(e.getX(), e.getY()));
			}
		});
		addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseDragged(MouseEvent e) {
				moveLoupe(new Point(e.getX(), e.getY()));
			}

			@Override
			public void mouseMoved(MouseEvent e) {
				ElementPageMap.LinkSource link = findLink(new Point(e.getPoint()));
				setCursor(link != null ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : Cursor.getDefaultCursor());
			}
		});
		addMouseWheelListener(new MouseWheelListener() {
			public void mouseWheelMoved(MouseWheelEvent e) {
				// Only unit scrolling is handled; block scrolling passes through unconsumed.
				if (e.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL) {
					processMouseWheel(e.getWheelRotation());
					e.consume();
				}
			}
		});
        String sAutoAlpha = OptionsCache.get(PrintPreviewComponent.class, "alpha");
        // A stored value that is not an integer makes parseInt throw here.
        if (sAutoAlpha != null) autoAlpha = Integer.parseInt(sAutoAlpha);
	}


	protected void navigateLink(ElementPageMap.LinkSource link) {
		// Links whose id has no target do nothing.
		ElementPageMap.LinkTarget target = pageMap.getLinkTarget(link.getId());
		if (target != null) {
			requestPageIndex(target.getPageNo());
		}
	}

	protected ElementPageMap.LinkSource findLink(Point point) {
		if (pageMap == null) return null;
		Iterable<ElementPageMap.LinkSource> sources = pageMap.getLinkSources(pageIndex);
		PageFormat format = pageable.getPageFormat(pageIndex);
		if (format == null) return null;
		double scale = getScale(format);
		// Inverts the drawing transform: subtract the centering offset, divide by scale, add the
		// left and top borders. With offset (50,0) and scale 0.5, a click at (150,100) becomes
		// (200,200) plus the borders.
		point = point.minus(getOffset(format,scale)).scale(1/scale).plus(collapseBorders.getLeft(),collapseBorders.getTop());
		for (ElementPageMap.LinkSource s:sources) {
			if (s.getRect().contains(point)) return s;
		}
		return null;
	}

	@Override
	public void disposed() {
        OptionsCache.put(PrintPreviewComponent.class, "alpha", String.valueOf(autoAlpha));
	}

	protected void processMouseWheel(int wheelRotation) {
		// While the loupe is visible the wheel changes its magnification, clamped to the ends of
		// loupeScales.
		if (loupe.isShowing()) {
			if (wheelRotation < 0) {
				loupeIndex = Math.max(0, loupeIndex - 1);
			} else {
				loupeIndex = Math.min(loupeScales.length-1, loupeIndex + 1);
			}
			loupe.repaint();
		}else{
			// Otherwise each event requests a page two away, in the direction of the rotation's
			// sign, whatever its size.
			requestPageIndex(pageIndex + 2*Integer.signum(wheelRotation));
		}
	}

	protected void showLoupe(Point point) {
		JLayeredPane layeredPane = getLayeredPane();
		// Needs an enclosing JLayeredPane; the popup layer puts the loupe above the preview.
		layeredPane.add(loupe, JLayeredPane.POPUP_LAYER);
		loupe.setPoint(point);
		loupe.setVisible(true);
		java.awt.Point compOffset = getCompOffset();
		// Places the loupe so its center lies on the cursor in the layered pane's coordinates.
		loupe.setLocation(MathUtils.round(compOffset.x+point.getX()-Loupe.RADIUS),MathUtils.round(compOffset.y+point.getY()-Loupe.RADIUS));
		layeredPane.validate();
	}

	/**
	 * Offset of this component inside the layered pane, from the difference of their screen
	 * positions; both must be showing.
	 */
	private java.awt.Point getCompOffset() {
		JLayeredPane layeredPane = getLayeredPane();
		java.awt.Point cs = getLocationOnScreen();
		java.awt.Point js = layeredPane.getLocationOnScreen();
		return new java.awt.Point(cs.x-js.x,cs.y-js.y);
	}

	protected void moveLoupe(Point point) {
		java.awt.Point compOffset = getCompOffset();
		loupe.setLocation(MathUtils.round(compOffset.x +point.getX()-Loupe.RADIUS), MathUtils.round(compOffset.y +point.getY()-Loupe.RADIUS));
		loupe.setPoint(point);
	}

	protected void hideLoupe(Point point) {
		JLayeredPane layeredPane = getLayeredPane();
		loupe.setVisible(false);
		// Removed rather than only hidden, so showLoupe can add it again.
		layeredPane.remove(loupe);
		layeredPane.validate();
	}

	private void processKey(KeyEvent e) {
		JFrame frame = getFrame();
		switch (e.getKeyCode()) {
			case KeyEvent.VK_UP:
				// Up and down only request neighboring pages; the index isn't range-checked here.
				requestPageIndex( pageIndex - 1);
				e.consume();
				break;
			case KeyEvent.VK_DOWN:
				requestPageIndex(pageIndex + 1);
				e.consume();
				break;
			// Digits pick the supersampling factor and 0 turns it off; these keys are not
			// consumed.
			case KeyEvent.VK_1:
				antialias(2);
				break;
			case KeyEvent.VK_2:
				antialias(4);
				break;
			case KeyEvent.VK_3:
				antialias(8);
				break;
			case KeyEvent.VK_0:
				antialias(1);
				break;
			case KeyEvent.VK_ESCAPE:
				if (frame.getExtendedState() == JFrame.MAXIMIZED_BOTH) {
					frame.setExtendedState(JFrame.NORMAL);
					e.consume();
				}
				break;
			// P passes all pages, O turns off even, E turns off odd, and R is O with reversed
			// order.
			case KeyEvent.VK_P:
				print(true, true, false);
				e.consume();
				break;
			case KeyEvent.VK_O:
				print(false, true, false);
				e.consume();
				break;
			case KeyEvent.VK_E:
				print(true, false, false);
				e.consume();
				break;
			case KeyEvent.VK_R:
				print(false, true, true);
				e.consume();
				break;
		}
	}

	private void print(final boolean even, final boolean odd, final boolean reverse) {
		try {
			final PrinterJob job = PrinterJob.getPrinterJob();
			Pageable pageable = this.pageable;
			// With both flags true the pageable goes out unwrapped. When both are false, only the
			// first branch runs.
			if (!odd) {
				pageable = new EvenOddPageable(true, pageable);
			} else if (!even) {
				pageable = new EvenOddPageable(false, pageable);
			}

			if (reverse) {
				pageable = new ReversePageable(pageable);
			}
			job.setPageable(pageable);
			if (title != null) job.setJobName(title);
			// Nothing prints if the dialog is cancelled; any error, dialog included, goes to
			// ProgressDialog.
			if (job.printDialog()) {
				job.print();
			}
		} catch (Throwable e) {
			ProgressDialog.reportException(this, e);
		}
	}

	private JFrame getFrame() {
		return (JFrame) SwingUtilities.getAncestorOfClass(JFrame.class, this);
	}

	private JLayeredPane getLayeredPane() {
		return (JLayeredPane) SwingUtilities.getAncestorOfClass(JLayeredPane.class, this);
	}


	private void requestPageIndex(int pageIndex) {
		for (PrintPreviewListener listener:listeners) {
			listener.pageChanged(pageIndex);
		}
	}

	public void setPageIndex(int pageIndex) {
		// Same index keeps the cached image.
		if (this.pageIndex == pageIndex) return;
		this.pageIndex = pageIndex;
		img = null;
		repaint();
	}

	public int getNumberOfPages() {
		return pageable != null ? pageable.getNumberOfPages() : 0;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	@Override
	protected void paintComponent(Graphics g) {
		// An index at or past the page count paints nothing.
		if (pageable == null || pageIndex >= pageable.getNumberOfPages()) return;

        PageFormat format = pageable.getPageFormat(pageIndex);

        double scale = getScale(format);
		Graphics2D g2 = (Graphics2D) g;
		Point offset = getOffset(format, scale);

		// A local copy keeps the drawn and stored image the same. The lock matches the antialias
		// thread's strip copy.
		BufferedImage img = this.img;
		if (img == null) img = prepareImage(format, scale);
		this.img = img;

        synchronized (img) {
            g2.drawImage(img, MathUtils.round(offset.getX()), MathUtils.round(offset.getY()), null);
        }
        if (antialiasHeight!=-1) {
			g2.setColor(new Color(0,0,0,64));
			int y = MathUtils.round(antialiasHeight +offset.getY());
			g2.drawLine(0,y,getWidth(),y);
		}
	}

	private Point getOffset(PageFormat format, double scale) {
        // Centers the cropped page; in the 500x500 example, 600 * 0.625 = 375 wide gives x = 62.5
        // and y = 0.
        return new Point((getWidth() - (format.getWidth() - collapseBorders.getWidth()) * scale) / 2,
                (getHeight() - (format.getHeight() - collapseBorders.getHeight()) * scale) / 2);
    }

	/**
	 * Pixel budget for one strip buffer. It is halved on OutOfMemoryError, and the pass is
	 * abandoned once it drops to 100000 or less.
	 */
	int maxPixels = 4000000;
    private ElementPageMap pageMap;

	private void antialias(final int alpha) {
		// Joins any running pass first, so a component has at most one.
		stopAntialiasThread();
		autoAlpha = alpha;
		// Factor 1 just re-renders plainly on the next paint.
		if (alpha==1) {
			setCursor(Cursor.getDefaultCursor());
			img = null;
			repaint();
			return;
		}
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		final PageFormat format = pageable.getPageFormat(pageIndex);
		final double scale = getScale(format);
		// Captured once and used for every strip's repaint region.
		final java.awt.Point offset = getOffset(format, scale).toAwtRound();

		thread = new Thread("Antialias"){
			@Override
			public void run() {
				// The class lock lets only one antialias pass run at a time across all instances.
				synchronized (PrintPreviewComponent.class) {
					while (maxPixels>100000) {
						try {
							BufferedImage img = PrintPreviewComponent.this.img;
							if (img == null) break;
							double scale = PrintPreviewComponent.this.getScale(format);
							int w = img.getWidth() * alpha;
							int h = img.getHeight() * alpha;
							// Rows of the high-resolution strip that fit the budget, rounded down
							// to a multiple of alpha so each strip covers whole preview rows. A
							// 300-pixel-wide image at alpha 8 gives 4000000/2400 = 1666, then
							// 1664, which is 208 preview rows.
							int stripHeight = maxPixels / w/alpha*alpha;
							BufferedImage scaledImg = new BufferedImage(w, stripHeight, BufferedImage.TYPE_INT_RGB);
							Graphics2D g2img = scaledImg.createGraphics();
							Shape clip = g2img.getClip();
							AffineTransform transform = g2img.getTransform();
							// render the page in horizontal strips at the higher resolution and downscale each into the preview image
							for (int y = 0; y<h && !threadInterruptRequest; y+= stripHeight) {
								// drawIntoImage translates and scales the graphics, so each strip
								// starts from the original state.
								g2img.setClip(clip);
								g2img.setTransform(transform);
								Rectangle r = new Rectangle(0,y,w,stripHeight);
								drawIntoImage(format, scale*alpha,r , g2img);
								// Re-reads the cache; if it was discarded, for example by a resize
								// or page change, the pass stops.
								img = PrintPreviewComponent.this.img;
								if (img==null) break;
								synchronized (img) {
									// The strip starting at high-resolution row y lands at preview
									// row y/alpha.
									BitmapUtils.fastResize(img, new java.awt.Point(0, y / alpha), scaledImg, alpha);
								}
								antialiasHeight = (y+stripHeight) / alpha;
								// Repaints only the refined band, with 2 extra pixels on each side
								// to cover the progress line.
								repaint(offset.x, offset.y+y/ alpha-2, img.getWidth(), stripHeight / alpha+4);
							}
							g2img.dispose();
							setCursor(Cursor.getDefaultCursor());
							antialiasHeight = -1;
							thread = null;
							threadInterruptRequest = false;
							return;
						}catch (OutOfMemoryError e){
							// Retries the whole page from the top with the smaller budget.
							maxPixels/=2;
							System.err.println("out of memory in antialias, reducing maxPixels to "+maxPixels);
						}
					}
				}
			}
		};
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}

	private void stopAntialiasThread() {
		// The join waits for the current strip to finish before the flag is cleared again.
		threadInterruptRequest = true;
		antialiasHeight = -1;
		if (thread!=null) {
			try {
				thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		threadInterruptRequest = false;
	}

	private BufferedImage prepareImage(PageFormat format, double scale) {
		// Cropped page size at the fit scale, rounded to whole pixels.
		int w = MathUtils.round((format.getWidth() - collapseBorders.getWidth()) * scale);
		int h = MathUtils.round((format.getHeight() - collapseBorders.getHeight()) * scale);

		// The same type the antialias strips use.
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2img = img.createGraphics();

		drawIntoImage(format, scale, new Rectangle(0,0,w,h), g2img);

		g2img.dispose();
		// The started pass reads the image through the img field, not through this local.
		if (autoAlpha>1) antialias(autoAlpha);

		return img;
	}

	private void drawIntoImage(PageFormat format, double scale, Rectangle rect, Graphics2D g2img) {
		g2img.setColor(Color.WHITE);
		// Moves rect's top-left to the image origin, so a strip draws at row 0 of its buffer.
		g2img.translate(-rect.x,-rect.y);
		g2img.fillRect(rect.x,rect.y,rect.width,rect.height);
		if (getNumberOfPages() > 0) {
			Printable page = pageable.getPrintable(pageIndex);
			try {
				MySwingUtils.setAntialiasing(g2img, true);
				MySwingUtils.setTextAntialiasing(g2img, true);
				g2img.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
				g2img.scale(scale, scale);
				g2img.translate(-collapseBorders.getLeft(), -collapseBorders.getTop());
				page.print(g2img, format, pageIndex);
			} catch (PrinterException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A null pageMap disables link hit-testing and navigation.
	 */
	public void setPageable(Pageable pageable, ElementPageMap pageMap) {
		this.pageable = pageable;
		this.pageMap = pageMap;
		img = null;
		repaint();
	}

	@Override
	public Dimension getPreferredSize() {
		return new Dimension(500,500);
	}

	///////////// Events /////////////////////////////////////////////////////////////
	private ArrayList<PrintPreviewListener> listeners = new ArrayList<PrintPreviewListener>();

	public void addPrintPreviewListener(PrintPreviewListener listener) {
		listeners.add(listener);
	}
	
	public void removePrintPreviewListener(PrintPreviewListener listener) {
		listeners.remove(listener);
	}

	///////////////////////////////////////////////////////////////////////////////////
	public void setCollapseBorders(Insets collapseBorders) {
		// Borders change the scale and cropping, so the cache is discarded.
		this.collapseBorders = collapseBorders;
		img = null;
		repaint();
	}
}
