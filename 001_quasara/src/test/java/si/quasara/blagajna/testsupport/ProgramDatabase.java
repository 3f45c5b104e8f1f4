package si.quasara.blagajna.testsupport;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.junit.Assume;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.util.broadcast.BroadcastListener;
import si.quasara.blagajna.common.util.broadcast.BroadcastingSystem;
import si.quasara.blagajna.common.util.schema.AdvantikDatabaseUtils;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.party.data.common.Customer;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.address.Country;
import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.party.data.common.address.GeographicAddressType;
import si.quasara.blagajna.party.data.person.Gender;
import si.quasara.blagajna.party.data.person.Person;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.CatalogProductPrice;
import si.quasara.blagajna.product.dao.MetricDAO;
import si.quasara.blagajna.product.dao.TaxTypeDAO;
import si.quasara.blagajna.product.data.InventoryKeepingMethod;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.ProductTypeType;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.user.dao.UserDAO;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.gui.MessageDisplay;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.integration.ServerIntegration;

/**
 * A database of its own for a test class, brought up the way the desktop program starts: a conf
 * file naming it and the "default" workstation, Application.loadProperties, and
 * Application.initApplication, whose start-up creates the database with its schema and first data.
 */
public class ProgramDatabase {

	public static final MessageDisplay NO_DISPLAY = new MessageDisplay() {
		public void showMessage(String message) {
		}

		public javax.swing.JFrame getFrame() {
			return null;
		}

		public javax.swing.JComponent getDialogOwner() {
			return null;
		}

		public void close() {
		}
	};

	/** Writes the conf file for a new database of the given name and loads it as the program does. */
	public static File configure(String databaseName) throws IOException, SQLException {
		System.setProperty("java.awt.headless", "true");
		try (Connection conn = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "")) {
			conn.createStatement().execute("DO $$ BEGIN IF NOT EXISTS (SELECT FROM pg_roles WHERE rolname = 'advantik') "
					+ "THEN CREATE ROLE advantik LOGIN SUPERUSER; END IF; END $$");
		}
		File conf = File.createTempFile(databaseName, ".conf");
		conf.deleteOnExit();
		try (FileWriter writer = new FileWriter(conf)) {
			writer.write("database.hostname=127.0.0.1\ndatabase.port=5432\ndatabase.name=" + databaseName
					+ "\nworkstation.code=default\nStoredInDatabase=true\n");
		}
		Application.loadProperties(conf);
		// As Application's checkAndStart does before the start-up runs.
		Application.setRunning(true);
		return conf;
	}

	/** Configures a new database and runs the program's start-up, which creates it, on it. */
	public static void start(String databaseName) throws Exception {
		synchronized (broadcastingPoll()) {
			configure(databaseName);
			Application.initApplication(NO_DISPLAY);
		}
		// The earlier tests' listeners, held back by drop(), hear this database's events again.
		for (BroadcastListener listener : PAUSED_LISTENERS) {
			BroadcastingSystem.getInstance().addListener(listener);
		}
		PAUSED_LISTENERS.clear();
	}

	private static final List<BroadcastListener> PAUSED_LISTENERS = new ArrayList<>();

	/**
	 * The broadcasting system's polling thread, which runs on in this JVM after an earlier test's
	 * start-up and polls under its own lock; or a lock of no thread before the first start-up.
	 */
	private static Object broadcastingPoll() {
		return Thread.getAllStackTraces().keySet().stream()
				.filter(thread -> "BroadcastingSystem.PollingThread".equals(thread.getName())).findFirst().orElse(new Thread());
	}

	/** Saves a new user with a password, before anyone has logged in, and logs it in to Globals. */
	public static User logInNewUser(Session session, String username, String password) {
		Transaction tx = session.beginTransaction();
		Person person = new Person(username, username, Gender.FEMALE);
		person.save(session);
		User user = new User(username, password, true, null, person);
		user.save(session);
		tx.commit();
		// The person's roles, the user among them, are read from the database.
		session.refresh(person);
		Globals.getInstance().setUser(user);
		return user;
	}

	/**
	 * Saves, in the session's transaction, a product kept in stock by its type and sold from the
	 * catalog at the gross price; its prices are read when the session is refreshed after the commit.
	 */
	public static CatalogProduct createStockedProduct(Session session, String name, TaxType taxType, String grossPrice) {
		ProductType productType = new ProductType(ProductTypeType.PRODUCT, false, "", name, "");
		productType.setMetric(MetricDAO.getInstance(session).findKOS());
		productType.createAndAddMainBillOfMaterial(InventoryKeepingMethod.INVENTORY_BY_PRODUCT_TYPE);
		productType.save(session);
		return addToCatalog(session, productType, name, taxType, grossPrice);
	}

	/** A service at the given gross price in the root category of the unit's catalog, as Products > Catalog adds one. */
	public static CatalogProduct addCatalogProduct(Session session, String name, String grossPrice) {
		Transaction tx = session.beginTransaction();
		ProductType productType = new ProductType(ProductTypeType.SERVICE, false, "", name, "");
		productType.setMetric(MetricDAO.getInstance(session).findKOS());
		productType.save(session);
		CatalogProduct product = addToCatalog(session, productType, name, TaxTypeDAO.getInstance(session).findAll().get(0), grossPrice);
		tx.commit();
		session.refresh(product);
		return product;
	}

	/** A woman with a customer role and the card number, saved in a transaction of its own. */
	public static Person addCustomer(Session session, String firstName, String lastName, String cardNumber) {
		Transaction tx = session.beginTransaction();
		Person person = new Person(firstName, lastName, Gender.FEMALE);
		Customer customer = new Customer(person);
		customer.setCardNumber(cardNumber);
		person.addRole(customer);
		person.save(session);
		tx.commit();
		return person;
	}

	private static CatalogProduct addToCatalog(Session session, ProductType productType, String name, TaxType taxType, String grossPrice) {
		Catalog catalog = OrganizationUnitSettings.getInstance().getCatalog();
		CatalogProduct product = new CatalogProduct(productType, "", name);
		product.setTaxType(taxType);
		product.getPriceHistory().add(new CatalogProductPrice(product, new Money(new BigDecimal(grossPrice)),
				catalog.getDefaultPriceList()));
		catalog.getRootCatalogCategory().getProducts().add(product);
		catalog.save(session);
		return product;
	}

	/** Issues the order's receipt, paid in cash, as the forms' IssueReceiptProcess does. */
	public static Invoice issueCashReceipt(Session session, SalesOrder order, User user) {
		session.beginTransaction();
		Invoice invoice = ServerIntegration.createReceipt(session, order.getId(), user, (message, cause) -> {
			throw new AssertionError(message, cause);
		}, null, ServerIntegration.DEFAULT_AFTER_INVOICE_ISSUED_EXECUTOR);
		session.getTransaction().commit();
		return invoice;
	}

	/**
	 * Forgets what Party keeps of the default party for the life of the program, the country above
	 * all, which the new database's first data read before the test could give the party an
	 * address: the program reads them anew at its next start.
	 */
	public static void readDefaultPartysCountryAnew() throws Exception {
		Class<?> deployment = Class.forName(Party.class.getName() + "$DeploymentHelper");
		Field instance = deployment.getDeclaredField("INSTANCE");
		instance.setAccessible(true);
		for (Field field : deployment.getDeclaredFields()) {
			if (field.getType() == Boolean.class) {
				field.setAccessible(true);
				field.set(instance.get(null), null);
			}
		}
	}

	/** The first component in the container's tree that the test accepts. */
	public static Component find(Container container, Predicate<Component> test) {
		for (Component component : container.getComponents()) {
			Component found = test.test(component) ? component
					: component instanceof Container ? find((Container) component, test) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	public interface Work {
		void run() throws Exception;
	}

	/**
	 * Runs the work on the event thread, where the program works and where Globals queues its
	 * reloads into the main session, so that the two do not use that session at once.
	 */
	public static void onEventThread(Work work) throws Exception {
		Throwable[] failure = new Throwable[1];
		EventQueue.invokeAndWait(() -> {
			try {
				work.run();
			} catch (Throwable e) {
				failure[0] = e;
			}
		});
		if (failure[0] instanceof Exception) {
			throw (Exception) failure[0];
		} else if (failure[0] != null) {
			throw (Error) failure[0];
		}
	}

	/** Runs SQL on the database, in a connection of its own, as a fault made by hand. */
	public static void execute(String sql) throws SQLException {
		try (Connection conn = connect()) {
			conn.createStatement().execute(sql);
		}
	}

	/** The first column of the query's rows, as text. */
	public static List<String> query(String sql) throws SQLException {
		List<String> values = new ArrayList<>();
		try (Connection conn = connect()) {
			ResultSet rs = conn.createStatement().executeQuery(sql);
			while (rs.next()) {
				values.add(rs.getString(1));
			}
		}
		return values;
	}

	public static Connection connect() throws SQLException {
		return DriverManager.getConnection(AdvantikDatabaseUtils.getDatabaseUrl(), AdvantikDatabaseUtils.getUsername(),
				AdvantikDatabaseUtils.getPassword());
	}

	/** Closes the program's sessions and Hibernate, leaving the database as it is. */
	public static void shutdown() {
		Globals globals = Globals.getInstance();
		globals.closeSession();
		globals.setWorkstation(null);
		HibernateUtils.shutdown();
	}

	/**
	 * Starts the program on a new database for a class whose tests need a display (as under Xvfb);
	 * where there is none, the class's tests do not run. Asked before the start-up, whose conf sets
	 * the program headless.
	 */
	public static void startWithDisplay(String databaseName) throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		start(databaseName);
	}

	/** Drops the database of startWithDisplay, which made none where there is no display. */
	public static void dropWithDisplay() throws Exception {
		if (!GraphicsEnvironment.isHeadless()) {
			drop();
		}
	}

	/** Makes the new database's administrator, admin, the logged-in user. */
	public static void logInAdmin() {
		Globals.getInstance().setUser(UserDAO.getInstance(Globals.getInstance().getSession()).findByUsername("admin"));
	}

	@SuppressWarnings("unchecked")
	public static void drop() throws Exception {
		// With no listener the poll leaves the database alone; else, once Hibernate is shut down, it
		// would build the configuration again, for the dropped database, while the next start-up
		// builds it (a DuplicateMappingException). A poll under way ends first.
		Field listeners = BroadcastingSystem.class.getDeclaredField("listeners");
		listeners.setAccessible(true);
		synchronized (broadcastingPoll()) {
			Set<BroadcastListener> registered = (Set<BroadcastListener>) listeners.get(BroadcastingSystem.getInstance());
			synchronized (registered) {
				PAUSED_LISTENERS.addAll(registered);
				registered.clear();
			}
		}
		shutdown();
		// The broadcasting system's polling runs on in this JVM: its connection must not keep the database.
		try (Connection conn = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "")) {
			java.sql.PreparedStatement stat = conn.prepareStatement(
					"SELECT pg_terminate_backend(pid) FROM pg_stat_activity WHERE datname = ? AND pid <> pg_backend_pid()");
			stat.setString(1, AdvantikDatabaseUtils.getDatabaseName());
			stat.executeQuery();
		}
		AdvantikDatabaseUtils.dropDatabase();
	}

	/**
	 * Sells the quantity of the product on a receipt paid in cash, in a German unit, so that the
	 * receipt is not fiscalised.
	 */
	public static Invoice sellUnfiscalised(Session session, User user, CatalogProduct product, String quantity) throws Exception {
		Transaction tx = session.beginTransaction();
		Party.defaultParty().setMainGeographicAddress(new GeographicAddress(GeographicAddressType.MAIN, "Hauptstrasse 1", "10115", "Berlin", Country.GERMANY));
		Party.defaultParty().save(session);
		SalesOrder order = ServerIntegration.createSalesOrder(session, null);
		order.getOrderLines().add(ServerIntegration.createNewOrderLine(session, product.getId(), new BigDecimal(quantity)));
		order.save(session);
		tx.commit();
		readDefaultPartysCountryAnew();
		return issueCashReceipt(session, order, user);
	}
}
