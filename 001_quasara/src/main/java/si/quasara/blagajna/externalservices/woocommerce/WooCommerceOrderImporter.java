/*
 * Lazily created singleton that opens a Hibernate session, fetches the open WooCommerce orders and
 * walks through them, comparing each status with PROCESSING. The client is created once, on first
 * getInstance. The session is closed in finally even if fetching the orders throws.
 */
package si.quasara.blagajna.externalservices.woocommerce;

import javax.swing.JComponent;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.blagajna.externalservices.ExternelServiceImporter;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.woocommerce.WooCommerceClient;
import si.quasara.woocommerce.dto.Order;
import si.quasara.woocommerce.dto.OrderStatus;

public class WooCommerceOrderImporter implements ExternelServiceImporter {

    private static final Logger LOG = Logger.getLogger(WooCommerceOrderImporter.class);

    private final WooCommerceClient client;

    private WooCommerceOrderImporter() {
        client = WooCommerceServiceProvider.getClient();
    }

    /**
     * The holder class delays creating the importer and its client until the first getInstance
     * call, and class initialisation makes that creation thread-safe.
     */
    private static class InstanceHolder {
        private static final WooCommerceOrderImporter instance = new WooCommerceOrderImporter();
    }

    public static WooCommerceOrderImporter getInstance() {
        return InstanceHolder.instance;
    }

    @Override
    public void doImport(JComponent parent) {
        // The session is created before the try, so finally always has a session to close.
        Session session = HibernateUtils.createSession();
        try {
            for(Order order : client.getOpenOrders()) {
                if(!order.getStatus().equals(OrderStatus.PROCESSING)) {
                    // order not in processing status
                }
            }

        } finally {
            session.close();
        }
    }
}
