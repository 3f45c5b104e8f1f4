/*
 * Builds a small text-only print confirming a MyWorld card payment for an invoice. The constructor
 * writes every line once: a centred "MyWorld" heading, then the invoice number, date, amount paid
 * and the order's card number. Each line is localized through I18n with an English fallback and
 * followed by a blank line. Three extra blank lines close the print.
 */
package si.quasara.blagajna.order.invoice;

import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JasperPrint;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.report.MgPosFastReportBuilder;
import si.quasara.blagajna.sale.report.GraphicalPrint;
import si.quasara.common.i18n.DateFormatKey;

public class MyWorldConfirmationGraphicalPrint implements GraphicalPrint {

    /**
     * Created in the constructor around the parameters map, which it shares with the print for its
     * whole life.
     */
    private final MgPosFastReportBuilder drb;

    private Map<String, Object> parameters = new HashMap<>();

    public MyWorldConfirmationGraphicalPrint(Invoice invoice) {
        drb = new MgPosFastReportBuilder(parameters);
        drb.printMultilineCenter("MyWorld");
        drb.newLine();
        drb.println(I18n.i18n("MyWorldConfirmationDraftPrint.InvoiceNumber", "Invoice number: {0}", invoice.getNumber().getFullNumber()));
        drb.newLine();
        drb.println(I18n.i18n("MyWorldConfirmationDraftPrint.InvoiceDate", "Invoice date: {0}",
                I18n.i18n(invoice.getTimestamp(), DateFormatKey.SHORT_DATETIME_ZEROPAD)));
        drb.newLine();
        drb.println(I18n.i18n("MyWorldConfirmationDraftPrint.InvoiceAmount", "Amount: {0}", I18n.i18n(invoice.getAmountPaid())));
        drb.newLine();
        drb.println(I18n.i18n("MyWorldConfirmationDraftPrint.CardNumber", "Card number: {0}",
                invoice.getOrder().getMyWorldCardData().getCardNumber()));
        drb.newLine();
        drb.newLine();
        drb.newLine();
    }
    
    @Override
    public JasperPrint getJasperPrint() {
        return drb.getJasperPrint();
    }

}
