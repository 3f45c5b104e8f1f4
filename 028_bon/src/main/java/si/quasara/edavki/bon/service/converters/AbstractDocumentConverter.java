/*
 * Builds the common document Header from a document's receipt issuer data and a given workflow;
 * the document and void-document converters both use it.
 */
package si.quasara.edavki.bon.service.converters;

import javax.validation.constraints.NotNull;

import si.quasara.edavki.bon.data.AbstractDocument;
import si.quasara.edavki.bon.data.ReceiptIssuerData;
import si.quasara.edavki.bon.service.dto.common.Header;
import si.quasara.edavki.bon.service.dto.common.TaxPayer;
import si.quasara.edavki.bon.service.dto.common.TaxPayerType;
import si.quasara.edavki.bon.service.dto.common.Workflow;

public abstract class AbstractDocumentConverter {

    protected Header getHeader(AbstractDocument document, Workflow workflow) {
        return new Header(convert(document.getReceiptIssuerData()), workflow);
    }

    /**
     * Copies the issuer fields one to one, and the taxpayer type is inferred from the name. A null
     * name throws IllegalArgumentException, and a null issuer throws on the first getter.
     */
    private TaxPayer convert(ReceiptIssuerData receiptIssuerData) {
        TaxPayer taxPayer = new TaxPayer();
        ReceiptIssuerData receiptIssuer = receiptIssuerData;

        taxPayer.setTaxNumber(receiptIssuer.getTaxNumber());
        taxPayer.setName(receiptIssuer.getName());
        taxPayer.setAddress1(receiptIssuer.getAddressLine());
        taxPayer.setPostNumber(receiptIssuer.getZipCode());
        taxPayer.setPostName(receiptIssuer.getCity());
        taxPayer.setTaxpayerType(guessTaxPayerType(receiptIssuer.getName()));
        return taxPayer;
    }

    @NotNull
    private TaxPayerType guessTaxPayerType(String name) {
        // For example, the name "Bar S. P." is reduced to "bars.p." and yields SP, while "Bar
        // d.o.o." yields PO.
        return new TaxPayerTypeResolver().guessTypeFromName(name);
    }
}
