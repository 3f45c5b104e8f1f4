/*
 * Catalog entity for a service area, a named group of service points that belongs to one
 * organization unit and links to order preparation points. Service points are kept as an ordered
 * list. They are read through a chain: the bidirectional-aware list, then removal of VIP points
 * for users who may not work with them, then optional removal of null and deleted entries. Saves
 * and deletes broadcast SERVICE_AREA_UPDATED, and areas sort by sortOrder and then by id.
 */
package si.quasara.blagajna.sale.data;

import java.util.ArrayList;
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

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.BroadcastEventType;
import si.quasara.blagajna.common.util.broadcast.BroadcastingSystem;
import si.quasara.blagajna.order.data.OrderPreparationPoint;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.BusinessException;
import si.quasara.common.collection.CollectionUtils;
import si.quasara.common.data.SoftDeletableCatalogEntity;

@Entity
@Table(appliesTo = "service_areas",
indexes={@Index(name="service_areas_code_index", columnNames = {"code"})}
)

public class ServiceArea extends SoftDeletableCatalogEntity implements Comparable<ServiceArea>{

    @Id
    @GeneratedValue(generator = "mggenerator")
    @Column(columnDefinition = "int4")	
    private Long id;

    // The idx index column stores list order, and DELETE_ORPHAN deletes service points that are
    // removed from this list.
    @OneToMany(cascade = CascadeType.ALL)
    @Cascade(org.hibernate.annotations.CascadeType.DELETE_ORPHAN)
    @JoinColumn(name="area_of_service_id", nullable = false)
    @IndexColumn(name="idx", nullable = false)
    private List<ServicePoint> servicePoints = new ArrayList<ServicePoint>();

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    private Party organizationUnit;

    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "service_area_order_preparation_points",
    joinColumns = @JoinColumn(name = "service_area_id"),
    inverseJoinColumns = @JoinColumn(name = "order_preparation_point_id"))
    private Set<OrderPreparationPoint> orderPreparationPoints = new HashSet<OrderPreparationPoint>();

    @Basic
    private int sortOrder;

    public ServiceArea() {
    }

    public ServiceArea(String code, String name, Party organizationUnit) {
        this(code, name, "", organizationUnit);
    }

    public ServiceArea(String code, String name, String description, Party organizationUnit) {
        super(code, name, description);
        setOrganizationUnit(organizationUnit);
        // New areas get Integer.MAX_VALUE so they sort after every area that has an explicit sort
        // order.
        setSortOrder(Integer.MAX_VALUE);
    }

    public Party getOrganizationUnit() {
        return organizationUnit;
    }

    public void setOrganizationUnit(Party organizationUnit) {
        if (organizationUnit == null) {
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
        if (includeDeleted) {
            return servicePoints;
        } else {
            // Null elements are removed before deleted ones, so removeDeleted never receives
            // nulls.
            return CollectionUtils.removeDeleted(CollectionUtils.removeNullElements(servicePoints));
        }
    }

    private List<ServicePoint> getFilteredServicePoints() {
        List<ServicePoint> servicePoints = getUnfilteredServicePoints();
        // Filtering applies only to a real user lacking VIP rights; the null user sees every
        // point.
        if (!User.currentUser().canWorkWithVipServicePoints()
                && !User.currentUser().isNull()) {
            return removeVipServicePoints(servicePoints);
        }
        return servicePoints;
    }

    public List<ServicePoint> getUnfilteredServicePoints() {
        return getOneToManyBiDirAwareList(servicePoints, "servicePoints", "serviceArea");
    }

    private List<ServicePoint> removeVipServicePoints(List<ServicePoint> servicePoints) {
        List<ServicePoint> filteredServicePoints = new ArrayList<>();
        for (ServicePoint servicePoint : servicePoints) {
            // Also drops null entries, so a filtered list has no nulls even when includeDeleted is
            // true.
            if (servicePoint != null && !servicePoint.isVip()) {
                filteredServicePoints.add(servicePoint);
            }
        }
        return filteredServicePoints;
    }

    // Overrides the inherited code check with an empty body, so whatever checkCode does in the
    // parent class is not applied to service areas.
    protected void checkCode(String code) {
        // do nothing
    }

    @Override
    public void onPreSave() {
        super.onPreSave();
        // Broadcasts through the entity's own session; delete sends the same event type as save.
        BroadcastingSystem.getInstance().sendEvent(getSession(), BroadcastEventType.SERVICE_AREA_UPDATED, getId());
    }

    @Override
    public void onPreDelete() {
        super.onPreDelete();
        BroadcastingSystem.getInstance().sendEvent(getSession(), BroadcastEventType.SERVICE_AREA_UPDATED, getId());
    }

    public Set<OrderPreparationPoint> getOrderPreparationPoints() {
        // Returns the mapped set itself, so changes made through it are persisted with the area.
        return orderPreparationPoints;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public int compareTo(ServiceArea o) {
        int compare0 = Integer.valueOf(getSortOrder()).compareTo(Integer.valueOf(o.getSortOrder()));
        if (compare0 == 0) {
            // Ties on sort order fall back to id, so two tied areas must both have ids; for
            // example, sortOrder 2 versus 2 with ids 5 and 9 orders the id 5 area first.
            return getId().compareTo(o.getId());
        } else {
            return compare0;
        }
    }

    public void setServicePoints(ArrayList<ServicePoint> servicePoints) {
        // Replaces the mapped list with the given one, so the stored index order follows the order
        // of this list.
        this.servicePoints = servicePoints;
    }

    public boolean hasOrderPreparationPoints() {
        return !orderPreparationPoints.isEmpty();

    }
}
