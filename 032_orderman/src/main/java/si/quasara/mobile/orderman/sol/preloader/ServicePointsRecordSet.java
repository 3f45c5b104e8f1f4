/*
 * Builds a preloaded, single-column record set that lists the names of the service points in one
 * service area. Each service point is rendered as a single raw text value.
 */
package si.quasara.mobile.orderman.sol.preloader;

import java.util.Arrays;
import java.util.List;

import org.hibernate.Session;

import si.quasara.blagajna.sale.data.ServiceArea;
import si.quasara.blagajna.sale.data.ServicePoint;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.mobile.orderman.sol.table.RecordDefinition;
import si.quasara.mobile.orderman.sol.table.RecordSetRenderer;

public class ServicePointsRecordSet extends RecordSet<ServicePoint> {

    /**
     * The key joins "ServiceArea." and the area id, so area 7 gives "ServiceArea.7". Marking the
     * set as preloaded means RecordSetBundle.getPreloadedRecordSets keeps it.
     */
    public ServicePointsRecordSet(ServiceArea serviceArea) {
        super(
            "ServiceArea." + serviceArea.getId(),
            findServicePoints(serviceArea),

            new ServicePointRecordRenderer(),
            RecordDefinition.SINGLE_COLUMN
        );
        setPreloaded(true);
    }

    private static List<ServicePoint> findServicePoints(ServiceArea serviceArea) {
        // need to load lazy records inside session
        Session session = HibernateUtils.createSession();
        try {
            return serviceArea.getServicePoints();
        } finally {
            session.close();
        }
    }

    /**
     * render returns one value per item, which matches the single RAW_TEXT entry in
     * getRecordDataTypes. The two methods must agree in length and order.
     */
    private static class ServicePointRecordRenderer implements RecordSetRenderer<ServicePoint> {

        @Override
        public Object[] render(ServicePoint item) {
            return new Object[] {
                item.getName()
            };
        }

        @Override
        public List<RecordDataType> getRecordDataTypes() {
            return Arrays.asList(RecordDataType.RAW_TEXT);
        }
    }
}
