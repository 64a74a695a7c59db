/*
 * Wizard page where a new user types an e-mail address. The field is prefilled from OptionsCache
 * under the RegistrationWizard class and key "email", shared with AuthenticatePage, and the value
 * is saved back when the user moves on. The next page is the server-side e-mail check, which reads
 * the address through getEmail.
 */
package dyn.ralvazo.client.reg;

import java.awt.Component;
import java.awt.GridBagLayout;

import javax.swing.Box;
import javax.swing.JPanel;

import org.jallerex.utils.gui.wizard.WizardPage;
import org.jallerex.utils.gui.wizard.WizardPanel;
import org.jallerex.utils.lang.OptionsCache;
import org.jallerex.utils.swing.GBContext;
import org.jallerex.utils.swing.MySwingUtils;
import org.jallerex.utils.swing.MyTextField;

public class GetEmailPage extends RegWizardPage
    {
    /**
     * Assigned in fillInnerPanel during the superclass constructor, so it must keep no
     * initializer.
     */
    private MyTextField email;
    
    //=== Construction =======================================================

    public GetEmailPage(WizardPanel wizard)
        {
        super(wizard);
        }
    
    //=== Methods ============================================================
    
    public String getTitle()
        {
        return "Your e-mail";
        }

    public Component fillInnerPanel()
        {
        JPanel panel = new JPanel(new GridBagLayout());
        // Single column: every component takes its own row.
        GBContext c = new GBContext(1);
        
        panel.add(MySwingUtils.createMultilineLabel("Please enter your e-mail " +
            "address. Note that you must supply a valid e-mail " +
            "address in order to register.", 60), c.next());
        panel.add(Box.createVerticalStrut(20), c.next());
        panel.add(email = new MyTextField(OptionsCache.get(RegistrationWizard.class,
            "email")), c.fillBoth().next());
        // Weighted glue keeps the rows at the top of the page.
        panel.add(Box.createGlue(), c.weighty(1.0).next());
        return panel;
        }

    public WizardPage getNextPage()
        {
        // Stored before leaving, so going back or running the wizard again shows the same address.
        OptionsCache.put(RegistrationWizard.class, "email",
            email.getText());
        return getWizard().getCheckEmail();
        }

    public String getEmail()
        {
        return email.getText();
        }
    }
