/*
 * Noninteractive step that builds a "registerUser" XML request from the registration info on the
 * user-data page and sends it to the server, then moves on to writing the certificate. Any error
 * reply stops the step through ResponseParser.checkVoid.
 */
package dyn.ralvazo.client.reg;

import java.io.IOException;

import org.jallerex.utils.gui.wizard.WizardPage;
import org.jallerex.utils.gui.wizard.WizardPanel;
import org.jallerex.utils.xml.XmlBuffer;
import org.jallerex.utils.xml.rpc.ResponseParser;

public class GenerateCertificatePage extends RegNoninteractivePage
    {
    public GenerateCertificatePage(WizardPanel wizard)
        {
        super(wizard);
        }
    
    public String getTitle()
        {
        return "Generating Certificate";
        }

    protected String getMessage()
        {
        return "A certificate is being generated on the server.";
        }

    protected void run() throws IOException
        {
        XmlBuffer buf = new XmlBuffer();
        buf.writeStartElement("registerUser");
        // The info's markup is written raw, so it is nested as elements inside registerUser rather
        // than escaped as text.
        buf.writeRaw(getWizard().getUserData().getRegistrationInfo().toMarkup());
        buf.writeEndElement("registerUser");
        ResponseParser.checkVoid(getWizard().makeRequest(buf.toString()));
        }

    public WizardPage getNextPage()
        {
        return getWizard().getWriteCertificate();
        }
    }
