/*
 * Builds the right-click menu of a RichView for the element under the mouse, and only when the
 * view is editable. For the clicked element and each of its style parents it offers entries to
 * edit custom style properties or pick a style class. It also offers entries to set a locale on
 * the caret's enclosing elements or the document, and to change the document class. It then adds
 * context commands contributed by the elements themselves. Each action opens a dialog and writes
 * the result back to the model, then updates the view after the style change or re-runs spell
 * checking.
 */
package org.jallerex.richDoc;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.event.DocumentEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jallerex.richDoc.gui.ElementCustomStyleDialog;
import org.jallerex.richDoc.model.DocumentClass;
import org.jallerex.richDoc.model.IContentElement;
import org.jallerex.richDoc.model.IStyleElement;
import org.jallerex.richDoc.model.StyleElement;
import org.jallerex.richDoc.style.MutableStyle;
import org.jallerex.richDoc.style.StyleValue;
import org.jallerex.richDoc.view.ICompoundViewElement;
import org.jallerex.richDoc.view.IViewElement;
import org.jallerex.richDoc.view.IViewStyleElement;
import org.jallerex.richDoc.view.ViewElement;
import org.jallerex.richDoc.view.ViewStyleElement;
import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.lang.FormatProvider;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.swing.ArrayListModel;
import org.jallerex.utils.swing.AsyncPopupMenu;
import org.jallerex.utils.swing.GBContext;
import org.jallerex.utils.swing.MyDialog;
import org.jallerex.utils.swing.MyList;
import org.jallerex.utils.swing.MySwingUtils;
import org.jallerex.utils.swing.MyTextField;
import org.jallerex.utils.swing.SimpleDocumentAdapter;
import org.jallerex.utils.swing.SimpleListCellRenderer;
import org.jallerex.utils.swing.lang.SelectLanguageDialog;

public class RichViewPopupMenu extends AsyncPopupMenu {

    /**
     * May be null when no element lies under the mouse; then only the language and document-class
     * entries are built.
     */
    private IViewElement element;
    private RichView richView;
    private MouseEvent event;

    public RichViewPopupMenu(RichView richView, IViewElement element, MouseEvent event) {
        this.richView = richView;
        this.element = element;
        this.event = event;
        // Runs from the constructor, so all three fields must be assigned before this call.
        create();
    }

    private void create() {
        if (richView.isEditable()) {
            if (element != null) {
                add(createElementPropertiesMenu(element));
                add(createStyleClassMenu(element));
            }

            add(createLanguageMenu());
            add(new JSeparator());
            add(createDocClassMenu());

            addLocalCommands(event);
        }
    }

    /**
     * Walks from the clicked element up the style-parent chain and appends each element's own
     * context menu items. The set of classes lets only the innermost element of each class
     * contribute, so nested elements of one type do not repeat their commands.
     */
    private void addLocalCommands(MouseEvent event) {
        if (element != null) {
            HashSet<Class> classes = new HashSet<Class>();
            // This local shadows the field so the walk can reassign it while the field keeps the
            // clicked element.
            IViewStyleElement element = this.element;

            while (element != null) {
                if (!classes.contains(element.getClass())) {
                    classes.add(element.getClass());

                    // A null result means the element offers no commands; a fresh action context
                    // is created for each element.
                    JComponent[] menus = element.getContextMenu(richView.createActionContext(), event);
                    if (menus != null) {
                        for (int i = 0; i < menus.length; i++) {
                            add(menus[i]);
                        }
                    }
                }

                element = element.getStyleParent();
            }
        }
    }

    private JMenuItem createDocClassMenu() {
        return new JMenuItem(new AbstractAction("Document Class: " + richView.getDocument().getDocumentClass().getTitle(getLocale())) {

            public void actionPerformed(ActionEvent e) {
                // The prompt is prefilled with the current document class; Cancel yields null and
                // leaves the class unchanged, otherwise the typed text is parsed by
                // DocumentClass.fromString.
                String newClazz = JOptionPane.showInputDialog(richView, "Document Class: ", richView.getDocument().getDocumentClass());
                if (newClazz != null) {
                    richView.getDocument().setDocumentClass(DocumentClass.fromString(newClazz));
                }
            }
        });
    }

    /**
     * Adds one item per element in the style-parent chain, innermost first; each item opens the
     * class picker for that element's model.
     */
    private JMenu createStyleClassMenu(IViewStyleElement view) {
        JMenu menu = new JMenu("Element Class...");
        while (view != null) {
            // The final copy is captured by the anonymous action, because the loop variable is
            // reassigned on each step.
            final IStyleElement model = view.getModel();
            menu.add(new JMenuItem(new AbstractAction(model.humanReadableName()) {
                public void actionPerformed(ActionEvent e) {
                    showStyleClassDlg(model);
                }
            }));
            view = view.getStyleParent();
        }
        return menu;
    }

    private JMenu createElementPropertiesMenu(IViewStyleElement view) {
        JMenu menu = new JMenu("Element Properties...");
        while (view != null) {
            final IViewStyleElement fview = view;
            menu.add(new JMenuItem(new AbstractAction(view.getModel().humanReadableName()) {
                public void actionPerformed(ActionEvent e) {
                    elementProperties(richView, new IViewStyleElement[]{fview});
                }
            }));
            view = view.getStyleParent();
        }
        return menu;
    }

    /**
     * Static so callers can edit several views in one dialog. With one view the edited custom
     * style replaces the old one whole. With several, only the changes are applied. Keys dropped
     * in the dialog are cleared on every view by writing a null value, and every key left in the
     * edited style is written to every view. Example: original {color, font}, edited {font, size}:
     * each view gets color set to null and font and size written.
     */
    public static void elementProperties(RichView richView, IViewStyleElement[] views) {
        ElementCustomStyleDialog dlg = new ElementCustomStyleDialog(views);
        dlg.setVisible(true);

        // Nothing changes unless the dialog closes with OK.
        if (dlg.getReturnCode() == MyDialog.OK) {
            if (views.length == 1) {
                views[0].getModel().setCustomStyle(dlg.getCustomStyle(), true);
            } else {
                MutableStyle oldStyle = dlg.getOriginalCustomStyle();
                MutableStyle newStyle = dlg.getCustomStyle();
                HashSet<String> removedKeys = new HashSet<String>(oldStyle.keys());
                removedKeys.removeAll(newStyle.keys());

                for (IViewStyleElement view : views) {
                    for (String removed : removedKeys) {
                        StyleElement.setCustomStyleValue(view.getModel(), new StyleValue(removed, null));
                    }

                    for (String added : newStyle.keys()) {
                        StyleElement.setCustomStyleValue(view.getModel(), newStyle.getValue(added));
                    }
                }
            }

            // The layout update starts from the nearest IViewElement ancestor of views[0] only, so
            // views must hold at least one element.
            IViewElement viewElement = ViewStyleElement.getStyleAncestorOfType(views[0], IViewElement.class);
            ViewElement.updateAfterStyleChange(richView.createDrawContext(), viewElement);
        }
    }

    /**
     * Shows a text field plus a list of class names known for the model's tag in the display
     * styles, and keeps the two in sync both ways. OK stores the trimmed field text as the class;
     * empty or whitespace-only text sets the class to null.
     */
    private void showStyleClassDlg(final IStyleElement model) {
        JPanel panel = new JPanel(new GridBagLayout());
        GBContext c = new GBContext(1).setInsets(2).setWeightX(1).setFillBoth();
        panel.add(new JLabel("Select Class for " + model.humanReadableName()), c.next());

        final String[] classNames = StyleElement.collectClassNames(richView.getStyles(RichView.StyleCategory.DISPLAY), model.getTagName());
        final MyList list = new MyList(new ArrayListModel(classNames));
        list.registerDoubleClick();
        final MyTextField field = new MyTextField(model.getClazz());
        field.getDocument().addDocumentListener(new SimpleDocumentAdapter() {
            public void update(DocumentEvent e) {
                // Typing selects the list entry equal to the trimmed text, or clears the selection
                // when no entry matches.
                int i = ArrayUtils.indexOf(field.getText().trim(), classNames);
                if (i != -1) {
                    list.setSelectedIndex(i);
                } else {
                    list.clearSelection();
                }
            }
        });

        // A null class preselects the empty-string entry if the list has one; this runs before the
        // selection listener is added, so the field text is not touched.
        if (model.getClazz() == null) {
            list.setSelectedValue("", true);
        }
        list.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                String newValue = (String) list.getSelectedValue();
                // Skipping equal text avoids resetting the field to the value it already holds.
                if (newValue != null && !newValue.equals(field.getText())) {
                    field.setText(newValue);
                }
            }
        });
        list.setCellRenderer(new SimpleListCellRenderer() {
            protected String getCellText(Object value) {
                // The empty-string entry stands for no class and is shown as "none" in the DEFAULT
                // format.
                return "".equals(value) ? "none" : String.valueOf(value);
            }

            public EnumSet<FormatProvider.Format> getCellFormat(Object value) {
                return "".equals(value) ? EnumSet.of(FormatProvider.Format.DEFAULT) : EnumSet.noneOf(FormatProvider.Format.class);
            }
        });
        panel.add(field, c.next());

        if (model.getClazz() != null) {
            // The true argument scrolls the list to the current class; the field already holds
            // that text, so the listener leaves it alone.
            list.setSelectedValue(model.getClazz(), true);
        }
        panel.add(new JScrollPane(list), c.weighty(1).next());

        if (MyDialog.launchOkCancelDialog(null, "Select Class", panel)) {
            String clazz = field.getText().trim();
            model.setClazz(clazz.length() > 0 ? clazz : null);
        }
    }

    private JMenu createLanguageMenu() {
        JMenu menu = new JMenu("Language");
        // Entries are built only when a caret exists; they list the compound elements enclosing
        // the caret's word, innermost first, followed by the whole document.
        if (richView.getCaret() != null) {
            createLanguage(menu, richView.getCaret().getWord().getParent());
        }
        menu.add(new JMenuItem(new AbstractAction("Document") {
            public void actionPerformed(ActionEvent e) {
                setLanguage(richView.getDocument());
            }
        }));
        return menu;
    }

    /**
     * Follows the content-parent chain (getParent), not the style-parent chain used by the other
     * submenus.
     */
    private void createLanguage(JMenu menu, ICompoundViewElement<?> view) {
        while (view != null) {
            final IContentElement model = view.getModel();
            menu.add(new JMenuItem(new AbstractAction(model.humanReadableName()) {
                public void actionPerformed(ActionEvent e) {
                    setLanguage(model);
                }
            }));
            view = view.getParent();
        }
    }

    private void setLanguage(IStyleElement model) {
        SelectLanguageDialog dialog = new SelectLanguageDialog(MySwingUtils.getFrameAncestor(this), model.getLocale());
        dialog.setVisible(true);
        // Cancel or an empty choice leaves the locale unchanged; on success spell checking is
        // re-run for the whole view.
        if (dialog.getReturnCode() == MyDialog.OK && dialog.getSelectedLocale() != null) {
            Locale selectedLocale = dialog.getSelectedLocale();
            model.setLocale(selectedLocale);
            richView.spellCheck();
        }
    }

    @Deprecated
    private JMenuItem createPrintMenu() {
        JMenu menu = new JMenu("Print");

        menu.add(new JMenuItem(new AbstractAction("Print...", ResourceManager.getIcon("print.png", RichView.class)) {
            public void actionPerformed(ActionEvent e) {
                richView.print();
            }
        }));
        menu.add(new JMenuItem(new AbstractAction("Print Preview...", ResourceManager.getIcon("printPreview.png", RichView.class)) {
            public void actionPerformed(ActionEvent e) {
                richView.printPreview();
            }
        }));

        menu.add(new JMenuItem(new AbstractAction("Print to File...") {
            public void actionPerformed(ActionEvent e) {
                try {
                    richView.printToFile();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }));

        return menu;
    }
}
