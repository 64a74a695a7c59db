/*
 * Noninteractive step that checks the password the user typed in by requesting the registration
 * info for the e-mail and password. A null answer is reported with setUserError instead of an
 * exception, and the next page is the user-data page.
 */
package dyn.ralvazo.client.reg;

import dyn.ralvazo.data.RegistrationInfo;

import java.io.IOException;

import org.jallerex.utils.gui.wizard.WizardPanel;
import org.jallerex.utils.xml.rpc.ResponseParser;

public class CheckPasswordPage extends RegNoninteractivePage
    {
    public CheckPasswordPage(WizardPanel wizard)
        {
        super(wizard);
        }

    public String getTitle()
        {
        return "Checking password";
        }

    protected String getMessage()
        {
        return "The server is being contacted to validate that the password matches.";
        }

    protected void run() throws IOException
        {
        String email = getWizard().getEmail();
        RegistrationInfo info = (RegistrationInfo)
            ResponseParser.getStructure(getWizard().makeRequest(
                "getRegistrationInfo",
                "email", email,
                "password", getWizard().getPassword()));
        // Unlike CheckAuthenticatePage, no exception is thrown here; the error goes through
        // setUserError.
        if (info == null)
            setUserError("Email record not created on the server.");
        }

    public RegWizardPage getNextPage()
        {
        return getWizard().getUserData();
        }
    }
