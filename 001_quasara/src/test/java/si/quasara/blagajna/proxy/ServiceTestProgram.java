package si.quasara.blagajna.proxy;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import org.apache.commons.io.IOUtils;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.SingletonGlobalsProvider;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.util.broadcast.BroadcastingSystem;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.party.data.person.Gender;
import si.quasara.blagajna.party.data.person.Person;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.CatalogProductPrice;
import si.quasara.blagajna.product.dao.MetricDAO;
import si.quasara.blagajna.product.dao.TaxTypeDAO;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.ProductTypeType;
import si.quasara.blagajna.testsupport.ProgramDatabase;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.data.UserProvider;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * What the services' tests share: a database of their own (ProgramDatabase) whose conf file a service's
 * main takes, the program's start as StandaloneService.initApplication runs it, and plain HTTP calls.
 */
public class ServiceTestProgram {

    /** Writes the conf file of a new database and makes that database with its schema and first data. */
    public static File createDatabase(String area) throws Exception {
        File conf = ProgramDatabase.configure("t_services_" + area + "_" + System.currentTimeMillis());
        // The program's own start-up makes the database; the service's start then runs on it.
        Application.initApplication(ProgramDatabase.NO_DISPLAY);
        ProgramDatabase.shutdown();
        // The start-up's broadcasting runs on; until the service starts there is no workstation to send from.
        BroadcastingSystem.getInstance().setSendingEnabled(false);
        // No user is logged in; the tests' own data is recorded as the test's.
        UserProvider.setInstance(new UserProvider() {
            public String getUsername() {
                return "test";
            }
        });
        return conf;
    }

    /** Starts the program on the database as StandaloneService.initApplication does. */
    public static void start(File conf) throws Exception {
        Application.loadProperties(conf);
        Globals.setGlobalsProvider(new SingletonGlobalsProvider(false));
        Application.initApplication(null);
        BroadcastingSystem.getInstance().setSendingEnabled(true);
    }

    /** Runs a change in a transaction of its own session. */
    public static void inTransaction(Consumer<Session> change) {
        Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();
            change.accept(session);
            tx.commit();
        } finally {
            session.close();
        }
    }

    /** A user of a new person, with the password "secret". */
    public static User addUser(Session session, String username) {
        Person person = new Person(username, "Novak", Gender.FEMALE);
        person.save(session);
        User user = new User(username, "secret", true, null, person);
        user.save(session);
        return user;
    }

    /** A coffee at 2.40 in the organization unit's catalog, as its products form adds one. */
    public static CatalogProduct addCoffee(Session session, String code) {
        ProductType productType = new ProductType(ProductTypeType.SERVICE, false, "", "Coffee", "");
        productType.setMetric(MetricDAO.getInstance(session).findKOS());
        productType.save(session);
        Catalog catalog = HibernateUtils.loadInSession(session, OrganizationUnitSettings.getInstance().getCatalog());
        CatalogProduct coffee = new CatalogProduct(productType, code, "Coffee");
        coffee.setVisibleOnReceipt(true);
        coffee.setTaxType(TaxTypeDAO.getInstance(session).findAll().get(0));
        CatalogProductPrice price = new CatalogProductPrice(catalog.getDefaultPriceList());
        price.setGrossPrice(new Money(new BigDecimal("2.40")));
        coffee.getPriceHistory().add(price);
        catalog.getRootCatalogCategory().getProducts().add(coffee);
        catalog.save(session);
        return coffee;
    }

    public static void stop() throws Exception {
        ProgramDatabase.drop();
    }

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Sends a request and gives the answer's status and body as "status body". */
    public static String request(String method, String url, String authorization, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        if (authorization != null) {
            connection.setRequestProperty("Authorization", authorization);
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        return status + " " + (in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8));
    }
}
