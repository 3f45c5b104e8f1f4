/*
 * Exports the currently open sales orders as CSV, one record per order. A Hibernate session serves
 * both the order and user lookups and is closed in a finally block. When no user id is given, all
 * open orders are fetched; otherwise only that user's orders are fetched. A flag from
 * VatChangeManager is passed to either query.
 */
package si.quasara.android.actions;

import com.csvreader.CsvWriter;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.blagajna.order.dao.PosOrderTableEntry;
import si.quasara.blagajna.order.dao.SalesOrderDAO;
import si.quasara.blagajna.user.dao.UserDAO;
import si.quasara.blagajna.user.data.User;
import si.quasara.blagajna.vatchanger.VatChangeManager;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.StringUtils;

public class WriteOrdersAction extends WriteAction {
    protected static final Logger LOG = Logger.getLogger(WriteOrdersAction.class);

    /**
     * A null value selects all open orders instead of one user's orders.
     */
    private Long userId;
    private Map<String, String> attributes;
    private final boolean debugLogging;

    public WriteOrdersAction(CsvWriter out, Long userId, Map<String, String> attributes, boolean debugLogging) {
        super(out);
        this.userId = userId;
        this.attributes = attributes;
        this.debugLogging = debugLogging;
    }

    @Override
    public void execute() throws IOException {
        Session session = HibernateUtils.createSession();
        try {
            SalesOrderDAO dao = SalesOrderDAO.getInstance(session);
            UserDAO userDao = UserDAO.getInstance(session);

            // Read once per call and passed unchanged to whichever finder runs.
            boolean forceAllOpenOrders = VatChangeManager.getInstance().forcePosToShowAllOpenOrders();

            if (debugLogging) {
                LOG.info("Searching for open orders...");
            }
            Date start = new Date();
            // The user is loaded by id with findById and cast to User before the per-user query
            // runs.
            List<PosOrderTableEntry> list = userId == null ? dao.findAllOpenOrders(forceAllOpenOrders) : dao.findOpenOrdersForUser((User) userDao.findById(userId, false), forceAllOpenOrders);
            if (debugLogging) {
                LOG.info("Search took " + (new Date().getTime() - start.getTime()) + "ms");
            }

            for (PosOrderTableEntry orderPosEntry : list) {
                csv.write(String.valueOf(orderPosEntry.getId()));
                csv.write(orderPosEntry.getServicePoints());
                csv.write(orderPosEntry.getSalesAgentName());
                csv.write(orderPosEntry.getDocumentAndNumber().toString());
                // A null gross total is written as "0", the string form of BigDecimal.ZERO, so the
                // column never holds a null.
                csv.write(orderPosEntry.getGrossTotal() == null ? String.valueOf(BigDecimal.ZERO) : String.valueOf(orderPosEntry.getGrossTotal().getAmount()));
                csv.write(orderPosEntry.getComment());
                // For orders marked for transfer, the field holds the id of the user found by the
                // transfer target username. Otherwise it is left empty.
                csv.write(orderPosEntry.isMarkedForTransfer() ? String.valueOf(userDao.findByUsername(orderPosEntry.getTransferTargetUsername()).getId()) : "");
                // The service point ids go into a single field, passed to StringUtils.build with
                // "," as the separator.
                csv.write(StringUtils.build(orderPosEntry.getServicePointIds(), ","));
                // Ends the row after the eight fields above.
                csv.endRecord();
            }
        } finally {
            // The session is closed even if a CSV write throws IOException.
            session.close();
        }
    }
}
