/*
 * Runs an HQL search for reservation summaries and turns its joined rows into one summary per
 * reservation, with its persons and service points as resources. findReservationsSummaries builds
 * the query text and its parameter bindings from the same search conditions. It then walks the
 * rows, merges them by reservation id, stops once too many reservations appear and sorts the
 * result by date interval. createWhereConditions supplies the free-text clause. Both
 * isReservationCreationValid overloads return true for any input.
 */
package si.quasara.blagajna.inventory.dao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.Hibernate;
import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.inventory.data.Reservation;
import si.quasara.blagajna.inventory.data.ReservationStatus;
import si.quasara.blagajna.inventory.data.ReservationSummary;
import si.quasara.blagajna.inventory.data.ReservationType;
import si.quasara.blagajna.inventory.gui.reservation.search.ReservationSearchData;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.party.data.person.Person;
import si.quasara.blagajna.sale.data.ServicePoint;
import si.quasara.common.UserException;
import si.quasara.common.dao.GenericDAO;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.data.IdNameSummary;
import si.quasara.common.util.StringUtils;

/**
 * A DAO for Reservation entities, bound to the Hibernate session it is given.
 */
public class ReservationDAO extends GenericDAO<Reservation, Long> {
    public static final Logger LOG = Logger.getLogger(ReservationDAO.class);   

    /**
     * The constructor is private, so outside code gets instances only through getInstance.
     */
    private ReservationDAO(Session session) {
        super(Reservation.class, session);
    }
    
    /**
     * Each call builds a new DAO on the given session and keeps no cache, so the DAO's life is
     * tied to that session.
     */
    public static ReservationDAO getInstance(Session session) {
        return new ReservationDAO(session);
    }

    /**
     * The left joins return one row per reservation, person and service point combination, and
     * rows are merged by reservation id. maxResults is unboxed on every row, so it must not be
     * null.
     */
    public List<ReservationSummary> findReservationsSummaries(ReservationSearchData searchData, DateTimeInterval dateInterval, boolean includeServicePoints, boolean includePersons, Integer maxResults) {
        // If both flags were false, the org-unit filter would add empty parentheses, and no
        // summary would get any resources.
        if (!includePersons && !includeServicePoints) {
            throw new IllegalArgumentException("At least one of include* arguments should be true");
        }
        
        // Index reads below depend on this column order. The eleven fixed columns come first, then
        // person columns, then service point columns.
        String query = new StringBuilder("SELECT DISTINCT r.id,req.name,sr.name,r.description,r.createdBy.username,r.dateInterval,r.reservationStatus,r.type,r.numberOfReceivers,r.isReservationMovable,r.createdTimestamp")
                .append(includePersons ? ", p.id, p.name " : "")
                .append(includeServicePoints ? ", sp.id, sp.name " : "")
                .append("FROM Reservation r ")
                .append(includePersons ? "LEFT JOIN r.reservedPerson p " : "")
                .append(includeServicePoints ? "LEFT JOIN r.reservedServicePoints sp " : "")
                .append((searchData.getIncludedOrgUnits() != null && !searchData.getIncludedOrgUnits().isEmpty() && includeServicePoints) ? "LEFT JOIN sp.serviceArea.organizationUnit sou " : "")
                .append("LEFT JOIN r.serviceReceiver sr ")
                .append("LEFT JOIN r.requester req ")
                .append("WHERE (r.dateInterval.fromDate<=:nextDay AND r.dateInterval.toDate>=:fromDate) ")
                .append(searchData.getServiceArea() != null ? "AND sp.serviceArea = :serviceArea " : "")
                .append(searchData.getPerson() != null ? "AND p = :person " : "")
                .append(searchData.getIncludedOrgUnits() != null && !searchData.getIncludedOrgUnits().isEmpty() ? "AND (" + 
                        (includeServicePoints ? "sou IN (:orgUnits) " : "") + 
                        (includePersons? ((includeServicePoints?"OR":"") + " p IN (SELECT u.party FROM User u WHERE u.defaultOrganizationUnit IN (:orgUnits))") : "") + ")" : "")
                .append(searchData.getReservationStatuses().isEmpty() ? "" : "AND r.reservationStatus IN (:reservationStatuses) ")
                .append((!searchData.getSearchProperties().isEmpty() && searchData.getSearchString() != null) ? createWhereConditions(searchData) : "")
                .toString();
        
        // Each binding below repeats the condition that added its placeholder, so the placeholders
        // and bindings stay in step.
        Query q = getSession().createQuery(query);
        // A reservation matches when it starts no later than the interval's end and ends no
        // earlier than its start. For a search from 10:00 to 12:00, a reservation from 11:00 to
        // 13:00 matches, and one from 12:30 to 13:00 does not.
        q.setTimestamp("fromDate", dateInterval.getFromDate());
        // The upper bound of the overlap test is the interval's toDate.
        q.setTimestamp("nextDay", dateInterval.getToDate());
        
        if (!searchData.getSearchProperties().isEmpty() && searchData.getSearchString() != null) {
            // The search text is lowercased to match the lower(...) comparisons built in
            // createWhereConditions.
            q.setString("searchString", StringUtils.addPercentSign(searchData.getSearchString().toLowerCase(), searchData.isSearchAtStart()));
        }
        if (!searchData.getReservationStatuses().isEmpty()) {
            q.setParameterList("reservationStatuses", searchData.getReservationStatuses());
        }
        // The serviceArea condition refers to the alias sp, which exists only with
        // includeServicePoints, so a service area filter needs that flag.
        if (searchData.getServiceArea() != null) {
            q.setParameter("serviceArea", searchData.getServiceArea());
        }
        // The person condition refers to p, which is joined only with includePersons.
        if (searchData.getPerson() != null) {
            q.setParameter("person", searchData.getPerson());
        }
        // A reservation passes the org-unit filter in one of two ways. A service point can lie in
        // an area owned by one of the units. Or the reserved person can be the party of a User
        // whose default unit is in the list. With both joins, either one is enough.
        if (searchData.getIncludedOrgUnits() != null && !searchData.getIncludedOrgUnits().isEmpty()) {
            q.setParameterList("orgUnits", searchData.getIncludedOrgUnits());
        }
        
        // Keyed by reservation id. HashMap order is lost, so the sort below sets the final order.
        Map<Long,ReservationSummary> map = new HashMap<Long, ReservationSummary>();
        // iterate() returns rows one at a time, so the cap below can stop before every row has
        // been read.
        Iterator iterator = q.iterate();
        int counter = 0;
        while (iterator.hasNext()) {
            Object[] row = (Object[]) iterator.next();
            // The index walks the columns in select order. The optional person and service point
            // pairs are read only when their flag added them, in the same order as the select
            // list.
            int index = 0;
            long reservationId = (Long) row[index++];
            String requestorName = (String) row[index++];
            String serviceReceiverName = (String) row[index++];
            String description = (String) row[index++];
            String createdByUsername = (String) row[index++];
            DateTimeInterval reservationDateInterval = (DateTimeInterval) row[index++];
            ReservationStatus reservationStatus = (ReservationStatus) row[index++];
            ReservationType reservationType = (ReservationType) row[index++];
            // These two values are unboxed, so a null in either column throws
            // NullPointerException.
            int numberOfReceivers = (Integer) row[index++];
            boolean isReservationMovable = (Boolean) row[index++];
            Date createdTimestamp = (Date) row[index++];
            
            IdNameSummary person = null;
            if (includePersons) {
                Long personId = (Long) row[index++];
                String personName = (String) row[index++];
                // A null id comes from the left join and means no person on that row.
                person = personId == null ? null : new IdNameSummary(personId, personName);
            } 
            IdNameSummary servicePoint = null;
            if (includeServicePoints) {
                Long servicePointId = (Long) row[index++];
                String servicePointName = (String) row[index++];
                servicePoint = servicePointId == null ? null : new IdNameSummary(servicePointId, servicePointName);
            }
            // The first row for an id builds the summary. Later rows only add their resources.
            ReservationSummary summary = map.get(reservationId);
            if (summary == null) {
                // Only distinct reservation ids are counted here, not rows.
                counter++;
                // Reservations are counted, not joined rows. With maxResults 100, the 101st
                // reservation throws.
                if (counter > maxResults) {
                    // The open iterator is closed before throwing, because the loop ends early and
                    // would otherwise leave it open.
                    Hibernate.close(iterator);
                    throw new UserException("Too many results");
                }
                summary = new ReservationSummary(reservationId, requestorName, serviceReceiverName, description, createdByUsername, reservationDateInterval, reservationStatus, reservationType, numberOfReceivers, isReservationMovable, createdTimestamp);
                map.put(reservationId, summary);
            }
            // With both joins, each person returns once for every service point of the
            // reservation, and the reverse. So add is called with the same entry several times.
            if (person != null) {
                summary.getResources().add(person);
            }
            if (servicePoint != null) {
                summary.getResources().add(servicePoint);
            }
        }
        // The result is a new list built from the merged summaries.
        List<ReservationSummary> list = new ArrayList<ReservationSummary>(map.values());
        // Earlier start comes first. With equal starts, the later end comes first. Then lower id
        // comes first.
        Collections.sort(list, new Comparator<ReservationSummary>() {
            @Override
            public int compare(ReservationSummary o1, ReservationSummary o2) {
                // Start times are compared in ascending order.
                int compare = o1.getDateInterval().getFromDate().compareTo(o2.getDateInterval().getFromDate());
                if (compare != 0) {
                    return compare;
                }
                // The operands are swapped here, so a longer reservation with the same start sorts
                // first.
                compare = o2.getDateInterval().getToDate().compareTo(o1.getDateInterval().getToDate());
                if (compare != 0) {
                    return compare;
                }
                // The difference of the two ids is cast to int. For ids 7 and 9 this gives -2, so
                // id 7 comes first.
                return (int)(o1.getReservationId() - o2.getReservationId());
            }
        });
        return list;
    }

    /**
     * Property names are concatenated into HQL and must be Reservation properties usable with
     * lower(). The terms are ORed behind one leading AND, and no search properties gives an empty
     * string.
     */
    public static String createWhereConditions(ReservationSearchData searchData) {
        // Each property becomes one lowercased LIKE term that uses the single searchString
        // parameter.
        List<String> list = new ArrayList<String>();
        for (String propertyName: searchData.getSearchProperties()) {
            list.add("lower(r." + propertyName + ") LIKE :searchString");
        }
        StringBuffer sbuf = new StringBuffer();
        if (!searchData.getSearchProperties().isEmpty()) {
            // With the properties description and type, this gives " AND (lower(r.description)
            // LIKE :searchString OR lower(r.type) LIKE :searchString)".
            sbuf.append(" AND (").append(StringUtils.build(list, " OR ")).append(")");
        }
        return sbuf.toString();
    }

    /**
     * Returns true without reading any argument, so every creation request passes.
     */
    public boolean isReservationCreationValid(DateTimeInterval dateInterval, 
            Collection<ServicePoint> reservedServicePoints, Person reservedPerson, PartySummary requester) {
        return true;
    }
    
    /**
     * This private overload also ignores its arguments and returns true.
     */
    private boolean isReservationCreationValid(List resultList, Set<ServicePoint> servicePoints, Set<Person> persons, PartySummary partySummary) {
        return true;
        
    }
}
