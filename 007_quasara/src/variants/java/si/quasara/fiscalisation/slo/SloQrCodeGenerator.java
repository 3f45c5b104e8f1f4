/*
 * Builds an invoice's QR code from its protected tax reference, the vendor's numeric tax number
 * and the document timestamp.
 */
package si.quasara.fiscalisation.slo;

import si.quasara.blagajna.order.data.Invoice;
import si.quasara.common.util.StringUtils;
import si.quasara.fiscalisation.QrCodeGenerator;

public class SloQrCodeGenerator implements QrCodeGenerator {

    @Override
    public QrCode generate(Invoice invoice) {
        String value = new QrCodeValueGenerator(invoice.getProtectedTaxReference(), getTaxNumber(invoice),
                invoice.getDocumentTimestamp()).generate();
        return new QrCode(value);
    }

    private long getTaxNumber(Invoice invoice) {
        String vatNumber = invoice.getOrder().getVendor().getVatNumber();
        // AssertionError is an Error, so catch blocks for Exception do not intercept it.
        if (vatNumber == null) {
            throw new AssertionError("Vendor tax number is null. Can not generate QR code");
        }
        // Long.parseLong throws NumberFormatException if the extracted text is empty or too long
        // for a long.
        return Long.parseLong(StringUtils.extractDigits(vatNumber));
    }
}
