/*
 * Runs Hibernate HQL queries over sales orders and their invoices and dispatch documents, both for
 * the point-of-sale order and document lists and for plain entity lookups. The list methods select
 * flat column rows, one per combination of joined service points, and fold them through processRow
 * or processDocumentQuery into PosOrderTableEntry objects. These sit in a TreeMap keyed by id, so
 * each order or document comes back once, in ascending id order. Filters are appended to the HQL
 * string conditionally, and each matching parameter must be bound exactly when its clause was
 * added; setQueryParameters keeps that pairing for the document queries. Scope is read at call
 * time from the current organization unit, the current user and OrganizationUnitSettings, and
 * every query runs on the session given to getInstance.
 */
package si.quasara.blagajna.order.dao;

import java.awt.Color;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.hibernate.Query;
import org.hibernate.Session;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.dao.WorkstationDAO;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.fiscalistion.InvoiceNumberFormatterProvider;
import si.quasara.blagajna.order.data.AcceptedPayment;
import si.quasara.blagajna.order.data.DispatchDocument;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderStatus;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.data.SalesOrderType;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.order.gui.ProductTypeGroupSales;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.address.GeographicAddressFields;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.blagajna.sale.data.SalesInterval;
import si.quasara.blagajna.sale.data.SalesIntervalManager;
import si.quasara.blagajna.sale.data.ServicePoint;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.dao.GenericDAO;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.hibernate.InClauseChunkedLoader;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.ObjectUtils;
import si.quasara.common.util.StringUtils;

public class SalesOrderDAO extends GenericDAO<SalesOrder, Long> {

    private SalesOrderDAO(Session session) {
        super(SalesOrder.class, session);
    }

    /**
     * Builds a new DAO bound to the given session on each call; the constructor is private, so
     * instances come only from here.
     */
    public static SalesOrderDAO getInstance(Session session) {
        return new SalesOrderDAO(session);
    }

    /**
     * With no user and no order id, this lists open orders of every sales agent in the current
     * organization unit. The flag only decides whether the current sales interval limits them by
     * creation time.
     */
    public List<PosOrderTableEntry> findAllOpenOrders(boolean forceShowAllOpenOrders) {
        return findOrders(null, null, forceShowAllOpenOrders);
    }

    /**
     * Indicates whether open orders exist.
     *
     * @param salesInterval the sales interval
     *
     * @return <code>true</code> if open orders exist
     */
    public boolean areOrdersOpen(SalesInterval salesInterval) {
        // Calls the private query directly, so the interval's own organization unit and date range
        // are used instead of the current ones. Reservation-unit orders are left out. The VIP
        // service point clause still follows the current user's permission, so two users can get
        // different answers for the same interval.
        return !findOrders(null, null,
                salesInterval.getOrganizationUnit(),
                salesInterval.getDateInterval(), false).isEmpty();
    }

    /**
     * Finds all open orders for a specific user, including orders transferred to this user.
     *
     * @param user the user
     * @param forceShowAllOpenOrders Determines whether to not limit returned orders based on whether sale finish is
     *                               allowed despite having open orders.
     *
     * @return the list of open orders for the user
     */
    public List<PosOrderTableEntry> findOpenOrdersForUser(User user, boolean forceShowAllOpenOrders) {
        // A null user would drop the agent clause and list every agent's orders; the assertion
        // catches that when assertions are enabled.
        assert user != null : "user should not be null";

        return findOrders(user, null, forceShowAllOpenOrders);
    }

    /**
     * Never includes reservation-unit orders; use the four-argument form to list those instead.
     */
    public List<PosOrderTableEntry> findOrders(User user, Long orderId, boolean forceShowAllOpenOrders) {
        return findOrders(user, orderId, forceShowAllOpenOrders, false);
    }

    public List<PosOrderTableEntry> findOrders(User user, Long orderId, boolean forceShowAllOpenOrders,
                                               boolean showReservationUnitOrders) {
        // The organization unit and the optional date range are resolved here, at call time; a
        // non-null orderId narrows the result to at most one entry.
        Party organizationUnit = Party.currentOrganizationUnit();
        DateTimeInterval salesDateInterval = getDateTimeIntervalForPosShowingOpenOrders(forceShowAllOpenOrders);

        return findOrders(user, orderId, organizationUnit, salesDateInterval, showReservationUnitOrders);
    }

    @Nullable
    private DateTimeInterval getDateTimeIntervalForPosShowingOpenOrders(boolean forceShowAllOpenOrders) {
        DateTimeInterval salesDateInterval = null;
        if (!forceShowAllOpenOrders
                && !OrganizationUnitSettings.getInstance().isSaleFinishDespiteOpenedOrdersAllowed()) {
            salesDateInterval = SalesIntervalManager.getCurrentSalesDateInterval(getSession());
        }
        return salesDateInterval;
    }

    private List<PosOrderTableEntry> findOrders(User user, Long ordrId, Party organizationUnit,
                DateTimeInterval salesDateInterval, boolean showReservationUnitOrders) {
        // Selects 24 columns, plus maxCourse and zzLong1 when manual course triggering is on;
        // processRow reads them by position. The service area's servicePoints list is joined so
        // index(spList) gives the position of the order's own service point, and sp.id = spList.id
        // keeps only that element. Reservation mode needs sp.zzBool1 and o.zzBool2 both true, so
        // orders without a service point drop out there. The default mode keeps them and excludes
        // service points with zzBool1 true. Only open, unprocessed, non-consignment orders of the
        // given unit qualify.
        Query query = getSession().createQuery(
                "SELECT o.id, o.number, o.salesOrderType, ttu.username, sp.name, sp.id, sp.displayColor, asp.name, "
                + "asp.id, p.name, dr.name, o.description, o.comment, "
                + "o.createdTimestamp, o.lastModifiedTimestamp, o.modifiedByNonOwner, sea.name, sa.party.id, sa.name, "
                + "o.grossTotal, p.geographicAddress, sea.sortOrder, index(spList), sea.id "
                + (OrganizationUnitSettings.getInstance().isManuallyTriggerCourses()
                    ? ", o.maxCourse, o.zzLong1 "
                    : "")
                + "FROM SalesOrder o "
                + "LEFT JOIN o.servicePoint sp LEFT JOIN sp.serviceArea sea LEFT JOIN sea.servicePoints spList "
                + "LEFT JOIN o.additionalServicePoints asp "
                + "LEFT JOIN o.salesAgent sa "
                + "LEFT JOIN o.purchaser p "
                + "LEFT JOIN o.deliveryReceiver dr "
                + "LEFT JOIN o.transferTargetUser ttu "
                + "WHERE o.processed = false AND o.vendorParty=:orgUnit "
                + (ordrId == null ? "" : " AND o.id = :id ")
                + "AND (o.status = :openStatus) "
                + "AND o.salesOrderType <> 'CONSIGNMENT' "
                + "AND (sp IS NULL OR sp.id = spList.id) AND "
                + (showReservationUnitOrders
                    ? "(sp.zzBool1 = true AND o.zzBool2 = true) "
                    : "(sp.zzBool1 IS NULL OR sp.zzBool1 = false) ")
                + createVipServicePointCondition()
                + (user == null || user.isNull() ? "" : " AND (sa.party = :party OR o.transferTargetUser = :user)")
                + (salesDateInterval == null
                    ? ""
                    : DateTimeInterval.Hql.createDateIntervalCondition("AND", salesDateInterval,
                        "o.createdTimestamp")));

        // Each parameter is bound only when its clause was appended above; a placeholder left
        // unbound, or a name bound that the HQL lacks, makes the query fail.
        if (ordrId != null) {
            query.setParameter("id", ordrId);
        }
        query.setParameter("orgUnit", organizationUnit);
        // The user clause matches orders whose sales agent is the user's party or that were
        // transferred to the user; a user whose isNull() is true is handled like no user.
        if (user != null && !user.isNull()) {
            query.setParameter("user", user);
            query.setParameter("party", user.getParty());
        }
        query.setParameter("openStatus", OrderStatus.OPEN);

        if (salesDateInterval != null) {
            DateTimeInterval.Hql.setQueryParameters(query, salesDateInterval);
        }

        // The TreeMap merges the several rows one order produces and orders the result by
        // ascending order id.
        Map<Long, PosOrderTableEntry> map = new TreeMap<>();
        for (Object[] row : (List<Object[]>) query.list()) {
            processRow(map, row);
        }

        // Both branches return a new mutable list.
        return map.isEmpty() ? new ArrayList<>() : new ArrayList<>(map.values());
    }

    /**
     * Empty when the current user may work with VIP service points; otherwise it excludes orders
     * whose service point is VIP and keeps orders with no service point. Both the open-order and
     * the invoice queries use it, so visibility follows the current user, not the user argument of
     * findOrders.
     */
    private String createVipServicePointCondition() {
        return User.currentUser().canWorkWithVipServicePoints()
            // yes return empty string if user can work with VIP service points since we don't need any more SQL code
            ? ""
            : "AND (o.servicePoint IS NULL OR o.servicePoint.vip = FALSE) ";
    }

    private void processRow(Map<Long, PosOrderTableEntry> map, Object[] row) {
        // The first nine columns are read on every row. The rest are read only for the first row
        // seen for an order, because later rows repeat the same order data and serve only to add
        // further additional service points.
        int col = 0;
        // identifiers
        long orderId = (Long) row[col++];
        DocumentNumber orderNumber = (DocumentNumber) row[col++];
        SalesOrderType salesOrderType = (SalesOrderType) row[col++];
        String transferTargetUsername = (String) row[col++];
        // service points
        String servicePointName = (String) row[col++];
        Long servicePointId = (Long) row[col++];
        Color servicePointColor = (Color) row[col++];
        String additionalServicePointName = (String) row[col++];
        Long additionalServicePointId = (Long) row[col++];

        PosOrderTableEntry tableEntry = map.get(orderId);

        if (tableEntry == null) {
            String purchaserName = (String) row[col++];
            String deliveryReceiverName = (String) row[col++];

            String description = (String) row[col++];
            String comment = (String) row[col++];
            Date createdTimestamp = (Date) row[col++];
            Date lastModifiedTimestamp = (Date) row[col++];
            boolean modifiedByNonOwner = (Boolean) row[col++];
            String serviceAreaName = (String) row[col++];

            long salesAgentPartyId = (Long) row[col++];
            String salesAgentName = (String) row[col++];

            // Description and comment are shown as one text, description first, separated by a
            // newline.
            String combinedComment = StringUtils.build("\n", description, comment);
            // The document type is derived from the order's SalesOrderType, and the primary
            // service point is added right after the entry is created, before any additional one.
            tableEntry = new PosOrderTableEntry(SalesOrder.getDocumentType(salesOrderType), orderId,
                    orderNumber, salesAgentPartyId, salesAgentName,
                    getCustomerName(purchaserName, deliveryReceiverName), combinedComment,
                    createdTimestamp, lastModifiedTimestamp, modifiedByNonOwner, false, serviceAreaName,
                    transferTargetUsername, servicePointColor);
            tableEntry.addServicePoint(servicePointName, servicePointId);

            map.put(orderId, tableEntry);

            // A null gross total leaves the entry's own default total untouched.
            Money grossTotal = (Money) row[col++];
            if (grossTotal != null) {
                tableEntry.setGrossTotal(grossTotal);
            }

            tableEntry.setGeographicAddress((GeographicAddressFields) row[col++]);
            // Java evaluates the three arguments left to right, so they take sea.sortOrder,
            // index(spList) and sea.id in that order.
            tableEntry.setSortOrder((Integer) row[col++], (Integer) row[col++], (Long) row[col++]);

            // Must test the same setting as the query builder, since the two extra columns exist
            // only when it was on. An order has pending courses when zzLong1 is set and below
            // maxCourse, with a missing maxCourse counted as 0. For example, maxCourse 3 with
            // zzLong1 2 gives true, and zzLong1 null gives false.
            if (OrganizationUnitSettings.getInstance().isManuallyTriggerCourses()) {
                Integer maxCourse = ObjectUtils.coalesce((Integer) row[col++], 0);
                Long servingCourse = (Long) row[col++];
                tableEntry.setHasPendingCourses(servingCourse != null && maxCourse > servingCourse);
            }
        }

        // Runs for every row, the first included, so each joined additional service point is
        // collected; null name and id from the left join are passed on as they are.
        tableEntry.addServicePoint(additionalServicePointName, additionalServicePointId);
    }

    /**
     * Prefers the delivery receiver and appends the purchaser in parentheses. Receiver Shop with
     * purchaser Office gives "Shop (Office)", receiver alone gives "Shop", and with no receiver
     * the purchaser name, possibly null, is returned.
     */
    private static String getCustomerName(String purchaserName, String deliveryReceiverName) {
        String customerName;
        if (deliveryReceiverName == null) {
            customerName = purchaserName;
        }
        else {
            customerName = deliveryReceiverName + (purchaserName == null ? "" : (" (" + purchaserName + ")"));
        }
        return customerName;
    }

    /**
     * Loads full entities rather than table rows, with no organization unit filter; fromDate is
     * inclusive.
     */
    public List<SalesOrder> findOpenOrdersForDeliveryReceiverParty(Party deliveryReceiver, Date fromDate) {
        Query query = getSession().createQuery("SELECT o FROM SalesOrder o WHERE " +
                 "o.deliveryReceiverParty = :deliveryReceiver AND o.status = :openStatus AND o.createdTimestamp >= :fromDate");
        query.setParameter("deliveryReceiver", deliveryReceiver);
        query.setParameter("openStatus", OrderStatus.OPEN);
        query.setParameter("fromDate", fromDate);
        return query.list();
    }

    /**
     * Same invoice list with no invoice number and no comment filter.
     */
    public List<PosOrderTableEntry> findInvoices(Long orderId, Mode mode, DateTimeInterval dateInterval) {
        return findInvoices(orderId, mode, dateInterval, null, null);
    }

    /**
     * The date interval is always applied, both in the HQL condition and in setQueryParameters.
     * The invoice number filter is not part of the HQL; processDocumentQuery applies it afterwards
     * by comparing DocumentNumber.toString() with the given text.
     */
    public List<PosOrderTableEntry> findInvoices(Long orderId, Mode mode, DateTimeInterval dateInterval,
                                String invoiceNumber, String commentText) {
        Query query = getSession().createQuery(
                "SELECT i.id, i.number, i.documentTimestamp, i.cancelled, sp.name, asp.name, "
                + "p.name, dr.name, o.description, i.description, o.comment, o.salesAgentParty.id, "
                + "sa.name, i.grossTotal, o.id "
                + "FROM Invoice i LEFT JOIN i.order o "
                + "LEFT JOIN o.servicePoint sp LEFT JOIN o.additionalServicePoints asp LEFT JOIN o.purchaser p "
                + "LEFT JOIN o.deliveryReceiver dr "
                + "LEFT JOIN o.salesAgent sa "
                + "WHERE o.vendorParty=:orgUnit "
                + (mode.isShowingOtherUsers() ? "" : "AND o.salesAgentParty=:salesAgent ")
                + createVipServicePointCondition()
                + (orderId == null ? "" : " AND o.id = :id ")
                + (StringUtils.isEmptyOrNull(commentText)
                        ? ""
                        : " AND ((lower(o.comment) LIKE :commentText) OR (lower(o.description) LIKE :commentText) "
                            + "   OR (lower(i.comment) LIKE :commentText)) ")
                + DateTimeInterval.Hql.createDateIntervalCondition("AND", dateInterval, "i.documentTimestamp"));
        setQueryParameters(orderId, dateInterval, query, mode);

        // The match ignores case and can occur anywhere in the text. For input "Table" the pattern
        // is %table%, compared against the lowercased order comment, order description and invoice
        // comment.
        if (!StringUtils.isEmptyOrNull(commentText)) {
            query.setString("commentText", "%" + commentText.toLowerCase() + "%");
        }

        Map<Long, PosOrderTableEntry> map = processDocumentQuery(DocumentType.INVOICE, query, invoiceNumber);

        //add accepted payments
        if (!map.isEmpty() && map.size() < 1000) {
            // The inner join to paymentMethod leaves out payments that have no payment method.
            query = getSession().createQuery("SELECT i.id, ape FROM Invoice i LEFT JOIN i.acceptedPayments ape "
                + "JOIN ape.paymentMethod pm "
            + "WHERE i.id IN (" + StringUtils.build(map.keySet(), ",") + ")   ");

            Iterator iter = query.iterate();
            while (iter.hasNext()) {
                Object[] row = (Object[]) iter.next();
                long invoiceId = (Long) row[0];
                AcceptedPayment payment = (AcceptedPayment) row[1];

                PosOrderTableEntry tableEntry = map.get(invoiceId);
                if (tableEntry != null) {
                    tableEntry.addPayment(payment);
                }
            }
        }

        // Entries come out in ascending invoice id order from the TreeMap.
        return new ArrayList<PosOrderTableEntry>(map.values());
    }

    /**
     * The invoice with the highest id counts as the last one. It can be limited to one workstation
     * and, unless the mode shows other users, to the current user's orders. JOIN FETCH loads the
     * order together with the invoice.
     */
    public Invoice findLastInvoice(Mode mode, Workstation workstation) {
        Query query = getSession().createQuery("SELECT i FROM Invoice i JOIN FETCH i.order o "
            + "LEFT JOIN o.salesAgent sa "
        + "WHERE o.vendorParty=:orgUnit "
        + (workstation != null ? "AND i.workstation=:workstation " : "")
        + (mode.isShowingOtherUsers() ? "" : "AND o.salesAgentParty=:salesAgent ")
        + "ORDER BY i.id DESC");
        query.setParameter("orgUnit", Party.currentOrganizationUnit());
        if (!mode.isShowingOtherUsers()) {
            query.setParameter("salesAgent", User.currentUser().getParty());
        }
        if (workstation != null) {
            query.setParameter("workstation", workstation);
        }
        query.setMaxResults(1);
        // setMaxResults(1) leaves at most one row, so uniqueResult returns that invoice or null
        // when nothing matches.
        return (Invoice) query.uniqueResult();
    }

    /**
     * Convenience form with no document number filter.
     */
    public static Map<Long, PosOrderTableEntry> processDocumentQuery(DocumentType documentType, Query query) {
        return processDocumentQuery(documentType, query, null);
    }

    /**
     * Returns mapped query results.
     *
     * @param documentType the document type, if null, the type is read from result rows
     * @param query to be processed, query result rows must start with next columns:
     *        <ol>
     *          <li>documentId</li>
     *          <li>documentNumber</li>
     *          <li>documentTimestamp (documentTimestamp, createdTimestamp)</li>
     *          <li>cancelled (cancelled, false)</li>
     *          <li>servicePointName</li>
     *          <li>additionalServicePointName</li>
     *          <li>purchaserName</li>
     *          <li>deliveryReceiverName</li>
     *          <li>order.description</li>
     *          <li>description</li>
     *          <li>order.comment</li>
     *          <li>salesAgent.partyId</li>
     *          <li>salesAgent.name</li>
     *          <li>grossTotal</li>
     *          <li>orderId</li>
     *          <li>nextOptionalColumns</li>
     *        </ol>
     * @param documentNumberString if not empty, include only documents with this number
     *
     * @return Mapped query results
     */
    public static Map<Long, PosOrderTableEntry> processDocumentQuery(DocumentType documentType, Query query,
                                                                     String documentNumberString) {
        // A null documentType switches to per-row types read from the column after orderId. The
        // local variable is then overwritten on each row, so every entry gets the type from its
        // own row.
        boolean readDocumentTypeFromResultRows = documentType == null;
        Map<Long, PosOrderTableEntry> map = new TreeMap<>();
        Iterator iter = query.iterate();
        while (iter.hasNext()) {
            Object[] row = (Object[]) iter.next();

            int col = 0;
            long documentId = (Long) row[col++];
            DocumentNumber documentNumber = (DocumentNumber) row[col++];
            // Rows whose number text differs from the filter are skipped before the rest of the
            // row is read; an empty or null filter keeps every row.
            if (!StringUtils.isEmptyOrNull(documentNumberString)) {
              if (!documentNumber.toString().equals(documentNumberString)) {
                  continue;
              }
            }
            Date timestamp = (Date) row[col++];
            boolean cancelled = (Boolean) row[col++];
            String servicePointName = (String) row[col++];
            String additionalServicePointName = (String) row[col++];
            String purchaserName = (String) row[col++];
            String deliveryReceiverName = (String) row[col++];
            String orderDescription = (String) row[col++];
            String documentDescription = (String) row[col++];
            String comment = (String) row[col++];
            long salesAgentPartyId = (Long) row[col++];
            String salesAgentName = (String) row[col++];
            Money grossTotal = (Money) row[col++];
            Long orderId = (Long) row[col++];
            // This sixteenth column may hold a DocumentType, or a SalesOrderType mapped through
            // SalesOrder.getDocumentType; anything else, null included, throws
            // IllegalArgumentException.
            if (readDocumentTypeFromResultRows) {
                Object type = row[col++];
                if (type instanceof DocumentType) {
                    documentType = (DocumentType)type;
                }
                else if (type instanceof SalesOrderType) {
                    documentType = SalesOrder.getDocumentType((SalesOrderType)type);
                }
                else {
                    throw new IllegalArgumentException("Unsupported document type: " + type);
                }
            }

            // Every row's number gets the formatter from InvoiceNumberFormatterProvider.
            if (documentNumber != null) {
                documentNumber.setFormatter(InvoiceNumberFormatterProvider.getFormatter());
            }

            PosOrderTableEntry tableEntry = map.get(documentId);
            if (tableEntry == null) {
                // Only the first row for a document marks its number as cancelled and builds the
                // entry; later rows for the same id reuse it.
                if (documentNumber != null) {
                    documentNumber.setCancelled(cancelled);
                }

                // Order description, document description and order comment are combined in that
                // order, separated by newlines.
                String combinedComments = StringUtils.build("\n", orderDescription, documentDescription, comment);
                tableEntry = new PosOrderTableEntry(documentType, documentId, documentNumber,
                        salesAgentPartyId, salesAgentName,
                        getCustomerName(purchaserName, deliveryReceiverName),
                        combinedComments, timestamp, null, false, cancelled);

                tableEntry.setGrossTotal(grossTotal);
                tableEntry.setOrderId(orderId);
                tableEntry.addServicePoint(servicePointName);

                map.put(documentId, tableEntry);
            }
            // Runs for every row so all additional service points of the order are gathered.
            tableEntry.addServicePoint(additionalServicePointName);
        }
        return map;
    }

    /**
     * Starts from SalesIntervalManager.getCurrentOrLastSalesDateInterval and then lets the user's
     * display-time setting replace it.
     */
    public DateTimeInterval createSearchDateInterval() {
        DateTimeInterval dateInterval = SalesIntervalManager.getCurrentOrLastSalesDateInterval(getSession());
        return adjustDateIntervalToDocumentDisplayTimeMinutes(dateInterval);
    }

    /**
     * When the current user has a display time in minutes and the input interval is not null, the
     * interval is replaced by one that starts now minus that many minutes and has a null end. For
     * 30 minutes it starts 30 minutes before the call. A null interval stays null even with the
     * setting.
     */
    public static DateTimeInterval adjustDateIntervalToDocumentDisplayTimeMinutes(DateTimeInterval dateInterval) {
        Integer displayTimeMinutes = User.currentUser().getDocumentDisplayTimeMinutes();
        if (displayTimeMinutes != null && dateInterval != null) {
            dateInterval = new DateTimeInterval(DateUtils.addMinutes(new Date(), -displayTimeMinutes), null);
        }
        return dateInterval;
    }

    /**
     * Unlike the invoice query, the unit is matched through o.vendor's party and the agent through
     * sa.party, and no VIP or comment clause is added. The v.party condition drops documents whose
     * order has no vendor.
     */
    public List<PosOrderTableEntry> findDispatchDocuments(Long orderId, Mode mode, DateTimeInterval dateInterval) {
        Query query = getSession().createQuery(
                "SELECT d.id, d.number, d.documentTimestamp, d.cancelled, sp.name, asp.name, p.name, dr.name, "
                + "o.description, d.description, o.comment, sa.party.id, sa.name, d.grossTotal, o.id "
                + "FROM DispatchDocument d LEFT JOIN d.order o "
                + "LEFT JOIN o.servicePoint sp LEFT JOIN o.additionalServicePoints asp LEFT JOIN o.purchaser p "
                + "LEFT JOIN o.deliveryReceiver dr "
                + "LEFT JOIN o.salesAgent sa "
                + "LEFT JOIN o.vendor v "
                + "WHERE v.party=:orgUnit "
                + (mode.isShowingOtherUsers() ? "" : "AND sa.party=:salesAgent ")
                + (orderId == null ? "" : " AND o.id = :id ")
                + DateTimeInterval.Hql.createDateIntervalCondition("AND", dateInterval, "d.documentTimestamp"));

        setQueryParameters(orderId, dateInterval, query, mode);

        Map<Long, PosOrderTableEntry> map = processDocumentQuery(DocumentType.DISPATCH_DOCUMENT, query);
        return new ArrayList<PosOrderTableEntry>(map.values());
    }

    /**
     * Shared binder for the document queries. It binds :id only for a non-null id, always binds
     * :orgUnit to the current organization unit, and binds :salesAgent to the current user's party
     * unless the mode shows other users. The interval's parameters are always bound, so every
     * caller's HQL must contain exactly the matching placeholders and always include the date
     * condition.
     */
    public static void setQueryParameters(Long id, DateTimeInterval dateInterval, Query query, Mode mode) {
        if (id != null) {
            query.setParameter("id", id);
        }
        query.setParameter("orgUnit", Party.currentOrganizationUnit());
        if (!mode.isShowingOtherUsers()) {
            query.setParameter("salesAgent", User.currentUser().getParty());
        }

        DateTimeInterval.Hql.setQueryParameters(query, dateInterval);
    }

    /**
     * Returns orders whose type is neither sale nor consignment.
     *
     * @param dateInterval only orders created in this interval are returned
     *
     * @return Orders
     */
    public List<PosOrderTableEntry> findSpecialOrders(Long orderId, Mode mode, DateTimeInterval dateInterval) {
        // Fits the column layout that processDocumentQuery expects. The cancelled column is
        // computed from status CANCELLED, the document description is an empty literal, and o.id
        // fills both the document id and order id columns. salesOrderType is the extra type
        // column, read because documentType is passed as null.
        Query query = getSession().createQuery(
                "SELECT o.id, o.number, o.createdTimestamp, "
                + "(CASE WHEN o.status = 'CANCELLED' THEN true ELSE false END), "
                + "sp.name, asp.name, p.name, dr.name, o.description, '', "
                + "o.comment, sa.party.id, sa.name, o.grossTotal, o.id, o.salesOrderType "
                + "FROM SalesOrder o "
                + "LEFT JOIN o.servicePoint sp LEFT JOIN o.additionalServicePoints asp LEFT JOIN o.purchaser p "
                + "LEFT JOIN o.deliveryReceiver dr "
                + "LEFT JOIN o.salesAgent sa "
                + "LEFT JOIN o.vendor v "
                + "WHERE v.party=:orgUnit AND o.salesOrderType != :saleOrderType AND o.salesOrderType != :consignmentOrderType "
                + (mode.isShowingOtherUsers() ? "" : "AND sa.party=:salesAgent ")
                + (orderId == null ? "" : " AND o.id = :id ")
                + DateTimeInterval.Hql.createDateIntervalCondition("AND", dateInterval, "o.createdTimestamp"));

        // Binding the two enum values keeps SALE and CONSIGNMENT orders out.
        query.setParameter("saleOrderType", SalesOrderType.SALE);
        query.setParameter("consignmentOrderType", SalesOrderType.CONSIGNMENT);
        setQueryParameters(orderId, dateInterval, query, mode);

        Map<Long, PosOrderTableEntry> map = processDocumentQuery(null, query);
        return new ArrayList<PosOrderTableEntry>(map.values());
    }

    /**
     * Rejects a null interval with NullPointerException before any query is built.
     */
    public List<SalesOrder> find(DateTimeInterval dateInterval) {
        if (dateInterval == null) {
            throw new NullPointerException("dateInterval should not be null!");
        }

        // The GenericDAO helpers for the string and for the parameters must be given the same
        // cr_date prefix so the placeholders line up.
        Query q = getSession().createQuery("FROM SalesOrder o "
                + queryStringFromDateInterval(dateInterval, "o.createdTimestamp", "cr_date", "WHERE"));
        queryParametersFromDateInterval(dateInterval, "cr_date", q);
        return q.list();
    }

    public List<SalesOrder> find(DateTimeInterval dateInterval, Party salesAgent, OrderStatus orderStatus,
            boolean sameOrganizationUnitOnly) {
        // Each filter contributes a clause or an empty string, and the pieces are joined with AND;
        // WHERE is added only when the joined text is non-empty.
        String query = StringUtils.build(" AND ",
                queryStringFromDateInterval(dateInterval, "o.createdTimestamp", "cr_date", ""),
                orderStatus == null ? "" : "o.status = :orderStatus",
                salesAgent == null ? "" : "o.salesAgentParty = :salesAgent",
                sameOrganizationUnitOnly ? "o.workstation in (:workstations)" : "");

        Query q = getSession().createQuery("FROM SalesOrder o " + (query.length() == 0 ? "" : "WHERE " + query));
        queryParametersFromDateInterval(dateInterval, "cr_date", q);

        if (salesAgent != null) {
            q.setEntity("salesAgent", salesAgent);
        }

        if (orderStatus != null) {
            q.setParameter("orderStatus", orderStatus);
        }

        // Unit filtering goes through the order's workstation: every workstation of the current
        // organization unit is passed as an IN list.
        if (sameOrganizationUnitOnly) {
            List<Workstation> workstations = WorkstationDAO.getInstance(getSession())
                    .findAll(Party.currentOrganizationUnit());
            q.setParameterList("workstations", workstations);
        }

        return q.list();
    }

    /**
     * Returns all orders of the purchaser, with no status or unit filter.
     */
    public List<SalesOrder> find(Party purchaser) {
        Query q = getSession().createQuery("FROM SalesOrder o WHERE o.purchaserParty = :purchaser");
        q.setEntity("purchaser", purchaser);
        return q.list();
    }

    /**
     * Returns the purchaser's orders that have no non-cancelled invoice and at least one dispatch
     * event tied to a dispatch document; a cancelled invoice alone does not exclude an order.
     */
    public List<SalesOrder> findDispatchedOrdersWithoutInvoice(Party purchaser) {
        Query q = getSession().createQuery(
                "FROM SalesOrder o WHERE o.purchaserParty = :purchaser "
                        + "AND NOT EXISTS (SELECT i FROM Invoice i WHERE i.order = o AND i.cancelled = false) "
                        + "AND EXISTS (SELECT de FROM DispatchEvent de WHERE de.order = o "
                        + "AND de.dispatchDocument IS NOT NULL)");
        q.setEntity("purchaser", purchaser);
        return q.list();
    }

    /**
     * Looks for a temporarily saved order of the user's party that is still INITIALIZING in the
     * current unit.
     */
    public SalesOrder findInitializingOrder(User user) {
        Query query = getSession().createQuery("FROM SalesOrder o WHERE o.status=:initializing "
            + "AND o.wasSavedTemporarily=true AND o.salesAgentParty=:userParty AND o.vendorParty = :currentOrganizationUnit");
        query.setParameter("initializing", OrderStatus.INITIALIZING);
        query.setParameter("userParty", user.getParty());
        query.setParameter("currentOrganizationUnit", Party.currentOrganizationUnit());
        // Without an ORDER BY, which of several matches is returned is not fixed; null means none.
        query.setMaxResults(1);

        return (SalesOrder) query.uniqueResult();
    }

    /**
     * Maps the role to HQL paths on o for that role's name, address line, city and state, followed
     * by any extra paths. add stores the array under the role and replaces any earlier entry for
     * the same key.
     */
    private void addPartySummaryProperty(Map<String, String[]> propertyToTableName, String role,
                                         String... additionalHqlProperties) {
        ArrayList<String> list = new ArrayList<>();
        list.add("o." + role + ".name");
        list.add("o." + role + ".geographicAddress.addressLine");
        list.add("o." + role + ".geographicAddress.post.city");
        list.add("o." + role + ".geographicAddress.state");
        list.addAll(Arrays.asList(additionalHqlProperties));
        add(propertyToTableName, role, list.toArray(new String[0]));
    }

    private void add(Map<String, String[]> propertyToTableName, String property, String... hqlProperties) {
        propertyToTableName.put(property, hqlProperties);
    }

    /**
     * Matches orders whose main service point, or any of whose additional service points, is the
     * given one.
     */
    public List<SalesOrder> findByServicePoint(ServicePoint servicePoint) {
        Query q = getSession().createQuery(
            "FROM SalesOrder so WHERE so.servicePoint = :sp OR :sp IN elements(so.additionalServicePoints)");
        q.setEntity("sp", servicePoint);
        return q.list();
    }


    /**
     * Returns orders with given IDs.
     *
     * @param ids to search for
     *
     * @return corresponding orders
     */
    public List<SalesOrder> findByIds(Collection<Long> ids) {
        // The ids are handed to InClauseChunkedLoader as the :ids parameter instead of being bound
        // in a query built here.
        return new InClauseChunkedLoader<SalesOrder>(getSession()).execute("FROM SalesOrder so WHERE so.id IN (:ids)",
                        "ids", ids);
    }

    /**
     * Returns last closed order from currently active sales interval.
     *
     * @param currentSalesInterval in which orders must be closed
     *
     * @return last closed order from currently active sales interval or {@code null} if no closed order found
     * @see SalesOrder#getCreatedTimestamp()
     */
    public SalesOrder lastClosed(@NotNull SalesInterval currentSalesInterval) {
        // Only orders created strictly after the interval's begin timestamp count. Status is
        // compared as the literal CLOSED, and the newest creation time comes first; the interval's
        // end is not checked.
        Query q = getSession().createQuery("SELECT so FROM SalesOrder so WHERE so.createdTimestamp > :fromTimestamp "
                + "AND so.status = 'CLOSED' AND so.vendorParty = :orgUnit "
                + "ORDER BY so.createdTimestamp DESC");
        q.setParameter("fromTimestamp", currentSalesInterval.getBeginTimestamp());
        q.setParameter("orgUnit", currentSalesInterval.getOrganizationUnit());
        q.setMaxResults(1);
        List<SalesOrder> list = q.list();
        // Taking the first element of the list gives null when nothing matched.
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Returns last dispatch document from currently active sales interval.
     *
     * @param currentSalesInterval in which document must be
     *
     * @return last dispatch document from currently active sales interval or {@code null} if no document found
     * @see DispatchDocument#getDocumentTimestamp()
     */
    public DispatchDocument lastDispatchDocument(@NotNull SalesInterval currentSalesInterval) {
        // Same pattern for dispatch documents, ordered by document timestamp and restricted
        // through the order's vendor party.
        Query q = getSession().createQuery("SELECT dd FROM DispatchDocument dd JOIN dd.order o "
                + " WHERE dd.documentTimestamp > :fromTimestamp "
                + "AND o.vendorParty = :orgUnit "
                + "ORDER BY dd.documentTimestamp DESC");
        q.setParameter("fromTimestamp", currentSalesInterval.getBeginTimestamp());
        q.setParameter("orgUnit", currentSalesInterval.getOrganizationUnit());
        q.setMaxResults(1);
        List<DispatchDocument> list = q.list();
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Returns most recent order for given service point with status opened.
     *
     * @param servicePoint of given order
     *
     * @return most recent order of given service point {@link OrderStatus#OPEN}
     */
    public SalesOrder findMostRecentOpenOrder(ServicePoint servicePoint) {
        // Unlike findOpenOrdersForServicePoint, there is no unit, processed or date filter;
        // returns the open order with the newest creation time, or null.
        Query q = getSession().createQuery("SELECT so FROM SalesOrder so WHERE "
            + "so.servicePoint = :servicePoint AND so.status=:status ORDER BY so.createdTimestamp DESC");
        q.setEntity("servicePoint", servicePoint);
        q.setParameter("status", OrderStatus.OPEN);
        q.setMaxResults(1);
        List<SalesOrder> list = q.list();
        return list.isEmpty() ? null : list.get(0);
    }

    public List<ProductTypeGroupSales> getDispatchDocumentSalesByProductTypeGroups(Party party,
                                                                                   DateTimeInterval dateInterval) {
        // Sums each line's gross total after both discounts, as built by Order.Hql, grouped by
        // currency and product type group, so a group appears once per currency. The left join
        // keeps lines whose product type has no group, which then have a null id and name.
        // Cancelled dispatch documents are excluded.
        Query query = getSession().createQuery(
            "SELECT ptg.id, ptg.name, " + Order.Hql.grossTotalWithBothDiscounts("o", "ol") + ", "
                    + "ol.grossUnitPrice.currency "
                    + "FROM DispatchDocument dd "
                    + "JOIN dd.orderLines ol "
                    + "JOIN ol.order o "
                    + "JOIN ol.productType pt "
                    + "LEFT JOIN pt.productTypeGroup ptg "
                    + "WHERE dd.cancelled = false AND o.deliveryReceiverParty = :deliveryReceiverParty "
                    + DateTimeInterval.Hql.createDateIntervalCondition("AND",
                        dateInterval, "dd.documentTimestamp")
                    + "GROUP BY ol.grossUnitPrice.currency, ptg.id, ptg.name ORDER BY ptg.name");

        DateTimeInterval.Hql.setQueryParameters(query, dateInterval);
        query.setParameter("deliveryReceiverParty", party);

        List<ProductTypeGroupSales> groupSales = new ArrayList<>();
        for (Iterator iterator = query.iterate(); iterator.hasNext();) {
            Object[] o = (Object[]) iterator.next();

            // Columns are cast in select order: group id, group name, summed BigDecimal, then
            // currency.
            groupSales.add(new ProductTypeGroupSales((Long) o[0], (String) o[1], (BigDecimal) o[2], (Currency) o[3]));
        }

        return groupSales;
    }

    /**
     * Finds order that was used to collect tip with given {@code electronicPaymentId}.
     *
     * @param electronicPaymentId by which order is searched
     * @return order used for tipping, may be {@code null}
     */
    public SalesOrder findTipOrder(String electronicPaymentId) {
        // Searches payments with zzBool1 true and the given electronic payment id, and returns the
        // order of the first one found, or null.
        return (SalesOrder) getSession()
            .createQuery("SELECT o FROM Payment p JOIN p.order o "
                    + "WHERE p.zzBool1 = true AND p.electronicPaymentId=:electronicPaymentId ")
            .setParameter("electronicPaymentId", electronicPaymentId)
            .setMaxResults(1)
            .uniqueResult();
    }

    public SalesOrder findByWoltOrderId(String id) {
        // Matches zzString1 against the given id and returns one order or null.
        return (SalesOrder) getSession()
                .createQuery("SELECT so FROM SalesOrder so WHERE so.zzString1 = :woltOrderId")
                .setParameter("woltOrderId", id)
                .setMaxResults(1)
                .uniqueResult();
    }

    public List<SalesOrder> findOpenOrdersForServicePoint(ServicePoint servicePoint) {
        // Applies the same date restriction as the unforced point-of-sale open-order list, then
        // returns full entities, newest first.
        DateTimeInterval salesDateInterval = getDateTimeIntervalForPosShowingOpenOrders(false);

        Query q = getSession().createQuery("SELECT so FROM SalesOrder so WHERE "
                + "so.servicePoint = :servicePoint AND so.status=:status AND so.processed = false "
                + "AND so.vendorParty=:orgUnit "
                + (salesDateInterval == null ? "" : DateTimeInterval.Hql.createDateIntervalCondition("AND",
                salesDateInterval, "so.createdTimestamp"))
                + " ORDER BY so.createdTimestamp DESC");

        if (salesDateInterval != null) {
            DateTimeInterval.Hql.setQueryParameters(q, salesDateInterval);
        }

        q.setEntity("servicePoint", servicePoint);
        q.setParameter("orgUnit", Party.currentOrganizationUnit());
        q.setParameter("status", OrderStatus.OPEN);
        return q.list();
    }

    /**
     * Returns the unit's newest orders that have no purchaser, up to maxResults.
     * findRecentIdsWithoutPurchaser uses the same filter and order but loads only the ids.
     */
    public List<SalesOrder> findRecentWithoutPurchaser(Party organizationUnit, int maxResults) {
        Query q = getSession().createQuery("SELECT so FROM SalesOrder so WHERE so.vendorParty=:orgUnit "
                + "AND so.purchaser IS NULL ORDER BY so.createdTimestamp DESC");
        q.setEntity("orgUnit", organizationUnit);
        q.setMaxResults(maxResults);
        return q.list();
    }

    public List<Long> findRecentIdsWithoutPurchaser(Party organizationUnit, int maxResults) {
        Query q = getSession().createQuery("SELECT so.id FROM SalesOrder so WHERE so.vendorParty=:orgUnit "
                + "AND so.purchaser IS NULL ORDER BY so.createdTimestamp DESC");
        q.setEntity("orgUnit", organizationUnit);
        q.setMaxResults(maxResults);
        return q.list();
    }

    public enum Mode {
        MY_OPEN_ORDERS,
        ALL_OPEN_ORDERS,
        MY_PROCESSED_ORDERS,
        ALL_PROCESSED_ORDERS,
        ALL_OPEN_ORDERS_ON_SERVICE_POINTS,
        ALL_OPEN_ORDERS_ON_RESERVATION_UNITS,
        ARCHIVE;

        /**
         * Any name valueOf rejects, null included, falls back to MY_OPEN_ORDERS instead of
         * throwing.
         */
        public static Mode safeValueOf(String name) {
            try {
                return valueOf(name);
            }
            catch (Exception ex) {
                return MY_OPEN_ORDERS;
            }
        }

        /**
         * Drives the salesAgent clause in the document queries. It is true for ALL_OPEN_ORDERS,
         * ALL_PROCESSED_ORDERS, ALL_OPEN_ORDERS_ON_RESERVATION_UNITS and ARCHIVE, so
         * ALL_OPEN_ORDERS_ON_SERVICE_POINTS still restricts those queries to the current user.
         */
        public boolean isShowingOtherUsers() {
            return this == ALL_OPEN_ORDERS || this == ALL_PROCESSED_ORDERS
                    || this == ALL_OPEN_ORDERS_ON_RESERVATION_UNITS
                    || this == ARCHIVE;
        }

        /**
         * True only for the two processed-order modes and ARCHIVE.
         */
        public boolean isShowingDocuments() {
            return this == MY_PROCESSED_ORDERS || this == ALL_PROCESSED_ORDERS || this == ARCHIVE;
        }

        /**
         * True only for the two plain open-order modes and ALL_OPEN_ORDERS_ON_SERVICE_POINTS.
         */
        public boolean isRemembered() {
            return this == ALL_OPEN_ORDERS || this == MY_OPEN_ORDERS || this == ALL_OPEN_ORDERS_ON_SERVICE_POINTS;
        }
    }
}
