/*
 * Returns a QrCode built from the fixed text "DUMMY" for every document, without reading the
 * document.
 */
package si.quasara.fiscalisation;

import si.quasara.blagajna.order.data.FiscalisationDocument;
import si.quasara.fiscalisation.slo.QrCode;

public class DummyQrCodeGenerator implements QrCodeGenerator {

	@Override
	public QrCode generate(FiscalisationDocument document) {
		return new QrCode("DUMMY");
	}

}
