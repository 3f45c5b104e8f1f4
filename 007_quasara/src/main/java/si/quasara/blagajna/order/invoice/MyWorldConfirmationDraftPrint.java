/*
 * Prints a plain-text confirmation of a card payment on the given POS printer: a centered title,
 * then the invoice number, short zero-padded timestamp, amount paid and the order's card number,
 * framed by blank lines. Each label comes from an I18n key with an English fallback whose {0}
 * takes the value.
 */
package si.quasara.blagajna.order.invoice;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.printer.DraftPrint;
import si.quasara.common.i18n.DateFormatKey;

public class MyWorldConfirmationDraftPrint extends DraftPrint {

  /**
   * All output is produced in the constructor, after super sets up the printer.
   */
  public MyWorldConfirmationDraftPrint(String posPrinter, Invoice invoice) {
    super(posPrinter);
    printlnCenter("MyWorld");
    println();
    println(I18n.i18n("MyWorldConfirmationDraftPrint.InvoiceNumber", "Invoice number: {0}", new Object[] {invoice.getNumber().getFullNumber()}));
    println(I18n.i18n("MyWorldConfirmationDraftPrint.InvoiceDate", "Invoice date: {0}", new Object[] {I18n.i18n(invoice.getTimestamp(), DateFormatKey.SHORT_DATETIME_ZEROPAD)}));
    println(I18n.i18n("MyWorldConfirmationDraftPrint.InvoiceAmount", "Amount: {0}", new Object[] {I18n.i18n(invoice.getAmountPaid())}));
    println(I18n.i18n("MyWorldConfirmationDraftPrint.CardNumber", "Card number: {0}", new Object[] {invoice.getOrder().getMyWorldCardData().getCardNumber()}));
    println();
  }
}
