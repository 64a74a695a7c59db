/*
 * Writes a certificate, without user input, from the registration info the wizard selects for the
 * current action, then moves on to the finish page.
 */
package dyn.ralvazo.client.reg;

import dyn.ralvazo.data.RegistrationInfo;

import java.io.IOException;

import org.jallerex.utils.gui.wizard.WizardPage;
import org.jallerex.utils.gui.wizard.WizardPanel;

public class WriteCertificatePage extends RegNoninteractivePage {

    public WriteCertificatePage(WizardPanel wizard) {
        super(wizard);
    }

    @Override
    public String getTitle() {
        return "Writing Certificate";
    }

    @Override
    protected String getMessage() {
        return "A certificate is being written.";
    }

    @Override
    protected void run() throws IOException {
        // An IOException from writing is not caught here; it leaves run to its caller.
        RegistrationInfo info = getWizard().getRegistrationInfo();
        info.writeCertificate();
    }

    @Override
    public WizardPage getNextPage() {
        return getWizard().getFinishPage();
    }

}
