/*
 * Shows a single shared window with the difference between the last and current master text of a
 * paragraph or index entry under localization, and lets the user commit it. The static set methods
 * create the window on demand, then store the view and source; the diff is rebuilt only when the
 * source object changes. A commit copies the current master into the last master, or lets the
 * index entry do so, and then rebuilds the diff. The reset method schedules disposal after 500 ms,
 * and any later set call cancels it.
 */
package org.jallerex.richDoc.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.StringReader;

import javax.swing.AbstractAction;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.jallerex.richDoc.LightFrame;
import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.model.Break;
import org.jallerex.richDoc.model.IndexEntry;
import org.jallerex.richDoc.model.Paragraph;
import org.jallerex.richDoc.model.Section;
import org.jallerex.richDoc.style.StyleValue;
import org.jallerex.richDoc.swing.RichViewRendererBase;
import org.jallerex.richDoc.view.ParagraphView;
import org.jallerex.utils.diff.DiffView;
import org.jallerex.utils.lang.OptionsCache;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.lang.XmlMarkup;
import org.jallerex.utils.swing.LeftPanel;
import org.jallerex.utils.swing.LowButton;
import org.jallerex.utils.swing.MySwingUtils;
import org.jallerex.utils.xml.ElementHandlerAdapter;
import org.jallerex.utils.xml.IElementHandler;
import org.jallerex.utils.xml.RawElementHandler;
import org.jallerex.utils.xml.RecursiveDescentSaxHandler;
import org.xml.sax.Attributes;

public class LocalizationFrame extends Window
{
    public LocalizationFrame(Frame owner)
    {
        super(owner);
        // Clearing the shared instance on close makes the next set call build a new window instead
        // of reusing a closed one.
        this.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e)
            {
                window = null;
            }
        });
        // Every move and resize saves the bounds, so the next window built by setImpl reopens
        // where this one was left.
        this.addComponentListener(new ComponentAdapter() {
            public void componentMoved(ComponentEvent e)
            {
                OptionsCache.saveBounds(LocalizationFrame.this);
            }

            public void componentResized(ComponentEvent e)
            {
                OptionsCache.saveBounds(LocalizationFrame.this);
            }
        });

        LightFrame lframe = new LightFrame("Localization");
        lframe.setResizeable(true);
        JPanel innerPanel = new JPanel(new BorderLayout());
        lframe.add(innerPanel, BorderLayout.CENTER);
        // The diff is rendered as a rich document in a scroll pane, with the Commit button in a
        // strip above it.
        innerPanel.add(new JScrollPane(diffPane = new RichViewRendererBase()), BorderLayout.CENTER);
        innerPanel.add(new LeftPanel(new Component[] { commitButton = new LowButton(new AbstractAction("Commit") {
            public void actionPerformed(ActionEvent e)
            {
                commit();
            }
        }) }), BorderLayout.PAGE_START);
        // The pane is given the diff styles before any diff paragraph is added to it.
        DiffView.createDiffStyles(diffPane);

        this.add(lframe);
    }

    /**
     * Its root section is emptied and refilled on every diff update.
     */
    private RichViewRendererBase diffPane;
    /**
     * Enabled only when there is an unequal pair of masters or a newly added current master.
     */
    private LowButton commitButton;

    public static void set(ParagraphView paraView, final RichView view)
    {
        setImpl(paraView, view);
    }

    public static void set(IndexEntry entry, final RichView view)
    {
        setImpl(entry, view);
    }

    /**
     * The source must be a ParagraphView or an IndexEntry, because updateDiffPane and commit cast
     * anything else to IndexEntry.
     */
    public static void setImpl(Object source, final RichView view)
    {
        // Stopping the timer cancels a disposal scheduled by reset, so moving quickly between
        // elements keeps the same window open.
        timer.stop();
        if (window == null) {
            // The window is owned by the frame that encloses the view; on first use it gets bounds
            // 100,100 with size 600x400.
            Frame frame = MySwingUtils.getAncestorOfClass(view, Frame.class);
            window = new LocalizationFrame(frame);
            OptionsCache.restoreBounds(window, new Rectangle(100, 100, 600, 400));
            window.setVisible(true);
            // Focus is handed back to the view later on the event queue, after the new window has
            // been shown.
            SwingUtilities.invokeLater(new Runnable() {
                public void run()
                {
                    view.requestFocus();
                }
            });
        }
        // The view is replaced even when the source is unchanged, because commit uses it to
        // repaint.
        window.view = view;
        window.setSource(source);
    }

    /**
     * The one shared instance, or null when no window is open.
     */
    private static LocalizationFrame window;

    private Object source;
    private RichView view;

    private void setSource(Object source)
    {
        // This is an identity check, so setting the same source again does nothing; the commit
        // methods call updateDiffPane directly for this reason.
        if (this.source == source)
            return;
        this.source = source;
        updateDiffPane();
    }

    private void updateDiffPane()
    {
        if (source instanceof ParagraphView)
            updateDiffPane((ParagraphView)source);
        else
            updateDiffPane((IndexEntry)source);
    }

    private void updateDiffPane(IndexEntry entry)
    {
        String last = entry.getLastMaster();
        String current = entry.getCurrentMaster();
        updateDiffPaneImpl(last, current);
    }

    private void updateDiffPane(ParagraphView paraView)
    {
        // Both masters are stored as custom style values on the paragraph model, and a missing
        // value comes back as null.
        XmlMarkup last = paraView.getModel().getCustomStyleValue("lastMaster", (XmlMarkup)null);
        XmlMarkup current = paraView.getModel().getCustomStyleValue("currentMaster", (XmlMarkup)null);
        updateDiffPaneImpl(last != null ? last.getMarkup() : null, 
                           current != null ? current.getMarkup() : null);
    }

    private void updateDiffPaneImpl(String last, String current)
    {
        // Old content is cleared first, so when both masters are null the pane is left empty.
        Section sec = diffPane.getDocument().getRootSection();
        sec.removeAllChildren();
        if (last == null && current == null)
            return;
        // Example: last "a", current "b" gives a merged diff paragraph with commit enabled. Last
        // null and current "b" shows "b" in blue with commit enabled. Equal masters, or current
        // null, show the single text in the default color with commit disabled.
        if (last != null && current != null && !last.equals(current)) {
            commitButton.setEnabled(true);
            Paragraph p1 = fromMarkup(last);
            Paragraph p2 = fromMarkup(current);
            Paragraph p = new ParagraphComparator(p1, p2).compare();
            sec.addChild(p);
        } else {
            boolean added = (last == null);
            String nonNull = nonNull(current, last);
            commitButton.setEnabled(added);
            Paragraph para = fromMarkup(nonNull);
            if (added)
                para.setCustomStyleValue(new StyleValue("foreColor", Color.BLUE));
            sec.addChild(para);
        }
    }

    private Paragraph fromMarkup(String markup)
    {
        // Markup that does not begin with an element tag is treated as a single paragraph.
        if (!markup.startsWith("<element>"))
            return Paragraph.fromMarkup(markup);
        // Several elements: join their paragraphs with breaks, prefixing each later one with dashes
        final Paragraph p = Paragraph.createEmptyParagraph();
        // A one-slot array lets the nested anonymous handlers share and update the counter.
        final int[] level = new int[1];
        // The markup is wrapped in an extra root because it can hold several sibling element tags;
        // any other tag at that level throws.
        RecursiveDescentSaxHandler.parse(
            new StringReader("<e>" + markup + "</e>"),
            new ElementHandlerAdapter() {
                public IElementHandler startChildElement(String tagName, Attributes attributes)
                {
                    return new ElementHandlerAdapter() {
                        public IElementHandler startChildElement(String tagName, Attributes attributes)
                        {
                            if ("element".equals(tagName)) {
                                // The counter restarts for each element, so dash prefixes count
                                // paragraphs within one element.
                                level[0] = 0;
                                return new ElementHandlerAdapter() {
                                    private RawElementHandler handler;

                                    public IElementHandler startChildElement(String tagName, Attributes attributes)
                                    {
                                        // Only p children are accepted inside an element, and each
                                        // one's raw markup is captured for parsing when it ends.
                                        if ("p".equals(tagName))
                                            return handler = new RawElementHandler();
                                        throw unexpectedTag(tagName);
                                    }

                                    public void endChildElement(String tagName)
                                    {
                                        // Example: an element with three p children gives lines
                                        // with no dash, one dash and two dashes, and each line
                                        // ends with a Break.
                                        if (level[0] > 0) {
                                            p.parseLine(StringUtils.createString('\u2014', level[0]), null);
                                        }
                                        Paragraph.fromMarkup(handler.toString())
                                            .moveChildrenTo(p);
                                        p.addChild(new Break());
                                        level[0]++;
                                    }
                                };
                            }
                            throw unexpectedTag(tagName);
                        }
                    };
                }
            });
        return p;
    }

    /**
     * Prefers the current master and falls back to the last one.
     */
    private String nonNull(String current, String last)
    {
        return current != null ? current : last;
    }

    private void commit()
    {
        if (source instanceof ParagraphView)
            commitParagraph((ParagraphView)source);
        else
            commitIndexEntry((IndexEntry)source);
    }

    /**
     * Lets other code commit the shown source without holding the window; it does nothing when no
     * window is open.
     */
    public static void maybeCommmit()
    {
        if (window != null)
            window.commit();
    }

    private void commitIndexEntry(IndexEntry entry)
    {
        entry.commitLocalization();
        ((IndexEditorDlg.IndexEntryRichView)view).repaintDialog();
        updateDiffPane();
    }

    private void commitParagraph(ParagraphView paraView)
    {
        Paragraph model = paraView.getModel();
        XmlMarkup currentMaster = model.getCustomStyleValue("currentMaster", (XmlMarkup)null);
        // After this step only lastMaster is set, so the rebuilt diff shows that text plainly with
        // commit disabled.
        if (currentMaster != null) {
            model.setCustomStyleValue(new StyleValue("lastMaster", currentMaster));
            model.setCustomStyleValue(new StyleValue("currentMaster", null));
        }
        updateDiffPane();
        // The editor must redraw the paragraph because its style values changed.
        view.invalidateElement(paraView);
    }

    /**
     * Disposes the shared window 500 ms after reset unless setImpl stops it first.
     */
    private static Timer timer = new Timer(500, new ActionListener() {
        public void actionPerformed(ActionEvent e)
        {
            if (window != null) {
                window.dispose();
                window = null;
            }
        }
    });

    static {
        // The timer fires once per start instead of repeating.
        timer.setRepeats(false);
    }

    public static void reset()
    {
        if (window != null) {
            timer.start();
        }
    }
}
