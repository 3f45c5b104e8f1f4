/*
 * Reads the expiry date of the fiscalisation certificate. The shorter overloads fill in the cert
 * data from global settings and the VAT number from the default party. The full form builds a
 * SigningHelper from the digits of the VAT number and returns the notAfter date of its X509
 * certificate.
 */
package si.quasara.fiscalisation.slo;

import java.io.IOException;
import java.util.Date;

import si.quasara.blagajna.common.workstation.data.CertData;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.StringUtils;

public class CertificateHelper {
   public static Date getCertificateExpirationDate() throws IOException {
      return getCertificateExpirationDate(GlobalSettings.getInstance().getFiscalistionCertData());
   }

   public static Date getCertificateExpirationDate(CertData certData) throws IOException {
      return getCertificateExpirationDate(Party.defaultParty().getVatNumber(), certData);
   }

   public static Date getCertificateExpirationDate(String defaultPartyVatNumber, CertData certData) throws IOException {
      try {
         String vatNumber = StringUtils.extractDigits(defaultPartyVatNumber);
         SigningHelper signingHelper = new SigningHelper(certData.getCert(), certData.getPassword(),
                 new Long(StringUtils.isEmptyOrNull(vatNumber) ? "0" : vatNumber));

         return signingHelper.getX509Certificate().getNotAfter();
      } catch (CertificateValidityTimeBoundaryException e) {
         return e.getValidTo();
      }
   }

   public static boolean isCertificateExpiredIn(int days) throws IOException {
      // If the expiry is in 10 days, a call with days 30 returns true and a call with days 5
      // returns false.
      return getCertificateExpirationDate().before(DateUtils.addDays(new Date(), days));
   }
}
