/*
 * Supplies the three inputs the JasperReports tax subreport needs. These are the compiled
 * template, a data source with one row per tax line, and a parameter map of labels, net totals and
 * discount details. The template is loaded once and cached in a static field. The i18n bundle is
 * also static and is replaced by every constructor, so getReport and getParameters use the
 * language of the most recently constructed instance. An instance must therefore exist before
 * getReport is first called.
 */
package si.quasara.blagajna.order.invoice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRRewindableDataSource;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRLoader;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.I18nBundle;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.DiscountLine;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.TaxLine;
import si.quasara.common.data.Language;
import si.quasara.common.util.StringUtils;

public class ReceiptTaxSubReport {
  /**
   * Shared by all instances and loaded on first use; it is never reloaded.
   */
  private static JasperReport jasperReport;
  private Collection<TaxLine> taxLines;
  private List<DiscountLine> discountLines;
  private Collection<OrderLine> orderLines;
  private static I18nBundle i18nBundle;
  private boolean isGroupOrder;
  private boolean reverseChargeVat;

  public ReceiptTaxSubReport(Collection<TaxLine> taxLines, Language l, boolean isGroupOrder) {
    // Passes null discount and order lines, so the discount breakdown in getParameters has nothing
    // to show.
    this(taxLines, null, null, l, isGroupOrder, false);
  }

  public ReceiptTaxSubReport(Collection<TaxLine> taxLines, List<DiscountLine> discountLines, Collection<OrderLine> orderLines,
                             Language l, boolean isGroupOrder) {
    this(taxLines, discountLines, orderLines, l, isGroupOrder, false);
  }

  public ReceiptTaxSubReport(Collection<TaxLine> taxLines, List<DiscountLine> discountLines, Collection<OrderLine> orderLines,
                             Language l, boolean isGroupOrder, boolean isReverseChargeVat) {
    this.taxLines = taxLines;
    this.orderLines = orderLines;
    this.discountLines = discountLines;
    this.isGroupOrder = isGroupOrder;
    this.reverseChargeVat = isReverseChargeVat;
    i18nBundle = I18n.getI18nBundle(l);
  }

  public static JasperReport getReport() throws JRException {
    if (jasperReport == null) {
      jasperReport = (JasperReport) JRLoader.loadObject(//
          ReceiptTaxSubReport.class.getResourceAsStream("/si/quasara/blagajna/sale/report/A4ReceiptTaxSubReport.jasper"));
    }
    // Translation is applied on every call, using whichever language the last constructor set.
    i18nBundle.i18n(jasperReport);
    return jasperReport;
  }

  public JRRewindableDataSource getDataSource() {
    return new MyDataSource(taxLines);
  }

  public Map<String, Object> getParameters(boolean showDiscount) {
    return getParameters(showDiscount, false);
  }

  public Map<String, Object> getParameters(boolean showDiscount, boolean showDiscountedNetTotal) {
    Map<String, Object> parameters = new HashMap<String, Object>();
    parameters.put("showTotalWithoutVat", true);
    parameters.put("taxNameLabel", i18nBundle.i18n("ReceiptTaxSubReport.TaxNameLabel", "VAT"));
    parameters.put("netTotalLabel", i18nBundle.i18n("ReceiptTaxSubReport.NetTotalLabel", "Base"));
    parameters.put("grossTotalLabel", i18nBundle.i18n("ReceiptTaxSubReport.GrossTotalLabel", "Amount"));
    parameters.put("taxAmountLabel", i18nBundle.i18n("ReceiptTaxSubReport.TaxAmountLabel", "Accounted VAT"));
    parameters.put("fromBaseLabel", i18nBundle.i18n("ReceiptTaxSubReport.FromBaseLabel", "from base"));
    // The template parameter is always false here; the reverseChargeVat field only switches the
    // text of the TotalWithoutVAT label below.
    parameters.put("reverseChargeVat", false);
    parameters.put("reverseChargeVatLabel", i18nBundle.i18n("A4ReceiptTaxSubReport.ReverseChargeVatAmountLabel", "VAT amount:"));
    parameters.put("TotalWithoutDiscountLabel",
        i18nBundle.i18n("A4ReceiptTaxSubReport.TotalWithoutDiscountLabel", "Total Without Discount:"));
    parameters.put("TotalWithoutVATLabel",
        reverseChargeVat ? i18nBundle.i18n("A4ReceiptTaxSubReport.ReverseChargeVatLabel", "Reverse charge VAT:") :
            i18nBundle.i18n("A4ReceiptTaxSubReport.TotalWithoutVATLabel", "Total Without VAT:"));
    parameters.put("NetAmountWithDiscountLabel",
        i18nBundle.i18n("A4ReceiptTaxSubReport.NetAmountWithDiscountLabel", "Net Amount With Discount:"));

    // Both totals are taken over the same order lines, once with line discounts applied and once
    // without; the gap between them is the discount amount.
    Money netTotalWithDiscount = OrderLine.calculateNetTotal(this.orderLines, true);
    Money netTotalWithoutDiscount = OrderLine.calculateNetTotal(this.orderLines, false);
    // Group orders, or callers that set showDiscountedNetTotal, show the discounted net total in
    // A4NetGross; everyone else sees the total before discount. A null total prints as an empty
    // string.
    if (isGroupOrder || showDiscountedNetTotal) {
      parameters.put("A4NetGross", netTotalWithDiscount == null ? "" : I18n.i18n(netTotalWithDiscount, true));
    } else {
      parameters.put("A4NetGross", netTotalWithoutDiscount == null ? "" : I18n.i18n(netTotalWithoutDiscount, true));
    }
    parameters.put("netAmountWithDiscount", netTotalWithDiscount == null ? "" : I18n.i18n(netTotalWithDiscount, true));

    // The discount breakdown appears only when order lines exist, the caller asks for it and the
    // order is not a group order; every other path reports hasDiscount false.
    if (orderLines != null && showDiscount && !isGroupOrder) {
      // With explicit discount lines, ReceiptUtils splits the gap between the two totals into one
      // labelled amount per discount, and the lists are joined with newlines into two aligned text
      // columns.
      if (!discountLines.isEmpty()) {
        parameters.put("hasDiscount", true);

        List<String> discountDescriptions = new ArrayList<String>();
        List<String> formattedDiscountValues = new ArrayList<String>();

        ReceiptUtils.fillDiscountLines(discountLines, netTotalWithoutDiscount, netTotalWithDiscount, //
            discountDescriptions, formattedDiscountValues, i18nBundle);

        parameters.put("additionalDiscount", StringUtils.build(discountDescriptions, "\n"));
        parameters.put("additionalDiscountValue", StringUtils.build(formattedDiscountValues, "\n"));
      } else {
        // Without discount lines the totals can still differ. For example, 120 without discount
        // and 100 with gives a netTotalWithoutDiscount of 120 and a discountTotal of 20, while
        // hasDiscount stays false.
        if (netTotalWithDiscount.compareTo(netTotalWithoutDiscount) != 0) {
          parameters.put("netTotalWithoutDiscount", I18n.i18n(netTotalWithoutDiscount, true));
          parameters.put("discountTotal", I18n.i18n(netTotalWithoutDiscount.subtract(netTotalWithDiscount), true));
        }
        parameters.put("hasDiscount", false);
      }
    } else {
      parameters.put("hasDiscount", false);
    }
    return parameters;
  }

  public static class MyDataSource extends RewindableIteratorDataSource<TaxLine> {
    public MyDataSource(Collection<TaxLine> taxLines) {
      super(taxLines);
    }

    @Override
    public Object getFieldValue(JRField field) throws JRException {
      // Set by next(), so each field is read from the tax line of the current row.
      TaxLine taxLine = this.getCurrentElement();
      if ("taxName".equals(field.getName())) {
        return taxLine.getTaxName();
      }
      if ("netTotal".equals(field.getName())) {
        return I18n.i18n(taxLine.getNetTotal(), true);
      }
      if ("grossTotal".equals(field.getName())) {
        return I18n.i18n(taxLine.getGrossTotal(), true);
      }
      if ("taxAmount".equals(field.getName())) {
        // Only the tax amount is rounded before formatting; the net and gross totals are formatted
        // as stored.
        return I18n.i18n(taxLine.getTaxTotal().round(), true);
      }
      // Any field the template asks for that is not handled above reads as null.
      return null;
    }
  }

}
