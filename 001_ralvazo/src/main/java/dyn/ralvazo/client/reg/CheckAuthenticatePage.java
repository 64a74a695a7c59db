/*
 * Noninteractive step that sends the entered e-mail and password to the server's
 * "getRegistrationInfo" call and keeps the returned RegistrationInfo. A null answer fails the step
 * with "Wrong e-mail or password.". On success the next page depends on the action chosen at the
 * start of the wizard.
 */
package dyn.ralvazo.client.reg;

import dyn.ralvazo.data.RegistrationInfo;

import java.io.IOException;

import org.jallerex.utils.gui.wizard.WizardPage;
import org.jallerex.utils.gui.wizard.WizardPanel;
import org.jallerex.utils.xml.rpc.ResponseParser;

public class CheckAuthenticatePage extends RegNoninteractivePage
    {
    /**
     * Set only by a successful run; stays null until then.
     */
    private RegistrationInfo info;
    
    public CheckAuthenticatePage(WizardPanel wizard)
        {
        super(wizard);
        }

    public String getTitle()
        {
        return "Checking e-mail";
        }

    protected String getMessage()
        {
        return "Your e-mail and password is being verified on the server. Please wait.";
        }

    protected void run() throws IOException
        {
        String email = getWizard().getEmail();
        String password = getWizard().getPassword();
        info = (RegistrationInfo)
            ResponseParser.getStructure(getWizard().makeRequest(
                "getRegistrationInfo",
                "email", email,
                "password", password));
        // A null structure is the server's sign of a bad login and becomes an IOException with a
        // message for the user.
        if (info == null)
            throw new IOException("Wrong e-mail or password.");
        }

    public WizardPage getNextPage()
        {
        // IMPORT goes straight to writing the certificate, UPDATE goes to editing user data, and
        // any other action yields null.
        if (getWizard().getRegistrationAction() == RegAction.IMPORT)
            return getWizard().getWriteCertificate();
        if (getWizard().getRegistrationAction() == RegAction.UPDATE)
            return getWizard().getUserData();
        return null;
        }
    
    public RegistrationInfo getRegistrationInfo()
        {
        return info;
        }
    }
