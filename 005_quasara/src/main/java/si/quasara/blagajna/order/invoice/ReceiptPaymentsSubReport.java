package si.quasara.blagajna.order.invoice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRLoader;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.common.data.Language;

/**
 * This is a sub-report that formats the supplied payments.
 */
public class ReceiptPaymentsSubReport {
  private static JasperReport jasperReport;
  private List<Row> list = new LinkedList<Row>();
  private boolean paidInFull;
  private Map<String, Object> parameters = new HashMap<String, Object>();
  /**
   * Static, so the language passed to the most recently constructed instance is used by getReport
   * and by every data source.
   */
  private static Language language;

  /**
   * Constructor, sorts the supplied Payments according to each payment's
   * timestamp and builds a row for every received and returned amount.
   * Optionally adds the remaining amount due as a parameter.
   * 
   * @param payments
   * @param addRemainingAmountDueLine
   * @param language
   */
  public ReceiptPaymentsSubReport(List<? extends Payment> payments,
      boolean addRemainingAmountDueLine, Language language) {

    // Sorts a copy, leaving the caller's list in its order. The sort is stable, so payments with
    // equal timestamps keep their given order.
    List<Payment> sortedPayments = new ArrayList<Payment>(payments);
    ReceiptPaymentsSubReport.language = language;
    
    Collections.sort(sortedPayments, new Comparator<Payment>() {
      @Override
      public int compare(Payment arg1, Payment arg2) {
        return arg1.getTimestamp().compareTo(arg2.getTimestamp());
      }
    });

    // generate all the payment lines (returned money as negative amounts):

    for (Payment payment : sortedPayments) {
      // One payment can give two rows: the amount received and the amount returned as a negative.
      // Received 50 with 8 returned gives rows 50 and -8.
      if (payment.getMoneyReceivedOrPaid() != null)
        list.add(new Row(payment.getPaymentMethod(), payment.getMoneyReceivedOrPaid()));
      if (payment.getMoneyReturned() != null)
        list.add(new Row(payment.getPaymentMethod(), payment.getMoneyReturned().negate()));
    }

    /*
     * add the line showing how much is still owed (if any):
     */

    if (addRemainingAmountDueLine) {
      // The order is taken from the first payment in the unsorted list, so all payments are
      // expected to belong to the same order.
      if (!payments.isEmpty()) {
        Payment payment = payments.get(0);
        Order order = payment.getOrder();

        Money paidAmount = Payment.getAmountPaid(payments);

        // When the first payment has no invoice, the order's amount due is used as is. Otherwise
        // the listed payments are subtracted: 100 due with 30 paid leaves 70.
        Money amountDue;

        // calculate the amount due:

        if (payment.getInvoice() == null)
          amountDue = order.getAmountDue();
        else
          amountDue = order.getAmountDue().subtract(paidAmount);

        // add this number as a parameter:

        if (amountDue.getAmount().compareTo(BigDecimal.ZERO) <= 0) {
          // Zero or less remaining counts as paid in full, and no "remainingAmountDue" parameter
          // is set.
          paidInFull = true;
        }

        else {
          parameters.put("remainingAmountDue", I18n.i18n(amountDue));
        }

      } else {
        // An empty list is not paid in full. Without the remaining-amount line, paidInFull also
        // stays false.
        paidInFull = false;
      }

    }
    // ends if(addRemainingAmountDueLine)
  }

  /**
   * returns the compiled jasper object
   * @return
   * @throws JRException
   */
  public static JasperReport getReport() throws JRException {
    // In development mode the template is reloaded on every call; otherwise it is loaded once and
    // cached.
    if(jasperReport == null || Application.isDevelopmentMode()) {
      jasperReport = (JasperReport) JRLoader.loadObject(ReceiptPaymentsSubReport.class
          .getResourceAsStream("/si/quasara/blagajna/sale/report/A4ReceiptPaymentsSubReport.jasper"));
    }
    // Runs on every call, cached or not, using the static language.
    I18n.getI18nBundle(language).i18n(jasperReport);
    return jasperReport;
  }

  public MyDataSource getDataSource() {
    return new MyDataSource(list);
  }
  
  public Map getParameters() {
    return parameters;
  }
  
  public boolean isPaidInFull() {
    return paidInFull;
  }

  private static class MyDataSource extends RewindableIteratorDataSource<Row> {
    /**
     * constructor for a list
     * @param list
     */
    public MyDataSource(List<Row> list) {
      super.setCollection(list);
    }

    public Object getFieldValue(JRField jrField) throws JRException {
      Row row = getCurrentElement();
      if ("methodName".equals(jrField.getName())) {
        // Negative rows are returned money; they print as "Return:" and, in methodAmount, as the
        // absolute value.
        if (row.money.isNegative()) {
          return I18n.getI18nBundle(language).i18n("ReceiptPaymentsSubReport.Return", "Return:");
        } else {
          return row.paymentMethod.getName(language) + ":";
        }

      } else if ("methodAmount".equals(jrField.getName())) {
        return I18n.i18n(row.money.abs());

      } else {
        return null;
      }
    }
  }

  private static class Row {
    private PaymentMethod paymentMethod;
    private Money money;

    /**
     * @param paymentMethod
     * @param money
     */
    public Row(PaymentMethod paymentMethod, Money money) {
      this.paymentMethod = paymentMethod;
      this.money = money;
    }
  }

}
