/*
 * Operations an external accommodation reservation system supplies, mostly keyed by a reservation
 * id string. They list current reservations and units for a cashier's code and build order lines
 * and service points through a Hibernate session. They also move payments on a sales order,
 * transfer or void dispatch documents, and read or send guestbook data.
 */
package si.quasara.blagajna.externalservices;

import java.util.List;

import org.hibernate.Session;

import si.quasara.bentral.dto.ReservationUnit;
import si.quasara.blagajna.order.data.DispatchDocument;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.sale.data.ServicePoint;

public interface ExternalAccommodationReservationSystem {

    public List<String> getCurrentReservations(String cashiersCode);

    public List<OrderLine> getReservationOrderLines(Session session, String reservationId);

    public List<OrderLine> getMissingReservationOrderLines(Session session, String reservationId, List<OrderLine> oldOrderLines);

    public void removePayments(SalesOrder salesOrder);

    public void addPayments(SalesOrder salesOrder, String reservationId);

    public List<ReservationUnit> getCurrentReservationUnits(String cashiersCode);

    public void transferDispatchDocument(DispatchDocument dispatchDocument, String reservationId);

    public void voidDispatchDocument(DispatchDocument dispatchDocument);

    public String getOrderComment(String reservationId);

    public boolean setReservation(String reservationId);

    public List<ServicePoint> getReservationServicePoints(Session session, String reservationId);

    public AccommodationReservationGuestbookInfo getGuestbookInfo(String reservationId);

    public String sendETurizemRegistrations(String reservationId);

    /**
     * Takes no reservation id, so its answer cannot depend on an argument and relies on the
     * implementation's own state.
     */
    public boolean isLastReservationNoShow();
}
