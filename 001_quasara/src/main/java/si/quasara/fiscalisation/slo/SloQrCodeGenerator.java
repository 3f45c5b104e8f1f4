/*
 * Builds a document's QR code from its protected tax reference, the vendor's numeric tax number
 * and the document timestamp, with the encoding delegated to QrCodeValueGenerator.
 */
package si.quasara.fiscalisation.slo;

import si.quasara.blagajna.order.data.FiscalisationDocument;
import si.quasara.common.util.StringUtils;
import si.quasara.fiscalisation.QrCodeGenerator;

public class SloQrCodeGenerator implements QrCodeGenerator {
   @Override
   public QrCode generate(FiscalisationDocument document) {
      String value = new QrCodeValueGenerator(document.getProtectedTaxReference(), getTaxNumber(document), document.getDocumentTimestamp()).generate();
      return new QrCode(value);
   }

   private long getTaxNumber(FiscalisationDocument document) {
      String vatNumber = document.getOrder().getVendor().getVatNumber();
      if (vatNumber == null) {
         // A missing vendor VAT number stops QR generation with an AssertionError.
         throw new AssertionError("Vendor tax number is null. Can not generate QR code");
      }
      return Long.parseLong(StringUtils.extractDigits(vatNumber));
   }
}
