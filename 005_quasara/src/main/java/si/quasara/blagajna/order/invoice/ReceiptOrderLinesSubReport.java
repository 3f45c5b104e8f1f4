/*
 * Builds what JasperReports needs to render the line-item subreport of an invoice: a compiled
 * template loaded once and shared by all instances, a map of localized labels and totals, and a
 * data source over the order lines marked visible on the receipt. A caller creates one instance
 * around an invoice and pairs the static getReport with that instance's getParameters and
 * getDataSource. While filling, the engine calls next before each row's getFieldValue calls, and
 * getFieldValue reads the line stored by the latest next.
 */
package si.quasara.blagajna.order.invoice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRLoader;

import org.hibernate.Session;

import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.CurrencyConverter;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.I18n;

/**
 * This subreport shows the list of lines of an invoice.
 *
 */
public class ReceiptOrderLinesSubReport {
  /**
   * Invoice whose order supplies the totals and whose lines feed the data source; set only by the
   * constructor.
   */
  private Invoice invoice;
  /**
   * Compiled template cached for the whole class, so every instance shares the object loaded by
   * the first getReport call.
   */
  private static JasperReport jasperReport;

  /**
   * constructor 
   * @param invoice
   */
  public ReceiptOrderLinesSubReport(Invoice invoice) {
    this.invoice = invoice;
  }

  /**
   * builds and returns the compiled jasper report object
   * @return
   * @throws JRException
   */
  public static JasperReport getReport() throws JRException {
    // The resource is read only while the cache is empty; later calls return the same cached
    // object.
    if (jasperReport == null) {
      jasperReport = (JasperReport)JRLoader.loadObject(ReceiptOrderLinesSubReport.class.getResourceAsStream("/si/quasara/blagajna/sale/report/A4ReceiptOrderLinesSubReport.jasper"));
    }
    return jasperReport;
  }

  /**
   * returns the parameters needed by the report.
   * @return
   */
  public Map<String, Object> getParameters() {
    Order order = invoice.getOrder();
    Money eurTotal = null;

    Session session = HibernateUtils.createSession();
    try {
      // Converts the payable total (after line and order discounts) to EUR. The try/finally closes
      // the session opened just above even when the conversion throws.
      eurTotal = CurrencyConverter.exchange(order.getGrossTotalWithBothDiscounts(), Currency.EUR);
    } finally {
      session.close();
    }

    // Counts as a discount only when one is set and its percentage is strictly above zero. For
    // example, a 0% discount gives false, so the blank branch below is used.
    boolean orderHasDiscount = order.getDiscount() != null && order.getDiscount().getPercentage().compareTo(new BigDecimal(0)) > 0;

    Map<String, Object> parameters = new HashMap<String, Object>();
    parameters.put("ProductAndQuantityLabel", I18n.i18n("ReceiptOrderLinesSubReportProductAndQuantityLabelArtikelKolCena", "Artikel/Kol. x Cena"));
    parameters.put("AmountLabel",             I18n.i18n("ReceiptOrderLinesSubReportProductAndQuantityLabelZnesek", "Znesek"));
    parameters.put("paymentDueLabel",         I18n.i18n("ReceiptOrderLinesSubReportZaPlacilo", "Za plačilo"));
    // The same total that was converted to EUR above, formatted in the order's own currency.
    parameters.put("paymentDue",              order.getGrossTotalWithBothDiscounts().toLocalizedString());
    parameters.put("ExchangeRateLabel",       "1 EUR = 239,64 SIT");
    parameters.put("eurTotal",                eurTotal.toLocalizedString());

    parameters.put("A4NameLabel",            I18n.i18n("ReceiptOrderLinesSubReportNaziv", "Naziv"));
    parameters.put("A4QuantityLabel",        I18n.i18n("ReceiptOrderLinesSubReportKolicina", "Količina"));
    parameters.put("A4MetricLabel",          "Enota");
    parameters.put("A4PricePerUnitLabel",    I18n.i18n("ReceiptOrderLinesSubReportPrice", "Cena"));
    parameters.put("A4DiscountLabel",        "Rabat");
    parameters.put("A4TaxNameLabel",         I18n.i18n("ReceiptOrderLinesSubReportVAT", "DDV"));
    parameters.put("A4paymentDueLabel",      I18n.i18n("ReceiptOrderLinesSubReportTotalToPay", "SKUPAJ ZA PLAČILO"));
    parameters.put("A4EurTotal",             I18n.i18n("ReceiptOrderLinesSubReportTotalToPay", "SKUPAJ ZA PLAČILO"));

    // With an order discount the report shows the total before that discount, a label carrying the
    // percentage and the discount amount. With the default text and a percentage of 10, the label
    // reads "Popust (-10%):". Without a discount all four keys are still set, to empty strings, so
    // the template always gets a value for each of them.
    if (orderHasDiscount) {
      parameters.put("totalLabel",              I18n.i18n("ReceiptOrderLinesSubReportTotal", "Skupaj:"));
      parameters.put("grandTotal",              order.getGrossTotalWithOnlyOrderLineDiscount().toLocalizedString());
      parameters.put("additionalDiscount",      I18n.i18n("ReceiptOrderLinesSubReportDiscount", "Popust (-") + order.getDiscount().getPercentage().toString() + "%):");
      parameters.put("additionalDiscountValue", order.getDiscountValue(false).toLocalizedString());
    } else {
      parameters.put("totalLabel", "");
      parameters.put("grandTotal", "");
      parameters.put("additionalDiscount", "");
      parameters.put("additionalDiscountValue", "");
    }
    return parameters;
  }

  /**
   * returns the datasource holding the invoice's order lines that are visible on the receipt.
   * @return
   */
  public JRDataSource getDataSource() {
    // Each call builds a new one-pass data source with its own iterator, so a second fill needs a
    // second call.
    return new MyDataSource(invoice);
  }

  /**
   * Forward-only data source over the visible order lines; orderLine holds the row most recently
   * returned by next.
   */
  public static class MyDataSource implements JRDataSource {
    private Iterator<OrderLine> iterator;
    private OrderLine orderLine;

    /**
     * constructor
     * @param invoice
     */
    public MyDataSource(Invoice invoice) {
      // The lines are filtered once, into a separate list, when the data source is built.
      List<OrderLine> orderLines = new ArrayList<OrderLine>();
      for (OrderLine line : invoice.getOrderLines()) {
        if (line.isVisibleOnReceipt()) {
          orderLines.add(line);
        }
      }
      iterator = orderLines.iterator();
    }

    @Override
    public boolean next() throws JRException {
      // Returning false ends the subreport. If no line is visible, the first call already returns
      // false and no rows print.
      if (!iterator.hasNext()) return false;
      orderLine = iterator.next();
      return true;
    }

    /**
     * supplies the template with data
     * @param jrField
     * @return
     * @throws JRException
     */
    @Override
    public Object getFieldValue(JRField jrField) throws JRException {
      // Field names must match those in the template, and any unknown name yields null. Quantities
      // and amounts are returned as localized strings rather than numbers.
      if ("productName".equals(jrField.getName())) {
        return orderLine.getProductName();
      } else if ("quantity".equals(jrField.getName())) {
        return si.quasara.blagajna.common.I18n.i18n(orderLine.getQuantity().getAmount());
      } else if ("pricePerUnit".equals(jrField.getName())) {
        return si.quasara.blagajna.common.I18n.i18n(orderLine.getGrossUnitPrice().getAmount());
      } else if ("totalPrice".equals(jrField.getName())) {
        return si.quasara.blagajna.common.I18n.i18n(orderLine.getGrossTotalWithOnlyOrderLineDiscount().getAmount());
      } else if ("discountPercent".equals(jrField.getName())) {
        // Returns null when the line has no discount, so the discount cell can stay blank.
        return orderLine.getDiscount() == null ? null : orderLine.getDiscount().getPercentage().toString();
      } else if ("taxType".equals(jrField.getName())) {
        return orderLine.getTaxOnLine().getTaxType().getName();
      } else if ("metric".equals(jrField.getName())) {
        return orderLine.getQuantity().getMetric().getCode();
      } else {
        return null;
      }
    }
  }
}
