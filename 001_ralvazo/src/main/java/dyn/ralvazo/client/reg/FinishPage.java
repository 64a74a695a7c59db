/*
 * Last page of the registration wizard: it shows a congratulation message and reports itself as
 * the finishing page.
 */
package dyn.ralvazo.client.reg;

import java.awt.Component;

import org.jallerex.utils.gui.wizard.WizardPanel;
import org.jallerex.utils.swing.MySwingUtils;

public class FinishPage extends RegWizardPage
    {
    public FinishPage(WizardPanel wizard)
        {
        super(wizard);
        }
    
    public String getTitle()
        {
        return "Registration Completed";
        }

    public Component fillInnerPanel()
        {
        return MySwingUtils.createMultilineLabel("Congratulations! The registration procedure " +
            "has been successfully completed.", 60);
        }
    
    /**
     * Marks this page as the wizard's end.
     */
    public boolean isFinish()
        {
        return true;
        }
    }
