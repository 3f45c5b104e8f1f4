/*
 * Persistent catalog entity for a sales area that belongs to an organization-unit Party, owns an
 * ordered list of service points, links to a set of order preparation points and carries opening,
 * closing, check-in and check-out times. Reading service points goes through layers:
 * getUnfilteredServicePoints wraps the raw list, getFilteredServicePoints drops VIP points for a
 * real user who may not work with them, and getServicePoints(false) also drops null and deleted
 * entries. getReservableServicePoints reads the raw field directly instead. Saving and deleting
 * broadcast SERVICE_AREA_UPDATED with the area id, and areas sort by sortOrder, then by id.
 */
package si.quasara.blagajna.sale.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.Index;
import org.hibernate.annotations.IndexColumn;
import org.hibernate.annotations.Table;
import org.hibernate.annotations.Type;
import org.joda.time.TimeOfDay;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.BroadcastEventType;
import si.quasara.blagajna.common.util.broadcast.BroadcastingSystem;
import si.quasara.blagajna.order.data.OrderPreparationPoint;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.BusinessException;
import si.quasara.common.collection.CollectionUtils;
import si.quasara.common.data.SoftDeletableCatalogEntity;

/**
 * Sales area or the point or place, where service items are sold, ordered, preparation of the service order is done, payed, etc.
 *
 */
@Entity
@Table(appliesTo = "service_areas", indexes = {@Index(name = "service_areas_code_index", columnNames = { "code" })})
public class ServiceArea extends SoftDeletableCatalogEntity implements Comparable<ServiceArea> {
    @Id
    @GeneratedValue(generator = "mggenerator")
    @Column(columnDefinition = "int4")
    private Long id;

    // Owned list: cascade ALL plus DELETE_ORPHAN means a point removed from this list is deleted
    // too; its position is stored in the non-null idx column and each point row needs
    // area_of_service_id.
    @OneToMany(cascade = CascadeType.ALL)
    @Cascade(org.hibernate.annotations.CascadeType.DELETE_ORPHAN)
    @JoinColumn(name = "area_of_service_id", nullable = false)
    @IndexColumn(name = "idx", nullable = false)
    private List<ServicePoint> servicePoints = new ArrayList<ServicePoint>();

    // Required and loaded lazily; the setter rejects null, so every constructed area has an owner.
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    private Party organizationUnit;

    // Stored in its own join table and loaded lazily; the getter hands out this live set, so
    // callers change the association directly.
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "service_area_order_preparation_points",
               joinColumns = @JoinColumn(name = "service_area_id"),
               inverseJoinColumns = @JoinColumn(name = "order_preparation_point_id"))
    private Set<OrderPreparationPoint> orderPreparationPoints = new HashSet<OrderPreparationPoint>();

    @Basic
    private int sortOrder;

    // Starts at 15, and the setter accepts only values above 0.
    @Basic
    private int defaultReservationTimeRounding = 15;

    // Check-in and check-out times; when both are null, isHourlyMode returns true.
    @Type(type = "org.joda.time.contrib.hibernate.PersistentTimeOfDay")
    private TimeOfDay checkInTimeOfDay;

    @Type(type = "org.joda.time.contrib.hibernate.PersistentTimeOfDay")
    private TimeOfDay checkOutTimeOfDay;

    // Opening and closing times only feed the reservation start and stop hours below.
    @Type(type = "org.joda.time.contrib.hibernate.PersistentTimeOfDay")
    private TimeOfDay openingTimeOfDay;

    @Type(type = "org.joda.time.contrib.hibernate.PersistentTimeOfDay")
    private TimeOfDay closingTimeOfDay;

    public ServiceArea() {
        // Empty constructor
    }

    public ServiceArea(String code, String name, Party organizationUnit) {
        // The description defaults to an empty string.
        this(code, name, "", organizationUnit);
    }

    public ServiceArea(String code, String name, String description, Party organizationUnit) {
        super(code, name, description);
        setOrganizationUnit(organizationUnit);
        // A new area gets Integer.MAX_VALUE, so compareTo places it after every area that has a
        // smaller explicit sort order.
        setSortOrder(Integer.MAX_VALUE);
    }

    public Party getOrganizationUnit() {
        return organizationUnit;
    }

    public void setOrganizationUnit(Party organizationUnit) {
        if (organizationUnit == null) {
            // The BusinessException names this class and the organizationUnit property, and the
            // field keeps its old value.
            throw new BusinessException(I18n.i18n("ServiceArea.NullOrganizationUnit",
                                                  "Please select an organization unit, where this service area is located!"),
                                        ServiceArea.class, "organizationUnit");
        }

        this.organizationUnit = organizationUnit;
    }

    public List<ServicePoint> getServicePoints() {
        return getServicePoints(false);
    }

    public List<ServicePoint> getServicePoints(boolean includeDeleted) {
        List<ServicePoint> servicePoints = getFilteredServicePoints();

        // With includeDeleted true, null entries and deleted points stay in the result, but the
        // VIP filter has already been applied in both cases.
        return includeDeleted ? servicePoints : CollectionUtils.removeDeleted(CollectionUtils.removeNullElements(servicePoints));
    }

    private List<ServicePoint> getFilteredServicePoints() {
        List<ServicePoint> servicePoints = getUnfilteredServicePoints();

        // Filtering is skipped when the current user isNull(), so only a real user without VIP
        // rights gets the reduced copy; otherwise the wrapped list is returned as is.
        if (!User.currentUser().canWorkWithVipServicePoints() && !User.currentUser().isNull()) {
           return removeVipServicePoints(servicePoints);
        }

        return servicePoints;
    }

    public List<ServicePoint> getUnfilteredServicePoints() {
        // Hands the raw field to the inherited helper, together with this side's property name and
        // the ServicePoint back-reference name.
        return getOneToManyBiDirAwareList(servicePoints, "servicePoints", "serviceArea");
    }

    private List<ServicePoint> removeVipServicePoints(List<ServicePoint> servicePoints) {
        List<ServicePoint> filteredServicePoints = new ArrayList<ServicePoint>();

        for (ServicePoint servicePoint : servicePoints) {
            // Null entries are dropped here too, so the copy holds only non-VIP points.
            if (servicePoint != null && !servicePoint.isVip()) {
                filteredServicePoints.add(servicePoint);
            }
        }

        return filteredServicePoints;
    }

    // Overrides the inherited check with no validation, so any code passes this step.
    protected void checkCode(String code) {
        // No checks for code.
    }

    public int getDefaultReservationTimeRounding() {
        return defaultReservationTimeRounding;
    }

    public void setDefaultReservationTimeRounding(int defaultReservationTimeRounding) {
        // A value of 0 or less throws and leaves the current rounding unchanged, e.g. 0 is
        // rejected and 30 is stored.
        if (defaultReservationTimeRounding <= 0) {
            throw new IllegalArgumentException("The rounding value should not be 0 or less then 0!");
        }

        this.defaultReservationTimeRounding = defaultReservationTimeRounding;
    }

    @Override
    public void onPreSave() {
        super.onPreSave();

        // Saving and deleting send the same event type, both carrying this area's id.
        BroadcastingSystem.getInstance().sendEvent(getSession(), BroadcastEventType.SERVICE_AREA_UPDATED, getId());
    }

    @Override
    public void onPreDelete() {
        super.onPreDelete();

        BroadcastingSystem.getInstance().sendEvent(getSession(), BroadcastEventType.SERVICE_AREA_UPDATED, getId());
    }

    public TimeOfDay getCheckInTimeOfDay() {
        return checkInTimeOfDay;
    }

    public void setCheckInTimeOfDay(TimeOfDay checkInTimeOfDay) {
        this.checkInTimeOfDay = checkInTimeOfDay;
    }

    public TimeOfDay getCheckoutTimeOfDay() {
        return checkOutTimeOfDay;
    }

    public void setCheckOutTimeOfDay(TimeOfDay checkOutTimeOfDay) {
        this.checkOutTimeOfDay = checkOutTimeOfDay;
    }

    public TimeOfDay getOpeningTimeOfDay() {
        return openingTimeOfDay;
    }

    public void setOpeningTimeOfDay(TimeOfDay openingTimeOfDay) {
        this.openingTimeOfDay = openingTimeOfDay;
    }

    public TimeOfDay getClosingTimeOfDay() {
        return closingTimeOfDay;
    }

    public void setClosingTimeOfDay(TimeOfDay closingTimeOfDay) {
        this.closingTimeOfDay = closingTimeOfDay;
    }

    public Set<OrderPreparationPoint> getOrderPreparationPoints() {
        return orderPreparationPoints;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public boolean isHourlyMode() {
        // Hourly mode holds only when neither check-in nor check-out time is set; setting just a
        // 14:00 check-in ends hourly mode.
        return getCheckInTimeOfDay() == null && getCheckoutTimeOfDay() == null;
    }

    public List<ServicePoint> getReservableServicePoints() {
        final List<ServicePoint> list = new ArrayList<ServicePoint>();
        // Reads the raw field, so VIP points are not filtered; null and deleted points are skipped.
        // The result cannot be modified.
        for (ServicePoint servicePoint : CollectionUtils.removeDeleted(CollectionUtils.removeNullElements(servicePoints))) {
            if (servicePoint.isReservable()) {
                list.add(servicePoint);
            }
        }
        return Collections.unmodifiableList(list);
    }

    /**
     * Always return hour for given date, even if check-in time of the day is set
     */
    public int getReservationStartHour() {
        // Only the hour counts: an opening time of 08:30 gives 8, and no opening time gives 0.
        return (openingTimeOfDay == null) ? 0 : openingTimeOfDay.getHourOfDay();
    }

    /**
     * Always return hour for given date, even if check-out time of the day is set
     */
    public int getReservationStopHour() {
        // A closing hour of 0 is read as end of day: 22:45 gives 22, while 00:30 or no closing
        // time gives 24.
        return ((closingTimeOfDay == null) || (closingTimeOfDay.getHourOfDay() == 0)) ? 24 : closingTimeOfDay.getHourOfDay();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public int compareTo(ServiceArea o) {
        // An area with sortOrder 1 comes before one with Integer.MAX_VALUE; equal orders fall back
        // to comparing ids, which must then both be non-null.
        final int compare0 = Integer.valueOf(getSortOrder()).compareTo(o.getSortOrder());
        if (compare0 == 0) {
            return getId().compareTo(o.getId());
        } else {
            return compare0;
        }
    }

    public void setServicePoints(ArrayList<ServicePoint> servicePoints) {
        // Replaces the whole list reference instead of changing the elements of the mapped list.
        this.servicePoints = servicePoints;
    }

    public boolean hasOrderPreparationPoints() {
        // True as soon as at least one preparation point is linked.
        return !orderPreparationPoints.isEmpty();
    }
}
