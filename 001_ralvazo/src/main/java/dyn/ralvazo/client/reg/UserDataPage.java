/*
 * Shows a form for a user's personal details, prefills it before display, and turns the trimmed
 * entries into a RegistrationInfo. First name, last name and e-mail are required. They are wrapped
 * by an ErrorManager, which this page registers as its manager. A shared document listener
 * refreshes that manager on the AWT thread whenever one of these fields changes. fillInnerPanel
 * must run before beforeDisplay, because beforeDisplay writes into the components it creates.
 * After this page the wizard moves to certificate generation.
 */
package dyn.ralvazo.client.reg;

import dyn.ralvazo.data.RegistrationInfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagLayout;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;

import org.jallerex.utils.gui.error.ErrorManager;
import org.jallerex.utils.gui.error.RequiredTextField;
import org.jallerex.utils.gui.wizard.WizardPage;
import org.jallerex.utils.gui.wizard.WizardPanel;
import org.jallerex.utils.lang.StringUtils;
import org.jallerex.utils.paragraph.Paragraph;
import org.jallerex.utils.swing.GBContext;
import org.jallerex.utils.swing.MyComboBox;
import org.jallerex.utils.swing.MyFrame;
import org.jallerex.utils.swing.MyLabel;
import org.jallerex.utils.swing.MySwingUtils;
import org.jallerex.utils.swing.MyTextField;
import org.jallerex.utils.swing.SimpleDocumentAdapter;

public class UserDataPage extends RegWizardPage {

    private JPanel panel;
    private ErrorManager manager;

    public UserDataPage(WizardPanel wizard) {
        super(wizard);
    }

    @Override
    public String getTitle() {
        return "User Data";
    }

    @Override
    public void beforeDisplay() {
        super.beforeDisplay();

        // With no wizard there is no info. UPDATE uses the data fetched on the check-authenticate
        // page. For NEW, the wizard's getRegistrationInfo returns this page's own
        // getRegistrationInfo, so a revisit refills the form with what was already typed. For
        // IMPORT, it returns the check-authenticate page's info.
        RegistrationInfo info = wizard == null ? null
            : getWizard().getRegistrationAction() == RegAction.UPDATE
            ? getWizard().getCheckAuthenticate().getRegistrationInfo()
            : getWizard().getRegistrationInfo();

        firstName.setText(info != null ? info.getFirstName() : null);
        lastName.setText(info != null ? info.getLastName() : null);
        // The e-mail address comes from the wizard's earlier pages rather than from the info, and
        // it cannot be edited here.
        email.setText(getWizard().getEmail());
        email.setEditable(false);
        title.setSelectedItem(info != null ? info.getTitle() : null);
        state.setText(info != null ? info.getState() : null);
        city.setText(info != null ? info.getCity() : null);
        address.setText(info != null ? info.getPostalAddress() : null);
        zipCode.setText(info != null ? info.getZipCode() : null);
        country.setSelectedItem(info != null ? info.getCountry() : null);
        phone.setText(info != null ? info.getPhone() : null);
        fax.setText(info != null ? info.getFax() : null);
        newsletter.setEnabled(true);
        // Checked only when info exists and has the newsletter flag set; otherwise the box starts
        // cleared.
        newsletter.setSelected(info != null && info.isNewsletter());
    }

    // Swing Components ////////////////////////////////////////////

    @Override
    public Component fillInnerPanel() {

        // The panel is kept in a field because the addField helpers add their rows to it.
        panel = new JPanel(new GridBagLayout());
        GBContext c = new GBContext(2);
        manager = new ErrorManager();
        setManager(manager);

        panel.add(MySwingUtils.createMultilineLabel
             ("Please fill in the following form carefully. " +
              "Please note that the red fields are required.",
              60), c.gridWidth(2).next());

        // Must exist before the addRField calls below, since each required field registers this
        // listener.
        listener = new SimpleDocumentAdapter() {
            public void update(DocumentEvent e) {
                // The page is filled by the thread of the page before it: the buttons are set on the AWT thread.
                MySwingUtils.invokeInAwt(new Runnable() {
                    public void run() {
                        manager.updateComponents();
                    }
                });
            }
        };

        panel.add(Box.createVerticalStrut(20), c.gridWidth(2).next());

        // The order of these calls is the row order of the form; each row is a label cell and a
        // value cell, and full-width rows use gridWidth(2).
        firstName = addRField("First Name", c);
        lastName = addRField("Last Name", c);
        email = addRField("E-mail Address", c);
        title = addField("Title or Position", Combos.createTitleCombo(), c, true);
        state = addField("State or Province", c);
        city = addField("City", c);
        address = addField("Postal Address", c);
        zipCode = addField("Zip or Postal Code", c);
        country = addField("Country", Combos.createCountryCombo(), c, true);
        // The country list shows up to 30 entries before it scrolls.
        country.setMaximumRowCount(30);
        phone = addField("Phone", c);
        fax = addField("Fax", c);

        // The sentence is wrapped at 50 characters and its line breaks are turned into <br>, so
        // the HTML label spans several lines.
        newsletter = new JCheckBox("<html>" +
            StringUtils.simpleReplace(Paragraph.format
            ("I want to receive an e-mail newsletter on RALVAZO " +
             "development and applications.", 50), "\n", "<br>") +
             "");
        newsletter.setVerticalTextPosition(SwingConstants.TOP);
        panel.add(newsletter, c.fillBoth().gridWidth(2).next());
        // The label's message changes are what re-enable the wizard's Next button.
        panel.add(manager.createLabel(), c.fillBoth().gridWidth(2).next());

        // Runs once at build time, so the empty required fields are reflected before any typing.
        manager.updateComponents();

        return panel;
    }

    /**
     * Optional field: it is neither watched by the listener nor wrapped by the error manager.
     */
    private MyTextField addField(String title, GBContext c) {
        MyTextField field = new MyTextField();
        addField(title, field, c, false);
        return field;
    }

    private RequiredTextField firstName,
                       lastName,
                       email;
    private MyComboBox title;
    private MyTextField state,
                        city,
                        address,
                        zipCode;
    private MyComboBox country;
    private MyTextField phone,
                        fax;
    private JCheckBox newsletter;

    /**
     * Required field: edits trigger the listener, the field sits inside the manager's panel, and
     * its label gets the required style.
     */
    private RequiredTextField addRField(String title, GBContext c) {
        RequiredTextField field = new RequiredTextField("");
        field.getDocument().addDocumentListener(listener);
        addField(title, manager.createPanel(field), c, true);
        return field;
    }

    /**
     * Returns the component it was given, so callers keep its exact type. Required labels are dark
     * red and bold, and every row is followed by a pad row.
     */
    private <T extends JComponent> T addField
        (String title, T value, GBContext c, boolean required)
    {
        MyLabel label = new MyLabel(title + ": ");
        if (required) {
            label.setForeground(new Color(0x80, 0, 0));
            label.setFont(label.getFont().deriveFont(Font.BOLD));
        }
        panel.add(label, c.fillBoth().next());
        panel.add(value, c.fillBoth().weightx(1.0).next());
        addPad(c);
        return value;
    }

    /**
     * A 4-pixel vertical gap that spans both columns.
     */
    private void addPad(GBContext c) {
        panel.add(Box.createVerticalStrut(4), c.gridWidth(2).fillBoth().next());
    }

    private SimpleDocumentAdapter listener;

    // Main ////////////////////////////////////////////////////////

    public static void main(String[] args) {
        MyFrame dialog;
        dialog = new MyFrame();
        // Builds the page with no wizard, to view it alone in a plain frame.
        dialog.getContentPane().add(new UserDataPage(null));
        dialog.makeMainWindow();
        dialog.pack();
        dialog.setVisible(true);
    }

    /**
     * Every text value is trimmed, and an empty combo selection becomes an empty string. The
     * password is taken from the wizard, so it follows the same NEW versus other-action rule as
     * getPassword.
     */
    public RegistrationInfo getRegistrationInfo() {
        return new RegistrationInfo
            ( firstName.getText().trim(),
              lastName.getText().trim(),
              email.getText().trim(),
              title.getSelectedItem() != null ? title.getSelectedItem().toString() : "",
              state.getText().trim(),
              city.getText().trim(),
              address.getText().trim(),
              zipCode.getText().trim(),
              country.getSelectedItem() != null ? country.getSelectedItem().toString() : "",
              phone.getText().trim(),
              fax.getText().trim(),
              newsletter.isSelected(),
              getWizard().getPassword(),
              "wizard"
            );
    }

    @Override
    public WizardPage getNextPage() {
        return getWizard().getGenerateCertificate();
    }

}
