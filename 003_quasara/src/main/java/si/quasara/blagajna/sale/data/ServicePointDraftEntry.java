/*
 * Holds, as fields set once in the constructor, a service point with its own sort order and with
 * the name, id and sort order of its service area. The sort orders are Integer objects and may be
 * null, while the area id is a primitive long and always has a value.
 */
package si.quasara.blagajna.sale.data;

/**
 * Some infos of service point, together with its service area and sort orders.
 */
public class ServicePointDraftEntry {

    private final ServicePoint servicePoint;
    private final Integer servicePointSortOrder;
    private final String serviceAreaName;
    private final long serviceAreaId;
    private final Integer serviceAreaSortOrder;
    
    public ServicePointDraftEntry(ServicePoint servicePoint,
            Integer servicePointSortOrder,
            String serviceAreaName,
            long serviceAreaId,
            Integer serviceAreaSortOrder) {
        this.servicePoint = servicePoint;
        this.servicePointSortOrder = servicePointSortOrder;
        this.serviceAreaName = serviceAreaName;
        this.serviceAreaId = serviceAreaId;
        this.serviceAreaSortOrder = serviceAreaSortOrder;
    }

    public ServicePoint getServicePoint() {
        return servicePoint;
    }

    public Integer getServicePointSortOrder() {
        return servicePointSortOrder;
    }

    public String getServiceAreaName() {
        return serviceAreaName;
    }

    public long getServiceAreaId() {
        return serviceAreaId;
    }

    public Integer getServiceAreaSortOrder() {
        return serviceAreaSortOrder;
    }

}
