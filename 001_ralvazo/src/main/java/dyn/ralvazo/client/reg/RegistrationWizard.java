/*
 * Runs a Swing wizard that registers a user with a registration server, keeps its pages in fields,
 * and sends XML requests to that server over HTTP. Pages reach each other through the getters, for
 * example to choose their next page. Answers shared between pages are looked up through the chosen
 * registration action. For NEW, the e-mail and password come from the e-mail and password pages;
 * for any other action they come from the authenticate page. Registration info comes from the user
 * data page unless the action is IMPORT.
 */
package dyn.ralvazo.client.reg;

import dyn.ralvazo.data.RegistrationInfo;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;

import javax.swing.Icon;

import org.jallerex.utils.gui.wizard.WizardFrame;
import org.jallerex.utils.gui.wizard.WizardPage;
import org.jallerex.utils.io.HttpUpload;
import org.jallerex.utils.io.IOUtils;
import org.jallerex.utils.io.InetUtils;
import org.jallerex.utils.lang.ArrayUtils;
import org.jallerex.utils.lang.IconProvider;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.xml.XmlBuffer;

public class RegistrationWizard extends WizardFrame implements IconProvider {

    private RegistrationTypePage registrationType;
    private GetEmailPage getEmail;
    private CheckEmailPage checkEmail;
    private AuthenticatePage authenticate;
    private FinishPage finishPage;
    private WriteCertificatePage writeCertificate;
    private CheckAuthenticatePage checkAuthenticate;
    private UserDataPage userData;
    private GenerateCertificatePage generateCertificate;
    private GetPasswordPage getPassword;
    private CheckPasswordPage checkPassword;

    public RegistrationWizard(InetSocketAddress address) {
        super("Registration");
        populatePages();
        // Field initializers run before this body, so the default server address is always
        // replaced here, even when the argument is null.
        this.address = address;
        makeMainWindow(true);
        pack();
        // The first page is set only after all pages exist and the frame is packed.
        panel.setFirstPage();
    }

    @Override
    protected void populatePages() {
        // Each page except the welcome page is stored in its field inside the array, so the
        // getters below return the same instances that were added.
        addPages(new WizardPage[] {
            new WelcomePage(panel),
            registrationType = new RegistrationTypePage(panel),
            getEmail = new GetEmailPage(panel),
            checkEmail = new CheckEmailPage(panel),
            getPassword = new GetPasswordPage(panel),
            checkPassword = new CheckPasswordPage(panel),
            authenticate = new AuthenticatePage(panel),
            checkAuthenticate = new CheckAuthenticatePage(panel),
            writeCertificate = new WriteCertificatePage(panel),
            userData = new UserDataPage(panel),
            generateCertificate = new GenerateCertificatePage(panel),
            finishPage = new FinishPage(panel),
        });
    }

    /**
     * These getters let a page find another page, for example to name its successor in
     * getNextPage.
     */
    public CheckPasswordPage getCheckPassword() {
        return checkPassword;
    }

    public GetPasswordPage getGetPassword() {
        return getPassword;
    }

    public GenerateCertificatePage getGenerateCertificate() {
        return generateCertificate;
    }

    public UserDataPage getUserData() {
        return userData;
    }

    public CheckAuthenticatePage getCheckAuthenticate() {
        return checkAuthenticate;
    }

    public FinishPage getFinishPage() {
        return finishPage;
    }

    public WriteCertificatePage getWriteCertificate() {
        return writeCertificate;
    }

    public AuthenticatePage getAuthenticate() {
        return authenticate;
    }

    public GetEmailPage getGetEmail() {
        return getEmail;
    }

    public CheckEmailPage getCheckEmail() {
        return checkEmail;
    }

    public RegistrationTypePage getRegistrationType() {
        return registrationType;
    }

    public String getEmail() {
        if (getRegistrationAction() == RegAction.NEW) {
            return getEmail.getEmail();
        } else {
            return authenticate.getEmail();
        }
    }

    public String getPassword() {
        if (getRegistrationAction() == RegAction.NEW) {
            return getPassword.getPassword();
        } else {
            return authenticate.getPassword();
        }
    }

    /**
     * Wraps the request name and parameters into one XML element and posts it through the
     * single-argument overload.
     */
    public String makeRequest(String request, String...params)
        throws IOException
    {
        return makeRequest(
            new XmlBuffer().
            writeElement(request, params).toString()
        );
    }

    /**
     * The URL is built from the host name and port of the current address. The markup is sent as
     * UTF-8 bytes with content type text/xml, and the whole response body is returned as text. Any
     * I/O failure is passed on to the caller as IOException.
     */
    public String makeRequest(String markup) throws IOException {
        URL url;
        url = new URL("http", address.getHostName(), address.getPort(), "/ralvazo/registration");
        HttpUpload upload;
        upload = new HttpUpload(url, "text/xml");
        byte[] data = ArrayUtils.getBytes(StringUtils.UTF8.encode(markup));
        upload.upload(data);
        return IOUtils.loadTextFile(upload.getInputStream());
    }

    public RegAction getRegistrationAction() {
        return registrationType.getRegistrationAction();
    }

    /**
     * For NEW and UPDATE the info is built from the user data form. For IMPORT it is the info that
     * the check-authenticate page received.
     */
    public RegistrationInfo getRegistrationInfo() {
        if (getRegistrationAction() != RegAction.IMPORT) {
            return userData.getRegistrationInfo();
        } else {
            return checkAuthenticate.getRegistrationInfo();
        }
    }

    public InetSocketAddress getAddress() {
        return address;
    }

    /**
     * Default of port 80 on a fixed host; the constructor overwrites it.
     */
    private InetSocketAddress address =
        InetUtils.inetSocketAddressByString("registration-server.example", 80);

    /**
     * Same file name as getIcon, but resolved relative to WizardPage instead of this class.
     */
    public Icon getBannerIcon() {
        return ResourceManager.getIcon("ralvazo.png", WizardPage.class);
    }

    @Override
    public Icon getIcon() {
        return ResourceManager.getIcon("ralvazo.png", getClass());
    }
}
