/*
 * Edit form for one party relationship type, with a name, two directional names and a kind chosen
 * from the PartyRelationshipTypeType constants. It also has a button that swaps client and
 * supplier on every stored PartyRelationship of the edited type. The form works on the base
 * class's `data` object and `session`. updateForm copies `data` into the fields, isModified
 * compares the fields against it, and updateData writes the fields back and saves inside a
 * transaction on that session. The swap button does not use the form's session; it opens, uses and
 * closes its own.
 */
package si.quasara.blagajna.party.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.ObjectAbstractEditForm;
import si.quasara.blagajna.party.data.common.PartyRelationshipType;
import si.quasara.blagajna.party.data.common.PartyRelationshipTypeType;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.ObjectUtils;

/**
 * Shows and edits a PartyRelationshipType and can bulk-reverse the direction of existing
 * relationships of that type.
 */
public class PartyRelationshipTypeForm extends ObjectAbstractEditForm<PartyRelationshipType> {

    private JPanel mainPanel;

    private MgTextField clientToSupplierTextField;
    private MgTextField supplierToClientTextField;
    private MgTextField nameTextField;
    private MgComboBox  typeField;
    private MgButton switchButton;

    public PartyRelationshipTypeForm() {
        super(I18n.i18n("PartyRelationshipTypeForm.Title", "Party relationship type"));
        // The designer setup creates every component, so it must run before mainPanel is added and
        // before the combo box and button are touched below. Otherwise those fields are still
        // null.
        $$$setupUI$$$();

        this.add(mainPanel);

        // values() supplies every enum constant in declaration order, so the combo box holds only
        // PartyRelationshipTypeType items, which the cast in updateData relies on.
        typeField.addItems(PartyRelationshipTypeType.values());

        switchButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // A separate session is opened for the bulk update and is closed in the finally
                // block whether the update succeeds or throws.
                Session session = HibernateUtils.createSession();
                try {
                    Transaction tx = session.beginTransaction();

                    // In a single HQL UPDATE each SET expression reads the row's values from
                    // before the statement, so the two columns swap without a temporary. A row
                    // with client A and supplier B becomes client B and supplier A, and pressing
                    // the button twice restores the original. The statement runs directly in the
                    // database and returns the affected row count.
                    int updatedRows = session.createQuery(
                            "UPDATE PartyRelationship pr SET pr.clientParty = pr.supplierParty, pr.supplierParty = pr.clientParty " +
                                    "WHERE pr.type = :partyRelationshipType")
                            .setParameter("partyRelationshipType", data)
                            .executeUpdate();

                    // Reports the executeUpdate count, for example "Updated 3 relationships." when
                    // three rows had this type.
                    MgOptionPane.showMessageDialog(PartyRelationshipTypeForm.this,
                            "Updated " + updatedRows + " relationships.");

                    tx.commit();
                }
                finally {
                    session.close();
                }

            }
        });
    }

    @Override
    protected void updateForm(boolean isClone) {
        // For a new record (`data` null) the fields are left untouched.
        if(data!=null) {
            nameTextField.setText(data.getName());
            clientToSupplierTextField.setText(data.getClientToSupplierName());
            supplierToClientTextField.setText(data.getSupplierToClientName());
            typeField.setSelectedItem(data.getType());
        }
    }

    @Override
    protected void updateData() {
        // The transaction on the base class's session is opened before any change to `data` and is
        // committed only after save has run.
        Transaction tx = session.beginTransaction();

        String name = nameTextField.getText();
        String clientToSupplier = clientToSupplierTextField.getText();
        String supplierToClient = supplierToClientTextField.getText();

        if(data == null) {
            // The constructor takes supplier-to-client, then client-to-supplier, then name.
            data = new PartyRelationshipType(supplierToClient, clientToSupplier, name);
        }
        else {
            data.setName(name);
            data.setClientToSupplierName(clientToSupplier);
            data.setSupplierToClientName(supplierToClient);
        }
        // The kind is written in both branches. If nothing is selected in the combo box, null is
        // stored.
        data.setType((PartyRelationshipTypeType) typeField.getSelectedItem());

        data.save(session);

        tx.commit();
    }

    @Override
    public boolean isModified() {
        // For a new record, any field the user has entered counts as a change. For an existing
        // record, each field is compared against its stored value, so typing a value and then
        // restoring it reports no change.
        if(data == null) {
            return nameTextField.isEntered()
                    || clientToSupplierTextField.isEntered()
                    || supplierToClientTextField.isEntered()
                    || typeField.isModified()
                    ;
        }
        else {
            return ObjectUtils.isDifferent(nameTextField.getText(), data.getName())
                    || ObjectUtils.isDifferent(clientToSupplierTextField.getText(), data.getClientToSupplierName())
                    || ObjectUtils.isDifferent(supplierToClientTextField.getText(), data.getSupplierToClientName())
                    || ObjectUtils.isDifferent(typeField.getSelectedItem(), data.getType());
        }
    }

    /**
     * Builds a 4-row, 3-column grid. Row 0 holds the name, row 1 supplier-to-client and row 2
     * client-to-supplier, with each text field spanning columns 1 and 2. Row 3 has the type combo
     * box in column 1 and the switch button at the east of column 2.
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(4, 3, new Insets(0, 0, 0, 0), -1, -1));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Client to supplier:");
        mgLabel1.setZz_i18n("PartyRelationshipTypeForm.ClientToSupplierLabel");
        mainPanel.add(mgLabel1, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        clientToSupplierTextField = new MgTextField();
        mainPanel.add(clientToSupplierTextField, new GridConstraints(2, 1, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        final MgLabel mgLabel2 = new MgLabel();
        mgLabel2.setText("Name:");
        mgLabel2.setZz_i18n("PartyRelationshipTypeForm.NameLabel");
        mainPanel.add(mgLabel2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        nameTextField = new MgTextField();
        mainPanel.add(nameTextField, new GridConstraints(0, 1, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        final MgLabel mgLabel3 = new MgLabel();
        mgLabel3.setText("Type:");
        mgLabel3.setZz_i18n("PartyRelationshipTypeForm.TypeLabel");
        mainPanel.add(mgLabel3, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        typeField = new MgComboBox();
        mainPanel.add(typeField, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        switchButton = new MgButton();
        switchButton.setText("Switch client and supplier");
        switchButton.setToolTipText("Zamenja cliente in supplierje na obstoječih povezavah");
        mainPanel.add(switchButton, new GridConstraints(3, 2, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel4 = new MgLabel();
        mgLabel4.setText("Supplier to client:");
        mgLabel4.setZz_i18n("PartyRelationshipTypeForm.SupplierToClientLabel");
        mainPanel.add(mgLabel4, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        supplierToClientTextField = new MgTextField();
        mainPanel.add(supplierToClientTextField, new GridConstraints(1, 1, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
