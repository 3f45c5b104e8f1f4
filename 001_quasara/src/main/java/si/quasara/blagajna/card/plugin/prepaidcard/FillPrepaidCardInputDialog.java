/*
 * Asks the cashier for a prepaid card charge amount and, optionally, the payment method used to
 * pay it. The static show method builds the dialog, puts the initial value into an MgDecimalField
 * and makes it visible. It then reads okPressed and selectedPaymentMethod to build a
 * FillPrepaidCardAnswer or return null. Button handlers validate the amount first, record the
 * outcome in those fields and forward the event to listeners registered through addActionListener,
 * where the listener from show disposes the dialog. With payment methods shown, the OK button is
 * hidden and each payment method button is the confirming action.
 */
package si.quasara.blagajna.card.plugin.prepaidcard;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.hibernate.Session;
import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.AdvantikConstants;
import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.common.gui.JOkCancel;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.PaymentPluginMethod;
import si.quasara.blagajna.sale.dao.PaymentMethodDAO;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.common.ValidationException;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.keyboard.NumPadPanel;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgDecimalField;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.TouchScreenUtils;

public class FillPrepaidCardInputDialog extends MgDialog {

    private JComponent inputComponent;
    /**
     * Set only by a payment method button; it stays null when the dialog is confirmed through OK,
     * so the answer then carries no payment method.
     */
    private PaymentMethod selectedPaymentMethod;
    /**
     * True after OK or a payment method button passes validation, false after any other command
     * such as Cancel.
     */
    private boolean okPressed;

    public FillPrepaidCardInputDialog(final JComponent owner, boolean showPaymentMethods) {
        super(owner, "Znesek polnitve");
        inputComponent = createInputField();

        JPanel inputPanel = new JPanel(new BorderLayout(5, 5));
        inputPanel.setBorder(AdvantikConstants.CONTENT_PANE_BORDER);
        inputPanel.add(inputComponent, BorderLayout.NORTH);
        // The number pad is added only when the workstation enables the on-screen keyboard and the
        // owner is decorated as a touch screen.
        if (Workstation.currentWorkstation().isOnscreenKeyboardEnabled() && TouchScreenUtils.isDecorated(owner)) {
            inputPanel.add(new NumPadPanel(inputComponent), BorderLayout.CENTER);
        }
        if (showPaymentMethods) {
            inputPanel.add(createPaymentMethodsPanel(), BorderLayout.EAST);
        }
        final JOkCancel okCancel = new JOkCancel();
        // With payment method buttons present OK is hidden, so every confirming path then records
        // a payment method.
        okCancel.getOkButton().setVisible(!showPaymentMethods);
        okCancel.setFocusable(false);
        inputPanel.add(okCancel, BorderLayout.SOUTH);
        setContentPane(inputPanel);
        setResizable(false);
        okCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // validateInput throws before okPressed is set and before the event is forwarded,
                // so an empty or zero amount leaves the dialog open and okPressed unchanged;
                // Cancel skips validation.
                if ("OK".equals(e.getActionCommand())) {
                    validateInput();
                }
                okPressed = "OK".equals(e.getActionCommand());
                ForwardingActionListener.forwardActionEvent(FillPrepaidCardInputDialog.this, e, true);
            }
        });
    }

    private JComponent createPaymentMethodsPanel() {
        JPanel panel = new JPanel();
        // Zero rows with two columns lets rows grow as needed, for example five methods fill three
        // rows with the last one half full.
        panel.setLayout(new GridLayout(0, 2, 4, 4));

        for (final PaymentMethod paymentMethod : getAllPaymentMethods()) {
            boolean isAdyenMethod = PaymentPluginMethod.findCode(paymentMethod.getCode()) == PaymentPluginMethod.ADYEN_EXTERNAL_PAYMENT_METHOD_CODE;
            boolean isAdyenMethodPaymentEnabled = GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.CARDS_POS_PAYMENTS);
            // Because && binds tighter than ||, a method is shown if it is available in POS, or if
            // it is the ADYEN_EXTERNAL_PAYMENT_METHOD_CODE method, the CARDS_POS_PAYMENTS module
            // is enabled and the workstation has at least one payment terminal.
            if (paymentMethod.isAvailableInPOS()
                    || isAdyenMethod && isAdyenMethodPaymentEnabled && !Workstation.currentWorkstation().getPaymentTerminals().isEmpty()) {
                MgButton button = createPaymentMethodButton(paymentMethod);
                panel.add(button);
            }
        }
        return panel;
    }

    private MgButton createPaymentMethodButton(final PaymentMethod paymentMethod) {
        MgButton button = new MgButton(paymentMethod.getName());
        button.setText(paymentMethod.getName());
        button.setFocusable(false);
        button.setLineWrap(true);
        button.setMargin(new Insets(0, 0, 0, 0));
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Validation runs first, so an invalid amount throws before the method is recorded
                // or the dialog is closed.
                validateInput();
                selectedPaymentMethod = paymentMethod;
                okPressed = true;
                ForwardingActionListener.forwardActionEvent(FillPrepaidCardInputDialog.this, e, true);
            }
        });
        return button;
    }

    private List<PaymentMethod> getAllPaymentMethods() {
        // Uses its own short session, closed in finally even when the query throws.
        Session session = HibernateUtils.createSession();
        try {
            return PaymentMethodDAO.getInstance(session).findNotDeleted();
        } finally {
            session.close();
        }
    }

    @NotNull
    private MgDecimalField createInputField() {
        final MgDecimalField field = new MgDecimalField();
        field.setColumns(8);
        field.putClientProperty("NoInputDialogOnClick", Boolean.TRUE);
        return field;
    }

    public void addActionListener(ActionListener actionListener) {
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    protected void fireActionPerformed(ActionEvent event) {
        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(event);
        }
    }

    public JComponent getInputComponent() {
        return inputComponent;
    }

    public boolean isOkPressed() {
        return okPressed;
    }

    /**
     * Returns null when the dialog ended without confirmation; otherwise the field's amount and
     * the chosen payment method, which is null unless showPaymentMethods was true.
     */
    public static FillPrepaidCardAnswer show(JComponent owner, BigDecimal initialValue, boolean showPaymentMethods) {
        final FillPrepaidCardInputDialog dialog = new FillPrepaidCardInputDialog(owner, showPaymentMethods);
        dialog.addActionListener(
                (e) -> {
                    FillPrepaidCardInputDialog sourceDialog = (FillPrepaidCardInputDialog)e.getSource();
                    sourceDialog.dispose();
                });
        MgDecimalField inputField = (MgDecimalField) dialog.getInputComponent();
        inputField.setValue(initialValue);
        dialog.setVisible(true);
        return dialog.isOkPressed() ? new FillPrepaidCardAnswer(inputField.getValue(), dialog.selectedPaymentMethod) : null;
    }

    // the charge amount must not be empty or zero
    private void validateInput() {
        // compareTo ignores scale, so 0, 0.00 and 0.000 are all rejected, while a negative amount
        // such as -5 passes this check.
        BigDecimal inputValue = ((MgDecimalField)inputComponent).getValue();
        if (inputValue == null || inputValue.compareTo(BigDecimal.ZERO) == 0) {
            throw new ValidationException(I18n.i18n("PrepaidCardPlugin.ZeroAmountMessage",
                                           "Charge amount can not be 0. If you don't want to charge, click Cancel"));
        }
    }

    public static class FillPrepaidCardAnswer {
        private BigDecimal amount;
        private PaymentMethod paymentMethod;

        public FillPrepaidCardAnswer(BigDecimal amount, PaymentMethod paymentMethod) {
            this.amount = amount;
            this.paymentMethod = paymentMethod;
        }

        public BigDecimal getAmount() {
            return amount;
        }

        public PaymentMethod getPaymentMethod() {
            return paymentMethod;
        }
    }
}
