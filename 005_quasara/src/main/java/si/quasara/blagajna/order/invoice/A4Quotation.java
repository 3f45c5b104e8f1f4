/*
 * Builds report parameters for an A4 quotation on top of SalesDocumentReport. The setup adds a
 * reference with an "SI" prefix for Slovenian default parties, the quotation's own title, a
 * validity end date and the creation date. Lines, the amount due and the pre-discount total are
 * taken from the quotation's own lines, and the printed lines fall back to the order's lines when
 * the quotation has none.
 */
package si.quasara.blagajna.order.invoice;

import java.util.Date;
import java.util.List;

import net.sf.jasperreports.engine.JRException;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.Quotation;
import si.quasara.blagajna.order.printabledocument.PrintableQuotation;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.DateUtils;

public class A4Quotation extends SalesDocumentReport<PrintableQuotation> {
    
    private Quotation quotation;

    public A4Quotation(PrintableQuotation document, boolean pricesVisible) {
        super(document, pricesVisible);
        quotation = document.getQuotation();
    }
    
    @Override
    protected void setupParametersByOrderEventType() throws JRException {
        super.setupParametersByOrderEventType();
        String modulPrefix = Party.isDefaultPartyInSlovenia()? "SI": "";
        parameters.put("reference", modulPrefix + quotation.getReference());
        parameters.put("receiptNumberLabel", quotation.getDocumentTitle() + ":");
        // The validity end is the creation day, truncated to midnight, plus daysValid; a quotation
        // created on any day with 15 days valid expires 15 days later at that day's start.
        Date expirationDate = DateUtils.addDays(DateUtils.truncToDate(quotation.getDocumentTimestamp()), quotation.getDaysValid());
        parameters.put("quotationValidityDaysLabel", i18n("ReceiptMasterReport.QuotationValidityDaysLabel", "Quotation validity:"));    
        parameters.put("quotationValidityDays", i18nBundle.i18n(expirationDate, DateFormatKey.SHORT_DATE));
        parameters.put("dateCreated", i18nBundle.i18n(quotation.getDocumentTimestamp(), DateFormatKey.SHORT_DATE));
        List<OrderLine> orderLines = getOrderLines();
        // Falls back to the order's lines when the quotation has a null or empty line list.
        if (orderLines == null || orderLines.isEmpty()) {
        	orderLines = order.getOrderLines();
        }
        myDataSource = new LinesDataSource(getDocumentPrintLines(orderLines));
    }

    @Override
    protected String getComment() {
        return quotation.getDescription();
    }
    
    @Override
    protected Money getAmountDue() {
        // Computed from the quotation's own lines and discount, not from any order total.
        return OrderLine.calculateGrossTotal(quotation.getOrderLines(), quotation.getDiscount());
    }
    
    @Override
    protected String getPaymentDueLabel() {
        return i18n("ReceiptMasterReport.TotalPayment", "PAYMENT DUE");
    }
    
    @Override
    protected List<OrderLine> getOrderLines() {
        return quotation.getOrderLines();
    }
    
    @Override
    protected Money getTotalWithoutOrderDiscount() {
        // The same lines summed without the quotation discount give the total before the
        // order-level discount.
        return OrderLine.calculateGrossTotal(getOrderLines());
    };

}
