/*
 * Fills the parameters and rows of an A4 advance payment report. After the base setup it sets the
 * document title, a comment text, whether order lines show, and the document date. It adds tax
 * subreport data only when the issuer is VAT liable, and always adds payment data, the paid amount
 * and an advance-payment flag. Rows are the printable document's order lines when it asks to show
 * them, otherwise an empty list. The comment joins a reverse-charge VAT note with the document
 * description, reverse charge is decided by the order's turnover type, and discounts are not shown
 * fully.
 */
package si.quasara.blagajna.order.invoice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;

import si.quasara.blagajna.order.data.AcceptedPayment;
import si.quasara.blagajna.order.data.AdvancePaymentDocument;
import si.quasara.blagajna.order.data.SalesOrderTurnoverType;
import si.quasara.blagajna.order.printabledocument.PrintableAdvancePayment;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.StringUtils;

public class A4AdvancePaymentDocument extends SalesDocumentReport<PrintableAdvancePayment> {

        /**
         * Set in the constructor and read by the setup, getComment and addPaymentData for title,
         * timestamp, description and payments.
         */
        private AdvancePaymentDocument advancePaymentDocument;

        public A4AdvancePaymentDocument(PrintableAdvancePayment document, boolean pricesVisible) {
                super(document, pricesVisible);
                advancePaymentDocument =  document.getAdvancePaymentDocument();
        }

        @Override
        protected void setupParametersByOrderEventType() throws JRException {
                super.setupParametersByOrderEventType();

                parameters.put("receiptNumberLabel", advancePaymentDocument.getDocumentTitle() + ":");
                // The same text returned by getComment is also passed as the advance-payment text
                // parameter.
                parameters.put("advancePaymentText", getComment());
                parameters.put("showOrderLines", printableDocument.isShowOrderLines());

                parameters.put("dateCreatedLabel", i18n("ReceiptMasterReport.DateCreatedLabel", "Date:"));
                parameters.put("dateCreated", i18nBundle.i18n(advancePaymentDocument.getDocumentTimestamp(), DateFormatKey.SHORT_DATE));

                // Tax data depends on VAT liability, but payment data is added in every case.
                if (isDocumentIssuerVatLiable()) {
                        addVatLiableData();
                }
                addPaymentData();

                parameters.put("AdvancePaymentAmount", i18nBundle.i18n(printableDocument.getMoneyPaid(), true));
                parameters.put("isAdvancePaymentDocument", Boolean.TRUE);

                // When lines are hidden an empty list still gives the report a row source, just
                // with no rows.
                if (printableDocument.isShowOrderLines()) {
                        myDataSource = new LinesDataSource(getDocumentPrintLines(printableDocument.getOrderLines()));
                } else {
                        myDataSource = new LinesDataSource(new ArrayList<>());
                }
        }

        @Override
        protected String getComment() {
                // Each part becomes null when empty before being joined with newlines,
                // reverse-charge note first, then the description.
                List<String> texts = new ArrayList<>();
                texts.add(StringUtils.nullIfEmpty(getReverseChargeVatComment(advancePaymentDocument.getDocumentTimestamp())));
                texts.add(StringUtils.nullIfEmpty(advancePaymentDocument.getDescription()));
                return StringUtils.build(texts, "\n");
        }

        private void addPaymentData() throws JRException {
                // Copied into a list so the last payment can be read by index.
                List<AcceptedPayment> payments = new ArrayList<>(advancePaymentDocument.getAcceptedPayments());
                // With no payments no payments-subreport parameters are set, and the label is
                // dated by the document's timestamp.
                if (payments.isEmpty()) {
                        parameters.put("AdvancePaymentLabel", i18nBundle.i18n("ReceiptMasterReport.AdvancePaymentLabel", "Advance payment on {0}:",
                                        new Object[]{i18nBundle.i18n(printableDocument.getAdvancePaymentDocument().getDocumentTimestamp(), DateFormatKey.SHORT_DATE)}));
                } else {
                        ReceiptPaymentsSubReport receiptPaymentsSubReport = new ReceiptPaymentsSubReport(payments, false, order.getLanguage());
                        parameters.put("PaymentsDataSource", receiptPaymentsSubReport.getDataSource());
                        parameters.put("PaymentsParameters", receiptPaymentsSubReport.getParameters());
                        parameters.put("ReceiptPaymentsSubReport", ReceiptPaymentsSubReport.getReport());
                        // The label uses the last payment in the list, e.g. with three payments
                        // the one at index 2 dates it.
                        parameters.put("AdvancePaymentLabel", i18nBundle.i18n("ReceiptMasterReport.AdvancePaymentLabel", "Advance payment on {0}:",
                                        new Object[]{i18nBundle.i18n(payments.get(payments.size()-1).getTimestamp(), DateFormatKey.SHORT_DATE)}));
                }
        }

        @Override
        protected boolean isReverseChargeVat() {
                // Reverse charge holds only when the order's turnover type is reverse-charge VAT.
                return order.getTurnoverType() == SalesOrderTurnoverType.REVERSE_CHARGE_VAT;
        }

        private void addVatLiableData() throws JRException {
                // The advance-payment tax subreport is built from the printable document's tax
                // lines together with the order's discount and order lines.
                ReceiptTaxSubReport advancePaymentReceiptTaxSubReport =
                                new ReceiptTaxSubReport(printableDocument.getTaxLines(), order.getDiscountLines(), order.getOrderLines(), order.getLanguage(), order.isGroupOrder(), false);
                parameters.put("AdvancePaymentTaxDataSource", advancePaymentReceiptTaxSubReport.getDataSource());
                Map<String, Object> advancePaymentTaxParameters = advancePaymentReceiptTaxSubReport.getParameters(false, true);
                parameters.put("AdvancePaymentTaxSubReport", ReceiptTaxSubReport.getReport());
                // The map was obtained from the subreport above and is changed before being passed
                // on, so this override is what the report sees.
                advancePaymentTaxParameters.put("showTotalWithoutVat", false);
                parameters.put("AdvancePaymentTaxParameters", advancePaymentTaxParameters);
                // Besides the advance-payment tax data, this also relabels the inherited main tax
                // subreport parameters and passes them again as TaxParameters.
                taxSubReportParameters.put("TotalWithoutDiscountLabel", i18n("ReceiptMasterReport.TotalWithoutDiscountLabel", "Total without discount:"));
                taxSubReportParameters.put("TotalWithoutVATLabel", i18n("ReceiptMasterReport.TotalWithoutVatLabel2", "Total without VAT:"));
                taxSubReportParameters.put("NetAmountWithDiscountLabel", i18n("ReceiptMasterReport.NetAmountWithDiscountLabel", "Total with discount:"));
                parameters.put("TaxParameters", taxSubReportParameters);
        }

        @Override
        protected boolean showDiscountFully() {
                // Always returns false, so discounts on this report are never shown fully.
                return false;
        }

}
