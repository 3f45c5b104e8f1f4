/*
 * Builds a payment-method dialog for an order and turns the user's picks into payments on an
 * invoice. paymentMethodChooser stores the available method ids in paymentMethodIds, in dialog
 * order. SelectedPaymentMethodInfo maps each selected line number back through that list, so a
 * chooser call must precede parsing any reply. A method with no value is the variable-amount
 * method that covers the remainder; methods with a value are counted. processReply applies the
 * picks to the current user's last invoice in the current sales interval and, on a validation
 * error, shows the error and reopens the chooser.
 */
package si.quasara.mobile.orderman.state;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.common.UserException;
import si.quasara.common.i18n.I18n;
import si.quasara.mobile.orderman.OrdermanServerIntegration;
import si.quasara.mobile.orderman.OrdermanStateMachine;
import si.quasara.mobile.orderman.command.CommandQueue;
import si.quasara.mobile.orderman.command.input.InputCommand;
import si.quasara.mobile.orderman.command.output.GuiCommand;
import si.quasara.mobile.orderman.util.Escape;

public class PaymentMethodOrdermanState extends OrdermanState {

    public List<Long> paymentMethodIds = new ArrayList<Long>();

    public PaymentMethodOrdermanState(OrdermanStateMachine stateMachine) {
        super(stateMachine);
    }

    @Override
    public void processReply(InputCommand inputCommand) {
        try {
            if (!isCancel(inputCommand)) {
                Invoice invoice = OrdermanServerIntegration.findLastIssuedInvoiceByCurrentUserInCurrentSalesInterval(getSession());
                Order order = invoice.getOrder();
                changePaymentMethod(inputCommand, invoice, order);
            }
            ordermanStateMachine.orderListState.initState();
        } catch (UserException e) {
            messageBox(I18n.i18n("Orderman.Error", "Error"), e.getLocalizedMessage());
            paymentMethodChooser("Način plačila");
        }
    }

    public static boolean isCancel(InputCommand inputCommand) {
        for (InputCommand.ListEntry entry : inputCommand.getListSelections()) {
            if (entry.lineNumber == 255) {
                return true;
            }
        }
        return false;
    }

    public void paymentMethodChooser(String msg) {
        // With only a caption, the order comes from the last invoice issued by the current user in
        // the current sales interval.
        paymentMethodChooser(msg, OrdermanServerIntegration.findLastIssuedInvoiceByCurrentUserInCurrentSalesInterval(getSession()).getOrder());
    }

    public void paymentMethodChooser(String msg, Order order) {
        Money amount = order.getGrossTotal();
        List<PaymentMethod> paymentMethods = OrdermanServerIntegration.getAvailablePaymentMethods(getSession());

        // The list is cleared and refilled on every call, so dialog line n maps to
        // paymentMethodIds index n-1 for the dialog just sent.
        paymentMethodIds.clear();
        for (PaymentMethod method : paymentMethods) {
            paymentMethodIds.add(method.getId());
        }

        GuiCommand command = ordermanStateMachine.disableMenucardAndToolbarCommand();
        command.addEscape(Escape.set_list_type_multiselection());
        command.addEscape(Escape.listfile_open("paym", msg));
        for (PaymentMethod method : paymentMethods) {
            // A method without a value gets a radio entry; one with a value gets a counter.
            if (method.getValue() == null) {
                command.addEscape(Escape.set_entry_type_radio());
            } else {
                // The counter's upper bound comes from dividing the order's gross total by the
                // method's value; for example, a total of 30 with a value of 10 allows up to 3.
                int maxCount = amount.divide(method.getValue().getAmount()).getAmount().intValue();
                // The counter starts at the summed quantity of order lines whose product defaults
                // to this method.
                int defaultCount = countProductsWithDefaultPaymentMethod(method, order);
                command.addEscape(Escape.set_entry_type_counter(0, maxCount, defaultCount));
            }
            command.addEscape(Escape.listfile_entry(method.getName()));
        }
        command.addEscape(Escape.listfile_close());
        command.addEscape(Escape.listfile_show("paym", false));
        command.addEscape(Escape.get_string());
        // Queued after the dialog commands so that lists sent later use single selection.
        command.addEscape(Escape.set_list_type_singleselection());
        CommandQueue.sendOutput(command, "payment method");
    }

    private int countProductsWithDefaultPaymentMethod(PaymentMethod method, Order order) {
        int count = 0;
        for (OrderLine orderLine : order.getOrderLines()) {
            CatalogProduct catalogProduct = orderLine.getCatalogProduct();
            // Lines without a catalog product are skipped.
            if (catalogProduct != null) {
                if (catalogProduct.isDefaultPaymentMethodSet() && catalogProduct.getDefaultPaymentMethod().equals(method)) {
                    count += orderLine.getQuantity().getAmount().intValue();
                }
            }
        }
        return count;
    }

    public void checkIfPaymentMethodChangePossible(InputCommand inputCommand, Order order) {
        SelectedPaymentMethodInfo selectedPaymentMethodInfo = new SelectedPaymentMethodInfo(inputCommand);
        selectedPaymentMethodInfo.validatePayments(order);
    }

    public void changePaymentMethod(InputCommand inputCommand, Invoice invoice, Order order) {
        SelectedPaymentMethodInfo payment = new SelectedPaymentMethodInfo(inputCommand);
        payment.validatePayments(order);

        invoice.setPayments(payment.methodCountMap, payment.variableAmountPaymentMethod, getSession());
        // The remainder message appears only when fixed-value payments were chosen. It shows the
        // variable method's name with the discounted total minus the fixed sum; for example, a
        // total of 50 with a fixed sum of 30 shows 20.
        if (payment.fixedSum.isPositive()) {
            messageBox(I18n.i18n("OrdermanPaymentMethodOrdermanState.ToPay", "To pay"),
                payment.variableAmountPaymentMethod == null ?
                    I18n.i18n("OrdermanPaymentMethodOrdermanState.NothingToPay", "Nothing to pay") :
                    payment.variableAmountPaymentMethod.getName() + ": " + order.getGrossTotalWithBothDiscounts().subtract(payment.fixedSum).toLocalizedString());
        }
    }

    public void paymentMethodChooser(SalesOrder order) {
        paymentMethodChooser("Način plačila", order);
    }

    /**
     * Parses the selected entries. The last entry whose method has no value becomes
     * variableAmountPaymentMethod. Every other entry goes into methodCountMap with its line
     * quantity, and fixedSum adds value times quantity; for example, value 5 with quantity 2 plus
     * value 10 with quantity 1 gives 20.
     */
    private class SelectedPaymentMethodInfo {

        private PaymentMethod variableAmountPaymentMethod;
        private Map<PaymentMethod, Integer> methodCountMap = new HashMap<PaymentMethod, Integer>();
        private Money fixedSum = new Money(BigDecimal.ZERO);

        private SelectedPaymentMethodInfo(InputCommand inputCommand) {
            for (InputCommand.ListEntry entry : inputCommand.getListSelections()) {
                PaymentMethod paymentMethod = getPaymentMethod(entry);
                if (paymentMethod.getValue() == null) {
                    this.variableAmountPaymentMethod = paymentMethod;
                } else {
                    methodCountMap.put(paymentMethod, entry.lineQuantity);
                    fixedSum = fixedSum.add(paymentMethod.getValue().multiply(new BigDecimal(entry.lineQuantity)));
                }
            }
        }

        private PaymentMethod getPaymentMethod(InputCommand.ListEntry entry) {
            // Line numbers start at 1 and index the ids stored by the most recent chooser call.
            return (PaymentMethod) getSession().get(PaymentMethod.class, paymentMethodIds.get(entry.lineNumber - 1));
        }

        /**
         * Without a variable-amount method, the fixed sum must equal the total after both
         * discounts exactly. With one, the fixed sum may be lower but never higher; a total of 20
         * with a fixed sum of 25 is rejected in both cases.
         */
        private void validatePayments(Order order) {
            Money orderTotal = order.getGrossTotalWithBothDiscounts();
            if (variableAmountPaymentMethod == null && fixedSum.compareTo(orderTotal) != 0) {
                throw new UserException("Izbira načina plačila za preostanek računa je obvezna.");
            }
            if (fixedSum.greaterThan(orderTotal)) {
                throw new UserException("Vsota plačil je višja kot znesek računa!");
            }
        }
    }
}
