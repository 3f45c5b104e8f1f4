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
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.util.XmlMarshaller;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.common.ValidationException;

/**
 * Helper class for reporting invoices to vecer zvestoba and validating cards.
 */
public class VecerZvestobaHelper {

    private static final Logger LOG = Logger.getLogger(VecerZvestobaHelper.class);

    /**
     * Report an invoice to vecer zvestoba.
     *
     * @param session session in which the invoice will be updated if report is successful.
     * @param invoice the invoice to report.
     */
    public static void reportInvoice(Session session, Invoice invoice) {

        // First load the config value for vecer id.
        String vecerId = OrganizationUnitSettings.getInstance().getVecerId();
        // AssertionError is an Error, so the WebServiceException catch below does not handle it,
        // and it leaves the caller.
        if (vecerId == null)
            throw new AssertionError("Please set VecerId in config file");

        try {
            // Report the invoice.
            Zvestoba zvestoba = new Zvestoba();
            // The invoice is converted to VkzData and marshalled to XML before the call, and the
            // configured id is trimmed.
            OdgovorModel result = zvestoba.getZvestobaSoap().kupciTockeVecerXML(vecerId.trim(), marshal(convert(invoice)));

            LOG.info("Got response from vecer service: " + result.getSifra() + ", " + result.getOpis());
            
            // If transfer is reported as successful, update the invoice.
            if (result.getSifra() == 1) {
                // Only response code 1 marks the invoice reported. Any other code leaves the flag
                // false, so the invoice is sent again on a later run.
                Transaction tx = session.beginTransaction();
                try {
                    invoice.setReportedToVecer(true);
                    invoice.save(session, true);      // Save the invoice immediately.
                } catch (RuntimeException e) {
                    tx.rollback();
                    throw e;
                }
                if (tx != null)
                    tx.commit();
            }
                
        } catch (WebServiceException e) {
            
            // A failed call is only logged. The invoice stays unreported and the caller goes on to
            // the next one.
            LOG.error(e);
        }
    }
    
    /**
     * Begin transaction if one hasn't started.
     *
     * @param session session in which the transaction should start.
     * @return transaction object if transaction has started, or null if transaction has already been started.
     */
    private static Transaction beginTransactionIfNecessary(Session session) {
        
        // Returns null when a transaction is already active, so only a non-null result should be
        // committed by the caller.
        return session.getTransaction().isActive() ?  null : session.beginTransaction();
    }

    /**
     * Validate vecer zvestoba card number.
     *
     * @param cardNumber vecer card number to validate.
     * @throws ValidationException if card does not exist on the server.
     */
    public static void validateCard(String cardNumber) {

        // A null card number skips validation entirely.
        if (cardNumber == null) return;
        
        try {
            // Check the card number.
            Zvestoba zvestoba = new Zvestoba();
            OdgovorModel result = zvestoba.getZvestobaSoap().preveriStKartice(cardNumber);

            // Only code 8 rejects the card, and every other code lets it pass.
            LOG.info("Got response from vecer service: " + result.getSifra() + ", " + result.getOpis());
            
            // If card is reported as not existing, alert the user.
            if (result.getSifra() == 8)
                throw new ValidationException(I18n.i18n("VecerZvestobaHelper.CardDoesNotExist", "Card does not exist."));      
                
        } catch (WebServiceException e) {
            
            // When the service can't be reached, the error is only logged and the card is
            // accepted.
            LOG.error(e);
        }
    }    
    
    
    /**
     * Convert invoice to VkzData object, which can then be transferred to vecer zvestoba.
     *
     * @param invoice invoice to convert.
     * @return VkzData object that defines the invoice.
     */
    private static VkzData convert(Invoice invoice) {

        // The record is identified by the protected tax reference, the document timestamp and the
        // order's member code.
        VkzRecord vkzRecord = new VkzRecord(
                invoice.getProtectedTaxReference(),
                invoice.getDocumentTimestamp(),
                invoice.getOrder().getVecerMemberCode()
                );

        // Only lines whose catalog product has a non-null, non-zero Vecer discount are sent. If no
        // line qualifies, the record has no products.
        for (OrderLine line : invoice.getOrderLines()) {
            Discount vecerDiscount = line.getCatalogProduct().getVecerDiscount();
            if (vecerDiscount != null && vecerDiscount.isNotZero()) {
                
                ProductType productType = line.getProductType();
                
                // The product type id is sent as a string, and the unit price already includes the
                // line discount.
                vkzRecord.addProduct(new VkzProduct(
                        String.valueOf(productType.getId()),
                        productType.getName(), 
                        line.getQuantity().getAmount(),
                        line.getGrossUnitPriceWithLineDiscount().getAmount(),
                        vecerDiscount.getPercentage())
                );
            }
        }        
        return new VkzData(vkzRecord);
    }

    /**
     * Convert VkzData object to XML message that can then be transferred to vecer zvestoba.
     *
     * @param vkzRecord VkzData object to marshal..
     * @return Message (in XML) that can be sent to vecer zvestoba.
     */
    private static String marshal(VkzData vkzRecord) {

        return new XmlMarshaller<VkzData>().marshal(vkzRecord);
    }
}
