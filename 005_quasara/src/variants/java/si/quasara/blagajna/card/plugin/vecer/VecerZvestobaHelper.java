/*
 * Talks to the Vecer loyalty SOAP service: it checks card numbers and sends invoices as XML,
 * recording a successful send on the invoice. reportInvoice turns an invoice into a VkzData record
 * with convert, renders it with marshal, sends it with the configured VecerId, and saves the
 * reported flag only when the reply code is 1. validateCard rejects a card only when the reply
 * code is 8. WebServiceException is logged and swallowed in both calls, so callers see such
 * failures only as an unreported invoice or an unchecked card.
 */
package si.quasara.blagajna.card.plugin.vecer;

import java.io.IOException;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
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
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.common.ValidationException;

/**
 * Vecer.
 */
public class VecerZvestobaHelper {

    private final static Logger LOG = Logger.getLogger(VecerZvestobaHelper.class);

    /**
     * Javna metoda, ki v bazi oznaci, da je racun poslan zvestobnemu sistemu, če je uspel prenos na zvestobni sistem.
     * Transakcija se odpre znotraj te metode, če ta še ni odprta.
     */
    public static void reportInvoice(Session session, Invoice invoice) {
        // AssertionError is an Error, so it passes through catch blocks for RuntimeException in
        // callers.
        String vecerId = Configuration.getProperty("VecerId", null);
        if (vecerId == null) {
            throw new AssertionError("Please set VecerId in config file");
        }
        try {
            // The configured id is trimmed, so whitespace around it in the config file is ignored;
            // a new service client is built on every call.
            OdgovorModel response = new Zvestoba().getZvestobaSoap().kupciTockeVecerXML(vecerId.trim(), marshal(convert(invoice)));
            LOG.info("Got response from vecer service: " + response.getSifra() + ", " + response.getOpis());
            // Any other reply code leaves the invoice unflagged and raises no error.
            if (response.getSifra() == 1) {  // record successfully written to database
                // tx is null when the caller already has an active transaction; commit and
                // rollback are then left to that caller.
                Transaction tx = beginTransactionIfNecessary(session);
                try {
                    invoice.setReportedToVecer(true);
                    invoice.save(session, true);
                } catch (RuntimeException e) {
                    if (tx != null) {
                        tx.rollback();
                    }
                    // The exception is rethrown after the rollback, so the caller sees the failed
                    // save even though the service has already accepted the record.
                    throw e;
                }

                if (tx != null) {
                    tx.commit();
                }
            }
        } catch (WebServiceException e) {
            // Nothing reaches the caller; the invoice simply stays unflagged.
            LOG.error(e);
        }
    }


    private static Transaction beginTransactionIfNecessary(Session session) {
        return session.getTransaction().isActive() ? null : session.beginTransaction();
    }


    public static void validateCard(String cardNumber) {
        if (cardNumber == null) {
            // A null number means no card, and it is accepted without contacting the service.
            return;
        }
        try {
            OdgovorModel response = new Zvestoba().getZvestobaSoap().preveriStKartice(cardNumber);
            LOG.info("Got response from vecer service: " + response.getSifra() + ", " + response.getOpis());
            // Every reply code other than 8 accepts the card.
            if (response.getSifra() == 8) {
                throw new ValidationException(I18n.i18n("VecerZvestobaHelper.CardDoesNotExist", "Card does not exist."));
            }
        } catch (WebServiceException e) {
            // If the service cannot be reached, the card is accepted unchecked.
            LOG.error(e);
        }
    }


    private static VkzData convert(Invoice invoice) {
        VkzRecord vkzRecord = new VkzRecord(invoice.getProtectedTaxReference(), invoice.getDocumentTimestamp(), invoice.getOrder().getVecerMemberCode());
        for (OrderLine line : invoice.getOrderLines()) {
            // poslji samo Vecer produkte
            Discount vecerDiscount = line.getCatalogProduct().getVecerDiscount();
            // Only lines with a non-zero Vecer discount are sent: a line whose product has a 10%
            // Vecer discount is included, one with none is skipped, and the line's own discount is
            // not checked here.
            if (vecerDiscount != null && vecerDiscount.isNotZero()) {
                ProductType productType = line.getProductType();
                // The price sent is the gross unit price after the line discount, together with
                // the Vecer percentage.
                vkzRecord.addProduct(
                        new VkzProduct(
                                String.valueOf(productType.getId()),
                                productType.getName(),
                                line.getQuantity().getAmount(),
                                line.getGrossUnitPriceWithLineDiscount().getAmount(),
                                vecerDiscount.getPercentage()
                        )
                );
            }
        }
        return new VkzData(vkzRecord);
    }


    private static String marshal(VkzData vkzRecord) {
        StringWriter writer = new StringWriter();
        try {
            // A new JAXBContext is built on every call from the record's runtime class.
            JAXBContext jc = JAXBContext.newInstance(vkzRecord.getClass());
            Marshaller m = jc.createMarshaller();
            m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            m.marshal(vkzRecord, writer);
            return writer.toString();
        } catch (JAXBException e) {
            // Wrapped as an unchecked exception, so it is not caught by the WebServiceException
            // handler in reportInvoice and reaches that method's caller.
            throw new RuntimeException(e);
        } finally {
            try {
                writer.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

}
