/*
 * Wizard page where a user with an existing certificate enters an e-mail and password. The e-mail
 * field is prefilled from OptionsCache under the RegistrationWizard class and key "email", and it
 * is written back there on leaving the page; GetEmailPage uses the same key, so an address typed
 * on either page is offered on the other. The wizard reads the entered values through getEmail and
 * getPassword, and the next page is the wizard's check-authenticate page. A "Forgot your
 * password?" link opens a modal dialog that, once confirmed, sends a "sendPassword" request on a
 * background progress operation.
 */
package dyn.ralvazo.client.reg;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagLayout;

import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jallerex.utils.gui.progress.ProgressDialog;
import org.jallerex.utils.gui.wizard.NoninteractivePage;
import org.jallerex.utils.gui.wizard.WizardPage;
import org.jallerex.utils.gui.wizard.WizardPanel;
import org.jallerex.utils.lang.OptionsCache;
import org.jallerex.utils.swing.GBContext;
import org.jallerex.utils.swing.Link;
import org.jallerex.utils.swing.MyDialog;
import org.jallerex.utils.swing.MyFrame;
import org.jallerex.utils.swing.MyLabel;
import org.jallerex.utils.swing.MySwingUtils;
import org.jallerex.utils.swing.MyTextField;
import org.jallerex.utils.xml.rpc.ResponseParser;

public class AuthenticatePage extends RegWizardPage
    {
    /**
     * Assigned inside fillInnerPanel, which the superclass constructor calls, so these fields must
     * keep no initializers; an initializer would run after that constructor and overwrite the
     * components.
     */
    private MyTextField email, password;
    
    //=== Construction =======================================================

    public AuthenticatePage(WizardPanel wizard)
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
        // Two-column grid: label and text field share a row, while full-width rows use
        // gridWidth(2).
        GBContext c = new GBContext(2);
        
        panel.add(MySwingUtils.createMultilineLabel("Please enter your e-mail address and password " +
            "associated with your existing certificate.", 60),
            c.gridWidth(2).next());
        panel.add(Box.createVerticalStrut(20), c.gridWidth(2).next());
        
        panel.add(new MyLabel("Email: "), c.fillBoth().next());
        panel.add(email = new MyTextField(OptionsCache.get(RegistrationWizard.class,
            "email")), c.fillBoth().next());
        panel.add(Box.createVerticalStrut(5), c.gridWidth(2).next());
        
        panel.add(new MyLabel("Password: "), c.fillBoth().next());
        panel.add(password = new MyTextField(), c.fillBoth().next());
        panel.add(Box.createVerticalStrut(10), c.gridWidth(2).next());

        // Empty glue fills the label column so the link lines up under the text fields.
        panel.add(Box.createGlue(), c.next());
        panel.add(new Link("Forgot your password?", new Runnable()
            {
            public void run()
                {
                // Reads the field at click time, so the dialog starts with whatever address is
                // currently typed.
                showForgottenPassowordDialog(email.getText());
                }
            }), c.fillBoth().next());

        // Weighted glue takes the leftover vertical space and keeps the rows packed at the top.
        panel.add(Box.createGlue(), c.weighty(1.0).gridWidth(2).next());
        
        return panel;
        }

    /**
     * Shows the page alone in a frame with a null wizard, for viewing the layout without the rest
     * of the wizard.
     */
    public static void main(String[] args)
        {
        MyFrame dialog = new MyFrame();
        dialog.getContentPane().add(new AuthenticatePage(null));
        dialog.makeMainWindow();
        dialog.pack();
        dialog.setVisible(true);
        }

    public WizardPage getNextPage()
        {
        // Saves the address before leaving, so a later run of the wizard starts with it prefilled.
        OptionsCache.put(RegistrationWizard.class, "email",
            email.getText());
        return getWizard().getCheckAuthenticate();
        }

    public String getEmail()
        {
        return email.getText();
        }
    
    /**
     * The dialog's own field starts from the given address but may be edited, and the request uses
     * the edited text, not the parameter.
     */
    private void showForgottenPassowordDialog(String email)
        {
        MyDialog dialog = new MyDialog(MySwingUtils.getFrameAncestor(this));
        dialog.setTitle("Forgotten password");
        dialog.getContentPane().setLayout(new BorderLayout(10, 10));
        dialog.getContentPane().add(MySwingUtils.createMultilineLabel(
            "If you have forgotten your password, click the button below, " +
            "and it will be sent to your e-mail.", 60),
            BorderLayout.PAGE_START);
        JPanel inner = new JPanel(new BorderLayout(10, 10));
        inner.add(new MyLabel("E-mail:"),
            BorderLayout.LINE_START);
        // Final so the Runnable below can read it after the dialog closes.
        final JTextField fieldEmail = new JTextField(email);
        inner.add(fieldEmail, BorderLayout.CENTER);
        dialog.getContentPane().add(inner,
            BorderLayout.CENTER);
        dialog.getContentPane().add(dialog.createOkCancelPanel(),
                BorderLayout.PAGE_END);
        dialog.pack();
        // Modal, so setVisible blocks until the user closes the dialog and the return code is set.
        dialog.setModal(true);
        dialog.setVisible(true);
        // Only a return code of 0 sends the request; any other way of closing the dialog does
        // nothing.
        if (dialog.getReturnCode() == 0)
            {
            ProgressDialog.doLengthyOperation(this, "Sending Password",
                new Runnable()
                    {
                    public void run()
                        {
                        try
                            {
                            ResponseParser.checkVoid(getWizard().makeRequest(
                                "sendPassword", "email", fieldEmail.getText()));
                            MySwingUtils.showMessage(AuthenticatePage.this,
                                "Password has been sent");
                            }
                        catch (Throwable e)
                            {
                            MySwingUtils.showError(AuthenticatePage.this,
                                NoninteractivePage.extractErrorMessage(e));
                            }
                        }
                    });
            }
        }

    public String getPassword()
        {
        return password.getText();
        }
    }
