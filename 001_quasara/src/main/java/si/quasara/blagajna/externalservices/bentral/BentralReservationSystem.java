/*
 * Bridges the point-of-sale order model and an external accommodation reservation service reached
 * through a shared client. Reservations fetched from the service become read-only order lines and
 * advance payments. Sales-order lines can go the other way as reservation services. The class is a
 * single instance, and its one mutable field, lastReservation, is filled by setReservation and
 * then reused by every lookup that asks for the same reservation id. Service connection failures
 * all pass through handleServiceError, which logs, submits a report and rethrows as a
 * UserException. Callers therefore see a user-facing error instead of an empty result.
 */
package si.quasara.blagajna.externalservices.bentral;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.ws.rs.ProcessingException;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.jetbrains.annotations.NotNull;

import si.quasara.bentral.BentralClient;
import si.quasara.bentral.BentralItem;
import si.quasara.bentral.dto.GuestbookAction;
import si.quasara.bentral.dto.GuestbookETurizemRegistration;
import si.quasara.bentral.dto.GuestbookETurizemRegistrationResponse;
import si.quasara.bentral.dto.GuestbookItem;
import si.quasara.bentral.dto.PaymentPart;
import si.quasara.bentral.dto.PaymentType;
import si.quasara.bentral.dto.Reservation;
import si.quasara.bentral.dto.ReservationListItem;
import si.quasara.bentral.dto.ReservationService;
import si.quasara.bentral.dto.ReservationUnit;
import si.quasara.bentral.dto.TaxType;
import si.quasara.bentral.dto.Unit;
import si.quasara.bentral.dto.UnitType;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.exception.AdvantikExceptionReportSubmitter;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.externalservices.AccommodationReservationGuestbookInfo;
import si.quasara.blagajna.externalservices.ExternalAccommodationReservationSystem;
import si.quasara.blagajna.order.dao.OrderLineDAO;
import si.quasara.blagajna.order.data.AcceptedPayment;
import si.quasara.blagajna.order.data.DispatchDocument;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.product.catalog.dao.CatalogProductDAO;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.sale.dao.ServicePointDAO;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.blagajna.sale.data.ServicePoint;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.UserException;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.StringUtils;
import si.quasara.common.util.Sum;

public class BentralReservationSystem implements ExternalAccommodationReservationSystem {

    private static final Logger LOG = Logger.getLogger(BentralReservationSystem.class);
    /**
     * Shared short-date format used for the unit date ranges in order-line descriptions and for
     * guest birth dates in the guestbook listing.
     */
    private static final SimpleDateFormat DATE_FORMAT = I18n.getDateFormat(DateFormatKey.SHORT_DATE);

    public static final String NO_UNIT_SERVICE_POINT_NAME = "Nerazporejeno";

    /**
     * Obtained once when the single instance is built, so every call goes through the same client
     * object.
     */
    private final BentralClient client = BentralServiceProvider.getClient();

    /**
     * Reservation cached by setReservation; getReservation returns it instead of calling the
     * service when the requested id matches, and isLastReservationNoShow reads its status.
     */
    private Reservation lastReservation;

    private BentralReservationSystem() {}

    /**
     * Holder idiom: the instance is created once, the first time getInstance touches this class,
     * relying on JVM class initialization.
     */
    private static class InstanceHolder {

        private static final BentralReservationSystem instance = new BentralReservationSystem();

    }

    public static BentralReservationSystem getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Turns the reservation's non-zero ADVANCE payment parts into local payments. Parts of any
     * other type are ignored, so a reservation without advances yields an empty list.
     */
    private List<BentralPayment> getReservationPayments(String reservationId) {
        List<BentralPayment> payments = new ArrayList<>();

        try {
            Reservation reservation = getReservation(reservationId);

            for (PaymentPart paymentPart : reservation.getPayment().getDynamics()) {
                if (paymentPart.getAmount().compareTo(BigDecimal.ZERO) != 0 && paymentPart.getType().equals(PaymentType.ADVANCE)) {
                    Date paymentDate = paymentPart.getDate();
                    // A part without its own date is dated to the reservation's arrival date, so
                    // every returned payment carries a date; addAdvancePayment refuses payments
                    // without one.
                    if (paymentDate == null)
                        paymentDate = reservation.getArrivalDate();

                    // A selected method equal to "cc", ignoring case, maps to the credit card
                    // payment method; every other value, including null, maps to the advance
                    // payment method.
                    if (paymentPart.getMethodSelected() != null && paymentPart.getMethodSelected().equalsIgnoreCase("cc"))
                        payments.add(new BentralPayment(new Money(getAdvancePaymentAmount(reservation, paymentPart)), paymentDate, BentralCreditCardPaymentProvider.getInstance().getPaymentMethod()));
                    else
                        payments.add(new BentralPayment(new Money(getAdvancePaymentAmount(reservation, paymentPart)), paymentDate, BentralAdvancePaymentProvider.getInstance().getPaymentMethod()));
                }
            }

        } catch (ProcessingException e) {
            handleServiceError(e);
        }

        return payments;
    }

    /**
     * For a canceled reservation the advance is capped at the cancellation costs, e.g. an advance
     * of 200 with costs of 80 gives 80; otherwise the part's full amount is used.
     */
    private BigDecimal getAdvancePaymentAmount(Reservation reservation, PaymentPart paymentPart) {
        if (!isCanceledReservation(reservation)) {
            return paymentPart.getAmount();
        }

        return paymentPart.getAmount().min(reservation.getCancellation().getCosts());
    }

    @Override
    public List<String> getCurrentReservations(String unitName) {
        // Keyed by arrival date, so the ids come back in arrival order; two matching reservations
        // with the same arrival date keep only the id put last.
        SortedMap<Date, String> reservations = new TreeMap<>();

        try {
            ReservationListItem[] currentReservations = client.getCurrentReservations();
            for (ReservationListItem reservationListItem : currentReservations) {
                if (reservationListItem.getUnits() != null) {
                    for (Unit unit : reservationListItem.getUnits()) {
                        // Unit names are compared trimmed and ignoring case, so " Room 1" matches
                        // "room 1".
                        if (unit.getUnitName().trim().equalsIgnoreCase(unitName.trim())) {
                            reservations.put(reservationListItem.getArrivalDate(), reservationListItem.getId());
                        }
                    }
                }
            }
        } catch (ProcessingException e) {
            handleServiceError(e);
        }

        return new ArrayList<>(reservations.values());
    }

    @Override
    public List<OrderLine> getReservationOrderLines(Session session, String reservationId) {
        List<OrderLine> orderLines = new ArrayList<>();

        try {
            Reservation reservation = getReservation(reservationId);

            if (reservation != null) {

                if (isCanceledReservation(reservation)) {
                    CatalogProduct product = findProduct(session, "mgcanceledreservation");
                    // One line with quantity 1, priced at the smaller of the reservation total and
                    // the cancellation costs, e.g. total 130 and costs 50 give 50.
                    orderLines.add(createOrderLine(reservationId, product, BigDecimal.ONE, 
                            getReservationAmount(reservation).min(reservation.getCancellation().getCosts()), null));

                } else if (isNoShowReservation(reservation)) {
                    CatalogProduct product = findProduct(session, "mgnoshow");
                    orderLines.add(createOrderLine(reservationId, product, BigDecimal.ONE, getReservationAmount(reservation), null));

                } else if (reservation.getUnits() != null) {
                    for (BentralItem item : reservation.getUnits()) {
                        // Units or services with zero charged quantity or zero amount produce no
                        // line.
                        if (item.getChargedQuantity().compareTo(BigDecimal.ZERO) != 0 && item.getAmount().compareTo(BigDecimal.ZERO) != 0) {
                            CatalogProduct product = findProduct(session, item.getName());
                            // The cast relies on every element of getUnits being a Unit; the
                            // description lists the unit name and its date range in the short date
                            // format.
                            String comment = ((Unit)item).getUnitName() + ", " + DATE_FORMAT.format(((Unit)item).getFromDate()) 
                                    + " - " + DATE_FORMAT.format(((Unit)item).getToDate());
                            orderLines.add(createOrderLine(reservationId, product, item.getChargedQuantity(), item.getAmount(), comment));
                        }
                    }
                    for (BentralItem item : reservation.getServices()) {
                        if (item.getChargedQuantity().compareTo(BigDecimal.ZERO) != 0 && item.getAmount().compareTo(BigDecimal.ZERO) != 0) {
                            CatalogProduct product = findProduct(session, item.getName());
                            orderLines.add(createOrderLine(reservationId, product, item.getChargedQuantity(), item.getAmount(),
                                    StringUtils.isEmptyOrNull(item.getDescription()) ? null : item.getDescription()));
                        }
                    }
                }
            }

        } catch (ProcessingException e) {
            handleServiceError(e);
        }
        return orderLines;
    }

    /**
     * Sums amount times charged quantity over units and services, e.g. a unit at 60 for 2 nights
     * plus a service at 10 for 1 gives 130.
     */
    private BigDecimal getReservationAmount(Reservation reservation) {
        BigDecimal unitsAmount = Arrays.stream(reservation.getUnits())
                .map(unit -> unit.getAmount().multiply(unit.getChargedQuantity()))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal servicesAmount = Arrays.stream(reservation.getServices())
                .map(unit -> unit.getAmount().multiply(unit.getChargedQuantity()))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        return unitsAmount.add(servicesAmount);
    }

    @Override
    public List<OrderLine> getMissingReservationOrderLines(Session session, String reservationId, List<OrderLine> orderLines) {
        List<OrderLine> accommodationReservationOrderLines = OrderLineDAO.getInstance(session).getAccommodationReservationOrderLines(reservationId);
        if (checkMoreThenOneOrder(accommodationReservationOrderLines)) {
            return Collections.emptyList();
        }

        // Built fresh from the service on every call, so the quantity changes below never touch
        // lines another caller holds.
        Map<ReservationOrderLineKey, OrderLine> reservationOrderLinesMap = getReservationOrderLinesMap(session, reservationId);
        if (orderLines == null) {
            orderLines = accommodationReservationOrderLines;
        }
        // Each existing line uses up quantity from the reservation line with the same product type
        // and gross total, e.g. a reservation line of 3 less an existing line of 2 leaves 1, and a
        // line reaching 0 is removed.
        for (OrderLine orderLine : orderLines) {
            ReservationOrderLineKey reservationOrderLineKey = getReservationOrderLineKey(orderLine);

            OrderLine reservationOrderLine = reservationOrderLinesMap.get(reservationOrderLineKey);
            if (reservationOrderLine != null) {
                reservationOrderLine.setQuantity(reservationOrderLine.getQuantity().subtract(orderLine.getQuantity().getAmount()), false);
                if (reservationOrderLine.getQuantity().isZero()) {
                    reservationOrderLinesMap.remove(reservationOrderLineKey);
                } else {
                    reservationOrderLinesMap.put(reservationOrderLineKey, reservationOrderLine);
                }
            } else {
                // An existing line that carries a reservation id but has no matching reservation
                // line is recorded under its key with a null value, so the result then holds a
                // null entry.
                if (!StringUtils.isEmptyOrNull(orderLine.getAccommodationReservationId())) {
                    reservationOrderLinesMap.put(reservationOrderLineKey, null);
                }
            }
        }
        return reservationOrderLinesMap.isEmpty() ? Collections.emptyList() : new ArrayList<>(reservationOrderLinesMap.values());
    }

    @Override
    public void removePayments(SalesOrder order) {
        // Iterates over an array copy because removePayment changes the order's payment collection
        // during the loop.
        for (Payment payment : order.getPayments().toArray(new Payment[0])) {
            // Removes payments made with the service method, the advance method or the credit card
            // method; other methods stay on the order.
            if (payment.getPaymentMethod().equals(getPaymentMethod()) || payment.getPaymentMethod().equals(getAdvancePaymentMethod())
                    || payment.getPaymentMethod().equals(BentralCreditCardPaymentProvider.getInstance().getPaymentMethod())) {
                order.removePayment(payment, null);
            }
        }
    }

    @Override
    public void addPayments(SalesOrder order, String reservationId) {
        List<BentralPayment> payments = getReservationPayments(reservationId);
        payments.forEach(p -> order.addPaymentWithoutEvent(p.getPaymentMethod(), p.getAmount(), null));
    }

    /**
     * Merges the reservation's order lines by product type and gross total. When two lines share a
     * key, the first line kept in the map gets the second's quantity added, e.g. two lines of 1
     * give one line of 2.
     */
    private Map<ReservationOrderLineKey, OrderLine> getReservationOrderLinesMap(Session session, String reservationId) {
        Map<ReservationOrderLineKey, OrderLine> reservationOrderLinesMap = new HashMap<>();
        for (OrderLine orderLine : getReservationOrderLines(session, reservationId)) {
            ReservationOrderLineKey reservationOrderLineKey = getReservationOrderLineKey(orderLine);

            if (reservationOrderLinesMap.containsKey(reservationOrderLineKey)) {
                OrderLine existingReservationOrderLine = reservationOrderLinesMap.get(reservationOrderLineKey);
                existingReservationOrderLine.setQuantity(existingReservationOrderLine.getQuantity().add(orderLine.getQuantity().getAmount()), false);
                reservationOrderLinesMap.put(reservationOrderLineKey, existingReservationOrderLine);
            } else {
                reservationOrderLinesMap.put(reservationOrderLineKey, orderLine);
            }
        }
        return reservationOrderLinesMap;
    }

    /**
     * True only when the lines belong to at least two distinct order ids; lines without an order
     * are skipped, and an empty list or a single order gives false.
     */
    private boolean checkMoreThenOneOrder(List<OrderLine> accommodationReservationOrderLines) {
        if (accommodationReservationOrderLines.isEmpty())
            return false;

        Long orderId = null;
        for (OrderLine orderLine : accommodationReservationOrderLines) {
            if (orderLine.getOrder() == null)
                continue;

            if (orderId == null)
                orderId = orderLine.getOrder().getId();
            else if (!orderId.equals(orderLine.getOrder().getId()))
                return true;
        }
        return false;
    }

    @NotNull
    private CatalogProduct findProduct(Session session, String type) {
        CatalogProduct product = CatalogProductDAO.getInstance(session).findByCode(OrganizationUnitSettings.getInstance().getCatalog(), type);
        if (product == null) {
            throw new UserException(I18n.i18n("AccommodationReservationSystem.CatalogProductNotFound", "Catalog product {0} not found!", type));
        }
        return product;
    }

    @NotNull
    private OrderLine createOrderLine(String reservationId, CatalogProduct product, BigDecimal quantity, BigDecimal price, String comment) {
        OrderLine orderLine = new OrderLine(product, quantity, new Money(price), product.getTaxType());
        if (comment != null) orderLine.setDescription(comment);
        orderLine.setAccommodationReservationId(reservationId);
        orderLine.setReadOnly(true);
        return orderLine;
    }

    @Override
    public List<ReservationUnit> getCurrentReservationUnits(String unitName) {
        ArrayList<ReservationUnit> units = new ArrayList<>();
        try {
            for (ReservationUnit unit : client.getCurrentReservationUnits()) {
                if (StringUtils.isEmptyOrNull(unitName) || unit.getUnit().trim().equalsIgnoreCase(unitName.trim())) {
                    units.add(unit);
                }
            }
        } catch (ProcessingException e) {
            handleServiceError(e);
        }
        return units;
    }

    /**
     * Takes current reservations, or no-show and canceled-with-costs reservations when the flag is
     * set. A non-null guest text keeps only reservations whose guest name contains it, ignoring
     * case, and drops those with no guest.
     */
    public List<ReservationListItem> findReservations(String guest, boolean canceledOrNoShow) {
        List<ReservationListItem> reservations = new ArrayList<>();
        try {
            List<ReservationListItem> currentReservations = canceledOrNoShow ? getCanceledOrNoShowReservations() :
                    Arrays.asList(client.getCurrentReservations());
            for (ReservationListItem reservationListItem : currentReservations) {

                if (guest != null && (reservationListItem.getGuest() == null ||
                        !reservationListItem.getGuest().getName().toLowerCase().contains(guest.toLowerCase()))) {
                    continue;
                }
                reservations.add(reservationListItem);
            }
        } catch (ProcessingException e) {
            handleServiceError(e);
        }
        return reservations;
    }

    private List<ReservationListItem> getCanceledOrNoShowReservations() {
        List<ReservationListItem> reservations = new ArrayList<>();
        // Whether the current user is a hardcoded user is passed to both service queries.
        boolean isMgUser = User.currentUser().isHardcoded();
        reservations.addAll(Arrays.asList(client.getNoShowReservations(isMgUser)));
        reservations.addAll(client.getCanceledReservationsWithCosts(isMgUser));
        return reservations;
    }

    @Override
    public void transferDispatchDocument(DispatchDocument dispatchDocument, String reservationId) {
        sendDispatchDocument(dispatchDocument, reservationId, false);
    }

    @Override
    public void voidDispatchDocument(DispatchDocument dispatchDocument) {
        sendDispatchDocument(dispatchDocument, getReservationId(dispatchDocument), true);
    }

    /**
     * Sends every line of the document to the reservation in a single call, one reservation
     * service per order line.
     */
    private void sendDispatchDocument(DispatchDocument dispatchDocument, String reservationId, boolean voided) {
        List<ReservationService> roomTransferLines = new ArrayList<>();
        for (OrderLine orderLine : dispatchDocument.getOrderLines()) {
            roomTransferLines.add(getRoomTransferLine(orderLine, voided));
        }

        try {
            client.addReservationServices(reservationId, roomTransferLines);
        } catch (ProcessingException e) {
            handleServiceError(e);
        }
    }

    /**
     * Maps one order line to a reservation service of type "other" with the unit "unit" and one
     * night. When voided, the quantity is negated, so posting the same document again with the
     * flag set offsets the first posting, e.g. 2 becomes -2.
     */
    private ReservationService getRoomTransferLine(OrderLine orderLine, boolean voided) {
        ReservationService roomTransferLine = new ReservationService();
        roomTransferLine.setService("other");
        roomTransferLine.setDescription(orderLine.getProductName());
        roomTransferLine.setQuantityUnit("unit");
        // intValue drops any fraction of the quantity, so 2.5 is sent as 2.
        roomTransferLine.setQuantity(voided ? orderLine.getQuantity().getAmount().negate().intValue() : orderLine.getQuantity().getAmount().intValue());
        roomTransferLine.setNights(1);
        // The unit amount is the discounted gross total divided by the quantity, rounded to 2
        // places half-up, e.g. 10.00 for 3 gives 3.33; the quantity must be non-zero, since
        // BigDecimal division by zero throws ArithmeticException.
        roomTransferLine.setAmount(orderLine.getGrossTotalWithBothDiscounts().getAmount().divide(orderLine.getQuantity().getAmount(), 2, RoundingMode.HALF_UP));
        roomTransferLine.setTax(TaxType.fromPercentage(orderLine.getTaxType().getPercentage()));
        return roomTransferLine;
    }

    /**
     * Takes the reservation id from the first line only; an empty document gives null.
     */
    private String getReservationId(DispatchDocument dispatchDocument) {
        if (dispatchDocument.getOrderLines().isEmpty()) {
            return null;
        }
        return dispatchDocument.getOrderLines().get(0).getAccommodationReservationId();
    }

    /**
     * False when the document carries no reservation id; otherwise true only if that id is among
     * the current reservations.
     */
    public boolean isDispatchDocumentReservationActive(DispatchDocument dispatchDocument) {
        if (StringUtils.isEmptyOrNull(getReservationId(dispatchDocument))) {
            return false;
        }
        return isReservationActive(getReservationId(dispatchDocument));
    }

    private boolean isReservationActive(String reservationId) {
        return getCurrentReservationIds().contains(reservationId);
    }

    /**
     * Fetches current reservations from the service on every call; nothing is cached.
     */
    private Set<String> getCurrentReservationIds() {
        Set<String> reservations = new HashSet<>();
        try {
            for (ReservationListItem reservationListItem : client.getCurrentReservations()) {
                reservations.add(reservationListItem.getId());
            }
        } catch (ProcessingException e) {
            handleServiceError(e);
        }
        return reservations;
    }

    /**
     * Imports upcoming reservations that have advance payments into local sales orders, one per
     * reservation, at the service point named like the first unit. A reservation with no stored
     * order gets a new order with its lines and advances. An existing order that is open and not
     * yet activated gets only any advance not yet recorded. Errors for one reservation roll back
     * its transaction, show a warning dialog and let the loop go on.
     */
    public void createUpcomingOrdersWithPayment(ProgressCallBack progressCallBack) {
        Session session = HibernateUtils.createSession();
        try {
            ReservationListItem[] reservations = client.getUpcomingReservations();
            Map<String, ServicePoint> servicePointMap = getServicePointMap(session);

            // Progress is reported as a percentage before each reservation, e.g. with 4
            // reservations 0, 25, 50, 75; an empty array never enters the loop, so count 0 is
            // never divided by.
            int done = 0, count = reservations.length;
            for (ReservationListItem reservationListItem : reservations) {
                progressCallBack.updateProgress(100 * done / count);

                List<BentralPayment> payments = getReservationPayments(reservationListItem.getId());
                // Skips reservations without advances, with an empty unit array, or whose first
                // unit name, trimmed, is not a live reservation-unit service point.
                if (payments.isEmpty() || (reservationListItem.getUnits() != null && (reservationListItem.getUnits().length == 0
                        || !servicePointMap.containsKey(reservationListItem.getUnits()[0].getUnitName().trim())))) {
                    continue;
                }

                try {
                    if (!OrderLineDAO.getInstance(session).hasAccommodationReservationId(reservationListItem.getId())) {
                        Transaction tx = session.beginTransaction();
                        SalesOrder salesOrder = SalesOrder.createNewOrder(servicePointMap.get(reservationListItem.getUnits()[0].getUnitName().trim()));
                        salesOrder.getOrderLines().addAll(getReservationOrderLines(session, reservationListItem.getId()));
                        // Advances are added inside the same transaction as the order, so a
                        // failure rolls back the order and its payments together.
                        payments.forEach(p -> addAdvancePayment(session, salesOrder, p));
                        if (reservationListItem.getGuest() != null) {
                            salesOrder.setDescription(getOrderComment(reservationListItem.getId()));
                        }
                        // Moves the new order out of its initializing state before it is saved.
                        salesOrder.openIfInitializing();
                        salesOrder.save(session);
                        tx.commit();
                    } else {
                        SalesOrder salesOrder = OrderLineDAO.getInstance(session).getSalesOrderForAccommodationReservation(reservationListItem.getId());
                        if (salesOrder.isOpen() && !salesOrder.isAccommodationReservationActivated()) {
                            BentralPayment additionalAdvancePayment = getAdditionalAdvancePayment(salesOrder, payments);
                            if (additionalAdvancePayment != null) {
                                Transaction tx = session.beginTransaction();
                                addAdvancePayment(session, salesOrder, additionalAdvancePayment);
                                tx.commit();
                            }
                        }
                    }
                } catch (Exception e) {
                    // Rolls back only when a transaction is still open, so the session stays
                    // usable for the next reservation.
                    if (session.getTransaction().isActive()) {
                        session.getTransaction().rollback();
                    }
                    LOG.error(e);
                    MgOptionPane.showMessageDialog(null,
                            I18n.i18n("AccommodationReservationSystem.ImportError", "Error while importing reservation {0}", reservationListItem.getId()),
                            I18n.i18n("AccommodationReservationSystem.ImportError.Title", "Import error"),
                            MgOptionPane.MessageType.WARNING_MESSAGE);
                }

                done++;
            }
        } catch (ProcessingException e) {
            handleServiceError(e);
        } finally {
            // The session is closed in every case, including when handleServiceError rethrows.
            session.close();
        }
    }

    /**
     * Records the amount under the advance payment method and sets its timestamp to the payment's
     * date, so the order shows when the advance was paid rather than when it was imported.
     */
    private void addAdvancePayment(Session session, SalesOrder salesOrder, BentralPayment advancePayment) {
        if (advancePayment.getDate() == null) {
            throw new UserException(I18n.i18n("AccommodationReservationSystem.PaymentDateNotSet", "Payment date not set!"));
        }

        AcceptedPayment payment = salesOrder.createPayment(BentralAdvancePaymentProvider.getInstance().getPaymentMethod(), advancePayment.getAmount(), null);
        payment.setTimestamp(advancePayment.getDate());
        salesOrder.addPayment(payment, session, false);
    }

    /**
     * Returns the part of the service's advance total not yet on the order, e.g. 300 from the
     * service against 200 on the order gives a payment of 100 dated to the latest advance. An
     * equal or larger order total gives null.
     */
    private BentralPayment getAdditionalAdvancePayment(SalesOrder salesOrder, List<BentralPayment> advancePayments) {
        Money advancePaymentSum = getAdvancePaymentSum(advancePayments);
        Money orderAdvancePaymentSum = getOrderAdvancePaymentSum(salesOrder);

        if (advancePaymentSum.subtract(orderAdvancePaymentSum).isPositive()) {
            return new BentralPayment(advancePaymentSum.subtract(orderAdvancePaymentSum),
                    getAdvancePaymentsLastDate(advancePayments),
                    BentralAdvancePaymentProvider.getInstance().getPaymentMethod());
        }
        return null;
    }

    private Money getAdvancePaymentSum(List<BentralPayment> advancePayments) {
        return new Money(advancePayments.stream().map(p -> p.getAmount().getAmount())
                .reduce(BigDecimal.ZERO, BigDecimal::add));
    }

    /**
     * Counts only payments made with the advance payment method, summed as money received or paid.
     */
    private Money getOrderAdvancePaymentSum(SalesOrder salesOrder) {
        Sum<Money> sum = new Sum<>(new Money(BigDecimal.ZERO));

        for (Payment payment : salesOrder.getPayments()) {
            if (payment.getPaymentMethod().equals(BentralAdvancePaymentProvider.getInstance().getPaymentMethod())) {
                sum.add(payment.getMoneyReceivedOrPaid());
            }
        }
        return sum.getValue();
    }

    /**
     * Starts from DateUtils.MIN_DATE, so an empty list returns that date; any dated payment
     * replaces it.
     */
    private Date getAdvancePaymentsLastDate(List<BentralPayment> advancePayments) {
        Date lastDate = DateUtils.MIN_DATE;
        for (BentralPayment advancePayment : advancePayments) {
            if (advancePayment.getDate().after(lastDate)) {
                lastDate = advancePayment.getDate();
            }
        }
        return lastDate;
    }

    /**
     * Keys live reservation-unit service points by trimmed name; when names repeat, the point read
     * last wins.
     */
    private Map<String, ServicePoint> getServicePointMap(Session session) {
        Map<String, ServicePoint> servicePointMap = new HashMap<>();
        for (ServicePoint servicePoint : ServicePointDAO.getInstance(session).findAll()) {
            if (servicePoint.isReservationUnit() && !servicePoint.isDeleted()) {
                servicePointMap.put(servicePoint.getName().trim(), servicePoint);
            }
        }
        return servicePointMap;
    }

    private PaymentMethod getPaymentMethod() {
        return BentralPaymentProvider.getInstance().getPaymentMethod();
    }

    private PaymentMethod getAdvancePaymentMethod() {
        return BentralAdvancePaymentProvider.getInstance().getPaymentMethod();
    }

    @Override
    public String getOrderComment(String reservationId) {
        try {
            return getOrderComment(getReservation(reservationId));
        } catch (ProcessingException e) {
            handleServiceError(e);
            return "";
        }
    }

    /**
     * Three lines: the guest name, an accommodation line when the reservation has units, and the
     * reservation document number. Null names or numbers print as empty text.
     */
    private String getOrderComment(Reservation reservation) {
        return I18n.i18n("BentralPlugin.Guest", "Guest: {0}", StringUtils.emptyIfNull(reservation.getGuest().getName())) +
                (reservation.getUnits().length == 0 ? "" : "\n" + getUnitComment(reservation)) + "\n" +
                I18n.i18n("BentralPlugin.Document", "Reservation #{0}", StringUtils.emptyIfNull(reservation.getDocument().getNumber()));
    }

    /**
     * Lists each unit name once, in first-seen order, prefixed by its type text, e.g. units A, A,
     * B give two entries joined by ", ".
     */
    private String getUnitComment(Reservation reservation) {
        List<String> units = new ArrayList<>();
        Set<String> unitSet = new HashSet<>();
        for (Unit unit : reservation.getUnits()) {
            if (!unitSet.contains(unit.getUnitName())) {
                units.add(getUnitTypeText(unit.getType()) + " " + unit.getUnitName());
                unitSet.add(unit.getUnitName());
            }
        }
        return I18n.i18n("BentralPlugin.Accommodation", "Accommodation: ") + StringUtils.build(units, ", ");
    }

    // Reuses the reservation loaded by setReservation when the id matches
    private Reservation getReservation(String reservationId) {
        if (lastReservation != null && lastReservation.getId().equals(reservationId)) {
            return lastReservation;
        }
        return client.getReservation(reservationId);
    }

    @Override
    public boolean isLastReservationNoShow() {
        return lastReservation != null &&
                (lastReservation.getStatus().equals("noshow") || lastReservation.getStatus().equals("canceled"));
    }

    @Override
    public boolean setReservation(String reservationId) {
        try {
            lastReservation = client.getReservation(reservationId);
            return lastReservation != null;
        } catch (ProcessingException e) {
            handleServiceError(e);
            return false;
        }
    }

    @Override
    public List<ServicePoint> getReservationServicePoints(Session session, String reservationId) {
        Reservation reservation = getReservation(reservationId);
        if (reservation == null) return Collections.emptyList();

        List<ServicePoint> servicePoints = new ArrayList<>();
        for (Unit unit : reservation.getUnits()) {
            List<ServicePoint> servicePointsToAdd = ServicePointDAO.getInstance(session).findByName(unit.getUnitName());
            servicePoints.addAll(servicePointsToAdd);
        }

        return servicePoints;
    }

    @Override
    public AccommodationReservationGuestbookInfo getGuestbookInfo(String reservationId) {
        Reservation reservation = getReservation(reservationId);
        if (reservation == null)
            return AccommodationReservationGuestbookInfo.NULL_ACCOMMODATION_RESERVATION_GUESTBOOK_INFO;

        int idx = 1, eTurizemregisteredPersons = 0;
        List<String> guestList = new ArrayList<>();
        for (GuestbookItem guestbookItem : getGuestbookItems(reservation)) {
            boolean eTurizemRegistered = guestbookItem.geteTurizem().getStatus() != null && guestbookItem.geteTurizem().getStatus().equals("1");

            guestList.add(idx++ + ". " + String.join(", ",
                    guestbookItem.getFirstName() + " " + guestbookItem.getLastName(),
                    guestbookItem.getGender().getDescription(),
                    DATE_FORMAT.format(guestbookItem.getDateOfBirth()),
                    guestbookItem.getDocumentType().getDescription(),
                    guestbookItem.getDocumentNumber())
                    + (eTurizemRegistered ? " PRIJAVLJEN V eTurizem" : ""));
            if (eTurizemRegistered) eTurizemregisteredPersons++;
        }

        return new AccommodationReservationGuestbookInfo(reservation.getGuest().getAdults(),
                reservation.getGuest().getChildren(),
                guestList,
                eTurizemregisteredPersons);
    }

    /**
     * Combines the items from two calls that differ only in the boolean flag, the true call's
     * items first.
     */
    private List<GuestbookItem> getGuestbookItems(Reservation reservation) {
        List<GuestbookItem> guestbookItems = new ArrayList<>();
        guestbookItems.addAll(Arrays.asList(client.getGuestbookItems(reservation.getProperty().getId(), reservation.getId(), true)));
        guestbookItems.addAll(Arrays.asList(client.getGuestbookItems(reservation.getProperty().getId(), reservation.getId(), false)));
        return guestbookItems;
    }

    @Override
    public String sendETurizemRegistrations(String reservationId) {
        Reservation reservation = getReservation(reservationId);
        if (reservation == null) return "";

        GuestbookETurizemRegistration guestbookETurizemRegistration = new GuestbookETurizemRegistration();
        guestbookETurizemRegistration.setAction(GuestbookAction.REGISTER);

        StringBuilder message = new StringBuilder();
        for (GuestbookItem guestbookItem : getGuestbookItems(reservation)) {
            boolean eTurizemRegistered = guestbookItem.geteTurizem().getStatus() != null && guestbookItem.geteTurizem().getStatus().equals("1");
            if (!eTurizemRegistered) {
                GuestbookETurizemRegistrationResponse response = client.sendGuestbookETurizemRegistration(reservation.getProperty().getId(),
                        guestbookItem.getId(), guestbookETurizemRegistration);
                if (!StringUtils.isEmptyOrNull(response.getMessage())) {
                    message.append(guestbookItem.getFirstName()).append(" ")
                            .append(guestbookItem.getLastName()).append(": ")
                            .append(response.getMessage()).append("\n");
                }
            }
        }

        return message.toString();
    }

    private String getUnitTypeText(UnitType unitType) {
        // Only APARTMENT and HOUSE have their own text; every other unit type is labelled as a
        // room.
        switch (unitType) {
            case APARTMENT:
                return I18n.i18n("BentralPlugin.UnitType.Apartment", "Apartment");
            case HOUSE:
                return I18n.i18n("BentralPlugin.UnitType.House", "House");
            default:
                return I18n.i18n("BentralPlugin.UnitType.Room", "Room");
        }
    }

    private boolean isCanceledReservation(Reservation reservation) {
        return reservation.getStatus().equals("canceled");
    }

    private boolean isNoShowReservation(Reservation reservation) {
        return reservation.getStatus().equals("noshow");
    }

    /**
     * Pairs the product type id with the discounted gross total, so lines merge or match only when
     * both are equal.
     */
    private ReservationOrderLineKey getReservationOrderLineKey(OrderLine orderLine) {
        return new ReservationOrderLineKey(orderLine.getProductType().getId(), orderLine.getGrossTotalWithBothDiscounts());
    }

    /**
     * Always ends by throwing, so no caller returns normally after a service error: it logs,
     * submits the exception report in the background, then raises a UserException with a
     * translated message.
     */
    private void handleServiceError(ProcessingException ex) {
        LOG.error(ex);
        new AdvantikExceptionReportSubmitter().submitInBackground(ex, "Napaka pri komunikacija z Bentralom!", null);
        throw new UserException(I18n.i18n("AccommodationReservationSystem.ServiceError", "A service connection error has occurred!"));
    }


    /**
     * Map key for matching order lines; equals and hashCode both use the product type id and
     * price, so equal keys land in the same HashMap bucket.
     */
    class ReservationOrderLineKey {

        private Long productTypeId;
        private Money price;

        public ReservationOrderLineKey(Long productTypeId, Money price) {
            this.productTypeId = productTypeId;
            this.price = price;
        }

        public Long getProductTypeId() {
            return productTypeId;
        }

        public Money getPrice() {
            return price;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ReservationOrderLineKey that = (ReservationOrderLineKey) o;

            if (!productTypeId.equals(that.productTypeId)) return false;
            return price.equals(that.price);
        }

        @Override
        public int hashCode() {
            int result = productTypeId.hashCode();
            result = 31 * result + price.hashCode();
            return result;
        }
    }

    /**
     * Immutable advance payment read from the service: amount, payment date and the local payment
     * method chosen for it.
     */
    class BentralPayment {
        private final Money amount;
        private final Date date;
        private final PaymentMethod paymentMethod;

        public BentralPayment(Money amount, Date date, PaymentMethod paymentMethod) {
            this.amount = amount;
            this.date = date;
            this.paymentMethod = paymentMethod;
        }

        public Money getAmount() {
            return amount;
        }

        public Date getDate() {
            return date;
        }

        public PaymentMethod getPaymentMethod() {
            return paymentMethod;
        }
    }
}
