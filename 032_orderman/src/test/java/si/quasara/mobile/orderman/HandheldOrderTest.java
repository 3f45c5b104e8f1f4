/*
 * Runs the handheld order server end to end on a new PostgreSQL database. Class setup prepares the
 * database role, a driver script and a config file, then starts the application the way its main
 * entry does. It seeds a handheld workstation, a waiting user, a table and a coffee product, opens
 * the sales interval and starts the server. Each test feeds telegrams as input commands to the
 * state machine of one device number and checks its state or the saved orders. The database is
 * dropped after the class.
 */
package si.quasara.mobile.orderman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.io.FileWriter;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.util.schema.AdvantikDatabaseUtils;
import si.quasara.blagajna.common.workstation.dao.WorkstationDAO;
import si.quasara.blagajna.common.workstation.data.IButtonRemovalAction;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.common.workstation.data.WorkstationType;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.party.data.person.Gender;
import si.quasara.blagajna.party.data.person.Person;
import si.quasara.blagajna.product.catalog.dao.CatalogDAO;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.CatalogProductPrice;
import si.quasara.blagajna.product.dao.MetricDAO;
import si.quasara.blagajna.product.dao.TaxTypeDAO;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.ProductTypeType;
import si.quasara.blagajna.sale.data.SalesIntervalManager;
import si.quasara.blagajna.sale.data.ServiceArea;
import si.quasara.blagajna.sale.data.ServicePoint;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.Role;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.mobile.orderman.command.CommandQueue;
import si.quasara.mobile.orderman.command.input.InputCommand;
import si.quasara.mobile.orderman.driver.external.ExternalOrdermanServer;
import si.quasara.mobile.orderman.preloader.Preloader;

/**
 * A handheld registered as a mobile workstation, driven through the server's state machine with the
 * telegrams it sends: it powers on, logs in, opens a table and adds a product, and the sales order
 * is in the database.
 */
public class HandheldOrderTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    /**
     * Static because every test shares them; the order test compares the saved line against
     * coffee's id.
     */
    private static ExternalOrdermanServer server;
    private static CatalogProduct coffee;

    @BeforeClass
    public static void startServer() throws Exception {
        // Headless, so start-up needs no display.
        System.setProperty("java.awt.headless", "true");
        // Creates the advantik superuser role only when pg_roles has no role of that name, so a
        // second run on the same server does not fail on CREATE ROLE.
        try (Connection conn = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "")) {
            conn.createStatement().execute("DO $$ BEGIN IF NOT EXISTS (SELECT FROM pg_roles WHERE rolname = 'advantik') "
                    + "THEN CREATE ROLE advantik LOGIN SUPERUSER; END IF; END $$");
        }
        // The driver script is copied into the temporary folder and made executable, and the
        // config below points orderman.driverpath at this copy.
        File driver = new File(folder.newFolder(), "orderman-driver.sh");
        Files.copy(new File("../stubs/orderman/orderman-driver.sh").toPath(), driver.toPath());
        driver.setExecutable(true);
        File conf = folder.newFile("orderman.conf");
        try (FileWriter writer = new FileWriter(conf)) {
            // The database name gets the current milliseconds appended, so each run gets its own
            // database. workstation.code default is the code the seeding looks up below.
            writer.write("database.hostname=127.0.0.1\ndatabase.port=5432\ndatabase.name=t_orderman_" + System.currentTimeMillis()
                    + "\nworkstation.code=default\nStoredInDatabase=true\norderman.driverpath=" + driver.getPath()
                    + "\norderman.device=" + folder.newFile("device").getPath() + "\norderman.baudRate=19200\n");
        }
        // As OrdermanServer.main starts the program.
        Application.loadProperties(conf);
        Application.setRunning(true);
        Globals.setGlobalsProvider(OrdermanGlobalsProvider.getInstance());
        Application.initApplication(null);

        Session session = HibernateUtils.createSession();
        Transaction tx = session.beginTransaction();
        // Looks up the workstation named in the config; its organization unit and default
        // inventory are reused for the handheld, the area and the catalog.
        Workstation workstation = WorkstationDAO.getInstance(session).findByCode("default", false);
        // The handheld gets code orderman3 and, below, mobile device id 3. Every telegram of the
        // order test is addressed to device 3, while the power-on test uses device 4, which has no
        // workstation.
        Workstation handheld = new Workstation("orderman3", "Orderman 3", "", true, true, IButtonRemovalAction.LOGOUT, true, null, null,
                workstation.getOrganizationUnit());
        handheld.setWorkstationType(WorkstationType.ORDERMAN);
        handheld.setMobileDeviceId("3");
        // Saving orders is switched on for the handheld; the order test expects its order in the
        // database.
        handheld.setSavingOrdersEnabled(true);
        handheld.setDefaultInventory(workstation.getDefaultInventory());
        handheld.save(session);
        Person person = new Person("Ana", "Ana", Gender.FEMALE);
        person.save(session);
        // The Waiter role grants SALE, and the user saved below holds it; that user is the one who
        // logs in on the keypad.
        Role waiter = new Role("Waiter");
        waiter.getPrivileges().add(Privilege.SALE);
        waiter.save(session);
        User ana = new User("ana", "1234", true, null, person);
        ana.getRoles().add(waiter);
        ana.save(session);
        ServiceArea terrace = new ServiceArea("TER", "Terrace", workstation.getOrganizationUnit());
        // The point is not kept in a variable. It is reached through the area saved after it, and
        // the order test expects its order on T1.
        new ServicePoint(terrace, "T1", "Table 1", "");
        terrace.save(session);
        // A service product type with the KOS metric; the catalog product built on it is the one
        // the handheld picks from its catalog.
        ProductType productType = new ProductType(ProductTypeType.SERVICE, false, "", "Coffee", "");
        productType.setMetric(MetricDAO.getInstance(session).findKOS());
        productType.save(session);
        Catalog catalog = CatalogDAO.getInstance(session).find(workstation.getOrganizationUnit());
        coffee = new CatalogProduct(productType, "", "Coffee");
        // The first tax type found is taken as it is; the test checks only the product and the
        // quantity.
        coffee.setTaxType(TaxTypeDAO.getInstance(session).findAll().get(0));
        // Priced at 2.40 on the catalog's default price list and put into the root category.
        coffee.getPriceHistory().add(new CatalogProductPrice(coffee, new Money(new BigDecimal("2.40")), catalog.getDefaultPriceList()));
        catalog.getRootCatalogCategory().getProducts().add(coffee);
        catalog.save(session);
        // Committed before selling starts and before the server opens its own sessions.
        tx.commit();
        // The cash register's "Begin sales", by the waiter.
        Globals.getInstance().setSession(session, false);
        // The session and user are set only for startSelling; afterwards the user is cleared and
        // the session closed.
        Globals.getInstance().setUser(ana);
        SalesIntervalManager.startSelling();
        Globals.getInstance().setUser(null);
        session.close();

        // As OrdermanServer.main then starts the server; its replies go to the driver stand-in.
        server = new ExternalOrdermanServer();
        // Starts the server and creates its command queue, through which the tests reach the state
        // machines with CommandQueue.getInstance().
        server.startAndCreateCommandQueue(true);
    }

    @AfterClass
    public static void dropDatabase() throws Exception {
        // The driver process is stopped and Hibernate shut down before the database is dropped.
        server.driver.destroy();
        HibernateUtils.shutdown();
        AdvantikDatabaseUtils.dropDatabase();
    }

    /**
     * Wraps a telegram as an input command for device 3 and has that device's machine process it
     * before returning. The machine comes back so a test can check its state between telegrams.
     */
    private static OrdermanStateMachine receive(String telegram) {
        InputCommand command = new InputCommand("receivedtele 3 " + telegram);
        // Repeated calls for device 3 give the same machine, which is why the order test can
        // assert on the machine from its first telegram.
        OrdermanStateMachine machine = CommandQueue.getInstance().getStateMachine(command);
        machine.process(command);
        return machine;
    }

    @Test
    public void unregisteredHandheldIsToldSoAtPowerOn() {
        // Device 4 has no workstation; after powering on, its machine has no preloader.
        InputCommand command = new InputCommand("receivedtele 4 30 0100400000000000000000");
        OrdermanStateMachine machine = CommandQueue.getInstance().getStateMachine(command);
        machine.process(command);
        assertNull(machine.preloader);
    }

    /**
     * Writes each character as two uppercase hex digits of its code, so CS= becomes 43533D; a code
     * above 255 would take more than two digits.
     */
    private static String hex(String text) {
        StringBuilder result = new StringBuilder();
        for (char c : text.toCharArray()) {
            result.append(String.format("%02X", (int) c));
        }
        return result.toString();
    }

    @Test
    public void handheldLogsInOpensATableAndOrdersAProduct() {
        // Powered on with no files (MAX, firmware 1.00); the server uploads its lists and asks for the checksum.
        OrdermanStateMachine machine = receive("30 0100400000000000000000");
        // It answers with the checksum file the server had it save.
        receive("91 11" + hex("CS=" + Preloader.getLoader(3).updatedChecksum + "#"));
        // The waiter, second in the list after the first start's admin, then the password on the keypad and OK.
        receive("21 00F755F753F752F731FE02");
        receive("21 00FD31FD32FD33FD34FD85");
        // assertSame, because each state is one object held by the machine; reaching the order
        // list means the login was accepted.
        assertSame(machine.orderListState, machine.state);
        // "+" opens a new order on the first table of the area.
        receive("21 00FD12");
        receive("21 00F741F752F745F741FE01");
        assertSame(machine.editOrderState, machine.state);
        // "+" lists the catalog; two of its first product are chosen, and the order is saved.
        receive("21 00FD13");
        receive("21 00F743F730F730F730FA32FE01");
        receive("21 00FD14");
        assertSame(machine.orderListState, machine.state);

        // A new session of its own for reading back the saved order.
        Session session = HibernateUtils.createSession();
        // Read back outside the device's globals, which the state machine left on this thread.
        OrdermanGlobalsProvider.getInstance().setGlobalsForCurrentThread(null);
        Globals.getInstance().setSession(session, false);
        try {
            List<SalesOrder> orders = session.createCriteria(SalesOrder.class).list();
            // Exactly one sales order is expected in the database.
            assertEquals(1, orders.size());
            SalesOrder order = orders.get(0);
            // The order's first service point must be T1, the only table seeded.
            assertEquals("T1", order.getServicePoints().iterator().next().getCode());
            assertEquals(1, order.getOrderLines().size());
            OrderLine line = order.getOrderLines().get(0);
            assertEquals(coffee.getId(), line.getCatalogProduct().getId());
            // compareTo ignores scale, so a quantity stored as 2.000 still matches the two coffees
            // chosen.
            assertEquals(0, new BigDecimal("2").compareTo(line.getQuantity().getAmount()));
        } finally {
            // Closed in finally, so a failed assertion does not leave the session open.
            session.close();
        }
    }
}
