/*
 * Lazily created singleton that owns one Hibernate session, the vending-machine user and service
 * point, one NektarConnection per configured alias and, when the drink machines are in use, the
 * polling service. Dispensed drinks come in through the handler and are added as one-unit lines to
 * a single open sales order for the vending service point. That order is either the most recent
 * open one or a new one. The listener set is passed to the service by reference, so listeners can
 * be added before or after start.
 */
package si.quasara.blagajna.device.vending.nektar;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.device.vending.DispensedEventHandler;
import si.quasara.blagajna.device.vending.VendingMachineException;
import si.quasara.blagajna.device.vending.nektar.settings.NektarSettingsProvider;
import si.quasara.blagajna.device.vending.nektar.settings.NektarVendingSettings;
import si.quasara.blagajna.order.dao.SalesOrderDAO;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.sale.dao.ServicePointDAO;
import si.quasara.blagajna.sale.data.ServicePoint;
import si.quasara.blagajna.user.dao.UserDAO;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.integration.ServerIntegration;

public class NektarVendingMachinesManager {

    private static Logger LOG = Logger.getLogger(NektarVendingMachinesManager.class);

    private static NektarVendingMachinesManager instance;
    
    private Session session;
    /**
     * Keyed by alias, so a later setting with the same alias replaces the earlier connection.
     */
    private Map<String, NektarConnection> connections = new HashMap<>();
    private NektarVendingMachinesService service;
    private DispensedEventHandler handler;
    private Set<StatusChangedListener> statusChangedListeners = new HashSet<>();
    
    private SalesOrder salesOrder;
    private User user;
    private ServicePoint servicePoint;
    
    
    public static NektarVendingMachinesManager getInstance() {
        if (instance == null) {
            instance = new NektarVendingMachinesManager();
        }
        return instance;
    }
    
    /**
     * The service is created only if inUse holds at construction; otherwise start and stop do
     * nothing later on.
     */
    private NektarVendingMachinesManager() {
        session = HibernateUtils.createSession();
        user = UserDAO.getInstance(session).getVendingMachineUser(session);
        servicePoint = ServicePointDAO.getInstance(session).getVendingMachineServicePoint(session);

        handler = new NektarDispensedHandler();
        List<NektarVendingSettings> allSettings = NektarSettingsProvider.getSettings();
        
        for (NektarVendingSettings settings : allSettings) {
            NektarConnection connection = new NektarConnection(settings, handler);
            connections.put(settings.getAlias(), connection);
        }
        if (inUse()) {
            service = new NektarVendingMachinesService(connections, statusChangedListeners);
        }
    }
    
    public boolean inUse() {
        return !connections.isEmpty() && OrganizationUnitSettings.getInstance().isDrinkomaticInUse();
    }
    
    /**
     * checkPreconditions throws VendingMachineException when the machines are not in use or the
     * user or service point is missing, before anything starts.
     */
    public void startDebetOperation() {
        checkPreconditions();
        if (service != null) {
            service.start();
        }
    }
    
    public void stopDebetOperation() {
        if (service != null) {
            service.stop();
        }
    }
    
    /**
     * Reports STOPPED when no service exists.
     */
    public NektarVendingMachineStatus getServiceStatus() {
        if (service != null) {
            return service.getStatus();
        } else {
            return NektarVendingMachineStatus.STOPPED;
        }
    }
    
    private void checkPreconditions() {
        if (!inUse()) {
            throw new VendingMachineException("Vending machine service will not be started since it is not enabled or not set properly in .conf file.");
        }
        if (user == null) {
            throw new VendingMachineException("Vending machine service needs its own user to operate. There is no user with username sankomat");
        }
        if (servicePoint == null) {
            throw new VendingMachineException("Vending machine service needs its own service point to operate. There is no service point with name \u0160ankomat");
        }
    }
    
    
    /**
     * Finds a product whose drinkomatic button map has the given key, e.g. raw part "05" queries
     * index 5. Integer.valueOf throws on a non-numeric part, and with several matches only the
     * first row is returned.
     */
    public CatalogProduct findCatalogProduct(String rawProductPart) {
        String qstr = "SELECT cp from CatalogProduct cp JOIN cp.drinkomaticButtonIndices di WHERE index(di) = :drinkomaticIndex";
        Query query = session.createQuery(qstr);
        query.setMaxResults(1);
        query.setInteger("drinkomaticIndex", Integer.valueOf(rawProductPart));
        return (CatalogProduct) query.uniqueResult();
    }


    /**
     * Puts this session, the current workstation and the vending user into the thread-local
     * globals of the calling thread, which for dispensed drinks is the poll thread, before the
     * transaction begins.
     */
    public void addToOrder(CatalogProduct catalogProduct) {
        Workstation ws = Workstation.currentWorkstation(session);
        Globals globals = Globals.getThreadLocalInstance();
        globals.setSession(session, false);
        globals.setWorkstation(ws);
        globals.setUser(user);
        Transaction tx = session.beginTransaction();
        try {
            SalesOrder salesOrder = getSalesOrder();
            salesOrder.getOrderLines().add(ServerIntegration.createNewOrderLine(session, catalogProduct.getId(), BigDecimal.ONE));
            salesOrder.save(session);
            tx.commit();
            // The order is cached only after commit, so a failed add keeps the earlier cached
            // order. Any Throwable rolls back and is rethrown wrapped in VendingMachineException.
            this.salesOrder = salesOrder;
        } catch (Throwable t) {
            tx.rollback();
            throw new VendingMachineException("Adding a line to vending machine order failed. " + t.getMessage(), t);
        }
    }
    
    public SalesOrder getSalesOrder() {
        return findOrCreateOrder();
    }


    /**
     * The first call looks up the most recent open order for the service point, and later calls
     * refresh the cached order from the database. A missing or closed order leads to a new one,
     * which addToOrder caches only after its commit.
     */
    private SalesOrder findOrCreateOrder() {
        if (salesOrder == null) {
            salesOrder = SalesOrderDAO.getInstance(session).findMostRecentOpenOrder(servicePoint);
        } else {
            session.refresh(salesOrder);
        }
        boolean createNewOrder = salesOrder == null || !salesOrder.isOpen();
        return createNewOrder ? createSalesOrder(servicePoint) : salesOrder;
    }
    
    private SalesOrder createSalesOrder(ServicePoint servicePoint) {
        SalesOrder salesOrder = ServerIntegration.createSalesOrder(session, servicePoint.getId());
        return salesOrder;
    }


    public void addStatusChangedListener(StatusChangedListener listener) {
        statusChangedListeners.add(listener);
    }
    
    public void removeStatusChangedListener(StatusChangedListener listener) {
        statusChangedListeners.remove(listener);
    }
    
    public void clearStatusChangedListeners() {
        statusChangedListeners.clear();
    }

    
    public Session getSession() {
        return session;
    }
    
    public User getUser() {
        return user;
    }
    
}
