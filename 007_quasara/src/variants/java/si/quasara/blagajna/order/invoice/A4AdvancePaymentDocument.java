/*
 * Builds the parameters and line data source for an A4 advance payment report on top of
 * SalesDocumentReport. setupParametersByOrderEventType adds labels, the comment, tax data when the
 * issuer is VAT liable, payment data and the paid amount, then picks the order lines or an empty
 * list as the data source. getTaxLines rescales the inherited tax lines so that they split the sum
 * of the accepted payments rather than the whole order, in proportion to each line's share of the
 * order gross total. When the order's turnover type is reverse charge, a fixed notice with
 * per-rate bases is prepended to the document comment.
 */
package si.quasara.blagajna.order.invoice;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;

import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.AcceptedPayment;
import si.quasara.blagajna.order.data.AdvancePaymentDocument;
import si.quasara.blagajna.order.data.SalesOrderTurnoverType;
import si.quasara.blagajna.order.data.TaxLine;
import si.quasara.blagajna.order.printabledocument.PrintableAdvancePayment;
import si.quasara.blagajna.product.dao.TaxTypeDAO;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.PriceUtils;
import si.quasara.common.util.StringUtils;

public class A4AdvancePaymentDocument extends SalesDocumentReport<PrintableAdvancePayment> {
    private AdvancePaymentDocument advancePaymentDocument;

    public A4AdvancePaymentDocument(PrintableAdvancePayment document, boolean pricesVisible) {
        super(document, pricesVisible);
        advancePaymentDocument = document.getAdvancePaymentDocument();
    }

    @Override
    public String getReverseChargeVatComment(Date vatTimestamp) {
        // The notice is produced only when both conditions hold; otherwise null is returned, which
        // getComment turns into an absent part.
        if (isDocumentIssuerVatLiable() && isReverseChargeVat()) {
            StringBuilder sb = new StringBuilder();
            sb.append("DDV ni obračunan, obrnjena davčna obveznost po 76.a členu ZDDV-1!\n\n" +
                      "Podatki o davčni osnovi in znesku DDV, ki ga po 76.a členu ZDDV-1 kot obveznost izkaže naročnik storitve in ni vključen v znesek obračunanega DDV:");
            for (TaxLine taxLine : getTaxLines(vatTimestamp)) {
                // The rate depends only on the order's turnover type: 9.5 for the low-rate reverse
                // charge type, 22 for the other one. Each tax line is then re-expressed at that
                // rate.
                BigDecimal percentage =  order.getTurnoverType() == SalesOrderTurnoverType.REVERSE_CHARGE_VAT_LOW_TAX_RATE ? new BigDecimal("9.5") : new BigDecimal("22");
                TaxType taxType = TaxTypeDAO.getInstance(getSession()).findByPercentage(percentage);
                // The new line is built from the original line's net total, passed through
                // PriceUtils.convertToGross with the looked-up tax type, so base and tax in the
                // notice follow that rate rather than the line's own type.
                TaxLine newTaxLine = new TaxLine(taxType, PriceUtils.convertToGross(taxLine.getNetTotal(), taxType));
                sb.append("\n" + i18nBundle.i18n(newTaxLine.getPercentage()) + "%: osnova: " + i18nBundle.i18n(newTaxLine.getNetTotal().round()) + "; DDV: " + i18nBundle.i18n(newTaxLine.getTaxTotal()));
            }
            return sb.toString();
        } else {
            return null;
        }
    }

    @Override
    protected void setupParametersByOrderEventType() throws JRException {
        // The superclass parameters are set first, so any key put below with the same name
        // replaces the inherited value.
        super.setupParametersByOrderEventType();
        parameters.put("reverseVat", isReverseChargeVat());
        parameters.put("receiptNumberLabel", advancePaymentDocument.getDocumentTitle() + ":");
        parameters.put("advancePaymentText", getComment());
        parameters.put("showOrderLines", printableDocument.isShowOrderLines());

        parameters.put("dateCreatedLabel", i18n("ReceiptMasterReport.DateCreatedLabel", "Date:"));
        parameters.put("dateCreated", i18nBundle.i18n(advancePaymentDocument.getDocumentTimestamp(), DateFormatKey.SHORT_DATE));

        if (isDocumentIssuerVatLiable()) {
            // Tax sub-report parameters are only added for a VAT liable issuer, matching the
            // condition used for the reverse charge notice.
            addVatLiableData();
        }

        addPaymentData();
        parameters.put("AdvancePaymentAmount", i18nBundle.i18n(printableDocument.getMoneyPaid(), true));
        parameters.put("isAdvancePaymentDocument", Boolean.TRUE);

        // With order lines hidden, an empty source is still created so the report always has a
        // data source.
        if (printableDocument.isShowOrderLines()) {
            myDataSource = new LinesDataSource(getDocumentPrintLines(printableDocument.getOrderLines()));
        } else {
            myDataSource = new LinesDataSource(new ArrayList<DocumentPrintLine>());
        }
    }

    @Override
    protected String getComment() {
        List<String> texts = new ArrayList<String>();
        // Both parts go through nullIfEmpty before StringUtils.build joins them with a newline, so
        // an empty notice or description is passed on as null.
        texts.add(StringUtils.nullIfEmpty(getReverseChargeVatComment(advancePaymentDocument.getDocumentTimestamp())));
        texts.add(StringUtils.nullIfEmpty(advancePaymentDocument.getDescription()));
        return StringUtils.build(texts, "\n");
    }

    private void addPaymentData() throws JRException {
        // The accepted payments are copied into a list so the last one can be read by index for
        // the label date.
        List<AcceptedPayment> payments = new ArrayList<AcceptedPayment>(advancePaymentDocument.getAcceptedPayments());
        if (payments.isEmpty()) {
            // With no payments there is no payments sub-report, and the label falls back to the
            // document timestamp.
            parameters.put("AdvancePaymentLabel", i18nBundle.i18n("ReceiptMasterReport.AdvancePaymentLabel", "Advance payment on {0}:", new Object[]{i18nBundle.i18n(printableDocument.getAdvancePaymentDocument().getDocumentTimestamp(), DateFormatKey.SHORT_DATE)}));
        } else {
            ReceiptPaymentsSubReport receiptPaymentsSubReport = new ReceiptPaymentsSubReport(payments, false, order.getLanguage());
            parameters.put("PaymentsDataSource", receiptPaymentsSubReport.getDataSource());
            parameters.put("PaymentsParameters", receiptPaymentsSubReport.getParameters());
            parameters.put("ReceiptPaymentsSubReport", ReceiptPaymentsSubReport.getReport());
            // The label uses the timestamp of the last payment in the list, e.g. payments dated on
            // the 3rd and the 10th give the 10th.
            parameters.put("AdvancePaymentLabel", i18nBundle.i18n("ReceiptMasterReport.AdvancePaymentLabel", "Advance payment on {0}:", new Object[]{i18nBundle.i18n(payments.get(payments.size() - 1).getTimestamp(), DateFormatKey.SHORT_DATE)}));
        }
    }

    @Override
    protected boolean isReverseChargeVat() {
        return order.getTurnoverType() == SalesOrderTurnoverType.REVERSE_CHARGE_VAT || order.getTurnoverType() == SalesOrderTurnoverType.REVERSE_CHARGE_VAT_LOW_TAX_RATE;
    }

    @NotNull
    @Override
    protected List<TaxLine> getTaxLines(Date vatTimestamp) {
        // The inherited lines are changed in place, so the returned list carries the paid shares
        // instead of the order totals.
        List<TaxLine> taxLines = super.getTaxLines(vatTimestamp);
        Money paidTotal = getPaidTotal();

        Iterator<TaxLine> iterator = taxLines.iterator();
        Money intermediateSum = Money.ZERO;
        while (iterator.hasNext()) {
            TaxLine taxLine = iterator.next();
            if (iterator.hasNext()) {
                // share of this tax line in the order total
                BigDecimal orderGrossAmount = order.getGrossTotal().getAmount();
                // The quotient is computed with DECIMAL128 precision, so the share is not cut
                // to the scale of the line's gross amount: 33.33 / 100.00 gives 0.3333. A zero
                // order total gives a factor of zero, which leaves the whole paid amount to the
                // last line.
                BigDecimal factor = orderGrossAmount.signum() == 0 ? BigDecimal.ZERO
                        : taxLine.getGrossTotal().getAmount().divide(orderGrossAmount, MathContext.DECIMAL128);
                // Example: paid total 50.00 and factor 0.3333 give 16.665, rounded by Money.round
                // and then passed through convertToGross with this line's tax type.
                Money paidByTaxType = PriceUtils.convertToGross(paidTotal.multiply(factor).round(), taxLine.getType());
                taxLine.setGrossTotal(paidByTaxType);

                intermediateSum = intermediateSum.add(paidByTaxType);
            } else {
                // The last line takes the converted paid total minus the shares already assigned,
                // so rounding differences of the earlier lines end up here and the lines add up to
                // the paid amount. A single tax line receives the whole paid total.
                taxLine.setGrossTotal(PriceUtils.convertToGross(paidTotal, taxLine.getType()).subtract(intermediateSum));
            }
        }
        return taxLines;
    }

    /**
     * Sums each accepted payment in the order currency; no payments give zero, which makes every
     * tax line share zero.
     */
    private Money getPaidTotal() {
        Money paid = Money.ZERO;

        for (AcceptedPayment payment : advancePaymentDocument.getAcceptedPayments()) {
            paid = paid.add(payment.getMoneyPaidInOrderCurrency());
        }

        return paid;
    }

    private void addVatLiableData() throws JRException {
        ReceiptTaxSubReport advancePaymentReceiptTaxSubReport = new ReceiptTaxSubReport(printableDocument.getTaxLines(),
            order.getDiscountLines(), order.getOrderLines(), order.getLanguage(), order.isGroupOrder(), false);
        parameters.put("AdvancePaymentTaxDataSource", advancePaymentReceiptTaxSubReport.getDataSource());
        Map<String, Object> advancePaymentTaxParameters = advancePaymentReceiptTaxSubReport.getParameters(false, true);
        parameters.put("AdvancePaymentTaxSubReport", ReceiptTaxSubReport.getReport());
        // Set after getParameters so this value replaces whatever the sub-report returned for that
        // key.
        advancePaymentTaxParameters.put("showTotalWithoutVat", false);
        parameters.put("AdvancePaymentTaxParameters", advancePaymentTaxParameters);

        // These labels go into the inherited taxSubReportParameters map, which is then stored
        // under TaxParameters.
        taxSubReportParameters.put("TotalWithoutDiscountLabel", i18n("ReceiptMasterReport.TotalWithoutDiscountLabel", "Total without discount:"));
        taxSubReportParameters.put("TotalWithoutVATLabel", i18n("ReceiptMasterReport.TotalWithoutVatLabel2", "Total without VAT:"));
        taxSubReportParameters.put("NetAmountWithDiscountLabel",
            i18n("ReceiptMasterReport.NetAmountWithDiscountLabel", "Total with discount:"));

        parameters.put("TaxParameters", taxSubReportParameters);
    }

    @Override
    protected boolean showDiscountFully() {
        return false;
    }
}
