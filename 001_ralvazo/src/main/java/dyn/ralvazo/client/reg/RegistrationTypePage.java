/*
 * First wizard page, where the user picks a registration action. Each option is a radio button
 * with an indented description, all in one ButtonGroup so only one stays selected, and the first
 * option added is selected by default. getRegistrationAction maps the selected button to a
 * RegAction, and getNextPage routes NEW to the e-mail entry page and every other action to
 * authentication.
 */
package dyn.ralvazo.client.reg;

import java.awt.Color;
import java.awt.Component;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;
import javax.swing.JTextPane;
import javax.swing.border.EmptyBorder;

import org.jallerex.utils.gui.wizard.WizardPanel;
import org.jallerex.utils.paragraph.Paragraph;
import org.jallerex.utils.swing.LeftPanel;

public class RegistrationTypePage extends RegWizardPage
    {
    private Box box;
    private ButtonGroup group;
    private JRadioButton bNew, bImport, bUpdate, bCancel;
    
    public RegistrationTypePage(WizardPanel wizard)
        {
        super(wizard);
        }
    
    public String getTitle()
        {
        return "Registration Action";
        }

    public Component fillInnerPanel()
        {
        // Vertical box in which button and description rows alternate, in the order addOption is
        // called.
        box = new Box(BoxLayout.Y_AXIS);
        group = new ButtonGroup();

        bNew = addOption("Create New Certificate",
            "Use this option if you are new to the RALVAZO service " +
            "and you are registering for the first time.");

        bImport = addOption("Import Certificate",
            "Use this option if you have registered from another " +
            "computer already and you want to import the certificate " +
            "to this computer.");

        bUpdate = addOption("Update Certificate",
            "Use this option if your certificate expired and/or you want " +
            "to change your registration information.");

        ((AbstractButton)group.getElements().nextElement()).setSelected(true);

        return box;
        }

    /**
     * Adds the button to both the box and the group, then its description below it, and returns
     * the button so the caller can keep a reference.
     */
    private JRadioButton addOption(String title, String description)
        {
        JRadioButton button = new JRadioButton(title);
        box.add(new LeftPanel(button));
        group.add(button);
        
        // Read-only text pane for the description, wrapped to 60 columns, indented 30 pixels, with
        // no background and no keyboard focus, so tabbing moves between buttons only.
        JTextPane area = new JTextPane();
        area.setForeground(new Color(0x316AC5));
        area.setText(Paragraph.format(description, 60));
        area.setEditable(false);
        area.setFocusable(false);
        area.setOpaque(false);
        area.setBorder(new EmptyBorder(0, 30, 10, 0));
        box.add(new LeftPanel(area));
        
        return button;
        }

    public RegWizardPage getNextPage()
        {
        // IMPORT, UPDATE and CANCEL all need an existing account, so they share the authentication
        // page.
        switch (getRegistrationAction())
            {
            case IMPORT:
            case UPDATE:
            case CANCEL:
                return getWizard().getAuthenticate();
            case NEW:
                return getWizard().getGetEmail();
            }
        return null;
        }

    public RegAction getRegistrationAction()
        {
        // Checks buttons in a fixed order, but the group lets only one be selected at a time.
        if (bNew.isSelected())
            return RegAction.NEW;
        if (bImport.isSelected())
            return RegAction.IMPORT;
        if (bUpdate.isSelected())
            return RegAction.UPDATE;
        if (bCancel.isSelected())
            return RegAction.CANCEL;
        return null;
        }
    }
