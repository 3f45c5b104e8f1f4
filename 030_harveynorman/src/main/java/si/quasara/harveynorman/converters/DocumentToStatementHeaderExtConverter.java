/*
 * Builds the SOAP header record for a Document: header fields are copied straight across, the date
 * is formatted as text, and each DocumentLine and DocumentPayment becomes a child record in its
 * own list. The customer id and document number are not set on the header, so both helper methods
 * stamp them, together with the dimension code, onto every line and payment. For example a
 * document with two lines and one payment yields two line records and one payment record, all
 * three carrying the same customer number and receipt number.
 */
package si.quasara.harveynorman.converters;

import java.text.SimpleDateFormat;

import si.quasara.harveynorman.dto.Document;
import si.quasara.harveynorman.dto.DocumentLine;
import si.quasara.harveynorman.dto.DocumentPayment;
import si.quasara.harveynorman.service.StatementHeaderExt;
import si.quasara.harveynorman.service.StatementLinesExternal;
import si.quasara.harveynorman.service.StatementLinesExternalList;
import si.quasara.harveynorman.service.StatementPaymentExternal;
import si.quasara.harveynorman.service.StatementPaymentExternalList;

/**
 * Converter Document dataclass => MS Dynamics Statistics Dokument
 */

public class DocumentToStatementHeaderExtConverter {

    /**
     * SimpleDateFormat keeps mutable state, so this shared static instance is only used inside a
     * synchronized block.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    public static StatementHeaderExt convert(Document document, String busCode) {
        StatementHeaderExt statementHeaderExt = new StatementHeaderExt();
        // The business group comes from the service configuration passed in, not from the Document
        // itself.
        statementHeaderExt.setGenBusPostingGroup(busCode);
        statementHeaderExt.setLocationCode(document.getLocation());
        statementHeaderExt.setDocumentNo(document.getNumber());
        synchronized (dateFormat) {
            // Only the calendar day is sent in year-month-day form; any time of day held in the
            // Date is dropped.
            statementHeaderExt.setPostingDate(dateFormat.format(document.getDate()));
        }
        statementHeaderExt.setGlobalDimension1Code(document.getGlobalDimension1Code());

        StatementLinesExternalList statementLinesExternalList = new StatementLinesExternalList();
        for (DocumentLine documentLine : document.getDocumentLines()) {
            statementLinesExternalList.getStatementLinesExternal().add(getStatementLinesExternal(document, documentLine));
        }

        // A Document with no lines still gets an empty list object set here, not a missing one.
        statementHeaderExt.setStatementLinesExternal(statementLinesExternalList);

        StatementPaymentExternalList statementPaymentExternalList = new StatementPaymentExternalList();
        for (DocumentPayment documentPayment : document.getDocumentPayments()) {
            statementPaymentExternalList.getStatementPaymentExternal().add(getStatementPaymentExternal(document, documentPayment));
        }

        // Payments go into the property the generated type names SafeStatementLineForm; the
        // reverse converter reads them back from the same property.
        statementHeaderExt.setSafeStatementLineForm(statementPaymentExternalList);

        return statementHeaderExt;
    }

    private static StatementPaymentExternal getStatementPaymentExternal(Document document, DocumentPayment documentPayment) {
        StatementPaymentExternal statementPaymentExternal = new StatementPaymentExternal();
        statementPaymentExternal.setGlobalDimension1Code(document.getGlobalDimension1Code());
        statementPaymentExternal.setCustomerNo(document.getCustomerId());
        statementPaymentExternal.setReceiptNo(document.getNumber());
        // The payment method id travels in the bank account number field of the payment record.
        statementPaymentExternal.setBankAccountNo(documentPayment.getPaymentMethodId());
        statementPaymentExternal.setPaymentAmountIncludingVAT(documentPayment.getPaymentAmountIncludingVAT());

        return statementPaymentExternal;
    }

    private static StatementLinesExternal getStatementLinesExternal(Document document, DocumentLine documentLine) {
        StatementLinesExternal statementLinesExternal = new StatementLinesExternal();
        statementLinesExternal.setGlobalDimension1Code(document.getGlobalDimension1Code());
        statementLinesExternal.setCustomerNo(document.getCustomerId());
        statementLinesExternal.setReceiptNo(document.getNumber());
        statementLinesExternal.setGenProdPostingGroup(documentLine.getProductGroup());
        statementLinesExternal.setVATProdPostingGroup(documentLine.getVatGroup());
        statementLinesExternal.setSalesAmountIncludingVAT(documentLine.getSalesAmountIncludingVAT());
        statementLinesExternal.setVATAmount(documentLine.getVatAmount());

        return statementLinesExternal;
    }

}
