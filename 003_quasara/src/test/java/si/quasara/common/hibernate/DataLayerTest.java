package si.quasara.common.hibernate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import si.quasara.blagajna.Mediator;
import si.quasara.blagajna.TestMediator;
import si.quasara.blagajna.common.util.schema.AdvantikDatabaseUtils;
import si.quasara.blagajna.common.util.schema.SchemaCreator;
import si.quasara.blagajna.common.workstation.dao.WorkstationDAO;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.user.dao.UserDAO;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.data.DbInfo;
import si.quasara.common.data.UserProvider;

/**
 * The data layer as the program starts it, against the PostgreSQL of this machine: a database made
 * by AdvantikDatabaseUtils, the session factory of HibernateUtils with the schema of the mappings,
 * the first data of SchemaCreator, and DAOs reading it back.
 */
public class DataLayerTest {

    private static final String DATABASE = "model_test_" + System.currentTimeMillis();

    @BeforeClass
    public static void createDatabase() throws Exception {
        // The program connects as its own role; trust authentication lets it in once it exists.
        try (Connection conn = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "")) {
            conn.createStatement().execute("DO $$ BEGIN IF NOT EXISTS (SELECT FROM pg_roles WHERE rolname = 'advantik') "
                    + "THEN CREATE ROLE advantik LOGIN CREATEDB; END IF; END $$");
        }
        AdvantikDatabaseUtils.setDatabaseHostname("127.0.0.1");
        AdvantikDatabaseUtils.setDatabasePort(5432);
        AdvantikDatabaseUtils.setDatabaseName(DATABASE);
        assertFalse(AdvantikDatabaseUtils.databaseExists());
        AdvantikDatabaseUtils.createDatabase();
        assertTrue(AdvantikDatabaseUtils.databaseExists());

        Mediator.setInstance(new TestMediator());
        // The program's start names the user whom saved rows record as their last modifier.
        UserProvider.setInstance(new UserProvider() {
            public String getUsername() {
                return "test";
            }
        });
        Properties properties = new Properties();
        properties.setProperty("hibernate.hbm2ddl.auto", "create");
        HibernateUtils.setProperties(properties);
        // The orphaned order line cleanup is a database function of the program's trigger files,
        // which this checkout does not hold; the program turns it off the same way for upgrades.
        MgTransaction.deleteOrphanedOrderLines = false;
        createSchema();
    }

    @AfterClass
    public static void dropDatabase() throws Exception {
        HibernateUtils.shutdown();
        AdvantikDatabaseUtils.dropDatabase();
        assertFalse(AdvantikDatabaseUtils.databaseExists());
    }

    private static void createSchema() throws Exception {
        // As the program's first start does, with the mapped tables made by the session factory.
        Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();
            HibernateUtils.executeSqlFile(session.connection(), "/sql/additional.sql");
            HibernateUtils.changeDatabaseVersion(session, DbInfo.getSupportedDbVersion());
            tx.commit();
            tx = session.beginTransaction();
            new SchemaCreator(session);
            tx.commit();
        } finally {
            session.close();
        }
        assertEquals(DbInfo.getSupportedDbVersion(), HibernateUtils.getDatabaseVersion());
    }

    @Test
    public void schemaCreatorFillsTheNewDatabaseAndDaosReadIt() {
        Session session;

        session = HibernateUtils.createSession();
        try {
            Workstation workstation = WorkstationDAO.getInstance(session).findByCode("default", false);
            assertEquals("Default workstation", workstation.getName());
            assertNotNull(workstation.getOrganizationUnit());
            assertNull(UserDAO.getInstance(session).findByUsername("nobody"));
        } finally {
            session.close();
        }
    }

    @Test
    public void savedUserIsFoundByUsernameAndPassword() {
        Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();
            User user = new User();
            user.setUsername("Ana");
            user.setPassword("secret");
            user.save(session);
            tx.commit();
        } finally {
            session.close();
        }

        session = HibernateUtils.createSession();
        try {
            UserDAO dao = UserDAO.getInstance(session);
            User found = dao.findByUsername("ana");
            assertNotNull(found);
            assertTrue(found.isPasswordValid("secret"));
            assertFalse(found.isPasswordValid("Secret"));
        } finally {
            session.close();
        }
    }
}
