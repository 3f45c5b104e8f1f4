/*
 * Holds a flat, searchable copy of a Reservation's display fields (names, status, type, interval
 * and reserved resources), so lists can be shown and filtered without touching the entity. A
 * summary is filled either from a Reservation through update, or from loose values, in which case
 * no entity is held and the resource set stays empty until update is called. getDataObject turns
 * the summary back into a live Reservation in a given Hibernate session, and equals and hashCode
 * identify a summary by reservation id alone.
 */
package si.quasara.blagajna.inventory.data;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.hibernate.Session;

import si.quasara.blagajna.party.data.person.Person;
import si.quasara.blagajna.sale.data.ServicePoint;
import si.quasara.common.DataSummary;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.data.IdNameSummary;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.StringUtils;

public class ReservationSummary
        implements DataSummary<Reservation>
{

    /**
     * Boxed so it can be null. When it is null, getDataObject falls back to the held reservation
     * instead of a lookup by id, and equality and hashing both read it.
     */
    private Long reservationId;

    private String requestorName;

    private String serviceReceiverName;

    private String description;

    private String username;

    private DateTimeInterval dateInterval;

    private ReservationStatus reservationStatus;

    private ReservationType reservationType;

    private int numberOfReceivers;

    private boolean isReservationMovable;

    private Date createdTimestamp;

    /**
     * Service points and the reserved person, each as an id and a name. Every update rebuilds this
     * set from scratch.
     */
    private Set<IdNameSummary> resources = new HashSet<IdNameSummary>();

    /**
     * Entity the summary was built from. It stays null when the value constructor is used.
     */
    private Reservation reservation;

    public ReservationSummary(Reservation reservation)
    {
        // Copies every field through update, so the reservation must already have a creator:
        // update reads getCreatedBy without a null check.
        update(reservation);
    }


    /**
     * The primitive id is boxed, so reservationId is never null here, but reservation is left
     * unset and resources stay empty.
     */
    public ReservationSummary(long reservationId, String requestorName, String serviceReceiverName, String description,
            String username, DateTimeInterval dateInterval, ReservationStatus reservationStatus, ReservationType
            reservationType, int numberOfReceivers, boolean reservationMovable, Date createdTimestamp)
    {
        this.reservationId = reservationId;
        this.requestorName = requestorName;
        this.serviceReceiverName = serviceReceiverName;
        this.description = description;
        this.username = username;
        this.dateInterval = dateInterval;
        this.reservationStatus = reservationStatus;
        this.reservationType = reservationType;
        this.numberOfReceivers = numberOfReceivers;
        isReservationMovable = reservationMovable;
        this.createdTimestamp = createdTimestamp;
    }


    public ReservationType getReservationType()
    {
        return reservationType;
    }

    public String getRequestorName()
    {
        return requestorName;
    }


    public void setRequestorName(String requestorName)
    {
        this.requestorName = requestorName;
    }


    public String getDescription()
    {
        return description;
    }


    public void setDescription(String description)
    {
        this.description = description;
    }


    public String getUsername()
    {
        return username;
    }


    public void setUsername(String username)
    {
        this.username = username;
    }


    public DateTimeInterval getDateInterval()
    {
        return dateInterval;
    }


    public void setDateInterval(DateTimeInterval dateInterval)
    {
        this.dateInterval = dateInterval;
    }


    public String getServiceReceiverName()
    {
        return serviceReceiverName;
    }


    public void setServiceReceiverName(String serviceReceiverName)
    {
        this.serviceReceiverName = serviceReceiverName;
    }


    public ReservationStatus getReservationStatus()
    {
        return reservationStatus;
    }


    public void setReservationStatus(ReservationStatus reservationStatus)
    {
        this.reservationStatus = reservationStatus;
    }


    public int getNumberOfReceivers()
    {
        return numberOfReceivers;
    }


    public void setNumberOfReceivers(int numberOfReceivers)
    {
        this.numberOfReceivers = numberOfReceivers;
    }


    public boolean isReservationMovable()
    {
        return isReservationMovable;
    }


    public void setReservationMovable(boolean reservationMovable)
    {
        isReservationMovable = reservationMovable;
    }


    public Date getCreatedTimestamp()
    {
        return createdTimestamp;
    }


    public void setCreatedTimestamp(Date createdTimestamp)
    {
        this.createdTimestamp = createdTimestamp;
    }


    public long getReservationId()
    {
        return reservationId;
    }

    public Set<IdNameSummary> getResources()
    {
        return resources;
    }

    public String getResourceNames()
    {
        // A HashSet drops repeated names and gives no fixed order, so resources named Court and
        // Coach may come out as "Court, Coach" or "Coach, Court".
        Set<String> resourceNames = new HashSet<String>();
        for (IdNameSummary resource : resources)
        {
            resourceNames.add(resource.getName());
        }
        return StringUtils.build(resourceNames, ", ");
    }

    @Override
    public Reservation getDataObject(Session session)
    {
        // With an id, the row is fetched by key through session.get. Without one, HibernateUtils
        // loads the held entity in this session instead.
        return reservationId == null ? HibernateUtils.<Reservation>loadInSession(session, reservation) :
               (Reservation) session.get(Reservation.class, reservationId);
    }

    public Class<Reservation> getDataClass()
    {
        return Reservation.class;
    }

    @Override
    public void update(Reservation reservation)
    {
        this.reservation = reservation;
        reservationId = reservation.getId();
        reservationStatus = reservation.getReservationStatus();
        reservationType = reservation.getType();
        description = reservation.getDescription();
        // Requester and service receiver are optional, so a missing one gives a null name rather
        // than failing.
        requestorName = reservation.getRequester() == null ? null : reservation.getRequester().getName();
        serviceReceiverName = reservation.getServiceReceiver() == null ? null :
                              reservation.getServiceReceiver().getName();
        username = reservation.getCreatedBy().getUsername();
        dateInterval = reservation.getDateInterval();
        reservationStatus = reservation.getReservationStatus();
        numberOfReceivers = reservation.getNumberOfReceivers();
        isReservationMovable = reservation.isReservationMovable();
        createdTimestamp = reservation.getCreatedTimestamp();
        // Clearing first keeps a repeated update from keeping resources of an earlier state.
        resources.clear();
        for (ServicePoint servicePoint : reservation.getReservedServicePoints())
        {
            resources.add(new IdNameSummary(servicePoint.getId(), servicePoint.getName()));
        }

        // The reserved person, if any, joins the service points in the same set, so
        // getResourceNames lists both.
        Person reservedPerson = reservation.getReservedPerson();
        if (reservedPerson != null)
        {
            resources.add(new IdNameSummary(reservedPerson.getId(), reservedPerson.getName()));
        }
    }

    @SuppressWarnings("RedundantIfStatement")
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        ReservationSummary summary = (ReservationSummary) o;

        // Only the id decides equality, so two summaries of the same reservation are equal even if
        // one holds stale field values.
        if (!reservationId.equals(summary.reservationId))
        {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        // Folds the 64-bit id into 32 bits by xoring its high half into its low half, consistent
        // with equality by id.
        return (int) (reservationId ^ (reservationId >>> 32));
    }

    public boolean matches(String searchString)
    {
        // A null or empty search accepts every summary.
        if (searchString == null || searchString.length() == 0)
        {
            return true;
        }
        // Both sides are lowercased and null fields read as empty, making this a case-insensitive
        // substring test over requestor, type name, resource names, username, service receiver and
        // description. For example, "nov" matches a requestor named Ana Novak.
        searchString = searchString.toLowerCase();
        return StringUtils.emptyIfNull(getRequestorName()).toLowerCase().contains(searchString) ||
               (getReservationType() == null ? "" : getReservationType().getName().toLowerCase()).contains(
                       searchString) ||
               StringUtils.emptyIfNull(getResourceNames()).toLowerCase().contains(searchString) ||
               StringUtils.emptyIfNull(getUsername()).toLowerCase().contains(searchString) ||
               StringUtils.emptyIfNull(getServiceReceiverName()).toLowerCase().contains(searchString) ||
               StringUtils.emptyIfNull(getDescription()).toLowerCase().contains(searchString);
    }

    public Reservation getReservation()
    {
        return reservation;
    }

}
