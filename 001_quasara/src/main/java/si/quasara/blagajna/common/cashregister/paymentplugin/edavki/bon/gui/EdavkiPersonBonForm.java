/*
 * Builds the grid layout, hides the amount, unpaid label and select button in CHECK_BALANCE mode,
 * and wires the three buttons. A balance check validates the inputs, asks the callback whether the
 * EMSO is taken, queries EdavkiBonApi, and remembers the exact name, surname and EMSO it checked.
 * Selecting is allowed only while balance is set and the fields still match those values. A valid
 * selection goes to the callback as a Refund before the Close event is forwarded, and reset clears
 * the balance, so a reused form must be checked again. Input problems surface as exceptions thrown
 * from the button handlers.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.edavki.bon.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;

import javax.swing.JComponent;
import javax.swing.JPanel;

import si.quasara.blagajna.common.cashregister.paymentplugin.edavki.bon.EdavkiBonApi;
import si.quasara.blagajna.common.cashregister.paymentplugin.edavki.bon.EdavkiPersonBonFormMode;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.common.UserException;
import si.quasara.common.ValidationException;
import si.quasara.common.gui.JMoneyField;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.util.StringUtils;
import si.quasara.edavki.bon.data.Balance;
import si.quasara.edavki.bon.service.ServiceApiException;

/**
 * Enters one person's tourist voucher: name, surname and EMSO, whose remaining voucher balance is
 * read from the tax authority, and the amount to redeem, at most the balance and the amount still
 * unpaid. "Close" follows a selected voucher, "Cancel" a cancelled entry. In CHECK_BALANCE mode
 * only the balance is shown.
 */
public class EdavkiPersonBonForm extends JPanel {
    private JPanel mainPanel;
    private MgTextField nameField;
    private MgTextField surnameField;
    private MgTextField emsoField;
    private MgButton checkBalanceButton;
    private MgLabel balanceLabel;
    private JMoneyField amountField;
    private MgLabel unpaidLabel;
    private MgButton selectButton;
    private MgButton cancelButton;

    private final Callback callback;
    private Money unpaidAmount;
    /**
     * Sum of the available amounts from the last successful check; null means no check has
     * succeeded since the last reset, which blocks select.
     */
    private BigDecimal balance;
    /**
     * Trimmed inputs the balance was fetched for; select compares the current fields to these, so
     * a changed person cannot use another person's balance.
     */
    private String checkedName;
    private String checkedSurname;
    private String checkedEmso;

    public EdavkiPersonBonForm(Money unpaidAmount, Callback callback, EdavkiPersonBonFormMode mode) {
        this.callback = callback;
        // Must run before anything below, because it creates every component the constructor
        // touches.
        $$$setupUI$$$();
        add(mainPanel);
        // Any mode other than CHECK_BALANCE allows picking a voucher; the balance check stays
        // visible in all modes.
        boolean selecting = mode != EdavkiPersonBonFormMode.CHECK_BALANCE;
        amountField.setVisible(selecting);
        unpaidLabel.setVisible(selecting);
        selectButton.setVisible(selecting);
        checkBalanceButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                checkBalance();
            }
        });
        selectButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                select(e);
            }
        });
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // A fresh event with the same source and id but the command Cancel, so listeners
                // can tell it apart from Close.
                ForwardingActionListener.forwardActionEvent(EdavkiPersonBonForm.this,
                        new ActionEvent(e.getSource(), e.getID(), "Cancel"), true);
            }
        });
        // Runs last so the fields and the unpaid label are filled after the components exist.
        reset(unpaidAmount);
    }

    /**
     * Clears the person for the next voucher, with the amount still unpaid.
     */
    public void reset(Money unpaidAmount) {
        this.unpaidAmount = unpaidAmount;
        // Clearing the balance alone is enough to force a new check; the remembered name, surname
        // and EMSO are left as they were.
        this.balance = null;
        nameField.setText("");
        surnameField.setText("");
        emsoField.setText("");
        balanceLabel.setText("");
        amountField.setMoney(null);
        unpaidLabel.setText("Neporavnano: " + unpaidAmount.toLocalizedString());
    }

    private void checkBalance() {
        String emso = emsoField.getText().trim();
        // Name and surname are tested as typed and the EMSO after trimming, so an EMSO of only
        // spaces counts as missing.
        if (StringUtils.isEmptyOrNull(nameField.getText()) || StringUtils.isEmptyOrNull(surnameField.getText()) || emso.isEmpty()) {
            throw new ValidationException("Vnesite ime, priimek in EM\u0160O.");
        }
        // Checked before the service call, so a person the callback reports as already used is
        // rejected without a request.
        if (callback.isEmsoAlreadyUsed(emso)) {
            throw new ValidationException("Bon osebe z EM\u0160O " + emso + " je \u017ee izbran.");
        }
        try {
            Balance result = EdavkiBonApi.getInstance().getBalance(emso, nameField.getText().trim(), surnameField.getText().trim());
            // Adds the two available amounts, treating a missing one as zero: null and 50 give 50.
            balance = nullToZero(result.getAvailableAmountFrom2020()).add(nullToZero(result.getAvailableAmountFrom2021()));
        } catch (ServiceApiException ex) {
            // On failure the previous balance and checked values stay, so an earlier successful
            // check still governs select.
            throw new UserException(ex, "Stanja bona ni mogo\u010de preveriti.\n" + ex.getMessage());
        }
        // Recorded only after the service has answered, and from the same trimmed text that was
        // sent.
        checkedName = nameField.getText().trim();
        checkedSurname = surnameField.getText().trim();
        checkedEmso = emso;
        balanceLabel.setText("Razpolo\u017eljivo: " + new Money(balance, unpaidAmount.getCurrency()).toLocalizedString());
        Money available = new Money(balance, unpaidAmount.getCurrency());
        // Prefills the smaller of balance and unpaid amount: balance 50 with 80 unpaid gives 50,
        // balance 100 with 80 unpaid gives 80, and equal values give the unpaid amount.
        amountField.setMoney(available.lessThan(unpaidAmount) ? available : unpaidAmount);
    }

    private void select(ActionEvent e) {
        // Editing any of the three fields after a check, for example correcting one EMSO digit,
        // requires checking the balance again.
        if (balance == null || !nameField.getText().trim().equals(checkedName)
                || !surnameField.getText().trim().equals(checkedSurname)
                || !emsoField.getText().trim().equals(checkedEmso)) {
            throw new ValidationException("Najprej preverite stanje bona.");
        }
        Money amount = amountField.getMoney();
        // A null or non-positive amount, zero included, is rejected.
        if (amount == null || !amount.isPositive()) {
            throw new ValidationException("Vnesite znesek bona.");
        }
        // The amount's number is compared with the raw balance, while the unpaid limit uses Money
        // comparison; with balance 50 and 80 unpaid, 60 fails and 50 passes.
        if (amount.getAmount().compareTo(balance) > 0 || amount.greaterThan(unpaidAmount)) {
            throw new ValidationException("Znesek presega razpolo\u017eljivo stanje bona ali neporavnani znesek.");
        }
        // The refund is handed over before Close is forwarded, so the callback already has it when
        // listeners react to closing.
        callback.onRefundSelected(new Refund(nameField.getText().trim(), surnameField.getText().trim(),
                emsoField.getText().trim(), amount));
        ForwardingActionListener.forwardActionEvent(this, new ActionEvent(e.getSource(), e.getID(), "Close"), true);
    }

    /**
     * Lets a balance reply with a missing amount count as zero instead of failing the addition.
     */
    private static BigDecimal nullToZero(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    public void addActionListener(ActionListener actionListener) {
        listenerList.add(ActionListener.class, actionListener);
    }

    /**
     * isEmsoAlreadyUsed is consulted on every balance check; onRefundSelected is called once for
     * each accepted selection.
     */
    public interface Callback {
        void onRefundSelected(Refund refund);

        boolean isEmsoAlreadyUsed(String emso);
    }

    /**
     * Six rows by three columns: name, surname, EMSO with the check button, balance, amount with
     * the unpaid label, then the select and cancel buttons across the full width.
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(6, 3, new Insets(0, 0, 0, 0), -1, -1));
        final MgLabel mgLabel1 = new MgLabel();
        mgLabel1.setText("Ime:");
        mainPanel.add(mgLabel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        nameField = new MgTextField();
        nameField.setColumns(20);
        mainPanel.add(nameField, new GridConstraints(0, 1, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel2 = new MgLabel();
        mgLabel2.setText("Priimek:");
        mainPanel.add(mgLabel2, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        surnameField = new MgTextField();
        surnameField.setColumns(20);
        mainPanel.add(surnameField, new GridConstraints(1, 1, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel3 = new MgLabel();
        mgLabel3.setText("EM\u0160O:");
        mainPanel.add(mgLabel3, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        emsoField = new MgTextField();
        emsoField.setColumns(13);
        mainPanel.add(emsoField, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        checkBalanceButton = new MgButton();
        checkBalanceButton.setText("Preveri stanje");
        mainPanel.add(checkBalanceButton, new GridConstraints(2, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        balanceLabel = new MgLabel();
        mainPanel.add(balanceLabel, new GridConstraints(3, 1, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final MgLabel mgLabel4 = new MgLabel();
        mgLabel4.setText("Znesek:");
        mainPanel.add(mgLabel4, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        amountField = new JMoneyField();
        mainPanel.add(amountField, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        unpaidLabel = new MgLabel();
        mainPanel.add(unpaidLabel, new GridConstraints(4, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel buttonsPanel = new JPanel();
        selectButton = new MgButton();
        selectButton.setText("Izberi bon");
        buttonsPanel.add(selectButton);
        cancelButton = new MgButton();
        cancelButton.setText("Prekli\u010di");
        buttonsPanel.add(cancelButton);
        mainPanel.add(buttonsPanel, new GridConstraints(5, 0, 1, 3, GridConstraints.ANCHOR_EAST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        mgLabel1.setLabelFor(nameField);
        mgLabel2.setLabelFor(surnameField);
        mgLabel3.setLabelFor(emsoField);
        mgLabel4.setLabelFor(amountField);
    }

    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
