/*
 * Edit form for a single AcceptedPayment. updateForm copies a stored payment into the amount,
 * method and date widgets. updateData writes the widgets back, and builds a new payment with no
 * order or invoice when none is loaded. createEvent instead builds a fresh payment tied to a given
 * order and invoice; unless told to consume everything, it caps the amount at what is due and
 * leaves any excess in the received field.
 */
package si.quasara.blagajna.order.gui.edit;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.data.AcceptedPayment;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.blagajna.user.data.User;

public class AcceptedPaymentForm extends PaymentForm {

    public AcceptedPaymentForm() {
        this(true);
    }

    /**
     * When showReturnedAmount is false, the returned-amount field and its label are both hidden;
     * the no-argument constructor keeps them visible.
     */
    public AcceptedPaymentForm(boolean showReturnedAmount) {
        super(I18n.i18n("AcceptedPaymentForm.Title", "Received Payment"));

        amountReturnedField.setVisible(showReturnedAmount);
        amountReturnedLabel.setVisible(showReturnedAmount);
    }

    @Override
    public void updateForm(boolean isClone) {
        super.updateForm(isClone);
        AcceptedPayment acceptedPaymentEvent = (AcceptedPayment)data;
        if (acceptedPaymentEvent != null) {
            amountReceivedField.setMoney(acceptedPaymentEvent.getMoneyReceivedOrPaid());
            amountReturnedField.setMoney(acceptedPaymentEvent.getMoneyReturned());
            methodComboBox.setSelectedItem(acceptedPaymentEvent.getPaymentMethod());
            dateField.setDate(acceptedPaymentEvent.getTimestamp());
        }
    }

    @Override
    public void updateData() {
        super.updateData();
        AcceptedPayment acceptedPayment = (AcceptedPayment)data;
        // With no loaded payment a new one is built with null order and invoice; otherwise the
        // loaded object is changed in place.
        if (acceptedPayment == null) {
            acceptedPayment = new AcceptedPayment(null, User.currentUser(), null,
                (PaymentMethod)methodComboBox.getSelectedItem(), amountReceivedField.getMoney(), amountReturnedField.getMoney(),
                null, Workstation.currentWorkstation(), dateField.getDate());
            data = acceptedPayment;
        } else {
            acceptedPayment.setMoneyReceived(amountReceivedField.getMoney());
            acceptedPayment.setMoneyReturned(amountReturnedField.getMoney());
            acceptedPayment.setPaymentMethod((PaymentMethod)methodComboBox.getSelectedItem());
            acceptedPayment.setTimestamp(dateField.getDate());
        }
        acceptedPayment.setReference(referenceField.getText());
        // The order-currency amount is recalculated only when amountDue is set; otherwise it keeps
        // its previous value.
        if (amountDue != null) {
            acceptedPayment.setMoneyPaidInOrderCurrency(acceptedPayment.calculateMoneyPaid(amountDue.getCurrency()));
        }
    }

    public boolean isPaidAmountPositive() {
        return amountReceivedField.getMoney() != null && amountReceivedField.getMoney().isPositive();
    }

    /**
     * Only the base updateData runs, so the form's data object is left untouched. Without
     * consumeRemainingAmount: due 30 and received 50 gives a payment of 30 and leaves 20 in the
     * field, while due 50 and received 30 gives a payment of 30 and clears the field. With it, the
     * whole received amount is paid and the field keeps its value. amountDue must be non-null, and
     * no returned amount is recorded.
     */
    public AcceptedPayment createEvent(Money amountDue, Order order, Invoice invoice, boolean consumeRemainingAmount) {
        super.updateData();

        Money amountPaid = amountReceivedField.getMoney();

        if (!consumeRemainingAmount) {
            if (amountDue.compareTo(amountPaid) < 0) {
                amountReceivedField.setMoney(amountPaid.subtract(amountDue));
                amountPaid = amountDue;
            } else {
                amountReceivedField.setMoney(null);
            }
        }

        AcceptedPayment acceptedPaymentEvent = new AcceptedPayment(order, User.currentUser(), invoice,
            (PaymentMethod)methodComboBox.getSelectedItem(), amountPaid, null,
            null, Workstation.currentWorkstation(), dateField.getDate());
        acceptedPaymentEvent.setReference(referenceField.getText());
        acceptedPaymentEvent.setMoneyPaidInOrderCurrency(acceptedPaymentEvent.calculateMoneyPaid(amountDue.getCurrency()));
        return acceptedPaymentEvent;
    }

    @Override
    public boolean isModified() {
        if (super.isModified()) {
            return true;
        } else {
            return data != null;
        }
    }
}
