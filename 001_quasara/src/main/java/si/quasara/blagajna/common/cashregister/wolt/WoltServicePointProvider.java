/*
 * Maps order delivery types to three fixed service points, found by code within the current
 * organization unit, so each unit has its own set. initServicePoints creates any of them that are
 * missing, together with their shared service area. It must have run before get, which throws
 * WoltServicePointNotFoundException instead of creating anything; the consumer's init() calls it
 * at start-up. The is… methods recognise these points by code or by display name, and the area by
 * code.
 */
package si.quasara.blagajna.common.cashregister.wolt;

import java.awt.Color;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.sale.dao.ServiceAreaDAO;
import si.quasara.blagajna.sale.dao.ServicePointDAO;
import si.quasara.blagajna.sale.data.ServiceArea;
import si.quasara.blagajna.sale.data.ServicePoint;
import si.quasara.common.util.StringUtils;
import si.quasara.ordering.wolt.order.v2.dto.DeliveryType;

public class WoltServicePointProvider {

    private static final Logger LOG = Logger.getLogger(WoltServicePointProvider.class);

    public static final String WOLT_SERVICE_AREA_CODE = "wolt_sa";
    public static final String WOLT_SERVICE_AREA_NAME = "Wolt";

    public static final String WOLT_TAKEAWAY_SERVICE_POINT_CODE = "wolt_takeaway_sp";
    public static final String WOLT_TAKEAWAY_SERVICE_POINT_NAME = "PREVZEM (Wolt)";

    public static final String WOLT_DELIVERY_SERVICE_POINT_CODE = "wolt_delivery_sp";
    public static final String WOLT_DELIVERY_SERVICE_POINT_NAME = "DOSTAVA (Wolt)";

    public static final String WOLT_EATIN_SERVICE_POINT_CODE = "wolt_eatin_sp";
    public static final String WOLT_EATIN_SERVICE_POINT_NAME = "V LOKALU (Wolt)";

    /**
     * Applied only to service points this class creates; existing points keep their colour.
     */
    public static final Color WOLT_COLOR = new Color(93, 190, 229);

    private static WoltServicePointProvider instance;

    private WoltServicePointProvider(){};

    /**
     * Creates the instance on first call and returns the same one afterwards.
     */
    public static WoltServicePointProvider getInstance() {
        if (instance == null) {
            instance = new WoltServicePointProvider();
        }
        return instance;
    }

    /**
     * HOMEDELIVERY, TAKEAWAY and EATIN each map to one code, and any other delivery type throws a
     * RuntimeException. A null type throws NullPointerException at the switch.
     */
    public ServicePoint get(final Session session, final DeliveryType type) {
        switch (type) {
            case HOMEDELIVERY:
                return findByCodeOrException(session, WOLT_DELIVERY_SERVICE_POINT_CODE);
            case TAKEAWAY:
                return findByCodeOrException(session, WOLT_TAKEAWAY_SERVICE_POINT_CODE);
            case EATIN:
                return findByCodeOrException(session, WOLT_EATIN_SERVICE_POINT_CODE);
            default:
                throw new RuntimeException("Delivery type " + type + " not supported.");
        }
    }

    @NotNull
    private ServicePoint findByCodeOrException(Session session, String code) {
        final ServicePoint servicePoint = ServicePointDAO.getInstance(session).findByCode(code, Party.currentOrganizationUnit());
        if (servicePoint == null) {
            throw new WoltServicePointNotFoundException(code);
        }
        return servicePoint;
    }

    public void initServicePoints(Session session) {
        createServicePointIfNecessary(session, WOLT_DELIVERY_SERVICE_POINT_CODE, WOLT_DELIVERY_SERVICE_POINT_NAME);
        createServicePointIfNecessary(session, WOLT_TAKEAWAY_SERVICE_POINT_CODE, WOLT_TAKEAWAY_SERVICE_POINT_NAME);
        createServicePointIfNecessary(session, WOLT_EATIN_SERVICE_POINT_CODE, WOLT_EATIN_SERVICE_POINT_NAME);
    }

    /**
     * The lookup runs outside a transaction; one is opened only when the point is missing, so the
     * point and a newly created area are committed together. Calling it again is a no-op once the
     * point exists.
     */
    private void createServicePointIfNecessary(Session session, String code, String name) {
        final Party organizationUnit = Party.currentOrganizationUnit();

        ServicePoint servicePoint = ServicePointDAO.getInstance(session).findByCode(code, organizationUnit);
        if (servicePoint == null) {
            LOG.info("Initializing Wolt service point with code " + code + ", org unit " + (organizationUnit != null ? organizationUnit.getName() : " -- null --"));
            final Transaction tx = session.beginTransaction();
            // Runs inside the transaction opened above. The first missing point therefore commits
            // the area, and the later points find it and reuse it.
            final ServiceArea serviceArea = getOrCreateServiceArea(session);

            servicePoint = new ServicePoint(serviceArea, code, name, "");
            servicePoint.setDisplayColor(WOLT_COLOR);
            servicePoint.save(session);
            tx.commit();
        }
    }

    /**
     * Looks the area up by code in the current organization unit and creates it only if absent. It
     * saves without opening a transaction of its own, so the caller must already have one open.
     */
    private ServiceArea getOrCreateServiceArea(Session session) {
        final Party organizationUnit = Party.currentOrganizationUnit();
        ServiceArea serviceArea = ServiceAreaDAO.getInstance(session).findByCode(WOLT_SERVICE_AREA_CODE, organizationUnit);
        if (serviceArea == null) {
            LOG.info("Creating Wolt service area with code " + WOLT_SERVICE_AREA_CODE + ", org unit " + (organizationUnit != null ? organizationUnit.getName() : " -- null --"));
            serviceArea = new ServiceArea(WOLT_SERVICE_AREA_CODE, WOLT_SERVICE_AREA_NAME, organizationUnit);
            serviceArea.save(session);
        }
        return serviceArea;
    }

    /**
     * Matches the exact display names, so names differing in case or spacing return false. Null or
     * empty input returns false.
     */
    public boolean isWoltServicePointName(String servicePointName) {
        if (StringUtils.isEmptyOrNull(servicePointName)) {
            return false;
        }
        return WOLT_DELIVERY_SERVICE_POINT_NAME.equals(servicePointName)
         || WOLT_EATIN_SERVICE_POINT_NAME.equals(servicePointName)
         || WOLT_TAKEAWAY_SERVICE_POINT_NAME.equals(servicePointName);
    }

    /**
     * Matches by code, so a renamed point is still recognised. Null returns false.
     */
    public boolean isWoltServicePoint(ServicePoint servicePoint) {
        if (servicePoint == null) {
            return false;
        }
        final String code = servicePoint.getCode();
        return WOLT_DELIVERY_SERVICE_POINT_CODE.equals(code)
            || WOLT_EATIN_SERVICE_POINT_CODE.equals(code)
            || WOLT_TAKEAWAY_SERVICE_POINT_CODE.equals(code);
    }

    /**
     * Only the area code is compared, and null returns false.
     */
    public boolean isWoltServiceArea(ServiceArea area) {
        if (area == null) {
            return false;
        }
        return WOLT_SERVICE_AREA_CODE.equals(area.getCode());
    }

}
