/*
 * Supplies the menu bar for a scratch pad frame, taking the document, printing and print preview
 * from the frame's rich view. The Document menu is empty, the open/save menu adds nothing, and
 * import is not implemented. Export runs on a background thread. It writes the selected node to an
 * XML file in the scratch directory when no such file exists, runs the chosen exporter on that
 * file, and then deletes the file only if it was created here.
 */
package org.jallerex.richDoc.app.menu;

import java.io.File;
import java.util.Locale;

import org.jallerex.richDoc.app.ScratchPadFrame;
import org.jallerex.richDoc.app.ScratchPadTree;
import org.jallerex.richDoc.io.IProfileLogger;
import org.jallerex.richDoc.io.export.ExporterBase;
import org.jallerex.richDoc.io.imPort.ImporterBase;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.WriteXmlContext;
import org.jallerex.utils.gui.progress.ProgressDialog;
import org.jallerex.utils.lang.NotImplementedException;
import org.jallerex.utils.profile.Profile;
import org.jallerex.utils.profile.ProfileDefaultValues;
import org.jallerex.utils.profile.ProfileTemplate;
import org.jallerex.utils.swing.MyMenu;

/**
 * The set of menus associated with a scratch pad frame.
 */
public class ScratchPadFrameMenu extends RichDocEditorFrameMenu
{
    /**
     * Typed as the concrete frame so the overrides can reach its rich view, selected node and
     * logger; it is assigned only after the superclass constructor returns.
     */
    private ScratchPadFrame frame;

    public ScratchPadFrameMenu(ScratchPadFrame frame)
    {
        super(frame);
        this.frame = frame;
    }

    /**
     * Calls build only after construction, so build and any overrides it calls see the frame field
     * already set; callers should use this rather than the bare constructor.
     */
    public static ScratchPadFrameMenu create(ScratchPadFrame frame)
    {
        ScratchPadFrameMenu bar = new ScratchPadFrameMenu(frame);
        bar.build();
        return bar;
    }

    @Override
    protected boolean isDocumentAvailable()
    {
        return frame.getRichView().getDocument()!=null;
    }

    @Override
    protected Document getDocument()
    {
        return frame.getRichView().getDocument();
    }

    /**
     * Scratch pads contribute no document-specific items, so this menu stays empty.
     */
    @Override
    protected MyMenu buildDocumentMenu()
    {
        MyMenu menu = new MyMenu("Document");
        return menu;
    }

    @Override
    protected void print()
    {
        frame.getRichView().print();
    }

    @Override
    protected void printPreview()
    {
        frame.getRichView().printPreview();
    }

    @Override
    protected void exportTo(final Class<? extends ExporterBase> clazz)
    {
        Profile last = ProfileTemplate.getTemplate(clazz).getLastProfile();

        if (!frame.getSelectedNode().isDisplayable()) return;

        // The input path is the scratch directory plus the node ID: for example, ID 42 gives
        // <scratchDir>/42.xml. The same file is stored in the last profile and also forced as the
        // dialog value.
        final File file = new File(ScratchPadFrame.getScratchDir()
                                   + "/"
                                   + frame.getSelectedNode().getID()
                                   + ".xml");
        last.setValue("inputPath", file);
        ProfileDefaultValues forceValues = new ProfileDefaultValues("inputPath", file);
        final Profile profile = ExporterBase.askForProfile(clazz, getLocale(), forceValues);
        // When no profile comes back, nothing is exported and no thread starts.
        if (profile != null)
        {
            // The export runs off the calling thread. The exporter is built reflectively, so it
            // must declare a public (Profile, Locale, IProfileLogger) constructor and a public
            // no-argument run method.
            new Thread()
            {
                @Override
                public void run()
                {
                    try
                    {
                        ExporterBase exporter = clazz.getConstructor(Profile.class,
                            Locale.class,
                            IProfileLogger.class).newInstance(profile,
                            getLocale(),
                            frame.new Logger());
                        boolean temp = false;
                        try
                        {
                            // export the selected node through a temporary file if it has none
                            if (!file.isFile())
                            {
                                // Only a file written here is flagged, so the finally block
                                // deletes it and never touches a node file that already existed.
                                temp = true;

                                Document doc = ScratchPadTree.createCompoundDocument(frame.getSelectedNode());
                                doc.writeXml(new WriteXmlContext(file));
                            }

                            clazz.getMethod("run").invoke(exporter);
                        }
                        finally
                        {
                            if (temp)
                            {
                                file.delete();
                            }
                        }
                    }
                    catch (Throwable e)
                    {
                        // Any failure, including reflective construction or an exception from the
                        // exporter itself, is reported against the rich view instead of escaping
                        // the thread.
                        ProgressDialog.reportException(getRichView(), e);
                    }
                }
            }.start();
        }
    }

    @Override
    protected void importFrom(Class<? extends ImporterBase> clazz)
    {
        throw new NotImplementedException();
    }

    @Override
    protected void buildOpenSaveMenu(MyMenu menu)
    {
    }
}
