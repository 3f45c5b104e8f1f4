/*
 * Converts between payments and the delimited text used in Android requests and responses, and
 * tells whether an order was paid through an external invoicing plugin. Parsing reads
 * comma-separated entries of method ID and amount joined by %. The builders join entries with %
 * and strip the trailing one.
 */
package si.quasara.android;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.gastrodat.GastrodatPlugin;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.mais.FidelityPlugin;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.protel.ProtelPlugin;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.unikum.UnikumPlugin;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.common.Pair;
import si.quasara.common.util.StringUtils;

public class PaymentsHelper {

  /**
   * For example, 3%12.50,7%4 gives two payments: method 3 for 12.50 and method 7 for 4. An empty
   * string yields one empty entry, on which Long.parseLong throws, and an entry without % throws
   * ArrayIndexOutOfBoundsException.
   */
  public static Set<MyPayment> parsePayments(String paymentsAttribute) {
    Set<MyPayment> myPayments = new HashSet<>();
    String[] paymentsInStringArray = paymentsAttribute.split(",");
    for (String paymentMethodIdAndAmount : paymentsInStringArray) {
      String[] idAmount = paymentMethodIdAndAmount.split("%");
      myPayments.add(new MyPayment(Long.parseLong(idAmount[0]), new BigDecimal(idAmount[1])));
    }
    return myPayments;
  }

  public static String buildString(Set<Payment> payments) {
    StringBuilder sb = new StringBuilder();
    for (Payment payment : payments) {
      // Each entry is the method name, a space, the localized amount, a space and the currency
      // code; entry order follows the set's iteration order.
      sb.append(payment.getPaymentMethod().getName()).append(" ").append(toCurrencyCodeString(payment.getMoneyPaidInOrderCurrency())).append("%");
    }
    return StringUtils.removeDelimiterAtEnd(sb.toString(), '%');
  }

  private static String toCurrencyCodeString(Money moneyPaidInOrderCurrency) {
    return moneyPaidInOrderCurrency.toLocalizedAmountString() + " " + moneyPaidInOrderCurrency.getCurrency().getCode();
  }

  /**
   * Creates a string made of payment methods codes ONLY separated by %.
   *
   * @param payments set of payments from which a string is created
   * @return a string made of payment methods codes ONLY separated by %.
   */
  public static String buildPaymentMethodsString(Set<Payment> payments) {
    StringBuilder sb = new StringBuilder();
    for (Payment payment : payments) {
      String code = payment.getPaymentMethod().getCode();
      // Methods without a code are skipped, so no empty slot is left between % signs.
      if (code != null) {
        sb.append(code).append("%");
      }
    }
    return StringUtils.removeDelimiterAtEnd(sb.toString(), '%');
  }

  /**
   * True as soon as any payment's method belongs to one of the four external plugins checked; an
   * order with no payments gives false.
   */
  public static boolean isRoomTransfer(Order order) {
    for (Payment payment : order.getPayments()) {
      PaymentMethod paymentMethod = payment.getPaymentMethod();
      if (FidelityPlugin.isPluginPaymentMethod(paymentMethod) || ProtelPlugin.isPluginPaymentMethod(paymentMethod)
              || GastrodatPlugin.isPluginPaymentMethod(paymentMethod) || UnikumPlugin.isPluginPaymentMethod(paymentMethod)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Here a comma separates code from amount inside an entry, the reverse of parsePayments: CASH
   * with 10 and CARD with 5.5 give CASH,10%CARD,5.5.
   */
  public static String buildAmountsByCodesString(List<Pair<String, BigDecimal>> originalPaymentAmountsByMethodCodes) {
    StringBuilder sb = new StringBuilder();
    for (Pair<String, BigDecimal> codeAndAmount : originalPaymentAmountsByMethodCodes) {
      sb.append(codeAndAmount.getFirst()).append(",").append(codeAndAmount.getSecond()).append("%");
    }
    return StringUtils.removeDelimiterAtEnd(sb.toString(), '%');
  }
}
