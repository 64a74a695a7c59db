/*
 * Base for the interactive registration pages. Its constructor builds the layout for every page: a
 * banner with the wizard name, the page's getTitle and an icon on top, then the subclass's
 * fillInnerPanel content with padding below. Because getTitle and fillInnerPanel run from this
 * constructor, they run before any subclass field initializers. getWizard gives pages typed access
 * to the enclosing RegistrationWizard, and extractErrorMessage turns a failure into display text.
 */
package dyn.ralvazo.client.reg;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import org.jallerex.utils.gui.wizard.WizardPage;
import org.jallerex.utils.gui.wizard.WizardPanel;
import org.jallerex.utils.lang.Exceptions;
import org.jallerex.utils.lang.ResourceManager;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.paragraph.Paragraph;
import org.jallerex.utils.swing.Banner;
import org.jallerex.utils.swing.Banner.BannerSpec;
import org.jallerex.utils.swing.MyDialog;
import org.jallerex.utils.swing.MySwingUtils;
import org.jallerex.utils.xml.rpc.ServerErrorException;

public abstract class RegWizardPage extends WizardPage
    {
    //=== Static =============================================================
    
    public static String extractErrorMessage(Throwable e)
        {
        // User errors become a paragraph wrapped at 60 columns; any other throwable becomes its
        // toString followed by the full stack trace.
        String text;
        // Unwraps first so a wrapped user error is still recognized.
        e = Exceptions.unwrap(e);
        if (ServerErrorException.isUser(e))
            text = Paragraph.format(e.getMessage(), 60);
        else
            text = e.toString() + "\n" +
                StringUtils.getStackTrace(e);
        return text;
        }
    
    //=== Construction =======================================================
    
    public RegWizardPage(WizardPanel wizard)
        {
        super(wizard);
        setLayout(new BorderLayout());
        // getTitle is called here, during construction, so subclasses must return it without using
        // their own fields.
        Banner banner = new Banner(new BannerSpec("RALVAZO Registration Wizard",
            getTitle(),
            ResourceManager.getIcon("ralvazo.png", RegWizardPage.class)));
            banner.setBorder(new EmptyBorder(0, 0, 30, 20));
        add(banner, BorderLayout.PAGE_START);
        
        JPanel inner = new JPanel(new BorderLayout());
        add(inner, BorderLayout.CENTER);
        inner.setBorder(new EmptyBorder(8, 0, 0, 0));
        // The cast needs fillInnerPanel to return a JComponent, since a border is then set on it.
        JComponent yetInner = (JComponent) fillInnerPanel();
        yetInner.setBorder(new EmptyBorder(5, 30, 5, 30));
        inner.add(yetInner, BorderLayout.CENTER);
        inner.add(MyDialog.createVerticalPad(), BorderLayout.PAGE_END);
        }

    //=== Methods ============================================================
    
    protected RegistrationWizard getWizard()
        {
        // Looks up the first RegistrationWizard ancestor of the wizard panel.
        return (RegistrationWizard)
            MySwingUtils.getAncestorOfClass(wizard, RegistrationWizard.class);
        }
    }
