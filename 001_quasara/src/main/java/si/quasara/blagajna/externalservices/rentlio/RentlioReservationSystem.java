/*
 * Lazily created singleton that lists a Rentlio property's current reservations and posts dispatch
 * document lines to a reservation as invoice items. Voiding posts the same lines with negated
 * quantities. The client and property id are read once, when the instance is first created, so
 * later settings changes are not picked up. Every service failure is logged, reported in the
 * background and rethrown as a UserException. Callers therefore get a user-facing error, never an
 * empty result caused by a failure.
 */
package si.quasara.blagajna.externalservices.rentlio;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.ProcessingException;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.exception.AdvantikExceptionReportSubmitter;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.data.DispatchDocument;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.common.UserException;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.rentlio.RentlioServiceApiException;
import si.quasara.rentlio.service.v1.dto.InvoiceItem;
import si.quasara.rentlio.service.v1.dto.ReservationListItem;
import si.quasara.rentlio.service.v1.dto.Tax;
import si.quasara.rentlio.service.v1.dto.YesNo;

public class RentlioReservationSystem {

    private static final Logger LOG = Logger.getLogger(RentlioReservationSystem.class);
    private static final SimpleDateFormat DATE_FORMAT = I18n.getDateFormat(DateFormatKey.SHORT_DATE);

    private final si.quasara.rentlio.RentlioServiceApiClient client;
    private final int propertyId;

    private RentlioReservationSystem() {
        client = RentlioServiceProvider.getClient();
        // If the property id setting is missing or not numeric, parseInt throws here. Because this
        // runs during the holder's static initialisation, the failure surfaces as an
        // initialisation error on every getInstance call.
        propertyId = Integer.parseInt(OrganizationUnitSettings.getInstance().getRentlioPropertyId());
    }

    /**
     * The holder class is initialised on the first getInstance call, and JVM class initialisation
     * makes that creation thread-safe without locking.
     */
    private static class InstanceHolder {
        private static final RentlioReservationSystem instance = new RentlioReservationSystem();
    }

    public static RentlioReservationSystem getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * A null searchText returns all current reservations. The unit name is matched
     * case-sensitively. The holder name and search text are both lower-cased, so the holder name
     * is matched case-insensitively.
     */
    public List<ReservationListItem> findReservations(String searchText) {
        final List<ReservationListItem> reservations = new ArrayList<>();

        try {
            final List<ReservationListItem> currentReservations = client.getCurrentReservations(propertyId).getReservations();
            for(ReservationListItem reservationListItem : currentReservations) {
                // A null holder or holder name simply skips the name match instead of throwing.
                if(searchText == null
                        || reservationListItem.getUnitName().contains(searchText)
                        || (reservationListItem.getHolder() != null && reservationListItem.getHolder().getName() != null && reservationListItem.getHolder().getName().toLowerCase().contains(searchText.toLowerCase()))) {
                    reservations.add(reservationListItem);
                }
            }
        } catch (ProcessingException | RentlioServiceApiException e) {
            // handleServiceError always throws, so the return below is reached only after a
            // successful call. An empty list there means nothing matched.
            handleServiceError(e);
        }

        return reservations;
    }

    public void transferDispatchDocument(final DispatchDocument dispatchDocument, final int reservationId) {
        // Posts the lines with positive quantities to the reservation chosen by the caller.
        sendDispatchDocument(dispatchDocument, reservationId, false);
    }

    public void voidDispatchDocument(final DispatchDocument dispatchDocument) {
        // Only the first order line's reservation id is used. An empty document or a null id sends
        // nothing.
        final String reservationId = getReservationId(dispatchDocument);
        if(reservationId != null) {
            // voided=true negates every quantity, so the original lines are posted again as
            // reversals.
            sendDispatchDocument(dispatchDocument, Integer.parseInt(reservationId), true);
        }
    }

    private void sendDispatchDocument(final DispatchDocument dispatchDocument, final int reservationId, final boolean voided) {
        List<InvoiceItem> roomTransferLines = new ArrayList<>();

        for(OrderLine orderLine : dispatchDocument.getOrderLines()) {
            roomTransferLines.add(getRoomTransferLine(orderLine, voided));
        }

        try {
            // All lines go out in one call. Any exception here, not only the two caught in
            // findReservations, becomes a UserException.
            client.sendInvoiceItems(reservationId, roomTransferLines);
        } catch (Exception e) {
            handleServiceError(e);
        }
    }

    private InvoiceItem getRoomTransferLine(final OrderLine orderLine, final boolean voided) {
        // Derives the discount percentage by comparing the line's gross total before any discounts
        // with its total after both discounts.
        Discount discount = Discount.calculateDiscount(orderLine.getGrossTotalWithoutDiscounts(), orderLine.getGrossTotalWithBothDiscounts());

        InvoiceItem invoiceItem = new InvoiceItem();
        invoiceItem.setDescription(orderLine.getProductName());
        // The gross unit price is sent with VAT marked as included, so Rentlio must not add tax on
        // top.
        invoiceItem.setPrice(orderLine.getGrossUnitPrice().getAmount());
        invoiceItem.setDiscountPercent(discount.getPercentage());
        invoiceItem.setVatIncluded(YesNo.YES);
        // intValue truncates fractional quantities. For example, 1.5 becomes 1, or -1 when voided.
        invoiceItem.setQuantity(voided ? orderLine.getQuantity().getAmount().negate().intValue() : orderLine.getQuantity().getAmount().intValue());
        invoiceItem.setTaxes(Collections.singletonList(new Tax(orderLine.getTaxType().getName(), orderLine.getTaxType().getPercentage())));

        return invoiceItem;
    }

    private String getReservationId(final DispatchDocument dispatchDocument) {
        if(dispatchDocument.getOrderLines().isEmpty()) {
            return null;
        }
        return dispatchDocument.getOrderLines().get(0).getAccommodationReservationId();
    }

    private void handleServiceError(Exception ex) {
        LOG.error(ex);
        new AdvantikExceptionReportSubmitter().submitInBackground(ex, "Napaka pri komunikacija z Rentlio!", null);

        // Always throws, after the error has been logged and submitted.
        throw new UserException(I18n.i18n("AccommodationReservationSystem.ServiceError", "A service connection error has occurred!"));
    }
}
