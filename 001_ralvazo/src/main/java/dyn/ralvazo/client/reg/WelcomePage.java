/*
 * Shows a read-only introduction to registration and then leads to the page where the registration
 * type is chosen.
 */
package dyn.ralvazo.client.reg;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.JTextPane;

import org.jallerex.utils.gui.wizard.WizardPanel;

public class WelcomePage extends RegWizardPage {

    public WelcomePage(WizardPanel wizard) {
        super(wizard);
    }

    @Override
    public String getTitle() {
        return "Welcome";
    }

    @Override
    public Component fillInnerPanel() {

        JTextPane pane = new JTextPane();
        pane.setText(
            "Welcome to the RALVAZO Service Registration Wizard." +
            "\n\n" +
            "In order to use the RALVAZO Remote Solver, you must " +
            "register yourself on the RALVAZO server to obtain a " +
            "certificate.  The certificate will be used to prove " +
            "your identity each time you solve a problem on the " +
            "remote RALVAZO Solver." +
            "\n\n" +
            "This Registration Wizard helps you to create or " +
            "manage your certificate."
        );
        // The preferred width of 400 pixels sets where the text wraps. The height of 10 is only a
        // preferred value.
        pane.setPreferredSize(new Dimension(400, 10));
        // Transparent and read-only, so the text looks like a label on the page background.
        pane.setOpaque(false);
        pane.setEditable(false);
        return pane;
    }

    @Override
    public RegWizardPage getNextPage() {
        return getWizard().getRegistrationType();
    }

    private Box box;

}
