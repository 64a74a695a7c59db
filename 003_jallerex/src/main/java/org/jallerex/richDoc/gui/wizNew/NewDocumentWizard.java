/*
 * Modal wizard for creating a new document, made of the class, details, creation and confirmation
 * pages in that order. It holds pClass, pDetails and bookFrame so that DocumentCreatorPage can
 * reach them through the component tree. launch returns the chosen zip file when the wizard
 * completes, otherwise null.
 */
package org.jallerex.richDoc.gui.wizNew;

import java.io.File;

import javax.swing.Icon;

import org.jallerex.richDoc.app.BookEditorFrame;
import org.jallerex.richDoc.model.RichViewLoc;
import org.jallerex.utils.gui.wizard.WizardDialog;
import org.jallerex.utils.gui.wizard.WizardPage;
import org.jallerex.utils.lang.IconProvider;
import org.jallerex.utils.lang.OptionsCache;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.swing.MySwingUtils;

public class NewDocumentWizard extends WizardDialog implements IconProvider {

    public NewDocumentWizard() {
        super("New Document");
        // The order matters: the creator page reads the class and details pages, so they must come
        // before it.
        addPages(new WizardPage[] {
                pClass = new DocumentClassPage(panel),
                pDetails = new DocumentDetailsPage(panel),
                new DocumentCreatorPage(panel),
                new DocumentCreatedPage(panel),

        });
        panel.setFirstPage();
    }

    /**
     * Standalone entry point that sets up an options cache, prints one localized string and opens
     * the wizard with no bookFrame set.
     */
    public static void main(String[] args) {
        new OptionsCache(".test.xml");
        System.out.println(RichViewLoc.ss("scormCourse", StringUtils.getLocale("cs")));
        MySwingUtils.initLookAndFeel();
        NewDocumentWizard wiz = new NewDocumentWizard();
        wiz.launchModal();
    }
    @Override
    public Icon getIcon() {
        return ResourceManager.getIcon("bookEditorIcon48.png", BookEditorFrame.class);
    }

    public static File launch(BookEditorFrame bookFrame) {
        NewDocumentWizard frame = new NewDocumentWizard();
        // Set before launchModal so that the creator page finds the book frame when it runs.
        frame.bookFrame = bookFrame;
        if (frame.launchModal())
            return frame.getFile();
        else
            return null;
    }

    private File getFile() {
        return pDetails.getFile();
    }

    DocumentDetailsPage pDetails;
    DocumentClassPage pClass;
    BookEditorFrame bookFrame;

}
