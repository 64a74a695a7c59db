/*
 * Wizard page where the user pastes the password that the server e-mailed after CheckEmailPage
 * created it. The typed value is returned by getPassword, and the next page checks it on the
 * server.
 */
package dyn.ralvazo.client.reg;

import java.awt.Component;
import java.awt.GridBagLayout;

import javax.swing.Box;
import javax.swing.JPanel;

import org.jallerex.utils.gui.wizard.WizardPage;
import org.jallerex.utils.gui.wizard.WizardPanel;
import org.jallerex.utils.swing.GBContext;
import org.jallerex.utils.swing.MySwingUtils;
import org.jallerex.utils.swing.MyTextField;

public class GetPasswordPage extends RegWizardPage
    {
    /**
     * Assigned in fillInnerPanel during the superclass constructor, so it must keep no
     * initializer.
     */
    private MyTextField password;
    
    //=== Construction =======================================================

    public GetPasswordPage(WizardPanel wizard)
        {
        super(wizard);
        }
    
    //=== Methods ============================================================
    
    public String getTitle()
        {
        return "Validate E-mail";
        }

    public Component fillInnerPanel()
        {
        JPanel panel = new JPanel(new GridBagLayout());
        GBContext c = new GBContext(1);
        
        panel.add(MySwingUtils.createMultilineLabel("In order to validate your " +
            "e-mail address, a password is being send to you via e-mail. Please wait " +
            "until you receive the e-mail, and copy the password to the field below.", 60),
            c.next());
        panel.add(Box.createVerticalStrut(20), c.next());
        panel.add(password = new MyTextField(), c.fillBoth().next());
        panel.add(Box.createGlue(), c.weighty(1.0).next());
        return panel;
        }

    /**
     * Unlike the e-mail pages, nothing is cached here; the value is read only from the field.
     */
    public WizardPage getNextPage()
        {
        return getWizard().getCheckPassword();
        }

    public String getPassword()
        {
        return password.getText();
        }
    }
