/*
 * Rebuilds a Document from a SOAP header record, mirroring DocumentToStatementHeaderExtConverter:
 * header fields map back directly, the posting date is parsed, and each line and payment record
 * becomes a DocumentLine or DocumentPayment in the same order. Values the forward converter
 * duplicated onto every child are read back from a single place.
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
 * Converter MS Dynamics Statistics Dokument => Document dataclass
 */

public class StatementHeaderExtToDocumentConverter {

    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    public static Document convert(StatementHeaderExt statementHeaderExt) {
        Document document = new Document();
        document.setLocation(statementHeaderExt.getLocationCode());
        document.setNumber(statementHeaderExt.getDocumentNo());
        try {
            synchronized (dateFormat) {
                // Any exception here, including a missing posting date, is ignored, leaving the
                // Document date unset instead of aborting the read.
                document.setDate(dateFormat.parse(statementHeaderExt.getPostingDate().toString()));
            }
        } catch (Exception ignored) {}

        StatementLinesExternalList statementLinesExternalList = statementHeaderExt.getStatementLinesExternal();
        // The customer id is taken from the first line only; with no lines it stays unset, even if
        // payment records carry one.
        if (!statementLinesExternalList.getStatementLinesExternal().isEmpty()) {
            document.setCustomerId(statementLinesExternalList.getStatementLinesExternal().get(0).getCustomerNo());
        }
        document.setGlobalDimension1Code(statementHeaderExt.getGlobalDimension1Code());

        for (StatementLinesExternal statementLinesExternal : statementLinesExternalList.getStatementLinesExternal()) {
            document.addDocumentLine(new DocumentLine(
                statementLinesExternal.getGenProdPostingGroup(),
                statementLinesExternal.getVATProdPostingGroup(),
                statementLinesExternal.getSalesAmountIncludingVAT(),
                    statementLinesExternal.getVATAmount()
            ));
        }

        StatementPaymentExternalList statementPaymentExternalList = statementHeaderExt.getSafeStatementLineForm();
        for (StatementPaymentExternal statementPaymentExternal : statementPaymentExternalList.getStatementPaymentExternal()) {
            // Bank account number maps back to paymentMethodId; the receipt numbers on the child
            // records and the business posting group are not copied into the Document.
            document.addDocumentPayment(new DocumentPayment(
                    statementPaymentExternal.getBankAccountNo(),
                    statementPaymentExternal.getPaymentAmountIncludingVAT()
            ));
        }

        return document;
    }

}
