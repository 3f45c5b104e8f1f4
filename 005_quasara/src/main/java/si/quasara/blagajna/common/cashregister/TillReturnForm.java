package si.quasara.blagajna.common.cashregister;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SpringLayout;

import org.hibernate.Session;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.sale.dao.PaymentMethodDAO;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.gui.JMoneyField;
import si.quasara.common.gui.keyboard.NumPadPanel;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.SpringUtils;

public class TillReturnForm extends JPanel {
    private JMoneyField transferAmount;

    private JMoneyField changeAmount;
    private JPanel mainPanel;
    private JPanel nonCashPaymentsPanel;
    private JMoneyField revenueMoneyField;

    private final int MAX_ROWS = 8;

    private Map<PaymentMethod, JMoneyField> nonCashPaymentMethodsFieldMapping = new HashMap<>();

    public TillReturnForm(Money acquiredCash, Money cashRevenue) {
        $$$setupUI$$$();
        setLayout(new BorderLayout());
        setBorder(AdvantikConstants.CONTENT_PANE_BORDER);
        transferAmount.getNumberField().putClientProperty("NoInputDialogOnClick", true);
        changeAmount.setMoney(acquiredCash);
        changeAmount.setAmountEditable(false);
        revenueMoneyField.setMoney(cashRevenue);
        revenueMoneyField.setVisible(User.currentUser().hasPrivilege(Privilege.SHOW_REVENUE_WHILE_RETURN_TILL));

        handleNonCashPaymentTypesPanel();

        add(mainPanel);
    }

    private void handleNonCashPaymentTypesPanel() {
        List<PaymentMethod> nonCashPaymentMethods = getNonCashPosPaymentMethods();

        nonCashPaymentsPanel.setLayout(new SpringLayout());

        if (nonCashPaymentMethods.isEmpty()) {
            nonCashPaymentsPanel.setVisible(false);
        } else {
            for (PaymentMethod paymentMethod : nonCashPaymentMethods) {
                MgLabel label = new MgLabel(paymentMethod.getName() + ":");
                label.setWrapWidth(150);
                nonCashPaymentsPanel.add(label);
                JMoneyField paymentMethodMoneyField = new JMoneyField();
                paymentMethodMoneyField.getNumberField().putClientProperty("NoInputDialogOnClick", true);
                nonCashPaymentsPanel.add(paymentMethodMoneyField);
                nonCashPaymentMethodsFieldMapping.put(paymentMethod, paymentMethodMoneyField);
            }
            if (getNonCashPaymentsCount() % 2 != 0) {
                // To arrange odd number of controls in two columns evenly
                nonCashPaymentsPanel.add(new MgLabel(""));
                nonCashPaymentsPanel.add(new MgLabel(""));
            }
        }

        SpringUtils.makeCompactGrid(nonCashPaymentsPanel, getNumberOfNonCashPaymentRows(),
                getNumberOfNonCashPaymentColumns(), 0, 0, 5, 10);
    }

    private int getNumberOfNonCashPaymentColumns() {
        int paymentsCount = getNonCashPaymentsCount();
        return paymentsCount > MAX_ROWS ? 4 : 2;
    }

    private int getNumberOfNonCashPaymentRows() {
        int paymentsCount = getNonCashPaymentsCount();
        return paymentsCount > MAX_ROWS ? paymentsCount / 2 : paymentsCount;
    }

    private int getNonCashPaymentsCount() {
        return nonCashPaymentsPanel.getComponentCount() / 2;
    }

    public Money getChange() {
        return changeAmount.getMoney();
    }

    private List<PaymentMethod> getNonCashPosPaymentMethods() {
        List<PaymentMethod> paymentMethods = new ArrayList<>();
        Session session = HibernateUtils.createSession();
        try {
            for (PaymentMethod paymentMethod : PaymentMethodDAO.getInstance(session).findNotDeleted()) {
                if (paymentMethod.isAvailableInPOS() &&
                        !paymentMethod.equals(GlobalSettings.getInstance().getDefaultPaymentMethod())) {
                    paymentMethods.add(paymentMethod);
                }
            }
        } finally {
            session.close();
        }
        Collections.sort(paymentMethods);
        return paymentMethods;
    }

    private Money getCashTransferAmount() {
        if (transferAmount.getMoney() == null) {
            return new Money(BigDecimal.ZERO);
        }
        return transferAmount.getMoney();
    }

    public Map<PaymentMethod, Money> getEnteredAmounts() {
        Map<PaymentMethod, Money> map = new HashMap<>();
        for (Map.Entry<PaymentMethod, JMoneyField> entry : nonCashPaymentMethodsFieldMapping.entrySet()) {
            Money paymentAmount = entry.getValue().getMoney();
            if (paymentAmount == null) {
                paymentAmount = new Money(BigDecimal.ZERO);
            }
            map.put(entry.getKey(), paymentAmount);
        }
        map.put(GlobalSettings.getInstance().getDefaultPaymentMethod(), getCashTransferAmount());
        return map;
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(4, 3, new Insets(0, 0, 0, 0), -1, -1));
        final MgLabel transferAmountLabel = new MgLabel();
        transferAmountLabel.setText("Amount to transfer:");
        transferAmountLabel.setDisplayedMnemonic('T');
        transferAmountLabel.setDisplayedMnemonicIndex(10);
        transferAmountLabel.setZz_i18n("TillReturnForm.TransferAmountLabel");
        mainPanel.add(transferAmountLabel, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        transferAmount = new JMoneyField();
        transferAmount.setColumns(7);
        mainPanel.add(transferAmount, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        changeAmount = new JMoneyField();
        changeAmount.setColumns(7);
        mainPanel.add(changeAmount, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel remainingAmountLabel = new MgLabel();
        remainingAmountLabel.setText("Remaining amount:");
        remainingAmountLabel.setDisplayedMnemonic('R');
        remainingAmountLabel.setDisplayedMnemonicIndex(0);
        remainingAmountLabel.setZz_i18n("TillReturnForm.RemainingAmountLabel");
        mainPanel.add(remainingAmountLabel, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final NumPadPanel numPadPanel = new NumPadPanel();
        mainPanel.add(numPadPanel, new GridConstraints(3, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        nonCashPaymentsPanel = new JPanel();
        nonCashPaymentsPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(nonCashPaymentsPanel, new GridConstraints(0, 2, 4, 1, GridConstraints.ANCHOR_NORTHWEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_GROW, new Dimension(250, -1), null, null, 0, false));
        final MgLabel revenueLabel = new MgLabel();
        revenueLabel.setText("Revenue:");
        revenueLabel.setZz_i18n("TillReturnForm.RevenueLabel");
        mainPanel.add(revenueLabel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        revenueMoneyField = new JMoneyField();
        revenueMoneyField.setAmountEditable(false);
        revenueMoneyField.setColumns(7);
        revenueMoneyField.setEditable(true);
        revenueMoneyField.setEnabled(true);
        mainPanel.add(revenueMoneyField, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        transferAmountLabel.setLabelFor(transferAmount);
        remainingAmountLabel.setLabelFor(changeAmount);
        revenueLabel.setLabelFor(revenueMoneyField);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
