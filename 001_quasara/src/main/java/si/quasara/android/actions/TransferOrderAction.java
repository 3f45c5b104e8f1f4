/*
 * Hands an open sales order over to another user. It loads the order by the id given to the
 * constructor and reads the target user's id from the first CSV record after the payload's root
 * element. It then calls ServerIntegration.transferOrder with that user's username, all inside one
 * transaction. A closed order is reported through an "error" entry in attributes instead of an
 * exception.
 */
package si.quasara.android.actions;

import com.csvreader.CsvReader;

import java.io.IOException;
import java.io.StringReader;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.order.dao.SalesOrderDAO;
import si.quasara.blagajna.order.data.OrderStatus;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.user.dao.UserDAO;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.integration.ServerIntegration;

public class TransferOrderAction extends AndroidServiceAction {

    private String payload;
    private Map<String, String> attributes;
    private long orderId;
    
    public TransferOrderAction(String payload, Map<String, String> attributes, long orderId) {
        this.payload = payload;
        this.attributes = attributes;
        this.orderId = orderId;
    }
    
    @Override
    public void execute() throws IOException {

        Session session = HibernateUtils.createSession();
        try {
            
            Transaction tx = session.beginTransaction();

            SalesOrder existingSalesOrder = SalesOrderDAO.getInstance(session).findById(orderId, false, true);
            
            // The status check runs before the payload is parsed; on a closed order the method
            // returns without committing.
            if (!existingSalesOrder.getStatus().equals(OrderStatus.OPEN)) {
                attributes.put("error", I18n.i18n("AndroidService.OrderIsClosed", "Action is not possible because order is closed"));
                return;
            }

            StringReader orderLineStringReader = new StringReader(payload);
            // Reading the root element moves the shared reader on to the CSV records that follow
            // it.
            parseAttributes(getRootElement(orderLineStringReader));

            CsvReader csvReader = new CsvReader(orderLineStringReader);
            // Only the first record is read, and its first column must hold a numeric user id;
            // otherwise Long.parseLong throws NumberFormatException.
            csvReader.readRecord();
            Long ownerId = Long.parseLong(csvReader.get(0));
            User owner = UserDAO.getInstance(session).findById(ownerId, false);
            
            ServerIntegration.transferOrder(owner.getUsername(), existingSalesOrder, session);

            tx.commit();
        } finally {
            session.close();
        }
    }

}
