/*
 * Edits a party's QuasaraCustomer role through bound components. updateForm pushes the role's
 * properties into the fields named by setBoundProperty, isModified compares the fields with them,
 * and updateData adds or removes the role and writes the fields back. When the party has no such
 * role, an empty QuasaraCustomer is used instead, so the view shows its defaults and the
 * comparison runs against them. The layout is built in $$$setupUI$$$ as an eight-row, two-column
 * grid with labels on the left and fields on the right.
 */
package si.quasara.blagajna.party.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.hibernate.Session;

import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.QuasaraCustomer;
import si.quasara.common.gui.date.JDateChooser;
import si.quasara.common.gui.mgwidget.MgIntegerField;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextArea;
import si.quasara.common.gui.widget.BoundComponentUtils;
import si.quasara.common.i18n.I18n;

/**
 * The maker's own customer data of a party: installation, use and installed units. Shown only when
 * the default party is the maker. Each field is bound to the QuasaraCustomer property of the same
 * name.
 */
public class QuasaraCustomerForm extends JPanel {
    /**
     * Root of the grid. It is added at NORTH, so the grid keeps its preferred height instead of
     * stretching over the whole panel.
     */
    private JPanel mainPanel;
    /**
     * Each field carries a bound property name set in $$$setupUI$$$, and that name must match a
     * QuasaraCustomer property for updateView, updateModel and isViewModified to reach it.
     */
    private JDateChooser installationDateField;
    private JDateChooser endOfUseField;
    private MgIntegerField numberOfWorkstationsField;
    private MgIntegerField numberOfOfficesField;
    private MgIntegerField numberOfServersField;
    private MgIntegerField numberOfOrdermansField;
    private MgIntegerField numberOfAndroidPosField;
    private MgTextArea descriptionTextArea;

    public QuasaraCustomerForm() {
        super(new BorderLayout());
        // mainPanel is created there, so it would still be null if the next line ran first.
        $$$setupUI$$$();
        add(mainPanel, BorderLayout.NORTH);
    }

    public String getTitle() {
        return I18n.i18n("QuasaraCustomerForm.Title", "Customer data");
    }

    public void updateForm(Session session, Party party, boolean isClone) {
        // A party without the role, or a null party, shows the values of an empty QuasaraCustomer,
        // so the fields are cleared to its defaults rather than left from the previous party.
        BoundComponentUtils.updateView(this, getQuasaraCustomer(party));
    }

    /**
     * Adds the role when enabled and missing, removes it when disabled, and writes the fields into
     * it.
     */
    public void updateData(Party party, boolean roleEnabled) {
        // Looked up by class, so at most the role returned here is affected, whatever other roles
        // the party has.
        QuasaraCustomer quasaraCustomer = party.getRole(QuasaraCustomer.class);
        // When disabled, the role is removed and no field is written, so values typed for it are
        // dropped.
        if (!roleEnabled) {
            if (quasaraCustomer != null) {
                party.removeRole(quasaraCustomer);
            }
            return;
        }
        if (quasaraCustomer == null) {
            // The new role is linked to the party through its constructor and then added, so both
            // sides refer to each other before the fields are written.
            quasaraCustomer = new QuasaraCustomer(party);
            party.addRole(quasaraCustomer);
        }
        // Runs on every save with the role enabled, so all bound fields overwrite the role's
        // properties each time, not only the changed ones.
        BoundComponentUtils.updateModel(this, quasaraCustomer);
    }

    public boolean isModified(Party party) {
        // For a party without the role, any field differing from an empty QuasaraCustomer's
        // defaults counts as a change.
        return BoundComponentUtils.isViewModified(this, getQuasaraCustomer(party));
    }

    /**
     * Never returns null. The fresh QuasaraCustomer is not added to the party; it only serves as
     * the source for the view and for the comparison.
     */
    private static QuasaraCustomer getQuasaraCustomer(Party party) {
        QuasaraCustomer quasaraCustomer = party == null ? null : party.getRole(QuasaraCustomer.class);
        return quasaraCustomer == null ? new QuasaraCustomer() : quasaraCustomer;
    }

    /**
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // Eight rows, one per field from installation date down to description, and two columns,
        // with a 10 pixel margin on every side.
        mainPanel.setLayout(new GridLayoutManager(8, 2, new Insets(10, 10, 10, 10), -1, -1));
        final MgLabel installationDateLabel = new MgLabel();
        installationDateLabel.setText("Installation date:");
        installationDateLabel.setZz_i18n("QuasaraCustomerForm.InstallationDateLabel");
        mainPanel.add(installationDateLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        installationDateField = new JDateChooser();
        // The bound property names on this line and the matching lines below must match the
        // QuasaraCustomer properties exactly; a misspelt name would leave that field out of the
        // binding.
        installationDateField.setBoundProperty("installationDate");
        // The Dimension is the preferred size: 100 pixels wide, with -1 leaving the height to the
        // component. The short fields below use the same width.
        mainPanel.add(installationDateField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(100, -1), null, 0, false));
        installationDateLabel.setLabelFor(installationDateField);
        final MgLabel endOfUseLabel = new MgLabel();
        endOfUseLabel.setText("End of use:");
        endOfUseLabel.setZz_i18n("QuasaraCustomerForm.EndOfUseLabel");
        mainPanel.add(endOfUseLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        endOfUseField = new JDateChooser();
        endOfUseField.setBoundProperty("endOfUse");
        mainPanel.add(endOfUseField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(100, -1), null, 0, false));
        endOfUseLabel.setLabelFor(endOfUseField);
        final MgLabel numberOfWorkstationsLabel = new MgLabel();
        numberOfWorkstationsLabel.setText("Workstations:");
        numberOfWorkstationsLabel.setZz_i18n("QuasaraCustomerForm.NumberOfWorkstationsLabel");
        mainPanel.add(numberOfWorkstationsLabel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        numberOfWorkstationsField = new MgIntegerField();
        numberOfWorkstationsField.setBoundProperty("numberOfWorkstations");
        mainPanel.add(numberOfWorkstationsField, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(100, -1), null, 0, false));
        numberOfWorkstationsLabel.setLabelFor(numberOfWorkstationsField);
        final MgLabel numberOfOfficesLabel = new MgLabel();
        numberOfOfficesLabel.setText("Offices:");
        numberOfOfficesLabel.setZz_i18n("QuasaraCustomerForm.NumberOfOfficesLabel");
        mainPanel.add(numberOfOfficesLabel, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        numberOfOfficesField = new MgIntegerField();
        numberOfOfficesField.setBoundProperty("numberOfOffices");
        mainPanel.add(numberOfOfficesField, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(100, -1), null, 0, false));
        numberOfOfficesLabel.setLabelFor(numberOfOfficesField);
        final MgLabel numberOfServersLabel = new MgLabel();
        numberOfServersLabel.setText("Servers:");
        numberOfServersLabel.setZz_i18n("QuasaraCustomerForm.NumberOfServersLabel");
        mainPanel.add(numberOfServersLabel, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        numberOfServersField = new MgIntegerField();
        numberOfServersField.setBoundProperty("numberOfServers");
        mainPanel.add(numberOfServersField, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(100, -1), null, 0, false));
        numberOfServersLabel.setLabelFor(numberOfServersField);
        final MgLabel numberOfOrdermansLabel = new MgLabel();
        numberOfOrdermansLabel.setText("Orderman terminals:");
        numberOfOrdermansLabel.setZz_i18n("QuasaraCustomerForm.NumberOfOrdermansLabel");
        mainPanel.add(numberOfOrdermansLabel, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        numberOfOrdermansField = new MgIntegerField();
        numberOfOrdermansField.setBoundProperty("numberOfOrdermans");
        mainPanel.add(numberOfOrdermansField, new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(100, -1), null, 0, false));
        numberOfOrdermansLabel.setLabelFor(numberOfOrdermansField);
        final MgLabel numberOfAndroidPosLabel = new MgLabel();
        numberOfAndroidPosLabel.setText("Android POS:");
        numberOfAndroidPosLabel.setZz_i18n("QuasaraCustomerForm.NumberOfAndroidPosLabel");
        mainPanel.add(numberOfAndroidPosLabel, new GridConstraints(6, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        numberOfAndroidPosField = new MgIntegerField();
        numberOfAndroidPosField.setBoundProperty("numberOfAndroidPos");
        mainPanel.add(numberOfAndroidPosField, new GridConstraints(6, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(100, -1), null, 0, false));
        numberOfAndroidPosLabel.setLabelFor(numberOfAndroidPosField);
        final MgLabel descriptionLabel = new MgLabel();
        descriptionLabel.setText("Description:");
        descriptionLabel.setZz_i18n("QuasaraCustomerForm.DescriptionLabel");
        // Anchored to the top left, so the label lines up with the first line of the taller text
        // area instead of its middle.
        mainPanel.add(descriptionLabel, new GridConstraints(7, 0, 1, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JScrollPane descriptionScrollPane = new JScrollPane();
        // The scroll pane fills its cell and wants to grow both ways, so it takes any spare width.
        // Its height is still limited, because mainPanel sits at NORTH.
        mainPanel.add(descriptionScrollPane, new GridConstraints(7, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        descriptionTextArea = new MgTextArea();
        descriptionTextArea.setBoundProperty("description");
        // Four rows set the preferred height of the area; longer text scrolls inside the pane.
        descriptionTextArea.setRows(4);
        descriptionScrollPane.setViewportView(descriptionTextArea);
        // The label is tied to the text area itself rather than to its scroll pane, so it points
        // at the component that takes input.
        descriptionLabel.setLabelFor(descriptionTextArea);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
