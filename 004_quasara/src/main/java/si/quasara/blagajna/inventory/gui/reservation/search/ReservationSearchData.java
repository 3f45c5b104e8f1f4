/*
 * Holds the criteria for a reservation search: the text search kept by SearchData plus optional
 * dates, a person, a service area, organization units and reservation statuses. Each constructor
 * fills a different subset of these, and the fields it skips stay null. The status list is the
 * exception, since it starts as an empty list. Constructors that take a property set swap an empty
 * set for ALL_PROPERTIES. Only the two dates have setters, so the other criteria are fixed once
 * the object is built.
 */
package si.quasara.blagajna.inventory.gui.reservation.search;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import si.quasara.blagajna.inventory.data.ReservationStatus;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.person.Person;
import si.quasara.blagajna.party.gui.SearchData;
import si.quasara.blagajna.sale.data.ServiceArea;

public class ReservationSearchData extends SearchData {

    /**
     * Default property paths for the text search, used whenever a caller passes an empty property
     * set; a single set shared by every instance.
     */
    public static final Set<String> ALL_PROPERTIES =
            new HashSet<String>( Arrays.asList( "createdBy.username", "description" ) );
           
    private Date dateReceived;

    private Date fromDate;

    private Person person;

    private List< Party > includedOrgUnits;

    private ServiceArea serviceArea;

    /**
     * Starts empty so the plain text-search constructor leaves a non-null list; every other
     * constructor replaces it with the caller's list as given, null included.
     */
    private List< ReservationStatus > reservationStatuses = new ArrayList< ReservationStatus >();

    /**
     * Passes searchProperties to SearchData unchanged, without the ALL_PROPERTIES fallback, and
     * sets no reservation-specific criteria.
     */
    public ReservationSearchData( String searchString, boolean searchAtStart, Set< String > searchProperties ) {
        super( searchString, searchAtStart, searchProperties );
    }

    public ReservationSearchData( ServiceArea serviceArea, List< ReservationStatus > reservationStatuses ) {
        // Delegates with an empty property set and an empty search string, so the text search
        // falls back to ALL_PROPERTIES and only the service area and statuses are set.
        this( Collections.< String > emptySet(), "", false, serviceArea, reservationStatuses );
    }

    public ReservationSearchData( Person person, List< ReservationStatus > reservationStatuses ) {
        this( Collections.< String > emptySet(), "", false, person, reservationStatuses );
    }

    public ReservationSearchData( Set< String > searchProperties,
            String searchString,
            boolean searchAtStart,
            ServiceArea serviceArea, List< ReservationStatus > reservationStatuses ) {
        // searchProperties must not be null, because isEmpty is called on it. The person, dates
        // and org units stay null here.
        super( searchString, searchAtStart, searchProperties.isEmpty() ? ALL_PROPERTIES : searchProperties );
        this.serviceArea = serviceArea;
        this.reservationStatuses = reservationStatuses;
    }

    public ReservationSearchData( Set< String > searchProperties,
            String searchString,
            boolean searchAtStart,
            Person person, List< ReservationStatus > reservationStatuses ) {
        // Same fallback as the service-area form; here the service area stays null and the person
        // is set instead.
        super( searchString, searchAtStart, searchProperties.isEmpty() ? ALL_PROPERTIES : searchProperties );
        this.person = person;
        this.reservationStatuses = reservationStatuses;
    }

    public ReservationSearchData( Set< String > searchProperties,
            String searchString,
            boolean searchAtStart,
            Date dateReceived,
            Date fromDate,
            Person person,
            List< ReservationStatus > reservationStatuses,
            List< Party > includedOrgUnits ) {
        // The fullest form, used for date-bounded searches; it sets every criterion except the
        // service area.
        super( searchString, searchAtStart, searchProperties.isEmpty() ? ALL_PROPERTIES : searchProperties );
        this.dateReceived = dateReceived;
        this.fromDate = fromDate;
        this.person = person;
        this.reservationStatuses = reservationStatuses;
        this.includedOrgUnits = includedOrgUnits;
    }

    public Date getDateReceived() {
        return dateReceived;
    }

    public void setDateReceived( Date dateReceived ) {
        this.dateReceived = dateReceived;
    }

    public Date getFromDate() {
        return fromDate;
    }

    public void setFromDate( Date fromDate ) {
        this.fromDate = fromDate;
    }

    public ServiceArea getServiceArea() {
        return serviceArea;
    }

    public Person getPerson() {
        return person;
    }

    public List< ReservationStatus > getReservationStatuses() {
        return reservationStatuses;
    }

    /**
     * Null unless the fullest constructor supplied a list.
     */
    public List< Party > getIncludedOrgUnits() {
        return includedOrgUnits;
    }

}
