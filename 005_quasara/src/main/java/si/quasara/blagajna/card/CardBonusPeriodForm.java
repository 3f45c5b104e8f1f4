/*
 * Edits one CardBonusPeriod, whose only editable value is a boundary date, inside the generic
 * ObjectAbstractEditForm frame. updateForm copies the inherited data object's date into the date
 * chooser. isModified compares the chooser against that object, or only checks for input while
 * data is still null. updateData writes the chooser back, creating a new CardBonusPeriod when none
 * was loaded, and saves it in a transaction opened on the inherited session, so that session must
 * be set before updateData runs.
 */
package si.quasara.blagajna.card;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.hibernate.Transaction;

import si.quasara.blagajna.card.data.CardBonusPeriod;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.ObjectAbstractEditForm;
import si.quasara.common.gui.date.JDateChooser;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.util.ObjectUtils;

public class CardBonusPeriodForm extends ObjectAbstractEditForm<CardBonusPeriod> {

    private JPanel mainPanel;
    private JDateChooser boundaryDateField;


    public CardBonusPeriodForm() {
        super(I18n.i18n("CardBonusPeriodForm.Title", "Bonus period"));
        // The layout must be built before add, because mainPanel stays null until $$$setupUI$$$
        // assigns it.
        $$$setupUI$$$();
        add(mainPanel);
    }

    @Override
    public void updateForm(boolean isClone) {
        // With no object loaded (a new record) the chooser keeps whatever it already shows;
        // isClone is not consulted.
        if(data != null) {
            boundaryDateField.setDate(data.getBoundaryDate());
        }
    }

    @Override
    public void updateData() {
        // The transaction opens before the object is created or changed and is committed only
        // after save, so creation and save are committed together; if save throws, commit is never
        // reached.
        Transaction tx = session.beginTransaction();
        if(data == null) {
            data = new CardBonusPeriod(boundaryDateField.getDate());
        } else {
            data.setBoundaryDate(boundaryDateField.getDate());
        }
        data.save(session);
        tx.commit();
    }

    @Override
    public boolean isModified() {
        // For a new record any entered date counts as a change; for an existing one only a date
        // that differs from the stored one does.
        if(data == null) {
            return boundaryDateField.isEntered();
        } else {
            return ObjectUtils.isDifferent(boundaryDateField.getDate(), data.getBoundaryDate());
        }
    }


    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // Two rows by two columns: row 0 holds the label and the date chooser, and row 1 holds a
        // vertical spacer that keeps row 0 at the top.
        mainPanel.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Boundary date:");
        mgLabel1.setZz_i18n("CardBonusPeriodForm.BoundaryDateLabel");
        mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final Spacer spacer1 = new Spacer();
        mainPanel.add(spacer1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        boundaryDateField = new JDateChooser();
        mainPanel.add(boundaryDateField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }

    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
