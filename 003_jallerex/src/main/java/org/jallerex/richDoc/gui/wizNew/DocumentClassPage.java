/*
 * First page of the new-document wizard: shows the available document templates as large icons in
 * a grid and returns the DocumentClass of the chosen one. The constructor loads the templates by
 * name, sizes the list from the first template's icon, and restores the previous choice from
 * OptionsCache. A double-click or Enter moves the wizard to the next page.
 */
package org.jallerex.richDoc.gui.wizNew;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;

import org.jallerex.richDoc.model.DocumentClass;
import org.jallerex.utils.gui.wizard.WizardPage;
import org.jallerex.utils.gui.wizard.WizardPanel;
import org.jallerex.utils.lang.OptionsCache;
import org.jallerex.utils.lang.RendererContext;
import org.jallerex.utils.swing.ListListModel;
import org.jallerex.utils.swing.MySwingUtils;
import org.jallerex.utils.swing.SimpleListCellRenderer;

public class DocumentClassPage extends WizardPage {

    public DocumentClassPage(WizardPanel wizard) {
        super(wizard);
        // the list itself is created by fillInnerPanel() during the superclass constructor
        templates.add(NewDocumentTemplate.load("partedBook"));
        templates.add(NewDocumentTemplate.load("book"));
        templates.add(NewDocumentTemplate.load("article"));
        templates.add(NewDocumentTemplate.load("note"));
        templates.add(NewDocumentTemplate.load("articleCollection"));
        templates.add(NewDocumentTemplate.load("presentation"));
        templates.add(NewDocumentTemplate.load("scormCourse"));

        // Rows are half the template count, rounded up: with 7 templates this gives 4 rows, so
        // HORIZONTAL_WRAP lays them out in two columns.
        list.setVisibleRowCount((templates.size() + 1) / 2);

        // Every template icon reports the same fixed size, so the first one gives the cell size.
        // With 200x220 icons the viewport is 400 pixels plus a vertical scrollbar wide and 490
        // pixels high.
        Icon icon = templates.get(0).getIcon(new RendererContext(list, 0, false, false));
        listSize = new Dimension(2 * icon.getIconWidth() +  (new JScrollBar(JScrollBar.VERTICAL)).getPreferredSize().width,
                2 * icon.getIconHeight() + 50);
        list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
        list.setModel(new ListListModel(templates));
        // With the selection background equal to the normal background, the only visible highlight
        // is the gradient the template icon paints itself.
        list.setSelectionBackground(list.getBackground());

        // getCellText returns null, so the cells carry no text and show only the icon.
        list.setCellRenderer(new SimpleListCellRenderer() {
            @Override
            protected String getCellText(Object value) {
                return null;
            }
        });
        MySwingUtils.onDblClkEnter(list, new Runnable() {
            public void run() {
                wizard.goNext();
            }
        });
        // Restores the selection stored under the key "selection", passing 0 as the fallback
        // value.
        OptionsCache.restoreListSelection(getClass(), "selection", list, 0);
    }

    @Override
    public String getTitle() {
        return "Document Class";
    }

    private Dimension listSize;

    @Override
    public Component fillInnerPanel() {
        JPanel panel = new JPanel(new BorderLayout(10,10));
        // The viewport size comes from listSize, which the constructor computes from the icon
        // size.
        panel.add(new JScrollPane(list = new JList() {
            @Override
            public Dimension getPreferredScrollableViewportSize() {
                return listSize;
            }
        }), BorderLayout.CENTER);
        panel.add(new JLabel("Please select the type of the document from the options below."), BorderLayout.PAGE_START);
        return panel;
    }

    private ArrayList<NewDocumentTemplate> templates = new ArrayList<NewDocumentTemplate>();

    private JList list;

    /**
     * Requires a selected item; the list's value is cast to NewDocumentTemplate.
     */
    public DocumentClass getDocClass() {
        return ((NewDocumentTemplate)list.getSelectedValue()).getClazz();
    }

}
