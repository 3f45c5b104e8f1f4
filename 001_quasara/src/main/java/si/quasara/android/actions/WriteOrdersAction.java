/*
 * Writes open orders to CSV, one record per order, for either all users or one user. When the
 * organization unit is integrated with Slorder and the client's version is newer than 1.95,
 * Slorder drafts found through service points are appended to the same list. They are written in
 * the same column layout. With debug logging on, the duration of the lookup is logged.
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

import si.quasara.android.pos.service.AndroidPosVersion;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.dao.PosOrderTableEntry;
import si.quasara.blagajna.order.dao.SalesOrderDAO;
import si.quasara.blagajna.sale.dao.ServicePointDAO;
import si.quasara.blagajna.user.dao.UserDAO;
import si.quasara.blagajna.vatchanger.VatChangeManager;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.StringUtils;

public class WriteOrdersAction extends WriteAction {
    
    protected final static Logger LOG = Logger.getLogger(WriteOrdersAction.class);
    
    /**
     * Null selects every open order, whoever owns it.
     */
    private Long userId;
    private Map<String, String> attributes;
    private final boolean debugLogging;
    private final AndroidPosVersion clientVersion;

    /**
     * isGreaterThan is strict, so a client at exactly 1.95, or any older one, gets no Slorder
     * drafts.
     */
    private final static AndroidPosVersion LAST_NON_SLORDER_DRAFTS_VERSION = new AndroidPosVersion("1.95");
    
    /**
     * 
     * @param csv
     * @param userId null to return all open orders, regardless of the user who owns them
     */
    public WriteOrdersAction(CsvWriter csv, Long userId, Map<String, String> attributes, boolean debugLogging,
                             AndroidPosVersion clientVersion) {
        super(csv);
        this.userId = userId;
        this.attributes = attributes;
        this.debugLogging = debugLogging;
        this.clientVersion = clientVersion;
    }

    @Override
    public void execute() throws IOException {
        Session session = HibernateUtils.createSession();
        try {

            SalesOrderDAO dao = SalesOrderDAO.getInstance(session);
            UserDAO userDao = UserDAO.getInstance(session);
            
            // The VAT change manager can force both queries to return all open orders.
            boolean forceShowAllOpenOrders = VatChangeManager.getInstance().forcePosToShowAllOpenOrders();
            if (debugLogging) LOG.info("Searching for open orders...");
            Date start = new Date();
            // With a userId, the user is loaded first and only that user's orders are searched.
            List<PosOrderTableEntry> openOrders = userId == null ?
                                                    dao.findAllOpenOrders(forceShowAllOpenOrders) :
                                                    dao.findOpenOrdersForUser(userDao.findById(userId, false), forceShowAllOpenOrders);

            if (OrganizationUnitSettings.getInstance().isSlorderIntegrated() &&
                    clientVersion.isGreaterThan(LAST_NON_SLORDER_DRAFTS_VERSION)) {
                // Appends the drafts to the list returned by the DAO, after the orders.
                openOrders.addAll(ServicePointDAO.getInstance(session).findSlorderDrafts());
            }

            // The measured time covers the order query and the draft query together.
            if (debugLogging) LOG.info("Search took " + (new Date().getTime() - start.getTime()) + "ms");

            for (PosOrderTableEntry orderPosEntry : openOrders) {
                csv.write(String.valueOf(orderPosEntry.getId()));
                csv.write(orderPosEntry.getServicePoints());
                csv.write(orderPosEntry.getSalesAgentName());
                csv.write(orderPosEntry.getDocumentAndNumber() == null ? null : orderPosEntry.getDocumentAndNumber().toString()); //document number
                // A missing gross total is written as "0" rather than an empty column.
                csv.write(orderPosEntry.getGrossTotal() == null ? String.valueOf(BigDecimal.ZERO) : String.valueOf(orderPosEntry.getGrossTotal().getAmount()));
                csv.write(orderPosEntry.getComment());
                // For an order marked for transfer, the target user is looked up by username and
                // their id is written; every other order gets an empty column.
                csv.write(orderPosEntry.isMarkedForTransfer() ? String.valueOf(userDao.findByUsername(orderPosEntry.getTransferTargetUsername()).getId()) : "");
                // Service point ids are joined with commas into one column.
                csv.write(StringUtils.build(orderPosEntry.getServicePointIds(), ","));
                csv.write(orderPosEntry.getCustomerName());
                csv.write(String.valueOf(orderPosEntry.hasPendingCourses()));
                csv.endRecord();
            }
        } finally {
            session.close();
        }
    }

}
