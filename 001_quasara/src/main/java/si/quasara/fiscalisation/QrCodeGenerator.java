/*
 * Contract for turning a fiscalisation document into a QR code.
 */
package si.quasara.fiscalisation;

import si.quasara.blagajna.order.data.FiscalisationDocument;
import si.quasara.fiscalisation.slo.QrCode;

public interface QrCodeGenerator {

	QrCode generate(FiscalisationDocument document);

}
