/*
 * Last wizard page, which shows a confirmation message and reports through isFinish that the
 * wizard can be finished here.
 */
package org.jallerex.richDoc.gui.wizNew;

import java.awt.Component;

import org.jallerex.utils.gui.wizard.WizardPage;
import org.jallerex.utils.gui.wizard.WizardPanel;
import org.jallerex.utils.swing.MySwingUtils;

public class DocumentCreatedPage extends WizardPage {

    public DocumentCreatedPage(WizardPanel wizard) {
        super(wizard);
    }

    @Override
    public Component fillInnerPanel() {
        return MySwingUtils.createMultilineLabel("Document has been successfully created. Press finish to open it in an editor.", 60);
    }

    @Override
    public boolean isFinish() {
        return true;
    }

    @Override
    public String getTitle() {
        return "Document Created";
    }

}
