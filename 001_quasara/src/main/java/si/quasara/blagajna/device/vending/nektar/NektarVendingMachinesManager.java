/*
 * Holds the single manager for Nektar vending machines and the sales order they sell into. The
 * private constructor acts only when Nektar is in use and devices are enabled: it opens one
 * Hibernate session, loads the dedicated user and service point, builds one connection per
 * settings alias sharing one dispensed handler, and creates the service only if a connection
 * exists. Start, stop and status calls go to that service. addToOrder points the calling thread's
 * globals at this session, workstation and user, then appends one unit of a product to the current
 * open order inside a transaction, where findOrCreateOrder reuses, looks up or creates that order.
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

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.workstation.data.VendingMachineSettingsHelper;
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

	/**
	 * One session serves every query and transaction here; it stays null, as do user and
	 * servicePoint, when the constructor returns early.
	 */
	private Session session;
	/**
	 * Keyed by alias, so two settings with the same alias leave only the later connection.
	 */
	private Map<String, NektarConnection> connections = new HashMap<String, NektarConnection>();
	private NektarVendingMachinesService service;
	private DispensedEventHandler handler;
	private Set<StatusChangedListener> statusChangedListeners = new HashSet<StatusChangedListener>();
	/**
	 * The order last committed by addToOrder, reused by findOrCreateOrder while it stays open and
	 * uninvoiced.
	 */
	private SalesOrder salesOrder;

	private User user;
	private ServicePoint servicePoint;

	public static NektarVendingMachinesManager getInstance() {
		if (instance == null) {
			instance = new NektarVendingMachinesManager();
		}
		return instance;
	}

	private NektarVendingMachinesManager() {
		if (!VendingMachineSettingsHelper.isNektarInUse()) {
			return;
		}

		// Returning here or above leaves connections empty, so inUse is false and service stays
		// null.
		if (!Application.isInitDevices()) {
			LOG.info("Nektar vending machines manager not started due to init.devices setting.");
			return;
		}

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
			// The listener set is handed to the service when it is created.
			service = new NektarVendingMachinesService(connections, statusChangedListeners);
		}
	}

	public boolean inUse() {
		return !connections.isEmpty();
	}

	public void startDebetOperation() {
		// Throws VendingMachineException before the service starts if there are no connections or
		// the user or service point is missing.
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

	public NektarVendingMachineStatus getServiceStatus() {
		if (service != null) {
			return service.getStatus();
		}

		// Without a service the status reads as STOPPED rather than null.
		return NektarVendingMachineStatus.STOPPED;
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

	public CatalogProduct findCatalogProduct(String index) {
		Query query = session.createQuery("SELECT cp from CatalogProduct cp JOIN cp.drinkomaticButtonIndices di WHERE index(di) = :drinkomaticIndex");
		query.setMaxResults(1);
		// Integer.valueOf throws NumberFormatException for a non-numeric index; with at most one
		// row, uniqueResult returns that product or null.
		query.setInteger("drinkomaticIndex", Integer.valueOf(index));
		return (CatalogProduct) query.uniqueResult();
	}

	public void addToOrder(CatalogProduct product) {

		Workstation workstation = Workstation.currentWorkstation(session);
		Globals globals = Globals.getThreadLocalInstance();
		globals.setSession(session, false);
		globals.setWorkstation(workstation);
		globals.setUser(user);

		Transaction tx = session.beginTransaction();
		try {
			// May create a new order, which then shares this transaction.
			SalesOrder salesOrder = getSalesOrder();

			salesOrder.getOrderLines().add(ServerIntegration.createNewOrderLine(session, product.getId(), BigDecimal.ONE));
			salesOrder.save(session);

			tx.commit();

			// The order is cached only after commit, so an order from a rolled-back attempt is not
			// kept.
			this.salesOrder = salesOrder;
		}
		catch (Throwable e) {
			tx.rollback();
			throw new VendingMachineException("Adding a line to vending machine order failed. " + e.getMessage(), e);
		}
	}

	public SalesOrder getSalesOrder() {
		return findOrCreateOrder();
	}

	private SalesOrder findOrCreateOrder() {
		if (salesOrder == null) {
			salesOrder = SalesOrderDAO.getInstance(session).findMostRecentOpenOrder(servicePoint);
		}
		else {
			// Refreshing reloads the cached order from the database, so a close or invoice made
			// elsewhere is seen below.
			session.refresh(salesOrder);
		}

		// A new order is needed when none exists, the order is closed, or it already has a valid
		// invoice; e.g. an invoiced cached order yields a fresh one.
		boolean shouldCreateNewOrder = salesOrder == null || !salesOrder.isOpen()
				|| salesOrder.getValidInvoice() != null;

		return shouldCreateNewOrder ? createSalesOrder(servicePoint) : salesOrder;
	}

	private SalesOrder createSalesOrder(ServicePoint servicePoint) {
		// The created order is not cached here; addToOrder caches it after a successful commit.
		return ServerIntegration.createSalesOrder(session, servicePoint.getId());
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
