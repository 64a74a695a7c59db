/*
 * Builds a modal dialog for scanning an image from a WIA imaging device, with controls for device,
 * colour mode, paper size, orientation and resolution, and a preview pane. The preview pane draws
 * the selected paper in paper units scaled by previewScale, and the mouse adapter edits
 * focusRectangle in those same paper units. doScan scales that rectangle to device pixels and asks
 * WindowsWiaInterface to acquire into a temporary file, which is then decoded. Preview scans run
 * on a background thread and store their result in previewImage, with focusImageRectangle
 * recording where that image sits on the paper. The chosen settings are restored through
 * OptionsCache when the panel is built and saved when the dialog is disposed.
 */
package org.jallerex.richDoc.gui.wizScanner;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;

import org.jallerex.utils.bitmap.BitmapUtils;
import org.jallerex.utils.geom.geom2d.Anchor;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Rectangle;
import org.jallerex.utils.geom.geom2d.Size;
import org.jallerex.utils.geom.geom2d.Vector;
import org.jallerex.utils.gui.progress.ProgressDialog;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.lang.OptionsCache;
import org.jallerex.utils.lang.RunnableArg;
import org.jallerex.utils.math.MathUtils;
import org.jallerex.utils.metadata.Test;
import org.jallerex.utils.printing.Orientation;
import org.jallerex.utils.printing.PaperSize;
import org.jallerex.utils.swing.BLPanel;
import org.jallerex.utils.swing.CompactTitlePanel;
import org.jallerex.utils.swing.GBContext;
import org.jallerex.utils.swing.LeftPanel;
import org.jallerex.utils.swing.LowButton;
import org.jallerex.utils.swing.MouseAdapter;
import org.jallerex.utils.swing.MyComboBox;
import org.jallerex.utils.swing.MyDialog;
import org.jallerex.utils.swing.MyLabel;
import org.jallerex.utils.swing.MySwingUtils;
import org.jallerex.windowsWia.BmpLoader;
import org.jallerex.windowsWia.DeviceParameter;
import org.jallerex.windowsWia.DeviceParameters;
import org.jallerex.windowsWia.Tymed;
import org.jallerex.windowsWia.WiaDevice;
import org.jallerex.windowsWia.WindowsWiaInterface;

public class ScannerWizard extends MyDialog {

    /**
     * Resolution in DPI used for preview scans, independent of the resolution spinner.
     */
    private static final int PREVIEW_RES = 75;
    private MyComboBox comboDevices;
    private BLPanel mainPanel;
    private MyComboBox comboPaper;
    private JPanel scannerPanel;
    private JRadioButton bGray;
    private JRadioButton bColor;
    private JRadioButton bBlackWhite;
    private JComponent preview;
    private JSpinner spiResolution;
    /**
     * previewImage is the raw preview scan; scaledImage is a cached resample of it to the current
     * pane scale, reset to null whenever the scale or image changes.
     */
    private BufferedImage previewImage;
    private BufferedImage scaledImage;
    /**
     * Screen rectangle of the drawn paper and the pixels-per-paper-unit factor, both recomputed on
     * every paint and read by the mouse handlers to convert between screen and paper coordinates.
     */
    private Rectangle previewRect;
    private double previewScale;
    /**
     * User selection in paper units, or null for the whole page; focusImageRectangle is the area
     * that the last scan actually covered.
     */
    private Rectangle focusRectangle;
    private Rectangle focusImageRectangle;
    private MyComboBox comboOrientation;

    public ScannerWizard(Component parent, WiaDevice[] devices) {
        super(MySwingUtils.getAncestorOfClass(parent, Frame.class));
        setTitle("Get Image from Imaging Device");
        // selectDevicePanel must run first because it creates comboDevices, which
        // createScannerPanel's callers and deviceChanged rely on; createScannerPanel then creates
        // scannerPanel and comboPaper before listeners are attached to them.
        getContentPane().add(mainPanel = new BLPanel(5)
            .top(selectDevicePanel(devices))
            .bottom(createOkCancelPanel()));
        setCenter(true);
        createScannerPanel();
        comboDevices.addSelectionListener(new MyComboBox.SelectionListener() {
            public void selectionChanged(Object oldValue, Object newValue) {
                deviceChanged();
            }
        });
        deviceChanged();
        // Registered only after createScannerPanel, because comboPaper is created there; a new
        // paper size changes the preview geometry, so the pane is relaid out and repainted.
        comboPaper.addSelectionListener(new MyComboBox.SelectionListener() {
            public void selectionChanged(Object oldValue, Object newValue) {
                preview.revalidate();
                preview.repaint();
            }
        });
        pack();
    }

    protected void deviceChanged() {
        mainPanel.add(scannerPanel);
    }

    private void createScannerPanel() {
        scannerPanel = new JPanel(new GridBagLayout());
        scannerPanel.setBorder(new TitledBorder("Scanner Properties"));
        // GBContext with two columns: option controls fill the first column while the preview pane
        // sits beside them.
        GBContext c = new GBContext(2).setFillBoth();
        scannerPanel.add(bColor = new JRadioButton("Color"), c.next());
        scannerPanel.add(new CompactTitlePanel("Preview", preview = new JComponent() {
            @Override protected void paintComponent(Graphics g) {
                paintPreview((Graphics2D)g, getWidth(), getHeight());
            }

            @Override public Dimension getPreferredSize() {
                return new Dimension(150, 200);
            }
        }), c.weight(1, 1).insets(0, 20, 0, 0).next(1, 8));
        // A new pane size changes previewScale, so the cached resampled image is dropped and
        // rebuilt at the next paint.
        preview.addComponentListener(new ComponentAdapter() {
            @Override public void componentResized(ComponentEvent e) {
                scaledImage = null;
                preview.repaint();
            }
        });
        scannerPanel.add(bGray = new JRadioButton("Gray Scale"), c.next());
        scannerPanel.add(bBlackWhite = new JRadioButton("Black & White"), c.next());

        scannerPanel.add(new LeftPanel(new Component[]{
            new MyLabel("Paper Size: "),
            comboPaper = new MyComboBox(PaperSize.values())
        }), c.pady(10).next());

        scannerPanel.add(new LeftPanel(new Component[]{
            new MyLabel("Orientation: "),
            comboOrientation = new MyComboBox(Orientation.values())
        }), c.pady(10).next());

        scannerPanel.add(new LeftPanel(new Component[]{
            new MyLabel("Resolution: "),
            spiResolution = new JSpinner(new SpinnerNumberModel(300, 50, 2400, 50)),
            new MyLabel("DPI")
        }), c.insets(0, 0, 0, 0).next());

        scannerPanel.add(new LowButton(new AbstractAction("Preview") {
            @Override public void actionPerformed(ActionEvent e) {
                doScanAsync(true, new RunnableArg<BufferedImage>() {
                    public void run(BufferedImage img) {
                        // Runs on the scanning thread: a fresh preview replaces the old one and
                        // invalidates the scaled cache before repainting.
                        previewImage = img;
                        scaledImage = null;
                        preview.repaint();
                    }
                });
            }
        }), c.insets(10, 0, 0, 0).alignLeft().next());
        installMouseAdapter();
        scannerPanel.add(Box.createGlue(), c.weighty(1).next());
        // Groups the three radio buttons so exactly one colour mode can be selected;
        // restoreSettings then picks one.
        MySwingUtils.createGroup(new AbstractButton[]{bBlackWhite, bColor, bGray});
        restoreSettings();
    }

    /**
     * Public entry for a full-resolution scan on a background thread; the callback receives the
     * image on that thread.
     */
    public void doScanAsync(RunnableArg<BufferedImage> runnable) {
        doScanAsync(false, runnable);
    }

    /**
     * Each call starts a new thread; any Throwable from the scan or the callback is reported
     * through ProgressDialog rather than propagated, and the callback is skipped when null.
     */
    private void doScanAsync(final boolean isPreview, final RunnableArg<BufferedImage> runnable) {
        new Thread("Preview") {
            @Override public void run() {
                try {
                    BufferedImage img = doScan(isPreview);
                    if (runnable != null)
                        runnable.run(img);
                } catch (Throwable ex) {
                    ProgressDialog.reportException(ScannerWizard.this, ex);
                }
            }
        }.start();
    }

    private void installMouseAdapter() {
        new MouseAdapter() {
            // Pixel tolerance passed to Anchor.getAnchor when deciding whether the mouse is on an
            // edge, a corner or inside the selection.
            protected static final int GAP = 4;
            private Anchor anchor;
            private Point pressPoint;
            private Rectangle pressFocus;

            @Override public void mousePressed(MouseEvent e) {
                // pressFocus is captured before a right-click clears the selection, so a later
                // drag still works from the previous rectangle's geometry.
                pressPoint = new Point(e.getPoint());
                pressFocus = getFocusRectangle();
                if (e.getButton() == MouseEvent.BUTTON3) {
                    focusRectangle = null;
                    preview.repaint();
                }
                anchor = getAnchor(e);
            }

            @Override public void mouseReleased(MouseEvent e) {
                updateCursor(e);
            }

            @Override public void mouseDragged(MouseEvent e) {
                // Moving: the mouse offset since the press, divided by previewScale, is added to
                // the rectangle held at press time, so repeated drag events don't accumulate
                // error.
                if (anchor == Anchor.center) {
                    setFocusRectangle(pressFocus.move(new Point(e.getPoint()).minus(pressPoint).scale(1/previewScale)));
                } else if (anchor != null) {
                    // Resizing: the mouse point is converted to paper units, then a pad component
                    // of 0 moves the left or top edge and 1 moves the right or bottom edge, so a
                    // corner anchor changes two edges at once.
                    Vector pad = anchor.getPad();
                    Rectangle focus = getFocusRectangle();
                    Point p = new Point(e.getPoint()).minus(previewRect.getTopLeft()).scale(1/previewScale);
                    if (pad.getDx() == 0)
                        focus = focus.setLeft(p.getX());
                    if (pad.getDx() == 1)
                        focus = focus.setRight(p.getX());
                    if (pad.getDy() == 0)
                        focus = focus.setTop(p.getY());
                    if (pad.getDy() == 1)
                        focus = focus.setBottom(p.getY());
                    focusRectangle = focus;
                    setFocusRectangle(focus);
                } else {
                    // New selection: the rectangle from the press point to the current point is
                    // shifted by the paper's screen origin and divided by previewScale. For
                    // example, with previewRect at (0,10) and a scale of 0.25, a drag from (20,30)
                    // to (60,90) gives the paper rectangle (80,80)–(240,320).
                    setFocusRectangle(new Rectangle(pressPoint, new Point(e.getPoint())).
                        move(previewRect.getTopLeft().neg()).scale(1/previewScale));
                }
            }

            private void setFocusRectangle(Rectangle focus) {
                // Clips any edited rectangle to the paper bounds, so the stored selection never
                // extends past the page.
                focusRectangle = focus.intersection(new Rectangle(Point.ZERO, getPaper().getSize()));
                preview.repaint();
            }

            @Override public void mouseMoved(MouseEvent e) {
                updateCursor(e);
            }

            private void updateCursor(MouseEvent e) {
                Anchor anchor = getAnchor(e);
                preview.setCursor(Cursor.getPredefinedCursor(anchor != null? anchor.getCursor(): Cursor.DEFAULT_CURSOR));
            }

            private Anchor getAnchor(MouseEvent e) {
                // Hit-testing uses the selection in screen coordinates if one exists, otherwise
                // the whole drawn page, so edges of the blank page can be dragged to create a
                // selection.
                Anchor anchor = Anchor.getAnchor(focusRectangle != null?
                    focusRectangle.scale(previewScale).move(previewRect.getTopLeft()): previewRect,
                    new Point(e.getPoint()), GAP);
                // Without a selection, a press inside the page must start a new rectangle rather
                // than move one, so the center anchor is discarded.
                if (anchor == Anchor.center && focusRectangle == null)
                    return null;
                return anchor;
            }
        }.install(preview);
    }

    /**
     * Never returns null: with no selection, the full page in paper units is used, which is what
     * both scans and drag moves expect.
     */
    protected Rectangle getFocusRectangle() {
        if (focusRectangle == null)
            return new Rectangle(Point.ZERO, getPaper().getSize());
        return focusRectangle;
    }

    private PaperSize getPaper() {
        return (PaperSize) comboPaper.getSelectedItem();
    }

    private Orientation getOrientation() {
        return (Orientation) comboPaper.getSelectedItem();
    }

    /**
     * Only one radio button can be selected, so at most one colorDepth value is written; paper,
     * orientation and resolution are written unconditionally.
     */
    private void saveSettings() {
        if (bColor.isSelected())
            OptionsCache.put(getClass(), "colorDepth", "color");
        else if (bGray.isSelected())
            OptionsCache.put(getClass(), "colorDepth", "gray");
        else if (bBlackWhite.isSelected())
            OptionsCache.put(getClass(), "colorDepth", "blackWhite");
        OptionsCache.put(getClass(), "paperSize", comboPaper.getSelectedItem());
        OptionsCache.put(getClass(), "orientation", comboOrientation.getSelectedItem());
        OptionsCache.put(getClass(), "resolution", getResolution());
    }

    private void restoreSettings() {
        // Any missing or unknown stored value falls back to Color, so one mode is always selected
        // after restoring.
        String colorDepth = OptionsCache.get(getClass(), "colorDepth");
        if ("color".equals(colorDepth))
            bColor.setSelected(true);
        else if ("gray".equals(colorDepth))
            bGray.setSelected(true);
        else if ("blackWhite".equals(colorDepth))
            bBlackWhite.setSelected(true);
        else
            bColor.setSelected(true);
        String size = OptionsCache.get(getClass(), "paperSize");
        if (size != null)
            comboPaper.setSelectedItem(PaperSize.valueOf(size));
        String orient = OptionsCache.get(getClass(), "orientation", "portrait");
        if (orient != null)
            comboOrientation.setSelectedItem(Orientation.valueOf(orient));
        String res = OptionsCache.get(getClass(), "resolution");
        if (res != null)
            spiResolution.setValue(Integer.valueOf(res));
    }

    /**
     * Settings are saved on every dispose, whether the dialog ended with OK or Cancel.
     */
    @Override public void dispose() {
        saveSettings();
        super.dispose();
    }

    protected BufferedImage doScan(boolean isPreview) throws IOException {
        int res = isPreview? PREVIEW_RES: getResolution();
        // Paper units are scaled by res/72 into device pixels; for example a 612-unit-wide area at
        // 300 DPI becomes 2550 pixels. The unscaled rectangle is kept so the preview image can be
        // placed where it was scanned.
        java.awt.Rectangle focus = getFocusRectangle().scale(res/72.0).toAwtRound();
        focusImageRectangle = getFocusRectangle();
        // shrink the scan area by about 1/36 inch
        focus.width -= (res + 35)/36;
        focus.height -= (res + 35)/36;
        int depth;
        if (bColor.isSelected()) {
            depth = 24;
        } else if (bGray.isSelected() || isPreview) {
            depth = 8;
        } else {
            depth = 1;
        }
        DeviceParameters params = new DeviceParameters()
            .setResolution(res)
            .setTymed(Tymed.FILE).put(DeviceParameter.IPA_DEPTH, depth)
            .setOrigin(0, 0)
            .setFocus(focus);
        // The device writes the image to a temporary file, which is deleted in the finally block
        // whether decoding succeeds or throws.
        File f = IOUtils.getTempFile();
        try {
            WindowsWiaInterface.getInstance().acquireImage((WiaDevice) comboDevices.getSelectedItem(), f, params);
            // Files that IOUtils recognises as images are decoded with ImageIO; anything else goes
            // to BmpLoader.
            if (IOUtils.isImageFile(f))
                return ImageIO.read(f);
            return new BmpLoader().load(f);
        }
        finally {
            f.delete();
        }
    }

    public BufferedImage doScan() throws IOException {
        return doScan(false);
    }

    public int getResolution() {
        return ((Number)spiResolution.getValue()).intValue();
    }

    protected void paintPreview(Graphics2D g, int width, int height) {
        PaperSize paper = getPaper();
        // Scale that fits the whole page inside the pane, with one pixel spare on each side; for a
        // 150×200 pane and a 612×792 page, min(148/612, 198/792) ≈ 0.242.
        previewScale = Math.min((width - 2)/paper.getSize().getWidth(), (height - 2)/paper.getSize().getHeight());
        Size displaySize = paper.getSize().scale(previewScale);
        // The page is drawn flush left and centred vertically, so previewRect.getTopLeft() is the
        // origin used by every screen-to-paper conversion.
        previewRect = new Rectangle(new Point(0, (height - displaySize.getHeight())/2), displaySize);
        g.setPaint(previewRect.createGradientPaint(Color.WHITE, new Color(240, 240, 255)));
        java.awt.Rectangle rr = previewRect.toAwtRound();
        g.fill(rr);
        if (previewImage != null) {
            // A preview taken before any scan recorded its area is assumed to cover the full page.
            if (focusImageRectangle == null)
                focusImageRectangle = new Rectangle(Point.ZERO, getPaper().getSize());
            if (scaledImage == null)
                scaledImage = BitmapUtils.resample(previewImage,
                    focusImageRectangle.scale(previewScale).getSize().toAwtRound());
            g.drawImage(scaledImage,
                        MathUtils.round(rr.x + focusImageRectangle.getLeft()*previewScale),
                        MathUtils.round(rr.y + focusImageRectangle.getTop()*previewScale), null);
        }
        g.setColor(Color.LIGHT_GRAY);
        g.draw(rr);

        if (focusRectangle != null) {
            // The selection is drawn twice with the same 5-on/5-off dash, dark with phase 0 and
            // then light with phase 5, so the dashes alternate and the outline stays visible on
            // both light paper and dark image content.
            g.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[]{5, 5}, 0));
            g.setColor(new Color(0, 0, 0, 128));
            java.awt.Rectangle fr = focusRectangle.scale(previewScale).move(previewRect.getTopLeft()).toAwtRound();
            g.draw(fr);
            g.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[]{5, 5}, 5));
            g.setColor(new Color(255, 255, 255, 128));
            g.draw(fr);
        }
    }

    private Component selectDevicePanel(WiaDevice[] devices) {
        return new LeftPanel(new Component[] {
            new MyLabel("Device: "),
            comboDevices = new MyComboBox(devices)
        });
    }

    @Test
    public static void main(String[] args) throws IOException {
        // Sets up OptionsCache with a settings file before the dialog reads its stored options,
        // then lists the devices and opens the dialog.
        new OptionsCache(".test.xml");
        MySwingUtils.initLookAndFeel();
        ScannerWizard viz = new ScannerWizard(null, WindowsWiaInterface.getInstance().enumerateDevices());
        viz.setVisible(true);
        // Only an OK result triggers a scan, run synchronously at the chosen resolution; the
        // returned image is not used.
        if (viz.getReturnCode() == MyDialog.OK) {
            viz.doScan();
        }
    }
}
