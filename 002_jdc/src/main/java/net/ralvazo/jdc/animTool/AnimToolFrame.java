/*
 * Swing window that plays a drawing document (the .anim file) animated by simulation results (the
 * .o file) stored next to the same input path, and optionally lets the user edit it beside a model
 * browser. initialize builds the menu, panel and status bar. It then loads the document or creates
 * a placeholder, and defers value-provider and slider setup to the event thread. A 500 ms timer
 * and window activation both call maybeUpdateOutputFile. It reloads plots whenever the .o
 * timestamp grows and pushes them to the RalvazoPlotValueProvider and the toolbar slider. The
 * input field is the shared state from which the .anim, .o, .prb and .ve.o paths are all derived.
 */
package net.ralvazo.jdc.animTool;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import net.ralvazo.jdc.JdcInterface;
import net.ralvazo.jdc.JdcManager;
import net.ralvazo.jdc.JdcManagerFrame;
import net.ralvazo.jdc.ve.VEPanel;

import org.jallerex.plot.PlotLoader;
import org.jallerex.plot.Plots;
import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.drawing.model.Animation;
import org.jallerex.richDoc.drawing.model.Drawing;
import org.jallerex.richDoc.drawing.model.DrawingBox;
import org.jallerex.richDoc.io.export.movie.MovieExporter;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.DocumentBuildContext;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.richDoc.model.Section;
import org.jallerex.richDoc.model.WriteXmlContext;
import org.jallerex.richDoc.modelBrowser.ModelBrowserPanel;
import org.jallerex.richDoc.style.StyleFileChain;
import org.jallerex.richDoc.style.StyleValue;
import org.jallerex.richDoc.swing.RichBaloon;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.utils.concurrent.Concurrents;
import org.jallerex.utils.geom.geom2d.Anchor;
import org.jallerex.utils.geom.geom2d.Point;
import org.jallerex.utils.geom.geom2d.Size;
import org.jallerex.utils.gui.progress.ProgressDialog;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.io.InetUtils;
import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.lang.OptionsCache;
import org.jallerex.utils.lang.PathUtils;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.lang.UserException;
import org.jallerex.utils.math.MathUtils;
import org.jallerex.utils.misc.cmdLine.CmdLineProcessor;
import org.jallerex.utils.misc.console.ConsoleDialog;
import org.jallerex.utils.misc.console.ConsoleIcon;
import org.jallerex.utils.swing.BLPanel;
import org.jallerex.utils.swing.MyDialog;
import org.jallerex.utils.swing.MyFrame;
import org.jallerex.utils.swing.MySplitPane;
import org.jallerex.utils.swing.MySwingUtils;
import org.jallerex.utils.swing.StatusBar;
import org.jallerex.utils.xml.XmlBuffer;
import org.jallerex.utils.xml.XmlWriter;
import org.jallerex.windowsUtils.WindowsRegistry;

public class AnimToolFrame extends MyFrame {

    private static final String ANIM_EXT = "anim";
    private RichView view;
    /**
     * Base path of the problem; every related file is this path with its extension swapped, and
     * null means an untitled document.
     */
    protected File input;
    private StatusBar statusBar;
    /**
     * Parsed simulation output, null when the .o file is missing or unreadable; only its first
     * plot is ever used.
     */
    private Plots plots;
    private ModelBrowserPanel browser;
    /**
     * Chooses the layout (browser split or view only), the view's editability and its margins.
     */
    private boolean editMode;
    private MySplitPane split;
    private BLPanel editPanel;
    private BLPanel rightPanel;
    /**
     * Feeds plot values to the animation; it lives in the document's root section and stays null
     * until usable plots exist.
     */
    private RalvazoPlotValueProvider valueProvider;
    /**
     * lastModified of the output file at the last load; a newer value triggers a reload.
     */
    private long outputTimestamp;
    private AnimationToolbar toolbar;

    public AnimToolFrame(String[] args) {
        // Only one positional argument is accepted; a second one is reported as an error.
        new CmdLineProcessor(args) {
            protected void processArg() {
                if(input == null) input = new File(next());
                else error("Unexpected argument");
            }
        };
        initialize(true);
    }

    public AnimToolFrame(File input, boolean mainWindow) {
        this.input = input;
        initialize(mainWindow);
    }

    private void initialize(boolean mainWindow) {
        setIconImage(ResourceManager.getImage("icon32.png", MovieExporter.class));

        // A missing option counts as edit mode, so editing is off only when the .anim file is not
        // writable or the option was saved as false.
        editMode = IOUtils.canWrite(getAnimFile()) && !"false".equals(OptionsCache.get(getClass(), "editMode"));

        setTitle(s("ralvazoAnimationTool"));
        getContentPane().setLayout(new BorderLayout());

        // The main window hands its save action to makeMainWindow; a secondary window saves its
        // frame state and document when closed.
        if(mainWindow) makeMainWindow(new Runnable() {
            @Override
            public void run() {
                save();
            }
        }, true);
        else addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                OptionsCache.saveFrameState(AnimToolFrame.this);
                save();
            }
        });

        setJMenuBar(new AnimToolMenu(this));
        // The panel must exist before load or setupNewDocument, because it creates the view they
        // set the document on; it also loads the plots.
        getContentPane().add(createAnimationPanel());
        getContentPane().add(statusBar = new StatusBar(), BorderLayout.PAGE_END);
        statusBar.addField(new ConsoleIcon());

        // load returns false for a missing or unreadable .anim file, which falls back to the
        // placeholder drawing.
        if(input == null || !load()) {
            setupNewDocument();
        }

        // The panel is always built in the edit layout, so only view mode needs the rearrangement.
        if(!editMode) updateEditMode();

        restoreOrPack();

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowActivated(WindowEvent e) {
                maybeUpdateOutputFile();
            }
        });
        // Polling lets a solver that rewrites the output file update the open window; the timer is
        // stopped when the window closes.
        final Timer outputTimer = new Timer(500, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                maybeUpdateOutputFile();
            }
        });
        outputTimer.start();
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                outputTimer.stop();
            }
        });

        // Runs after construction, once the view holds a document; selection and time reset happen
        // while animation is still off from createAnimationPanel.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                setupValueProvider();
                updateSliderRange();
                if(plots == null) view.setAnimationEnabled(false);

                if(editMode) {
                    view.setSelectedElements(new IViewElement[] { view.getRootPage().getChild(0) });
                }

                toolbar.setTime(0);

                if(!editMode) view.setAnimationEnabled(true);
            }
        });
    }

    private void setupValueProvider() {
        // Without plots only a balloon is shown, and only when there is an input; valueProvider
        // stays null, so getUpperTime falls back to 1000.
        if(plots == null || plots.isEmpty()) {
            if(input != null) RichBaloon.showBaloonError(this, "No simulation data found", null, Paragraph.createNormalParagraphs(
                "The output file",
                PathUtils.changeExtension(input, "o").getAbsolutePath(),
                "contains no simulation data."
            ));
        } else {
            view.getDocument().getRootSection().addChild(valueProvider = new RalvazoPlotValueProvider(plots.get(0)));
        }
    }

    protected void maybeUpdateOutputFile() {
        File out = getOutputFile();
        // loadPlots records the timestamp, so the strict comparison stops the same file being
        // reloaded on every tick, even when parsing fails.
        if(out != null && out.lastModified() > outputTimestamp) {
            outputTimestamp = out.lastModified();
            Plots newPlots = loadPlots();
            // Output with no plots or an empty first plot is ignored, and the previous data stays
            // in use.
            if(newPlots != null && !newPlots.isEmpty() && !newPlots.get(0).getVectors().isEmpty()) {
                plots = newPlots;
                if(valueProvider == null) {
                    setupValueProvider();
                } else {
                    valueProvider.setPlot(newPlots.get(0));
                }
                updateSliderRange();
                // While paused, the animation restarts at time 0 so the new data is shown from the
                // beginning.
                if(!view.isAnimationEnabled()) {
                    getAnimation().restart();
                    toolbar.setTime(0);
                }
            }
        }
    }

    private BLPanel createAnimationPanel() {
        editPanel = new BLPanel();

        plots = loadPlots();
        view = createRichView();
        view.setAnimationEnabled(false);
        browser = new ModelBrowserPanel(view);

        setLayoutInfo(new MyDialog.LayoutInfo[] {
            new MyDialog.LayoutInfo(view, "view", 400, 400),
            new MyDialog.LayoutInfo(browser, "browser", 400, 400)
        });

        // Edit layout: browser on the left, and on the right the toolbar above the scrolled view;
        // updateEditMode moves rightPanel in and out of this split.
        editPanel.add(split = new MySplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(browser), rightPanel = new BLPanel().
            center(new JScrollPane(view)).top(createTopRightBar())
        ), BorderLayout.CENTER);

        browser.setTreeRootVisible(false);

        return editPanel;
    }

    private Plots loadPlots() {
        File out = getOutputFile();
        // A missing file and an IOException both yield null; the timestamp is taken only when the
        // file exists.
        if(out != null && out.isFile()) {
            outputTimestamp = out.lastModified();

            try {
                return new PlotLoader().load(out);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    private Component createTopRightBar() {
        // The toolbar reads plots and the upper time through callbacks, so later reloads reach it
        // without rebuilding it.
        return toolbar = new AnimationToolbar(new AnimationToolbar.ToolbarInterface() {
            @Override
            public Plots getPlots() {
                return plots;
            }

            @Override
            public int getUpperTime() {
                return AnimToolFrame.this.getUpperTime();
            }
        }, view, true);
    }

    public Animation getAnimation() {
        // Takes the animation of the first Drawing found among the root section's grandchildren.
        return view.getDocument().getRootSection().getFirstGrandchildOfType(Drawing.class).getAnimation();
    }

    public void updateSliderRange() {
        toolbar.update(getUpperTime());
    }

    private int getUpperTime() {
        // Upper slider bound in milliseconds: 1000 times the end of the animation range, rounded,
        // so a range ending at 2.5 gives 2500.
        if(valueProvider == null) return 1000;
        else return MathUtils.round(1000 * valueProvider.getAnimationRange().getTo());
    }

    public void updateEditMode() {
        // A Swing component has one parent, so rightPanel is detached from editPanel and put back
        // into the split in edit mode; view mode drops the split and lets rightPanel fill the
        // panel.
        if(editMode) {
            editPanel.remove(rightPanel);
            split.add(rightPanel);
            editPanel.add(split, BorderLayout.CENTER);
        } else {
            editPanel.remove(split);
            editPanel.add(rightPanel);
        }
        view.setEditable(editMode, false);
        editPanel.revalidate();
        editPanel.repaint();
    }

    private RichView createRichView() {
        RichView view = new RichView() {
            @Override
            public Insets getInsets() {
                // Left and top margin only, scaled with the view: 60 in edit mode, 20 otherwise;
                // at scale 1.5 in edit mode that is 90 pixels.
                float scale = getScale();
                int m = (int)(scale * (editMode ? 60 : 20));
                return new Insets(m, m, 0, 0);
            }
        };
        view.setStyles(new StyleFileChain(JdcManagerFrame.class, RichView.class));
        return view;
    }

    private void setupNewDocument() {
        Section sec = Section.createNewSection();
        Document doc = Document.createNew(sec);

        Drawing drawing = Drawing.createNew();
        drawing.setCustomStyleValue(new StyleValue("userFlipY", true));
        // The placeholder holds a centered prompt text and a transparent 12 by 10 box anchored at
        // (-6, -5), so the box is centered on the origin.
        DrawingBox text = DrawingBox.createNew(s("putYourDrawingHere"));
        drawing.addChild(text);
        text.setCustomStyleValue(new StyleValue("anchor", Anchor.center));
        DrawingBox box = DrawingBox.createNew((String)null);
        box.setAnchorPoint(new Point(-6, -5));
        box.setSize(new Size(12, 10));
        box.setCustomStyleValue(new StyleValue("borderWidth", 0.01f));
        box.setCustomStyleValue(new StyleValue("backColor", new Color(0, 0, 0, 0)));
        drawing.addChild(box);

        sec.addChild(drawing);

        // New and loaded documents both get this listener, so rule errors are reported either way.
        configureDocument(doc);

        view.setDocument(doc);
    }

    private void configureDocument(Document doc) {
        doc.addCustomNotificationListener(new Document.CustomNotification() {
            public void notify(final Object tag, Object argument) {
                // Only notifications tagged with an AnimationRule are handled; the argument is
                // taken as an AnimationException, and its cause's message goes into the balloon.
                if(tag instanceof Animation.AnimationRule) {
                    final Animation.AnimationRule rule = (Animation.AnimationRule)tag;
                    RichBaloon.showBaloonError(AnimToolFrame.this, "Animation rule error", new RichBaloon.Link("Go to rule", new Runnable() {
                        @Override
                        public void run() {
                            goToBadRule(rule);
                        }
                    }), Paragraph.createNormalParagraph("The following animation rule caused an error: " + ((Animation.AnimationException)argument).getCause().getMessage() + "."));
                }
            }
        });
    }

    private void goToBadRule(Animation.AnimationRule rule) {
        // Opens the rules dialog focused on the rule that failed.
        RulesPanel.showDialog(this, input, view.getDocument(), plots, rule);
    }

    private boolean load() {
        File file = getAnimFile();
        // true is returned only after the loaded document is configured and set on the view.
        if(file != null && file.isFile()) {
            PathUtils.changeExtension(file, "o");

            try {
                DocumentBuildContext ctx = new DocumentBuildContext(file);
                Document doc = Document.load(ctx);

                configureDocument(doc);
                view.setDocument(doc);

                return true;
            } catch(IOException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }

    private File getAnimFile() {
        return input != null ? PathUtils.changeExtension(input, ANIM_EXT) : null;
    }

    private File getOutputFile() {
        return input != null ? PathUtils.changeExtension(input, "o") : null;
    }

    public static void main(String[] args) throws IOException {
        try {

            new OptionsCache(".options.xml");
            MySwingUtils.initLookAndFeel();
            ConsoleDialog.initialize();

            AnimToolFrame frame = new AnimToolFrame(args);
            RichBaloon.installExceptionHandler(frame);
            frame.setVisible(true);
        } catch(Throwable e) {
            ProgressDialog.reportException(null, e);
        }
    }

    public void save() {
        try {
            // An untitled document asks for a target file; otherwise the .anim file beside the
            // input is written, and errors are reported instead of thrown.
            if(input == null) saveAs();
            else save(getAnimFile());
        } catch (IOException e) {
            ProgressDialog.reportException(this, e);
        }
    }

    private void save(File file) throws IOException {
        // A read-only file is skipped silently in view mode, so closing does not prompt; in edit
        // mode the user must confirm overwriting it.
        if(file.exists() && !file.canWrite()) {
            if(!isEditMode()) return;
            if(!MySwingUtils.askYesNo(this, "File is read only.\r\nDo you really want to overwrite it?")) return;
        }

        XmlWriter writer = null;

        try {
            // Creates missing parent directories before the writer opens the file.
            IOUtils.mkdirs(file);
            writer = XmlWriter.createWriter(file);
            WriteXmlContext context = new WriteXmlContext(writer);
            view.getDocument().save(context);
        } finally {
            if(file != null && writer != null) {
                writer.close();
            }
        }
    }

    public void saveAs() throws IOException {
        File file = MySwingUtils.askForFileSave(this, "file");
        if(file != null) {
            save(file);
        }
    }

    public void open() {
        if(input != null) {
            try {
                // The current document is saved first; if that fails, the open is abandoned.
                save(getAnimFile());
            } catch (IOException e) {
                ProgressDialog.reportException(this, e);
                return;
            }
        }

        File file = MySwingUtils.askForFileOpen(this, getClass(), "open");
        if(file != null) {
            // Whatever file the user picks, its .prb sibling must exist, and only then does input
            // switch to it.
            file = PathUtils.changeExtension(file, "prb");

            if(file.isFile()) {
                input = file;

                load();
                plots = loadPlots();
                // Adds a provider for the new plots to the newly loaded document and resets the
                // slider and time.
                setupValueProvider();
                updateSliderRange();
                toolbar.setTime(0);
            }
        }
    }

    public void toggleAnimate() {
        view.setAnimationEnabled(!view.isAnimationEnabled());
    }

    public boolean isAnimating() {
        return view != null && view.isAnimationEnabled();
    }

    public void showRulesDialog() {
        RulesPanel.showDialog(this, input, view.getDocument(), plots, null);
    }

    public void exportToSwf() {
        new SwfExporter(view, statusBar, input).export();
    }

    public void exportToPdf() {
        new PdfAnimationExporter(view, statusBar, input).export();
    }

    public RichView getRichview() {
        return view;
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void setEditMode(boolean editMode) {
        File anim = PathUtils.changeExtension(input, ANIM_EXT);

        // Turning edit mode on for a read-only .anim file asks to clear the read-only flag;
        // declining leaves the mode unchanged.
        if(editMode && !anim.canWrite()) {
            if(!MySwingUtils.askYesNo(this,
                    "The animation file is marked as read-only.\r\n" +
                    "You must clear the read-only mark to edit the file\r\n\r\n" +
                    "Do you want to clear the read-only mark?")) {
                return;
            }

            anim.setWritable(true);
        }

        this.editMode = editMode;
        // Persisted so that initialize restores the same mode on the next start.
        OptionsCache.put(getClass(), "editMode", editMode);

        updateEditMode();
    }

    public void setServerAddress() {
        String newServerAddress = MySwingUtils.askForString(this,
            "RALVAZO Server Address",
            OptionsCache.get(getClass(), "ralvazoServer"),
            "solver.example:3000"
        );

        // null means the dialog was cancelled, and the stored address is kept.
        if(newServerAddress != null) {
            OptionsCache.put(getClass(), "ralvazoServer", newServerAddress);
        }
    }

    public String getServerAddress() {
        return OptionsCache.get(getClass(), "ralvazoServer", "solver.example:3000");
    }

    private static final int SOLVER_PORT = 3123;

    public void runRealtimeSimulation() {
        try {
            // This solver type cannot run realtime simulation, so a UserException is raised and
            // shown as an error.
            if(JdcInterface.getInstance().getSolverType() == JdcInterface.SolverType.RemoteSolverClient) {
                throw new UserException("Firewall-immune remote solver is selected in the RALVAZO environment.\n" +
                        "This solver type does not support realtime simulation.\n" +
                        "Please select other type of solver."
                );
            }
            File solver = JdcInterface.getInstance().getSolverFile();

            int port = SOLVER_PORT;
            // These locals shadow the field: the .prb file is the solver input and the .ve.o file
            // receives its output.
            File input = PathUtils.changeExtension(this.input, "prb");
            File output = PathUtils.changeExtension(this.input, "ve.o");
            IOUtils.mkdirs(output);

            VEPanel.SessionData sessionData;

            // A solver executable whose name contains remote gets its address from the
            // current-user registry, with 3000 passed as the port argument; the problem text is
            // sent in the session.
            if(solver.getName().toLowerCase().contains("remote")) {
                String address = WindowsRegistry.getInstance().getRegString(
                    WindowsRegistry.HKEY_CURRENT_USER,
                    "Software\\DYN\\dynshell\\Settings\\Solver", "Address", "solver.example:3000"
                );

                sessionData = new VEPanel.SessionDataServer(InetUtils.inetSocketAddressByString(address, 3000), IOUtils.loadTextFile(input));
            } else {
                // Otherwise the solver starts in its own directory with the problem, output path,
                // listening port and the model roots joined by semicolons.
                final Process p = Runtime.getRuntime().exec(new String[] {
                    solver.getAbsolutePath(),
                    input.getAbsolutePath(),
                    "-o",
                    output.getAbsolutePath(),
                    "-c",
                    "--hidden",
                    "--infinite",
                    "-p",
                    String.valueOf(port),
                    "-m",
                    StringUtils.join(JdcManager.getModelRoots(), ";"),
                }, null, solver.getParentFile());
                // A background thread waits for the solver to exit, waits ten more seconds, then
                // deletes the .ve.o output.
                new Thread("Solver running...") {
                    @Override
                    public void run() {
                        Concurrents.await(p);
                        Concurrents.sleep(10000);
                        output.delete();
                    }
                }.start();

                sessionData = new VEPanel.SessionDataLocal(port, output);
            }

            VEPanel panel = new VEPanel();
            panel.setPreferredSize(new Dimension(800, 600));

            MyFrame frame = new MyFrame();
            frame.setTitle("Realtime Simulation");
            frame.getContentPane().add(panel);
            frame.makeSaveState();
            frame.restoreOrPack();
            frame.setVisible(true);

            // The current document is serialized to an XML string and handed to the panel with the
            // session before it starts.
            XmlBuffer writer = new XmlBuffer();
            WriteXmlContext context = new WriteXmlContext(writer);
            view.getDocument().save(context);

            panel.setSessionData(sessionData, writer.toString());
            panel.start();
        } catch (UserException e) {
            MySwingUtils.showError(this, e.getMessage());
        } catch (IOException e) {
            throw Exceptions.wrap(e);
        }
    }
}
