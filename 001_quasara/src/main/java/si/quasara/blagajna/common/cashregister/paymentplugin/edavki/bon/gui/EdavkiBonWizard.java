/*
 * Shows a dialog where the user enters refunds against a payment and hands the collected list to a
 * Callback once the dialog ends. Refunds arrive from the form through its callback and build up in
 * the refunds list, which survives form resets. On Close, if the refunds still total less than the
 * payment, the user may keep entering for the remainder; otherwise finish validates the list. The
 * form mode is fixed at construction, and begin opens the dialog.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.edavki.bon.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.cashregister.paymentplugin.edavki.bon.EdavkiBonPaymentPlugin;
import si.quasara.blagajna.common.cashregister.paymentplugin.edavki.bon.EdavkiPersonBonFormMode;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.util.StringUtils;
import si.quasara.edavki.bon.service.DocumentValidationError;

public class EdavkiBonWizard {
    /**
     * Decided once in the constructor by getFormMode and passed to the form in begin.
     */
    private final EdavkiPersonBonFormMode formMode;
    private Payment payment;
    private Callback callback;
    /**
     * Shared by the form callbacks, the Close handler, finish and the totals; it is handed to the
     * Callback as is, not as a copy.
     */
    private List<Refund> refunds = new ArrayList<Refund>();

    public EdavkiBonWizard(Payment payment, Callback callback) {
        this(payment, callback, false);
    }

    public EdavkiBonWizard(Payment payment,
                           Callback callback,
                           boolean checkBalanceOnly) {
        this.payment = payment;
        this.callback = callback;
        this.formMode = getFormMode(checkBalanceOnly);
    }

    /**
     * CHECK_BALANCE takes precedence, so a trial payment method is ignored when only the balance
     * is being checked.
     */
    private EdavkiPersonBonFormMode getFormMode(boolean checkBalanceOnly) {
        if (checkBalanceOnly) {
            return EdavkiPersonBonFormMode.CHECK_BALANCE;
        }
        if (EdavkiBonPaymentPlugin.isTrialMethod(payment.getPaymentMethod())) {
            return EdavkiPersonBonFormMode.TRIAL;
        }
        return EdavkiPersonBonFormMode.STANDARD;
    }

    public void begin(final JComponent parent) {
        final EdavkiPersonBonForm form = new EdavkiPersonBonForm(payment.getMoneyPaidInOrderCurrency(),
                new EdavkiPersonBonForm.Callback() {

                    @Override
                    public void onRefundSelected(Refund refund) {
                        refunds.add(refund);
                    }

                    @Override
                    public boolean isEmsoAlreadyUsed(String emso) {
                        for (Refund refund : refunds) {
                            if (refund.getEmso().equals(emso)) {
                                return true;
                            }
                            for (Refund donor : refund.getDonors()) {
                                if (donor.getEmso().equals(emso)) {
                                    return true;
                                }
                            }
                        }
                        return false;
                    }
                }, formMode);

        final MgDialog dialog = new MgDialog(parent,
                "Vnos turisti\u010dnega bona",
                true,
                form);
        // The window's close control does not dismiss the dialog; it is disposed only in the
        // listener below, each time after a callback call or a finish that returns true.
        dialog.setDefaultCloseOperation(MgDialog.CloseOperation.DO_NOTHING_ON_CLOSE);
        form.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if ("Close".equals(e.getActionCommand())) {
                    // Example: a payment of 50 with refunds totalling 30 makes this true, and a
                    // YES answer resets the form with the remaining 20.
                    if (isNextStepPossible()) {
                        MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(parent,
                                "Znesek izbranih turisti\u010dnih bonov je ni\u017eji od zneska pla\u010dila. \u017delite izbrati dodaten bon?",
                                "Izbira dodatnega bona",
                                MgOptionPane.OptionType.YES_NO_OPTION);
                        if (answer == MgOptionPaneAnswer.YES) {
                            form.reset(calculateUnchargedAmount());
                        } else {
                            // The dialog stays open when finish returns false, which happens after
                            // the user chooses to re-enter refunds following validation errors.
                            if (finish(form)) {
                                dialog.dispose();
                            }
                        }
                    } else {
                        if (finish(form)) {
                            dialog.dispose();
                        }
                    }
                } else if ("Cancel".equals(e.getActionCommand())) {
                    callback.onCancel();
                    dialog.dispose();
                }
            }
        });
        dialog.pack();
        dialog.setVisible(true);
    }

    /**
     * Returns whether the dialog may close. An empty list skips validation and goes straight to
     * onFinished. If validation returns errors, their message properties are listed in a confirm
     * dialog. YES clears the list and restarts the form. NO reports onCancel.
     */
    private boolean finish(EdavkiPersonBonForm form) {
        if (refunds.isEmpty()) {
            callback.onFinished(refunds);
            return true;
        }
        List<DocumentValidationError> errors = callback.validate(refunds);
        if (!errors.isEmpty()) {
            String errorString = StringUtils.build(errors, "\n", "\n", "message");
            MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(form,
                    "Izbrani boni vsebujejo naslednje napake:\n\n" +
                            errorString + "\n" +
                            "Vnov\u010ditev ni mo\u017ena.\n" +
                            "Ali \u017eelite ponovno vnesti bone?",
                    "Napaka",
                    MgOptionPane.OptionType.YES_NO_OPTION);
            if (answer == MgOptionPaneAnswer.YES) {
                refunds.clear();
                // The list was just cleared, so this resets the form with the full payment amount.
                form.reset(calculateUnchargedAmount());
                return false;
            } else {
                callback.onCancel();
                return true;
            }
        }
        callback.onFinished(refunds);
        return true;
    }

    private Money calculateUnchargedAmount() {
        // It is called only when the payment exceeds the total, or after a clear, so the result is
        // positive.
        return payment.getMoneyPaidInOrderCurrency().subtract(getRefundTotals());
    }

    private boolean isNextStepPossible() {
        Money selectedRefundsTotal = getRefundTotals();
        // The check is strict, so refunds that exactly match the payment amount, or exceed it, go
        // straight to finish.
        return payment.getMoneyPaidInOrderCurrency().greaterThan(selectedRefundsTotal);
    }

    @NotNull
    private Money getRefundTotals() {
        return calculateTotal(refunds);
    }

    /**
     * Adds each refund's amount and the amounts of its direct donors, starting from Money.ZERO,
     * which an empty list returns. Example: a refund of 20 with donors of 10 and 5 gives 35.
     */
    public static Money calculateTotal(List<Refund> refunds) {
        Money selectedRefundsTotal = Money.ZERO;
        for (Refund refund : refunds) {
            selectedRefundsTotal = selectedRefundsTotal.add(refund.getAmount());
            if (refund.hasDonors()) {
                for (Refund donor : refund.getDonors()) {
                    selectedRefundsTotal = selectedRefundsTotal.add(donor.getAmount());
                }
            }
        }
        return selectedRefundsTotal;
    }

    public interface Callback {
        /**
         * Returns the problems found in the refunds. An empty list lets onFinished be called.
         */
        List<DocumentValidationError> validate(List<Refund> refunds);

        void onFinished(List<Refund> refunds);

        void onCancel();

    }
}
