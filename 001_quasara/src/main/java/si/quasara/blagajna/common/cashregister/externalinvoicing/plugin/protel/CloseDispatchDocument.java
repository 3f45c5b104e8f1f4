/*
 * Closes a dispatch document against a hotel guest. The constructor copies the guest's
 * reservation, room and name details into the request reference. The items are the document's
 * lines as revenue items, followed by the payments of its order.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.protel;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.Guest;
import si.quasara.blagajna.order.data.DispatchDocument;
import si.quasara.blagajna.order.data.Order;

@SuppressWarnings("WeakerAccess")
public class CloseDispatchDocument extends Close {

    private DispatchDocument dispatchDocument;
    private Guest guest;

    CloseDispatchDocument(@NotNull Guest guest) {
        this.guest = guest;
        // Integer.parseInt throws NumberFormatException when the reservation number is not a plain
        // integer, so such a guest fails at construction.
        getReference().setReservation(Integer.parseInt(guest.getReservationNumber()),
                guest.getRoomNumber(), guest.getFirstName(), guest.getLastName(), guest.getCompanyName());
    }

    /**
     * Must be called before the XML is built, because the timestamp, order, number and items are
     * all read from this document.
     */
    public void setDispatchDocument(DispatchDocument dispatchDocument) {
        this.dispatchDocument = dispatchDocument;
    }

    @Override
    Date getCreationTimestamp() {
        return dispatchDocument.getTimestamp();
    }

    @Override
    Order getOrder() {
        return dispatchDocument.getOrder();
    }

    @Override
    String getDocumentNumber() {
        return dispatchDocument.getNumber().getFullNumber();
    }

    @Override
    String getItems() {
        return getRevenueItems(dispatchDocument.getOrderLines()) + getPaymentItems(dispatchDocument.getOrder().getPayments());
    }

    @Override
    public Guest getGuest() {
        return guest;
    }
}
