/*
 * Produces the QR code for an invoice, with implementations chosen by QrCodeGeneratorFactory.
 */
package si.quasara.fiscalisation;

import si.quasara.blagajna.order.data.Invoice;
import si.quasara.fiscalisation.slo.QrCode;

public interface QrCodeGenerator {

    QrCode generate(Invoice invoice);

}
