/*
 * Builds the right-click menu for a book tree node and handles the Delete key. The menu items
 * depend on the book's document class, and each action calls the frame's BookManager. An
 * IOException from the manager is shown through ProgressDialog rather than passed on. The
 * controller holds the frame and a localizer for the frame's locale.
 */
package org.jallerex.richDoc.app;

import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

import org.jallerex.i18n.I18nBundle;
import org.jallerex.richDoc.RichView;
import org.jallerex.richDoc.docStructure.SectionProxy;
import org.jallerex.richDoc.model.Document;
import org.jallerex.richDoc.model.DocumentBuildContext;
import org.jallerex.richDoc.model.DocumentClass;
import org.jallerex.richDoc.model.Section;
import org.jallerex.richDoc.style.IStyles;
import org.jallerex.richDoc.style.Style;
import org.jallerex.utils.gui.progress.ProgressDialog;
import org.jallerex.utils.i18n.MyLocalizable;
import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.swing.MyAbstractAction;

public class BookEditorTreeController extends KeyAdapter {
    private MyLocalizable loc;
    private BookEditorFrame frame;

    public BookEditorTreeController(BookEditorFrame frame) {
        this.frame = frame;
        loc = new MyLocalizable(frame.getLocale(), getClass());
    }

    /**
     * An empty menu becomes null, so nothing pops up for nodes without actions; the boolean from
     * fillMenu is not used here.
     */
    public JPopupMenu createMenu(final SectionProxy node) {
        JPopupMenu menu = new JPopupMenu();
        fillMenu(menu, node);
        return menu.getComponentCount() > 0 ? menu : null;
    }

    /**
     * tries to find interesting actions for the given section and adds them to
     * the menu.
     * 
     * @param menu
     *            the menu that is to be filled
     * @param node
     *            the section for which actions are desired
     * @return false if the node of a regular document has no file, true
     *         otherwise
     */
    private boolean fillMenu(JPopupMenu menu, final SectionProxy node) {
        final DocumentClass docClass = frame.getManager().getDocClass();
        // Course and article-collection books get their own menus and skip the template lookup
        // below, which runs only for other books and only on nodes that have a file.
        if (docClass == DocumentClass.scormCourse) {
            return createScormMenu(menu, node);
        } else if (docClass == DocumentClass.articleCollection) {
            return createArticleCollectionMenu(menu, node);
        } else if (!node.hasFile()) {
            return false;
        }
        // rebuild the template name
        int level = 2 + node.getLevel();
        // ..."section.section.section.section..."
        String sectionStyleName = StringUtils.join(
                ArrayUtils.iterate("section", level), ".");

        Document doc = frame.getRichView().getDocument();
        IStyles styles = doc.getStyles();
        // A document without styles falls back to the default style chain for its document class.
        if (styles == null) {
            styles = DocumentBuildContext.createDefaultDocumentStyleFileChain()
                    .createStyles(docClass.toString());
        }
        // find a documentStyle element with that template name
        Style sectionStyle = styles.get(sectionStyleName);
        // The style's name value, for example {part}, is null when the style or its value is
        // missing.
        String name = (sectionStyle != null) ? (String) sectionStyle
                .getValue("name") : null;
        // offer a section of the template's type, unless it is the generic one
        if (name != null && !"{section}".equals(name)) {
            // localize the template name
            final String locName = MyLocalizable.s(Document.class, node
                    .getLocale(), StringUtils.removeQuotes(name, "{", "}"));
            menu.add(new JMenuItem(new MyAbstractAction(
                    "createNewX", loc, new Object[] { locName }) {
                public void actionPerformed(ActionEvent e) {
                    try {
                        frame.getManager().createNewSection(node,
                                "New " + locName, null, true, true);
                    } catch (IOException ex) {
                        ProgressDialog
                                .reportException(frame, ex);
                    }
                }
            }));

            // special action for the part template
            if (name.equals("{part}")) {
                menu.add(new JMenuItem(new MyAbstractAction(
                        "Create Back Matter Section", loc,
                        new Object[] { locName }) {
                    public void actionPerformed(ActionEvent e) {
                        try {
                            frame.getManager().createNewSection(node, null,
                                    "backMatter", true, true);
                        } catch (IOException ex) {
                            ProgressDialog.reportException(frame, ex);
                        }
                    }
                }));
            }
        }
        // Also reached when no template action was added; the menu is then empty.
        return true;
    }

    private boolean createArticleCollectionMenu(JPopupMenu menu,
            final SectionProxy node) {
        // Only nodes with a file get actions; others get an empty menu, yet true is returned in
        // both cases.
        if (node.hasFile()) {
            menu.add(new JMenuItem(new MyAbstractAction(
                    "New Child Article", Section.SECTION_ICON) {
                public void actionPerformed(ActionEvent e) {
                    try {
                        frame.getManager().createNewSection(node,
                                "New Article", null, true, true);
                    } catch (IOException ex) {
                        ProgressDialog.reportException(frame, ex);
                    }
                }
            }));
            menu.add(new JMenuItem(new MyAbstractAction(
                    "New Group", Section.SECTION_ICON) {
                public void actionPerformed(ActionEvent e) {
                    try {
                        frame.getManager().createNewSection(node,
                                "New Group", "group", true, false);
                    } catch (IOException ex) {
                        ProgressDialog.reportException(frame, ex);
                    }
                }
            }));
        }
        return true;
    }

    private boolean createScormMenu(JPopupMenu menu, final SectionProxy node) {
        // Nodes with a file get no actions.
        if (node.hasFile()) {
            return true;
        }
        // A multipage SCO is offered only New Page; other nodes are also offered an activity and a
        // multipage object.
        if (!node.isMultipageSco()) {
            menu.add(new JMenuItem(new MyAbstractAction("New Activity",
                    Section.SECTION_ICON) {
                public void actionPerformed(ActionEvent e) {
                    try {
                        frame.getManager().createNewSection(node,
                                "New Activity", null, true, false);
                    } catch (IOException ex) {
                        ProgressDialog.reportException(frame, ex);
                    }
                }
            }));
            menu.add(new JMenuItem(new MyAbstractAction("New Multipage Object",
                    ResourceManager.getIcon("sco.png", Section.class)) {
                public void actionPerformed(ActionEvent e) {
                    try {
                        frame.getManager().createNewSection(node,
                                "New Multipage Object", "multipageSCO", true,
                                false);
                    } catch (IOException ex) {
                        ProgressDialog.reportException(frame, ex);
                    }
                }
            }));
        }
        menu.add(new JMenuItem(new MyAbstractAction("New Page",
                ResourceManager.getIcon("file.png", Section.class)) {
            public void actionPerformed(ActionEvent e) {
                try {
                    frame.getManager().createNewSection(node, "New Page", null,
                            true, true);
                } catch (IOException ex) {
                    ProgressDialog.reportException(frame, ex);
                }
            }
        }));
        return true;
    }

    public void keyPressed(KeyEvent e) {
        // After confirmation, deletion acts on the manager's selected sections, not on a node
        // taken from the key event.
        if (e.getKeyCode() == KeyEvent.VK_DELETE) {
            if (JOptionPane.showConfirmDialog(frame,
                    loc.s("areYouSureYouWantToDeleteSelectedSections"),
                    localize("warning"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                try {
                    frame.getManager().deleteSelectedSections();
                } catch (IOException ex) {
                    ProgressDialog.reportException(frame, ex);
                }
            }
        }
    }

    private String localize(String key) {
        return I18nBundle.localize(key, loc.getLocale());
    }

    /**
     * Returns null when there is no frame; the BookEditorTree constructor checks for this before
     * registering its listener.
     */
    public RichView getRichView() {
        return frame != null ? frame.getRichView() : null;
    }
}
