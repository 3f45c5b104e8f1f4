/*
 * Prints a receipt report that lists only the order lines whose prices are wrong. It reuses the
 * purchase-document setup from the parent class and adds labels and a flag that makes the template
 * show the contract price. The default data source is then replaced with one that feeds the actual
 * and contract prices of each listed line.
 */
package si.quasara.blagajna.order.invoice;

import java.util.ArrayList;
import java.util.List;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.ReceiptDocument;

public class ReceiptPriceDifferencesReport extends PurchaseDocumentReport {
  public ReceiptPriceDifferencesReport(ReceiptDocument receipt) {
    super(receipt, false);
  }

  @Override
  protected void setDocumentParameters(ReceiptDocument receipt) {
    super.setDocumentParameters(receipt);
    // The label values are literal strings, not looked up in the i18n bundle, so they print the
    // same in every language.
    parameters.put("receiptNumberLabel", "Reklamacijski zapisnik");
    parameters.put("ContractPriceLabel", "Pogodbena cena");
    parameters.put("ActualPriceLabel", "Dejanska cena");
    parameters.put("showIncorrectContractPrice", Boolean.TRUE);

    // Only lines returned by getOrderLinesWithIncorrectPrices become rows, so a receipt without
    // price differences produces an empty detail section.
    List<DocumentPrintLine> printLines = new ArrayList<DocumentPrintLine>();
    for (OrderLine orderLine : receipt.getOrderLinesWithIncorrectPrices()) {
      printLines.add(new MyDocumentPrintLine(orderLine, receipt));
    }

    // This is assigned after the super call, so it is the data source left in place for the fill,
    // whatever the parent set before.
    myDataSource = new ReceiptMasterReport.MyDataSource(printLines) {
      @Override
      public Object getFieldValue(JRField field) throws JRException {
        if ("actualPrice".equals(field.getName())) {
          return i18nBundle.i18n(line.getNetUnitPrice(), false);
        }
        if ("contractPrice".equals(field.getName())) {
          // The cast holds because every print line given to this data source is built as a
          // MyDocumentPrintLine just above.
          MyDocumentPrintLine myLine = (MyDocumentPrintLine) line;
          return i18nBundle.i18n(myLine.getContractPrice(), false);
        }
        return super.getFieldValue(field);
      }
    };
  }

  private static class MyDocumentPrintLine extends DocumentPrintLine {
    private final OrderLine orderLine;
    private final ReceiptDocument document;

    public MyDocumentPrintLine(OrderLine line, ReceiptDocument document) {
      super(line);
      this.orderLine = line;
      this.document = document;
    }

    /**
     * The contract price is resolved against the supplier price list of the receipt's order and is
     * recomputed on each call.
     */
    public Money getContractPrice() {
      return orderLine.getContractPrice(document.getOrder().getSupplierPriceList());
    }
  }
}
