/*
 * Second wizard page, which collects the document title, language and target file. fillInnerPanel
 * installs an ErrorManager as the page's manager and stacks label and field pairs in one GridBag
 * panel, with glue spacers between the groups. The file field is wrapped by the manager's panel,
 * and a "..." button opens a save chooser. The fields are package-private so DocumentCreatorPage
 * can read them, and getFile turns the typed path into a zip file.
 */
package org.jallerex.richDoc.gui.wizNew;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jallerex.richDoc.RichField;
import org.jallerex.utils.gui.error.CreateFileField;
import org.jallerex.utils.gui.error.ErrorManager;
import org.jallerex.utils.gui.wizard.WizardPage;
import org.jallerex.utils.gui.wizard.WizardPanel;
import org.jallerex.utils.lang.OptionsCache;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.swing.GBContext;
import org.jallerex.utils.swing.LowButton;
import org.jallerex.utils.swing.lang.SelectLanguagePanel;

public class DocumentDetailsPage extends WizardPage {

    public DocumentDetailsPage(WizardPanel wizard) {
        super(wizard);
    }

    @Override
    public String getTitle() {
        return "Document Details";
    }

    @Override
    public Component fillInnerPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        ErrorManager manager = new ErrorManager();
        setManager(manager);

        GBContext c = new GBContext(1).setFillBoth().setWeightX(1.0);

        // Used as the pady of the glue rows that separate the title, language and file groups.
        int pad = 15;

        panel.add(new JLabel("Document Title:"), c.next());
        panel.add(eTitle = new RichField(), c.next());
        panel.add(Box.createGlue(), c.pady(pad).next());

        panel.add(new JLabel("Document Language:"), c.next());
        panel.add(pLanguage = new SelectLanguagePanel(getLocale()), c.next());
        panel.add(Box.createGlue(), c.pady(pad).next());

        panel.add(new JLabel("Document File:"), c.next());
        JPanel filePanel = new JPanel(new BorderLayout());
        filePanel.add(manager.createPanel(eFile = new CreateFileField(manager)), BorderLayout.CENTER);

        filePanel.add(new LowButton(new AbstractAction("...") {
            public void actionPerformed(ActionEvent e) {
                openChooser();
            }
        }), BorderLayout.LINE_END);

        panel.add(filePanel, c.next());
        // The glue with weighty 1.0 takes up the extra vertical space, so the fields stay at the
        // top and the manager's label stays at the bottom.
        panel.add(Box.createGlue(), c.weighty(1.0).next());
        panel.add(manager.createLabel(), c.next());

        // Called after every field is created, so the manager shows the initial state of the empty
        // file field.
        manager.updateComponents();

        return panel;
    }

    private void openChooser() {
        JFileChooser chooser = OptionsCache.createFileChooser(getClass(), "chooser");
        // Preselects the current path, already with the zip extension from getFile.
        chooser.setSelectedFile(getFile());
        if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            eFile.setText(chooser.getSelectedFile().getPath());
            // The chooser's location is remembered only when the user approves a file.
            OptionsCache.saveChooser(getClass(), "chooser", chooser);
        }
    }

    CreateFileField eFile;
    RichField eTitle;
    SelectLanguagePanel pLanguage;

    /**
     * The typed text becomes a File, passed through addExtension with "zip".
     */
    public File getFile() {
        return StringUtils.addExtension(new File(eFile.getText()), "zip");
    }
}
