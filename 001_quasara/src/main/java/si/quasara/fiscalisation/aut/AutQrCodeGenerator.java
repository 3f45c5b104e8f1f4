/*
 * Builds a document's QR code from its stored JWS tax reference, converting the compact JWS form
 * into QR text through RksvUtils.
 */
package si.quasara.fiscalisation.aut;

import si.quasara.blagajna.order.data.FiscalisationDocument;
import si.quasara.fiscalisation.QrCodeGenerator;
import si.quasara.fiscalisation.slo.QrCode;

public class AutQrCodeGenerator implements QrCodeGenerator {

    @Override
    public QrCode generate(FiscalisationDocument document) {
        String jws = document.getTaxReference();
        String qrCodeRepr = RksvUtils.getQRCodeRepresentationFromJWSCompactRepresentation(jws);
        return new QrCode(qrCodeRepr);
    }

}
