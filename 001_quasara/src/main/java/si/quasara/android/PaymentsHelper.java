/*
 * Converts between payment data and the compact delimited strings exchanged with the client.
 * parsePayments reads comma-separated "id%amount" entries into MyPayment objects. The builder
 * methods go the other way, joining entries with '%' and trimming the trailing delimiter through
 * StringUtils.removeDelimiterAtEnd. isRoomTransfer checks an order's payments against the
 * room-transfer plugin. Every method is static and keeps no state.
 */
package si.quasara.android;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import si.quasara.blagajna.common.cashregister.externalinvoicing.ExternalInvoicingPluginFactory;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.PaymentPluginMethodCodeHelper;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.common.Pair;
import si.quasara.common.util.StringUtils;

public class PaymentsHelper {

    /**
     * For example "3%12.50,7%4" yields MyPayment(3, 12.50) and MyPayment(7, 4). An empty entry
     * fails in Long.parseLong, an entry without '%' fails on idAmount[1], and the HashSet keeps no
     * input order.
     */
    public static Set<MyPayment> parsePayments(String paymentsAttribute) {
        Set<MyPayment> myPayments = new HashSet<MyPayment>();
        for (String paymentMethodIdAndAmount : paymentsAttribute.split(",")) {
            String[] idAmount = paymentMethodIdAndAmount.split("%");
            myPayments.add(new MyPayment(Long.parseLong(idAmount[0]), new BigDecimal(idAmount[1])));
        }
        return myPayments;
    }

    /**
     * Each payment becomes "method name, amount, currency code" separated by spaces, and entries
     * are joined by '%' in the set's iteration order.
     */
    public static String buildString(Set<Payment> payments) {
        StringBuilder sb = new StringBuilder();

        for (Payment payment : payments) {
            sb.append(payment.getPaymentMethod().getName()).append(" ").append(
                    toCurrencyCodeString(payment.getMoneyPaidInOrderCurrency())).append("%");
        }
        return StringUtils.removeDelimiterAtEnd(sb.toString(), '%');
    }

    private static String toCurrencyCodeString(Money moneyPaidInOrderCurrency) {
        return moneyPaidInOrderCurrency.toLocalizedAmountString() + " " + moneyPaidInOrderCurrency.getCurrency().getCode();
    }

    /**
     * Plugin transition codes are skipped first, and null codes are dropped, so the result can be
     * empty even when there are payments.
     */
    public static String buildPaymentMethodsString(Set<Payment> payments) {
        StringBuilder sb = new StringBuilder();

        for (Payment payment : payments) {
            String code = payment.getPaymentMethod().getCode();
            if (PaymentPluginMethodCodeHelper.getInstance().isPluginTransitionCode(payment.getPaymentMethod().getCode())) {
                continue;
            }
            if (code != null) {
                sb.append(code).append("%");
            }
        }
        return StringUtils.removeDelimiterAtEnd(sb.toString(), '%');
    }

    /**
     * Stops at the first payment whose method belongs to the room-transfer plugin; an order with
     * no payments gives false.
     */
    public static boolean isRoomTransfer(Order order) {
        boolean roomTransfer = false;
        for (Payment payment : order.getPayments()) {
            PaymentMethod paymentMethod = payment.getPaymentMethod();
            if (ExternalInvoicingPluginFactory.getRoomTransferPlugin().isPluginPaymentMethod(paymentMethod)) {
                roomTransfer = true;
                break;
            }
        }
        return roomTransfer;
    }

    /**
     * Each pair becomes "code,amount", e.g. ("CASH", 10) and ("CARD", 5.5) give
     * "CASH,10%CARD,5.5".
     */
    public static String buildAmountsByCodesString(List<Pair<String, BigDecimal>> originalPaymentAmountsByMethodCodes) {
        StringBuilder sb = new StringBuilder();

        for (Pair<String, BigDecimal> codeAndAmount : originalPaymentAmountsByMethodCodes) {
            sb.append(codeAndAmount.getFirst()).append(",").append(codeAndAmount.getSecond()).append("%");
        }
        return StringUtils.removeDelimiterAtEnd(sb.toString(), '%');
    }
}
