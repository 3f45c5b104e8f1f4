/*
 * Builds the JasperReports parameter map and line data source for an A4 advance-payment document
 * on top of SalesDocumentReport. The constructor caches the AdvancePaymentDocument from the
 * printable document. setupParametersByOrderEventType then fills the parameters from it: title,
 * date, comment text, an optional VAT sub-report, a payment sub-report, the amount paid, order
 * lines and, for fiscalised documents, tax reference labels and a PNG QR code stream. Totals come
 * from the advance document's own order lines. getTaxLines spreads the sum of accepted payments
 * over the superclass tax lines, and the reverse-charge note is built from those redistributed
 * lines.
 */
package si.quasara.blagajna.order.invoice;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import net.sf.jasperreports.engine.JRException;

import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.order.data.AcceptedPayment;
import si.quasara.blagajna.order.data.AdvancePaymentDocument;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.SalesOrderTurnoverType;
import si.quasara.blagajna.order.data.TaxLine;
import si.quasara.blagajna.order.printabledocument.PrintableAdvancePayment;
import si.quasara.blagajna.product.dao.TaxTypeDAO;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.PriceUtils;
import si.quasara.common.util.StringUtils;
import si.quasara.fiscalisation.QrCodeGeneratorFactory;
import si.quasara.fiscalisation.slo.TaxReferenceLinesFormatter;

public class A4AdvancePaymentDocument extends SalesDocumentReport<PrintableAdvancePayment> {

    /**
     * Set once in the constructor; every amount, timestamp, payment list and line list below is
     * read from this object.
     */
    private AdvancePaymentDocument advancePaymentDocument;

    public A4AdvancePaymentDocument(PrintableAdvancePayment document, boolean pricesVisible) {
        super(document, pricesVisible);
        advancePaymentDocument = document.getAdvancePaymentDocument();
    }

    @Override
    public String getReverseChargeVatComment(Date vatTimestamp) {
        // Returns null unless the issuer is VAT-liable and the turnover type is one of the two
        // reverse-charge kinds. Otherwise it returns the legal text followed by one line per tax
        // line.
        if (isDocumentIssuerVatLiable() && isReverseChargeVat()) {
            StringBuilder sb = new StringBuilder();
            sb.append("DDV ni obračunan, obrnjena davčna obveznost po 76.a členu ZDDV-1!\n\nPodatki o davčni osnovi in znesku DDV, ki ga po 76.a členu ZDDV-1 kot obveznost izkaže naročnik storitve in ni vključen v znesek obračunanega DDV:");
            for (TaxLine taxLine : getTaxLines(vatTimestamp)) {
                // The rate ignores the tax line's own type: low-rate reverse charge prints with
                // 9.5 and the other reverse-charge type with 22.
                BigDecimal percentage = order.getTurnoverType() == SalesOrderTurnoverType.REVERSE_CHARGE_VAT_LOW_TAX_RATE ? new BigDecimal("9.5") : new BigDecimal("22");
                TaxType taxType = TaxTypeDAO.getInstance(getSession()).findByPercentage(percentage);
                // Only the net total of the redistributed line is kept and converted to gross at
                // the chosen rate, so the printed base and VAT both follow that rate.
                TaxLine newTaxLine = new TaxLine(taxType, PriceUtils.convertToGross(taxLine.getNetTotal(), taxType));
                sb.append("\n" + i18nBundle.i18n(newTaxLine.getPercentage()) + "%: osnova: " + i18nBundle.i18n(newTaxLine.getNetTotal().round()) + "; DDV: " + i18nBundle.i18n(newTaxLine.getTaxTotal()));
            }
            return sb.toString();
        }
        return null;
    }

    @Override
    protected Money getTotalWithoutOrderDiscount() {
        // Sums the advance document's lines, not the order's. The variant below passes true and
        // serves as both the document gross total and the amount due.
        return OrderLine.calculateGrossTotal(getOrderLines());
    }

    @Override
    protected Money getTotalWithDiscount() {
        return OrderLine.calculateGrossTotal(getOrderLines(), true);
    }

    @Override
    protected Money getDocumentGrossTotal(DocumentPrintLine line) {
        return getTotalWithDiscount();
    }

    @Override
    protected Money getDocumentNetTotal(DocumentPrintLine line) {
        return advancePaymentDocument.getNetTotal();
    }

    @Override
    protected Money getAmountDue() {
        return getTotalWithDiscount();
    }

    @Override
    protected List<OrderLine> getOrderLines() {
        return advancePaymentDocument.getOrderLines();
    }

    @Override
    protected void setupParametersByOrderEventType() throws JRException {
        // The superclass runs first, so any key put below overwrites a value it set.
        super.setupParametersByOrderEventType();
        parameters.put("reverseVat", isReverseChargeVat());
        parameters.put("receiptNumberLabel", advancePaymentDocument.getDocumentTitle() + ":");

        parameters.put("advancePaymentText", getComment());
        parameters.put("showOrderLines", printableDocument.isShowOrderLines());

        parameters.put("dateCreatedLabel", i18n("ReceiptMasterReport.DateCreatedLabel", "Date:"));

        // With Slovenian fiscalisation the date includes seconds; otherwise only the short date is
        // printed.
        parameters.put("dateCreated", i18nBundle.i18n(advancePaymentDocument.getDocumentTimestamp(), GlobalSettings.getInstance().isSlovenianFiscalisation() ? DateFormatKey.SHORT_DATETIMESECONDS : DateFormatKey.SHORT_DATE));

        if (isDocumentIssuerVatLiable()) {
            addVatLiableData();
        }

        addPaymentData();
        parameters.put("AdvancePaymentAmount", i18nBundle.i18n(printableDocument.getMoneyPaid(), true));

        parameters.put("isAdvancePaymentDocument", Boolean.TRUE);

        if (printableDocument.isShowOrderLines()) {
            // When lines are hidden, an empty source is still assigned, so the report always gets
            // a data source.
            myDataSource = new SalesDocumentReport.LinesDataSource(getDocumentPrintLines(printableDocument.getOrderLines()));
        }
        else {
            myDataSource = new SalesDocumentReport.LinesDataSource(new ArrayList<>());
        }

        // Tax reference text and QR code are added only for fiscal documents that have already
        // been fiscalised.
        if (advancePaymentDocument.isFiscalDocument() && advancePaymentDocument.isFiscalised()) {
            parameters.put("taxReference", TaxReferenceLinesFormatter.getEorLabel(advancePaymentDocument.getTaxReference()) + "\n" + TaxReferenceLinesFormatter.getZoiLabel(advancePaymentDocument.getProtectedTaxReference()));

            try {
                // The QR image is encoded as PNG into memory and handed to the report as an
                // InputStream. A write failure is rethrown unchecked and aborts the parameter
                // setup.
                BufferedImage qrCode = QrCodeGeneratorFactory.getInstance().generate(advancePaymentDocument).getImage(70);
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                ImageIO.write(qrCode, "png", os);

                InputStream is = new ByteArrayInputStream(os.toByteArray());
                parameters.put("taxReferenceQrCodeImage", is);
            }
            catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    protected String getComment() {
        List<String> texts = new ArrayList<>();
        // Empty strings are turned into null before joining, so an empty note or description is
        // treated like a missing one.
        texts.add(StringUtils.nullIfEmpty(getReverseChargeVatComment(advancePaymentDocument.getDocumentTimestamp())));
        texts.add(StringUtils.nullIfEmpty(advancePaymentDocument.getDescription()));
        return StringUtils.build(texts, "\n");
    }

    private void addPaymentData() throws JRException {
        // Copied so that indexing the last element works on a stable list.
        List<AcceptedPayment> payments = new ArrayList<>(advancePaymentDocument.getAcceptedPayments());
        // With no accepted payments, the label is dated by the document timestamp and no payment
        // sub-report is added. Otherwise the date of the last payment in list order is used.
        if (payments.isEmpty()) {
            parameters.put("AdvancePaymentLabel", i18nBundle.i18n("ReceiptMasterReport.AdvancePaymentLabel", "Advance payment on {0}:",
                    i18nBundle.i18n(printableDocument.getAdvancePaymentDocument().getDocumentTimestamp(), DateFormatKey.SHORT_DATE)));
        }
        else {
            ReceiptPaymentsSubReport receiptPaymentsSubReport = new ReceiptPaymentsSubReport(payments, false, order.getLanguage());
            parameters.put("PaymentsDataSource", receiptPaymentsSubReport.getDataSource());
            parameters.put("PaymentsParameters", receiptPaymentsSubReport.getParameters());
            parameters.put("ReceiptPaymentsSubReport", ReceiptPaymentsSubReport.getReport());
            parameters.put("AdvancePaymentLabel", i18nBundle.i18n("ReceiptMasterReport.AdvancePaymentLabel", "Advance payment on {0}:",
                    i18nBundle.i18n(payments.get(payments.size() - 1).getTimestamp(), DateFormatKey.SHORT_DATE)));
        }
    }

    @Override
    protected boolean isReverseChargeVat() {
        return order.getTurnoverType() == SalesOrderTurnoverType.REVERSE_CHARGE_VAT
                || order.getTurnoverType() == SalesOrderTurnoverType.REVERSE_CHARGE_VAT_LOW_TAX_RATE;
    }

    @Override
    @NotNull
    protected List<TaxLine> getTaxLines(Date vatTimestamp) {
        // Worked case: paid total 100.00, order gross 200.00, lines with net 80.00 and 100.00. The
        // first line's factor is 0.40, giving 40.00. The last line gets 100.00 − 40.00 = 60.00,
        // and each amount is converted to gross with the line's type. A single tax line receives
        // the whole paid total.
        List<TaxLine> taxLines = super.getTaxLines(vatTimestamp);
        Money paidTotal = getPaidTotal();

        Iterator<TaxLine> iterator = taxLines.iterator();
        Money intermediateSum = Money.ZERO;
        while (iterator.hasNext()) {
            TaxLine taxLine = iterator.next();
            if (iterator.hasNext()) {
                // Each tax line except the last gets its amount from the paid total times this
                // ratio of line net to order total. An order whose gross total is zero makes
                // the division throw ArithmeticException.
                BigDecimal factor = taxLine.getNetTotal().getAmount().divide(order.getGrossTotal().getAmount(), 4);
                // The 4 in divide above is the ROUND_HALF_UP mode constant, not a scale, so the
                // factor keeps the scale of the line's net amount.
                Money paidByTaxType = paidTotal.multiply(factor).round();
                taxLine.setGrossTotal(PriceUtils.convertToGross(paidByTaxType, taxLine.getType()));
                intermediateSum = intermediateSum.add(paidByTaxType);
            }
            else {
                // the last line takes the remainder so the sum matches the paid total
                taxLine.setGrossTotal(PriceUtils.convertToGross(paidTotal.subtract(intermediateSum), taxLine.getType()));
            }
        }
        return taxLines;
    }

    private Money getPaidTotal() {
        // Sums every accepted payment in order currency. With no payments it is zero, so the last
        // tax line gets zero and earlier lines get zero times their factor.
        Money paid = Money.ZERO;
        for (AcceptedPayment payment : advancePaymentDocument.getAcceptedPayments()) {
            paid = paid.add(payment.getMoneyPaidInOrderCurrency());
        }
        return paid;
    }

    private void addVatLiableData() throws JRException {
        // izracun DDV po stopnjah
        ReceiptTaxSubReport advancePaymentReceiptTaxSubReport = new ReceiptTaxSubReport(printableDocument.getTaxLines(), order.getDiscountLines(), order.getOrderLines(), order.getLanguage(), order.isGroupOrder(), false);
        parameters.put("AdvancePaymentTaxDataSource", advancePaymentReceiptTaxSubReport.getDataSource());

        Map<String, Object> advancePaymentTaxParameters = advancePaymentReceiptTaxSubReport.getParameters(false, true);
        parameters.put("AdvancePaymentTaxSubReport", ReceiptTaxSubReport.getReport());
        // Set after getParameters so it overrides whatever that call put for this key.
        advancePaymentTaxParameters.put("showTotalWithoutVat", false);
        parameters.put("AdvancePaymentTaxParameters", advancePaymentTaxParameters);

        // The labels go into the inherited taxSubReportParameters map, which is then published
        // under TaxParameters next to the advance-payment tax parameters.
        taxSubReportParameters.put("TotalWithoutDiscountLabel", i18n("ReceiptMasterReport.TotalWithoutDiscountLabel", "Total without discount:"));
        taxSubReportParameters.put("TotalWithoutVATLabel", i18n("ReceiptMasterReport.TotalWithoutVatLabel2", "Total without VAT:"));
        taxSubReportParameters.put("NetAmountWithDiscountLabel", i18n("ReceiptMasterReport.NetAmountWithDiscountLabel", "Total with discount:"));
        parameters.put("TaxParameters", taxSubReportParameters);
    }

    @Override
    protected boolean showDiscountFully() {
        return false;
    }
}
