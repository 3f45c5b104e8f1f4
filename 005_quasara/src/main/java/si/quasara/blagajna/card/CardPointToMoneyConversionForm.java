/*
 * Edits one CardPointToMoneyConversion, a pairing of a decimal points value with a Money amount,
 * in the ObjectAbstractEditForm frame. updateForm pushes both values of the inherited data object
 * into the points and money fields. isModified compares the fields against that object, or only
 * checks for input while data is null. updateData writes the fields back, or constructs a new
 * conversion when none was loaded, and saves it inside a transaction on the inherited session,
 * which must therefore be available before updateData runs.
 */
package si.quasara.blagajna.card;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.hibernate.Transaction;

import si.quasara.blagajna.card.data.CardPointToMoneyConversion;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.ObjectAbstractEditForm;
import si.quasara.common.gui.JMoneyField;
import si.quasara.common.gui.mgwidget.MgDecimalField;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.util.ObjectUtils;

public class CardPointToMoneyConversionForm extends ObjectAbstractEditForm<CardPointToMoneyConversion> {

    private JPanel mainPanel;
    private MgDecimalField pointsField;
    private JMoneyField moneyField;

    public CardPointToMoneyConversionForm() {
        super(I18n.i18n("CardPointToMoneyConversionForm.Title", "Bonus class"));
        $$$setupUI$$$();
        add(mainPanel);
    }

    @Override
    public void updateForm(boolean isClone) {
        // Nothing is copied for a new record, so both fields keep their current contents.
        if(data != null) {
            pointsField.setValue(data.getPoints());
            moneyField.setMoney(data.getMoney());
        }
    }

    @Override
    public void updateData() {
        // The transaction is opened first so that creating or updating the object and saving it
        // are all committed by the one commit at the end.
        Transaction tx = session.beginTransaction();
        if(data == null) {
            // A new conversion receives both values through its constructor; an existing one has
            // each value set separately.
            data = new CardPointToMoneyConversion(pointsField.getValue(), moneyField.getMoney());
        } else {
            data.setPoints(pointsField.getValue());
            data.setMoney(moneyField.getMoney());
        }
        data.save(session);
        tx.commit();
    }

    @Override
    public boolean isModified() {
        // A new record counts as modified if either field has input: points through isEntered,
        // money by being non-null. For example, empty points with 5.00 in the money field gives
        // true.
        if(data == null) {
            return pointsField.isEntered() || moneyField.getMoney() != null;
        } else {
            // An existing record is modified when either value differs; the || stops at the first
            // difference, so money is not compared once the points already differ.
            return ObjectUtils.isDifferent(pointsField.getValue(), data.getPoints()) ||
                    ObjectUtils.isDifferent(moneyField.getMoney(), data.getMoney());
        }
    }

    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        // Three rows by two columns: points on row 0, money on row 1, and a vertical spacer on row
        // 2 under the labels.
        mainPanel.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Points:");
        mgLabel1.setZz_i18n("CardPointToMoneyConversionForm.PointsLabel");
        mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final Spacer spacer1 = new Spacer();
        mainPanel.add(spacer1, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        final MgLabel mgLabel2 = new MgLabel();
        mgLabel2.setText("Money:");
        mgLabel2.setZz_i18n("CardPointToMoneyConversionForm.MoneyLabel");
        mainPanel.add(mgLabel2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        pointsField = new MgDecimalField();
        // Asks for a preferred width of ten columns; the money field keeps its own default width.
        pointsField.setColumns(10);
        mainPanel.add(pointsField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        moneyField = new JMoneyField();
        mainPanel.add(moneyField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }

    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
