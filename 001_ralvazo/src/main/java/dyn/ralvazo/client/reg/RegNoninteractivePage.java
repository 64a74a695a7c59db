/*
 * Base for the wizard's noninteractive steps, giving them typed access to the enclosing
 * RegistrationWizard.
 */
package dyn.ralvazo.client.reg;

import org.jallerex.utils.gui.wizard.NoninteractivePage;
import org.jallerex.utils.gui.wizard.WizardPanel;
import org.jallerex.utils.swing.MySwingUtils;

public abstract class RegNoninteractivePage extends NoninteractivePage
    {
    public RegNoninteractivePage(WizardPanel wizard)
        {
        super(wizard);
        }
    
    /**
     * Walks up the component tree from the inherited wizard panel to the first RegistrationWizard
     * ancestor.
     */
    protected RegistrationWizard getWizard()
        {
        return (RegistrationWizard)
            MySwingUtils.getAncestorOfClass(wizard, RegistrationWizard.class);
        }
    }
