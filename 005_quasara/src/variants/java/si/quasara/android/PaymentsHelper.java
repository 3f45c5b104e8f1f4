/*
 * Converts payments between text forms. parsePayments reads comma-separated id%amount pairs into
 * MyPayment objects, and buildString writes each Payment as its method name, localized amount and
 * currency code, joined by %.
 */
package si.quasara.android;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.Payment;

public class PaymentsHelper {
    public static Set<MyPayment> parsePayments(String paymentsAttribute) {
        Set<MyPayment> myPayments = new HashSet<>();
        // Example: "3%12.50,7%4" yields (3, 12.50) and (7, 4). An empty string makes
        // Long.parseLong fail with NumberFormatException, and an entry without % fails when index
        // 1 is read.
        for (String paymentIdAmount : paymentsAttribute.split(",")) {
            String[] idAmount = paymentIdAmount.split("%");
            myPayments.add(new MyPayment(Long.parseLong(idAmount[0]), new BigDecimal(idAmount[1])));
        }
        return myPayments;
    }

    public static String buildString(Set<Payment> payments) {
        StringBuilder sb = new StringBuilder();
        for (Payment payment : payments) {
            sb.append(payment.getPaymentMethod().getName()).append(" ").append(toCurrencyCodeString(payment.getMoneyPaidInOrderCurrency())).append("%");
        }
        String paymentsString = sb.toString();
        if (!paymentsString.isEmpty()) {
            // Only the trailing separator is cut, so two payments "A x%B y%" become "A x%B y". An
            // empty set returns "".
            paymentsString = paymentsString.substring(0, paymentsString.lastIndexOf('%'));
        }
        return paymentsString;
    }

    private static String toCurrencyCodeString(Money moneyPaidInOrderCurrency) {
        return moneyPaidInOrderCurrency.toLocalizedAmountString() + " " + moneyPaidInOrderCurrency.getCurrency().getCode();
    }

}
