/*
 * Calls a SOAP loyalty service. reportInvoice converts an invoice's discounted lines to an XML
 * record, sends it with the configured VecerId, and marks and saves the invoice as reported when
 * the service returns code 1. validateCard asks the service about a card number and raises a
 * ValidationException when it returns code 8. In both methods a WebServiceException is only
 * logged, so the caller sees no failure when the service call fails.
 */
package si.quasara.blagajna.card.plugin.vecer;

import javax.xml.ws.WebServiceException;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.card.plugin.vecer.data.VkzData;
import si.quasara.blagajna.card.plugin.vecer.data.VkzProduct;
import si.quasara.blagajna.card.plugin.vecer.data.VkzRecord;
import si.quasara.blagajna.card.plugin.vecer.service.OdgovorModel;
import si.quasara.blagajna.card.plugin.vecer.service.Zvestoba;
import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.util.XmlMarshaller;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.common.ValidationException;

public class VecerZvestobaHelper {

   private static final Logger LOG = Logger.getLogger(VecerZvestobaHelper.class);

   public static void reportInvoice(Session session, Invoice invoice) {
      String vecerId = Configuration.getProperty("VecerId", null);
      // The missing-id check runs before any network call or conversion.
      if(vecerId == null) {
         throw new AssertionError("Please set VecerId in config file");
      }

      try {
         OdgovorModel response =
            new Zvestoba().getZvestobaSoap().
               kupciTockeVecerXML(vecerId.trim(), marshal(convert(invoice)));
         LOG.info("Got response from vecer service: " +  response.getSifra() + ", " + response.getOpis());
         // Only code 1 leads to persisting the flag; any other code is just logged and the invoice
         // stays unreported.
         if(response.getSifra() == 1) {
            // If the caller already has an active transaction this returns null, and commit or
            // rollback are then left to the caller.
            Transaction transaction = beginTransactionIfNecessary(session);
            try {
               invoice.setReportedToVecer(true);
               invoice.save(session, true);
            } catch (RuntimeException e) {
               if (transaction != null) {
                  transaction.rollback();
               }
               throw e;
            }
            // The rollback and the commit are guarded because the transaction may be null.
            if (transaction != null) {
               transaction.commit();
            }
         }
      } catch (WebServiceException wse) {
         LOG.error(wse);
      }
   }

   /**
    * Will begin a transaction if no transaction is active already. If transaction was already active returns null.
    * @return transaction or null.
    */
   private static Transaction beginTransactionIfNecessary(Session session) {
      // For example, when called inside a running transaction this returns null; otherwise it
      // returns a new transaction that reportInvoice then owns.
      return session.getTransaction().isActive() ? null : session.beginTransaction();
   }

   public static void validateCard(String cardNumber) {

      // A null card number skips the remote check entirely, so it is never rejected here.
      if (cardNumber == null) {
         return;
      }

      try {
         OdgovorModel response =
            new Zvestoba().getZvestobaSoap().
               preveriStKartice(cardNumber);
         LOG.info("Got response from vecer service: " + response.getSifra() + ", " + response.getOpis());
         // Any code other than 8 lets the card pass.
         if (response.getSifra() == 8) {
            throw new ValidationException(I18n.i18n("VecerZvestobaHelper.CardDoesNotExist", "Card does not exist."));
         }
      } catch (WebServiceException wse) {
         // A failed service call only logs, so the card is not rejected.
         LOG.error(wse);
      }
   }

   private static VkzData convert(Invoice invoice) {

      VkzRecord vkzRecord = new VkzRecord(
         invoice.getProtectedTaxReference(),
         invoice.getDocumentTimestamp(),
         invoice.getOrder().getVecerMemberCode());

      for (OrderLine line : invoice.getOrderLines()) {
         Discount vecerDiscount = line.getCatalogProduct().getVecerDiscount();
         // Only lines whose catalog product has a non-zero loyalty discount are sent. An invoice
         // with none still produces a record with no products.
         if (vecerDiscount != null && vecerDiscount.isNotZero()) {
            ProductType productType = line.getProductType();
            // Each product is sent with its product type id as a string, its quantity, the gross
            // unit price after the line discount, and the discount percentage.
            vkzRecord.addProduct(new VkzProduct(
               String.valueOf(productType.getId()),
               productType.getName(),
               line.getQuantity().getAmount(),
               line.getGrossUnitPriceWithLineDiscount().getAmount(),
               vecerDiscount.getPercentage()));
         }
      }

      return new VkzData(vkzRecord);
   }

   private static String marshal(VkzData vkzRecord) {
      return new XmlMarshaller<VkzData>().marshal(vkzRecord);
   }

}
