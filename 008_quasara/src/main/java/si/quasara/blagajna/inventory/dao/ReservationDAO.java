/*
 * Loads reservation summaries for a search by building an HQL query whose selected columns, joins
 * and filters depend on the search data and on the two include flags. The joined rows are then
 * folded into one summary per reservation, with each joined person or service point added as a
 * resource. The summaries are sorted by start time, then by end time descending, then by id.
 * Instances are made per Hibernate session through getInstance.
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

public class ReservationDAO extends GenericDAO<Reservation, Long> {

    public static final Logger LOG = Logger.getLogger(ReservationDAO.class);

    /**
     * Private, so instances come only from getInstance.
     */
    private ReservationDAO(final Session session) {
        super(Reservation.class, session);
    }

    /**
     * Creates a new instance of the dao for given session
     */
    public static ReservationDAO getInstance(final Session session) {
        return new ReservationDAO(session);
    }
    
    @SuppressWarnings("unchecked")
    public List<ReservationSummary> findReservationsSummaries(final ReservationSearchData searchData,
                                                              final DateTimeInterval dateInterval,
                                                              final boolean includeServicePoints,
                                                              final boolean includePersons,
                                                              final Integer maxResults) {
        // The caller must ask for persons, service points or both; with both false the call fails
        // before any query is built.
        if (!(includePersons || includeServicePoints)) {
            throw new IllegalArgumentException("At least one of include* arguments should be true");
        }
        // The select order here must match the index-based reads in the row loop: eleven fixed
        // columns, then id and name of the person if includePersons, then id and name of the
        // service point if includeServicePoints. With both flags and some org units, the org-unit
        // filter reads "AND (sou IN (:orgUnits) OR p IN (subquery))"; with persons only, it keeps
        // just the subquery on the users' default organization unit.
        String query = "SELECT DISTINCT "
            + "r.id,"
            + "req.name,"
            + "sr.name,"
            + "r.description,"
            + "r.createdBy.username,"
            + "r.dateInterval,"
            + "r.reservationStatus,"
            + "r.type,"
            + "r.numberOfReceivers,"
            + "r.isReservationMovable,"
            + "r.createdTimestamp"
            + (includePersons ? ", p.id, p.name " : "")
            + (includeServicePoints ? ", sp.id, sp.name " : "")
            + "FROM Reservation r "
            + (includePersons ? "LEFT JOIN r.reservedPerson p " : "")
            + (includeServicePoints ? "LEFT JOIN r.reservedServicePoints sp " : "")
            + ((searchData.getIncludedOrgUnits() != null && !searchData.getIncludedOrgUnits().isEmpty()
                       && includeServicePoints) ? "LEFT JOIN sp.serviceArea.organizationUnit sou " : "")
            + "LEFT JOIN r.serviceReceiver sr LEFT JOIN r.requester req "
            + "WHERE (r.dateInterval.fromDate<=:nextDay AND r.dateInterval.toDate>=:fromDate) "
            + (searchData.getServiceArea() != null ? "AND sp.serviceArea = :serviceArea " : "")
            + (searchData.getPerson() != null ? "AND p = :person " : "")
            + ((searchData.getIncludedOrgUnits() != null && !searchData.getIncludedOrgUnits().isEmpty())
                       ? "AND ("
            + (includeServicePoints ? "sou IN (:orgUnits) " : "")
            + (includePersons ? (includeServicePoints ? "OR" : "")
                       + " p IN (SELECT u.party FROM User u WHERE u.defaultOrganizationUnit IN (:orgUnits))" : "")
            + ")"
            : "")
            + (searchData.getReservationStatuses().isEmpty() ? "" : "AND r.reservationStatus IN (:reservationStatuses) ")
            + (!searchData.getSearchProperties().isEmpty() && searchData.getSearchString() != null
                       ? createWhereConditions(searchData) : "");
        
        Query q = getSession().createQuery(query);
        // The parameter named nextDay receives the interval's end, so this is an overlap test. For
        // an interval from 10:00 to 12:00, a reservation from 11:30 to 13:00 matches, but one
        // ending at 9:00 does not.
        q.setTimestamp("fromDate", dateInterval.getFromDate());
        q.setTimestamp("nextDay", dateInterval.getToDate());
        // This is the same test that appended createWhereConditions, so searchString is bound only
        // when it appears in the query. The value is lowercased to match the lower(...) side of
        // each LIKE.
        if (!searchData.getSearchProperties().isEmpty() && searchData.getSearchString() != null) {
            String parSearchString = StringUtils.addPercentSign(searchData.getSearchString().toLowerCase(),
                    searchData.isSearchAtStart());
            q.setString("searchString", parSearchString);
        }
        // Each of these bindings is guarded by the same test that put its parameter into the query
        // text.
        if (!searchData.getReservationStatuses().isEmpty()) {
            q.setParameterList("reservationStatuses", searchData.getReservationStatuses());
        }
        if (searchData.getServiceArea() != null) {
            q.setParameter("serviceArea", searchData.getServiceArea());
        }
        if (searchData.getPerson() != null) {
            q.setParameter("person", searchData.getPerson());
        }
        if (searchData.getIncludedOrgUnits() != null && !searchData.getIncludedOrgUnits().isEmpty()) {
            q.setParameterList("orgUnits", searchData.getIncludedOrgUnits());
        }
        // Keyed by reservation id, because the LEFT JOINs give one row per person and service
        // point combination and those rows must merge into one summary.
        Map<Long, ReservationSummary> map = new HashMap<Long, ReservationSummary>();
        
        // The iterator is closed through Hibernate.close when the loop is left early by the result
        // limit.
        Iterator iterator = q.iterate();
        int counter = 0;
        while (iterator.hasNext()) {
            Object[] row = (Object[]) iterator.next();
            // Advances through the columns in the order the select clause listed them, so the
            // optional pairs are read only when their flag added them.
            int index = 0;
            long reservationId = (Long) row[index++];
            String requestorName = (String) row[index++];
            String serviceReceiverName = (String) row[index++];
            String description = (String) row[index++];
            String createdByUsername = (String) row[index++];
            DateTimeInterval reservationDateInterval = (DateTimeInterval) row[index++];
            ReservationStatus reservationStatus = (ReservationStatus) row[index++];
            ReservationType reservationType = (ReservationType) row[index++];
            int numberOfReceivers = (Integer) row[index++];
            boolean isReservationMovable = (Boolean) row[index++];
            Date createdTimestamp = (Date) row[index++];
            
            IdNameSummary person = null;
            if (includePersons) {
                Long personId = (Long) row[index++];
                String personName = (String) row[index++];
                // A LEFT JOIN with no matching person yields a null id, and then no resource is
                // added for this row.
                person = personId == null ? null : new IdNameSummary(personId, personName);
            }
            IdNameSummary servicePoint = null;
            if (includeServicePoints) {
                Long servicePointId = (Long) row[index++];
                String servicePointName = (String) row[index++];
                servicePoint = servicePointId == null ? null : new IdNameSummary(servicePointId, servicePointName);
            }
            
            ReservationSummary summary = map.get(reservationId);
            if (summary == null) {
                counter++;
                // maxResults must be non-null because it is unboxed here. Reservations are counted,
                // not joined rows, so with maxResults 100 the 101st reservation throws.
                if (counter > maxResults) {
                    Hibernate.close(iterator);
                    throw new UserException("Too many results");
                }
                summary = new ReservationSummary(reservationId, requestorName, serviceReceiverName, description,
                        createdByUsername, reservationDateInterval, reservationStatus, reservationType,
                        numberOfReceivers, isReservationMovable, createdTimestamp);
                map.put(reservationId, summary);
            }
            if (person != null) {
                summary.getResources().add(person);
            }
            if (servicePoint != null) {
                summary.getResources().add(servicePoint);
            }
        }
        // HashMap values come in no defined order, so the list is sorted explicitly.
        List<ReservationSummary> list = new ArrayList<ReservationSummary>(map.values());
        Collections.sort(list, new Comparator<ReservationSummary>() {
            @Override
            public int compare(final ReservationSummary o1, final ReservationSummary o2) {
                // Earlier start comes first. On equal starts, the later end comes first, so
                // reservations from 9:00 to 11:00 sort before those from 9:00 to 10:00. Ids in
                // ascending order break the remaining ties.
                int compare = o1.getDateInterval().getFromDate().compareTo(o2.getDateInterval().getFromDate());
                if (compare != 0) {
                    return compare;
                }
                compare = o2.getDateInterval().getToDate().compareTo(o1.getDateInterval().getToDate());
                if (compare != 0) {
                    return compare;
                }
                return (int)(o1.getReservationId() - o2.getReservationId());
            }
        });
        return list;
    }
    
    /**
     * Creates where conditions for query depending on search properties
     */
    public static String createWhereConditions(ReservationSearchData reservationSearchData) {
    
    	// Each search property becomes a case-insensitive LIKE on that reservation field. For the
    	// properties description and type, the result is " AND (lower(r.description) LIKE
    	// :searchString OR lower(r.type) LIKE :searchString)".
    	List<String> list = new ArrayList<String>();
        for (String propertyName : reservationSearchData.getSearchProperties()) {
            list.add("lower(r." + propertyName + ") LIKE :searchString");
        }
        StringBuffer sbuf = new StringBuffer();
    	// With no search properties, the result is an empty string, which leaves the query
    	// unchanged.
    	if (!reservationSearchData.getSearchProperties().isEmpty()) {
        	sbuf.append(" AND (").append(StringUtils.build(list, " OR ")).append(")");
        }
    	
    	return sbuf.toString();
    	
    }
    
    /**
     * Always reports the reservation as valid; no overlap check is performed.
     */
    public boolean isReservationCreationValid(final DateTimeInterval dateInterval,
                                              final Collection<ServicePoint> reservedServicePoints,
                                              final Person reservedPerson,
                                              final PartySummary requester) {

        return true;
    }
    
    
    @SuppressWarnings("unchecked")
    private boolean isReservationCreationValid(final List resultList,
                                               final Set<ServicePoint> servicePoints,
                                               final Set<Person> persons,
                                               final PartySummary partySummary) {

        return true;
    }
}
