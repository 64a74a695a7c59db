/*
 * Non-interactive wizard step that builds the new document from the choices on the class and
 * details pages. run finds the enclosing NewDocumentWizard and disposes the open book's manager if
 * it uses the target file. It then creates the document with NewBookCreator from a NewBookSpec
 * (file, class, locale, title text) and passes the file through RewriteBook.
 */
package org.jallerex.richDoc.gui.wizNew;

import java.io.File;
import java.io.IOException;

import org.jallerex.richDoc.app.BookManager;
import org.jallerex.richDoc.app.NewBookCreator;
import org.jallerex.richDoc.app.NewBookSpec;
import org.jallerex.richDoc.app.RewriteBook;
import org.jallerex.utils.gui.wizard.NoninteractivePage;
import org.jallerex.utils.gui.wizard.WizardPanel;
import org.jallerex.utils.swing.MySwingUtils;

public class DocumentCreatorPage extends NoninteractivePage {

    public DocumentCreatorPage(WizardPanel wizard) {
        super(wizard);
    }

    @Override
    protected String getMessage() {
        return "Creating Document.";
    }

    @Override
    protected void run() throws IOException {
        // Relies on bookFrame having been set on the wizard, as launch does.
        NewDocumentWizard dlg = MySwingUtils.getAncestorOfClass(wizard, NewDocumentWizard.class);
        BookManager manager = dlg.bookFrame.getManager();
        File file = dlg.pDetails.getFile();
        // The manager may be null when no book is open; the open book is disposed only when it is
        // the very file about to be written.
        if (manager != null && manager.getFile().equals(file))
            manager.dispose();
        NewBookSpec spec = new NewBookSpec(file, dlg.pClass.getDocClass(),
                dlg.pDetails.pLanguage.getSelectedLocale(), dlg.pDetails.eTitle.getParagraph().getAsText());
        NewBookCreator creator = new NewBookCreator(spec);
        // close runs even if creation throws; rewrite is reached only after successful creation.
        try {
            creator.createWholeDocument();
        } finally {
            creator.close();
        }
        new RewriteBook().rewrite(file);

    }

    @Override
    public String getTitle() {
        return "Creating new Document";
    }

}
