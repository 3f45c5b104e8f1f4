/*
 * A persisted reservation of service points and a person for a time interval, with its requester,
 * service receiver, creator, status and number of receivers. The constructors fill most fields
 * through the setters, while the reservation type must be set separately. updateReservationsStatus
 * changes the status and hands the entity to a Hibernate session, whose save-update cascade also
 * reaches the reserved service points. Static helpers supply the time-rounding choices and their
 * localized labels.
 */
package si.quasara.blagajna.inventory.data;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.Session;
import org.hibernate.annotations.Cascade;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.party.data.person.Person;
import si.quasara.blagajna.sale.data.ServicePoint;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.data.DescribedEntity;

@Entity
public class Reservation extends DescribedEntity {

    /**
     * Choices for rounding; getTimeRoundingText builds a label key from any one of them, such as
     * Reservation.TimeRounding.15.
     */
    public static Integer[] timeRoundings = {1, 15, 30, 60, 120, 1440};

    public Reservation() {
    }

    public Reservation(ReservationStatus reservationStatus, Date createdTimestamp, DateTimeInterval dateInterval, String description, PartySummary requester, User createdBy, int numberOfReceivers, Collection<ServicePoint> servicePoints, Person reservedPerson) {
        // Same as the full constructor, with the reservation marked movable.
        this(reservationStatus, createdTimestamp, dateInterval, description, requester, createdBy, numberOfReceivers, true, servicePoints, reservedPerson);
    }

    /**
     * Copies the given service points into the entity's own set, so the collection must not be
     * null, and later changes to it do not affect the reservation. createdTimestamp here replaces
     * the creation-time default. type is not set here and is a non-optional association, so
     * setType is needed before saving.
     */
    public Reservation(ReservationStatus reservationStatus, Date createdTimestamp, DateTimeInterval dateInterval, String description, PartySummary requester, User createdBy, int numberOfReceivers, boolean isReservationMovable, Collection<ServicePoint> reservedServicePoints, Person reservedPerson) {
        super(description);
        setReservationStatus(reservationStatus);
        this.createdTimestamp = createdTimestamp;
        setRequester(requester);
        setCreatedBy(createdBy);
        setNumberOfReceivers(numberOfReceivers);
        setReservationMovable(isReservationMovable);
        this.reservedServicePoints.addAll(reservedServicePoints);
        this.reservedPerson = reservedPerson;
        setDateInterval(dateInterval);
    }

    public ReservationType getType() {
        return type;
    }

    public void setType(ReservationType type) {
        this.type = type;
    }

    public DateTimeInterval getDateInterval() {
        return dateInterval;
    }

    public void setDateInterval(DateTimeInterval dateInterval) {
        this.dateInterval = dateInterval;
    }

    public PartySummary getRequester() {
        return requester;
    }

    public void setRequester(PartySummary requester) {
        this.requester = requester;
    }

    public ReservationStatus getReservationStatus() {
        return reservationStatus;
    }

    public void setReservationStatus(ReservationStatus reservationStatus) {
        this.reservationStatus = reservationStatus;
    }

    public User getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(User createdBy) {
        this.createdBy = createdBy;
    }

    public int getNumberOfReceivers() {
        return numberOfReceivers;
    }

    public void setNumberOfReceivers(int numberOfReceivers) {
        this.numberOfReceivers = numberOfReceivers;
    }

    public boolean isReservationMovable() {
        return isReservationMovable;
    }

    public void setReservationMovable(boolean reservationMovable) {
        isReservationMovable = reservationMovable;
    }

    /**
     * Returns the live set, so adding or removing points changes what is persisted.
     */
    public Set<ServicePoint> getReservedServicePoints() {
        return reservedServicePoints;
    }

    public Person getReservedPerson() {
        return reservedPerson;
    }

    public void setReservedPerson(Person reservedPerson) {
        this.reservedPerson = reservedPerson;
    }

    /**
     * session.update attaches this instance to the session; the new status reaches the database
     * when the session flushes, and the save-update cascade carries the reserved service points
     * along.
     */
    public void updateReservationsStatus(Session session, ReservationStatus status) {
        setReservationStatus(status);
        session.update(this);
    }

    public PartySummary getServiceReceiver() {
        return serviceReceiver;
    }

    public void setServiceReceiver(PartySummary serviceReceiver) {
        this.serviceReceiver = serviceReceiver;
    }

    public Date getCreatedTimestamp() {
        return createdTimestamp;
    }

    /**
     * Accepts any object and builds the key from its string form; for example, 60 gives
     * Reservation.TimeRounding.60.
     */
    public static String getTimeRoundingText(Object value) {
        return I18n.i18n("Reservation.TimeRounding." + value);
    }

    @Id
    @GeneratedValue(generator = "mggenerator")
    private Long id;

    /**
     * Stored by constant name, so renaming a ReservationStatus constant leaves existing rows that
     * no longer match any constant.
     */
    @Enumerated(EnumType.STRING)
    private ReservationStatus reservationStatus;

    @ManyToOne(optional = false)
    private ReservationType type;

    @Embedded
    private DateTimeInterval dateInterval;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "requester")
    private PartySummary requester;

    /**
     * Receiver of the reserved service(s). If equal to requester, the requester is also the  service receiver.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    private PartySummary serviceReceiver;

    /**
     * Cascade excludes remove, so deleting a reservation leaves its service points in place.
     */
    @ManyToMany(cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH})
    @Cascade({org.hibernate.annotations.CascadeType.SAVE_UPDATE, org.hibernate.annotations.CascadeType.LOCK, org.hibernate.annotations.CascadeType.REPLICATE, org.hibernate.annotations.CascadeType.EVICT})
    @JoinTable(name = "reservation_service_points", joinColumns = @JoinColumn(name = "reservation_id"), inverseJoinColumns = @JoinColumn(name = "service_point_id"))
    private Set<ServicePoint> reservedServicePoints = new HashSet<>();

    /**
     * No fetch type is given, so JPA's default eager loading applies, as it does for type.
     */
    @ManyToOne
    private Person reservedPerson;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "createdBy")
    private User createdBy;

    @Basic
    private int numberOfReceivers;

    @Basic
    private boolean isReservationMovable;

    /**
     * Defaults to the moment of construction; the full constructor overwrites it, so this default
     * stays only for the no-argument constructor, and there is no setter.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date createdTimestamp = new Date();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
