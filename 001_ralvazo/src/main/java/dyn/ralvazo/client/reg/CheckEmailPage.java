/*
 * Noninteractive step for a new registration. It asks the server whether the e-mail already has a
 * user with a password and, if not, asks the server to create that password, then moves on to the
 * page where the user types it in.
 */
package dyn.ralvazo.client.reg;

import java.io.IOException;

import org.jallerex.utils.gui.wizard.WizardPanel;
import org.jallerex.utils.xml.rpc.ResponseParser;
import org.jallerex.utils.xml.rpc.ServerErrorException;

public class CheckEmailPage extends RegNoninteractivePage
    {
    public CheckEmailPage(WizardPanel wizard)
        {
        super(wizard);
        }

    public String getTitle()
        {
        return "Checking e-mail";
        }

    protected String getMessage()
        {
        return "The server is being contacted to validate that the e-mail address has not been already used.";
        }

    protected void run() throws IOException
        {
        String email = getWizard().getEmail();
        // Shows the server address while the requests run.
        setNormalText("Connecting to " + getWizard().getAddress().toString() + "\n" +
            "Please wait...");
        boolean isUserWithPassword = ResponseParser.getBoolean(getWizard().makeRequest(
            "isUserWithPassword", "email", email));
        // Rejecting a used address before "createUserPassword" ensures no second password is
        // created for an existing account.
        if (isUserWithPassword)
            throw new ServerErrorException("Email address '" + email + "' has been already used. " +
                "Please use another e-mail address, or choose the Import Certificate option",
                true);
        ResponseParser.checkVoid(getWizard().makeRequest(
            "createUserPassword", "email", email));
        }

    public RegWizardPage getNextPage()
        {
        return getWizard().getGetPassword();
        }
    }
