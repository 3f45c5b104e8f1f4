package si.quasara.blagajna.order.gui.edit;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.data.MadePayment;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.blagajna.user.data.User;

/**
 * Edit form of a payment made to a supplier on a purchase order; the counterpart of
 * AcceptedPaymentForm.
 */
public class MadePaymentForm extends PaymentForm {

    public MadePaymentForm() {
        super(I18n.i18n("MadePaymentForm.Title", "Made Payment"));
    }

    @Override
    public void updateForm(boolean isClone) {
        super.updateForm(isClone);
        MadePayment madePayment = (MadePayment) data;
        if (madePayment != null) {
            amountReceivedField.setMoney(madePayment.getMoneyPaid());
            amountReturnedField.setMoney(madePayment.getMoneyReturned());
            methodComboBox.setSelectedItem(madePayment.getPaymentMethod());
            dateField.setDate(madePayment.getTimestamp());
        }
    }

    @Override
    public void updateData() {
        super.updateData();
        MadePayment madePayment = (MadePayment) data;
        if (madePayment == null) {
            // A new payment has no order yet; it is attached when the order is saved.
            madePayment = new MadePayment(null, User.currentUser(), (PaymentMethod) methodComboBox.getSelectedItem(),
                amountReceivedField.getMoney(), amountReturnedField.getMoney(), null, Workstation.currentWorkstation(),
                dateField.getDate());
            data = madePayment;
        } else {
            madePayment.setMoneyPaid(amountReceivedField.getMoney());
            madePayment.setMoneyReturned(amountReturnedField.getMoney());
            madePayment.setPaymentMethod((PaymentMethod) methodComboBox.getSelectedItem());
            madePayment.setTimestamp(dateField.getDate());
        }
        madePayment.setReference(referenceField.getText());
        // The order-currency amount is only recalculated when amountDue is known.
        if (amountDue != null) {
            madePayment.setMoneyPaidInOrderCurrency(madePayment.calculateMoneyPaid(amountDue.getCurrency()));
        }
    }
}
