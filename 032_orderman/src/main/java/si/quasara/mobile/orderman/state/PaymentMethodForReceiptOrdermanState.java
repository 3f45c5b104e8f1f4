/*
 * Issues a receipt for one order after the user picks payment methods. init records the order id,
 * opens the payment method chooser for that order and activates this state. processReply requires
 * selling to be in progress. It then either cancels to the order chooser or, if a receipt may be
 * printed, validates the picks and issues the receipt. A decorator applies the picked methods to
 * the new invoice.
 */
package si.quasara.mobile.orderman.state;

import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.common.UserException;
import si.quasara.common.i18n.I18n;
import si.quasara.integration.AddPaymentSalesOrderDecorator;
import si.quasara.mobile.orderman.OrdermanStateMachine;
import si.quasara.mobile.orderman.command.input.InputCommand;

public class PaymentMethodForReceiptOrdermanState extends OrdermanState {

    public Long orderIdForReceipt;
    public String captionForReceipt;

    public PaymentMethodForReceiptOrdermanState(OrdermanStateMachine stateMachine) {
        super(stateMachine);
    }

    public void init(long orderId) {
        this.orderIdForReceipt = orderId;
        SalesOrder order = getSalesOrder();
        captionForReceipt = order.getServicePointsAsString();
        ordermanStateMachine.paymentMethodChooserState.paymentMethodChooser(order);
        ordermanStateMachine.gotoState(this);
    }

    private SalesOrder getSalesOrder() {
        // The order is re-read from the session by the stored id each time rather than kept
        // between calls.
        return (SalesOrder) getSession().get(SalesOrder.class, orderIdForReceipt);
    }

    @Override
    public void processReply(final InputCommand inputCommand) throws OrdermanStateMachine.SellingNotInProgressException {
        ordermanStateMachine.checkSellingInProgress();
        // A UserException from validation or issuing shows its message and reopens the chooser for
        // the same order, staying in this state.
        try {
            if (PaymentMethodOrdermanState.isCancel(inputCommand)) {
                ordermanStateMachine.disableButtonsAndInitOrderChooser();
            } else {
                if (ordermanStateMachine.canPrintReceipt(orderIdForReceipt)) {
                    // Validation runs before issuing so that an invalid mix of payments stops the
                    // receipt; changePaymentMethod repeats it on the issued invoice's order.
                    ordermanStateMachine.paymentMethodChooserState.checkIfPaymentMethodChangePossible(inputCommand, getSalesOrder());
                    ordermanStateMachine.issueReceipt(orderIdForReceipt, null, new AddPaymentSalesOrderDecorator() {
                        public void performBeforeInvoiceIssued() {
                        }

                        public void addPayment(SalesOrder order, Invoice invoice) {
                            ordermanStateMachine.paymentMethodChooserState.changePaymentMethod(inputCommand, invoice, order);
                        }
                    });
                }
            }
        } catch (UserException ex) {
            messageBox(I18n.i18n("Orderman.Error", "Error"), ex.getLocalizedMessage());
            ordermanStateMachine.paymentMethodChooserState.paymentMethodChooser(getSalesOrder());
        }
    }
}
