/*
 * Collects how gross prices should change (by a percentage, by an amount added, or to one new
 * price) together with a single decimal value. It applies that choice to one entry per changePrice
 * call. OK and Cancel are re-fired as action events with those commands to listeners registered on
 * the form. changePrice reads the selected mode and the value on each call, so both must stay the
 * same while a set of entries is changed.
 */
package si.quasara.blagajna.product.catalog.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.math.RoundingMode;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.product.catalog.gui.BulkPriceChangeAction.BulkPriceChangeEntry;
import si.quasara.common.UserException;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgDecimalField;
import si.quasara.common.gui.mgwidget.MgRadioButton;

/**
 * Changes the gross prices of many lines at once: by a percentage, by an amount, or to one new
 * price. OK fires "OK" and Cancel fires "Cancel".
 */
public class BulkPriceChangeForm extends JPanel {
    private JPanel mainPanel;
    private MgRadioButton byPercentageRadioButton;
    private MgRadioButton byAmountRadioButton;
    private MgRadioButton newPriceRadioButton;
    private MgDecimalField valueField;
    private MgButton okButton;
    private MgButton cancelButton;

    public BulkPriceChangeForm() {
        super(new BorderLayout());
        $$$setupUI$$$();
        add(mainPanel);
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // An empty value throws UserException here, so no OK event fires; changePrice
                // reads the value without a null check.
                if (valueField.getValue() == null) {
                    throw new UserException(I18n.i18n("BulkPriceChangeForm.NoValueException", "You must enter a value!"));
                }
                fireActionPerformed("OK");
            }
        });
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                fireActionPerformed("Cancel");
            }
        });
    }

    /**
     * Sets the new gross price of the entry, and the new net price in the entry's old net to
     * gross ratio.
     */
    public void changePrice(BulkPriceChangeEntry entry) {
        BigDecimal value = valueField.getValue();
        Money oldGrossPrice = entry.getOldGrossPrice();
        Money newGrossPrice;
        if (byPercentageRadioButton.isSelected()) {
            // movePointLeft(2) turns the percentage into a fraction: 10 becomes 0.10, so an old
            // gross of 20.00 gives 20.00 + 2.00 = 22.00, and -10 gives 18.00.
            newGrossPrice = oldGrossPrice.add(oldGrossPrice.multiply(value.movePointLeft(2)));
        } else if (byAmountRadioButton.isSelected()) {
            // The value is added as money, so a negative one lowers the price: 20.00 with -2.50
            // gives 17.50.
            newGrossPrice = oldGrossPrice.add(Money.valueOf(value));
        } else {
            // Only the new-price button is left in the group, so the value becomes the gross price
            // as it is.
            newGrossPrice = Money.valueOf(value);
        }
        // Rounded once, after the change, whichever mode was used.
        newGrossPrice = newGrossPrice.round();
        entry.setNewGrossPrice(newGrossPrice);
        Money oldNetPrice = entry.getOldNetPrice();
        // The net price is left as it was when the entry has no old net price or has an old gross
        // of zero, since no ratio can be formed.
        if (oldNetPrice != null && oldGrossPrice.getAmount().signum() != 0) {
            // Ratio to ten decimals, HALF_UP: old net 16.39 over old gross 20.00 gives 0.8195, so
            // a new gross of 22.00 gets a new net of 22.00 × 0.8195 = 18.029, which is not rounded
            // here.
            BigDecimal ratio = oldNetPrice.getAmount().divide(oldGrossPrice.getAmount(), 10, RoundingMode.HALF_UP);
            entry.setNewNetPrice(newGrossPrice.multiply(ratio));
        }
    }

    public void addActionListener(ActionListener listener) {
        // Kept in JComponent's listenerList, the same list fireActionPerformed reads.
        listenerList.add(ActionListener.class, listener);
    }

    private void fireActionPerformed(String command) {
        // The form is the source and the command is OK or Cancel, so listeners tell the two
        // buttons apart by getActionCommand.
        ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command);
        for (ActionListener listener : listenerList.getListeners(ActionListener.class)) {
            listener.actionPerformed(event);
        }
    }

    /**
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(5, 2, new Insets(10, 10, 10, 10), -1, -1));
        byPercentageRadioButton = new MgRadioButton();
        // Percentage is selected from the start, so one mode is always chosen.
        byPercentageRadioButton.setSelected(true);
        byPercentageRadioButton.setText("Change by percentage");
        byPercentageRadioButton.setZz_i18n("BulkPriceChangeForm.ByPercentage");
        mainPanel.add(byPercentageRadioButton, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        byAmountRadioButton = new MgRadioButton();
        byAmountRadioButton.setText("Change by amount");
        byAmountRadioButton.setZz_i18n("BulkPriceChangeForm.ByAmount");
        mainPanel.add(byAmountRadioButton, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        newPriceRadioButton = new MgRadioButton();
        newPriceRadioButton.setText("Set new price");
        newPriceRadioButton.setZz_i18n("BulkPriceChangeForm.NewPrice");
        mainPanel.add(newPriceRadioButton, new GridConstraints(2, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        valueField = new MgDecimalField();
        mainPanel.add(valueField, new GridConstraints(3, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(100, -1), null, 0, false));
        okButton = new MgButton();
        okButton.setText("OK");
        mainPanel.add(okButton, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        cancelButton = new MgButton();
        cancelButton.setText("Cancel");
        mainPanel.add(cancelButton, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        // The group makes the three modes exclusive, which the if-else chain in changePrice relies
        // on.
        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(byPercentageRadioButton);
        buttonGroup.add(byAmountRadioButton);
        buttonGroup.add(newPriceRadioButton);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
