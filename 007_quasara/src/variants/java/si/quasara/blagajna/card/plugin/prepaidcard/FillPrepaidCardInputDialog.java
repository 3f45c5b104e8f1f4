/*
 * Asks the cashier for a prepaid-card fill amount and, optionally, a payment method, and returns
 * both through the static show method. show builds the dialog, registers a listener that disposes
 * it, seeds the decimal field and opens it, then reads okPressed and the chosen method once
 * setVisible returns. The OK/Cancel bar and each payment-method button record the outcome in those
 * fields before forwarding their event to the dialog's own listeners, which is what closes it.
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
import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.common.gui.JOkCancel;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.sale.dao.PaymentMethodDAO;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.keyboard.NumPadPanel;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgDecimalField;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.TouchScreenUtils;

public class FillPrepaidCardInputDialog extends MgDialog {

    /**
     * Created by a field initializer, so it exists before the constructor body places it in the
     * layout.
     */
    private JComponent inputComponent = createInputField();
    /**
     * Stays null unless a payment-method button was pressed, which can happen only when the panel
     * is shown.
     */
    private PaymentMethod selectedPaymentMethod;
    private boolean okPressed;

    public FillPrepaidCardInputDialog(JComponent owner, boolean showPaymentMethods) {
        super(owner, "Znesek polnitve");
        JPanel inputPanel = new JPanel(new BorderLayout(5, 5));
        inputPanel.setBorder(AdvantikConstants.CONTENT_PANE_BORDER);
        inputPanel.add(inputComponent, BorderLayout.NORTH);
        // The number pad is added only on touch setups: the workstation must enable the onscreen
        // keyboard and the owner must be decorated for touch.
        if(Workstation.currentWorkstation().isOnscreenKeyboardEnabled() && TouchScreenUtils.isDecorated(owner)) {
            inputPanel.add(new NumPadPanel(inputComponent), BorderLayout.CENTER);
        }

        if(showPaymentMethods) {
            inputPanel.add(createPaymentMethodsPanel(), BorderLayout.EAST);
        }

        JOkCancel okCancel = new JOkCancel();
        // With payment methods shown, the amount is confirmed by picking a method, so only Cancel
        // remains visible.
        okCancel.getOkButton().setVisible(!showPaymentMethods);
        okCancel.setFocusable(false);
        inputPanel.add(okCancel, BorderLayout.SOUTH);
        setContentPane(inputPanel);
        setResizable(false);
        okCancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Any command other than OK, such as Cancel, leaves okPressed false, and show then
                // returns null.
                okPressed = "OK".equals(e.getActionCommand());
                // Forwarding is what lets the listener added in show close the dialog; that
                // listener casts the event source to this dialog.
                ForwardingActionListener.forwardActionEvent(FillPrepaidCardInputDialog.this, e, true);
            }
        });
    }

    private JComponent createPaymentMethodsPanel() {
        JPanel panel = new JPanel();
        // Two columns with as many rows as needed; for example five available methods give three
        // rows, the last holding one button.
        panel.setLayout(new GridLayout(0, 2, 4, 4));
        for(final PaymentMethod paymentMethod: getAllPaymentMethods()) {
            // Only methods that are not deleted and are available in the POS get a button.
            if(paymentMethod.isAvailableInPOS()) {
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
                selectedPaymentMethod = paymentMethod;
                // Picking a payment method counts as confirmation, so no separate OK press is
                // needed.
                okPressed = true;
                ForwardingActionListener.forwardActionEvent(FillPrepaidCardInputDialog.this, e, true);
            }
        });
        return button;
    }

    private List<PaymentMethod> getAllPaymentMethods() {
        // The session is closed in finally, so it is released even when the query throws.
        Session session = HibernateUtils.createSession();
        try {
            return PaymentMethodDAO.getInstance(session).findNotDeleted();
        } finally {
            session.close();
        }
    }

    @NotNull
    private MgDecimalField createInputField() {
        MgDecimalField field = new MgDecimalField();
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
        for(ActionListener actionListener: listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(event);
        }
    }

    public JComponent getInputComponent() {
        return inputComponent;
    }

    public boolean isOkPressed() {
        return okPressed;
    }

    public static FillPrepaidCardAnswer show(JComponent owner, BigDecimal initialValue, boolean showPaymentMethods) {
        FillPrepaidCardInputDialog dialog = new FillPrepaidCardInputDialog(owner, showPaymentMethods);
        dialog.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                FillPrepaidCardInputDialog dialog = (FillPrepaidCardInputDialog) e.getSource();
                dialog.dispose();
            }
        });
        MgDecimalField inputField = (MgDecimalField) dialog.getInputComponent();
        inputField.setValue(initialValue);
        dialog.setVisible(true);
        // Relies on setVisible blocking until the dialog is disposed; a cancel or closing the
        // window returns null, and the payment method is null when no methods were shown.
        return dialog.isOkPressed() ? new FillPrepaidCardAnswer(inputField.getValue(), dialog.selectedPaymentMethod)
                                    : null;
    }

    /**
     * Holds the entered amount and the chosen payment method, the latter null when the dialog
     * showed no methods.
     */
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
