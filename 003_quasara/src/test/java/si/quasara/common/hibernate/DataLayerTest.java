package si.quasara.common.hibernate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.hibernate.HibernateException;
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
import si.quasara.blagajna.party.PartyFilter;
import si.quasara.blagajna.party.dao.PartyDAO;
import si.quasara.blagajna.party.dao.PartyRoleTypeDAO;
import si.quasara.blagajna.party.data.common.HardcodedPartyRoleType.HardcodedPartyRoleTypeType;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.sale.dao.ServicePointDAO;
import si.quasara.blagajna.sale.data.ServiceArea;
import si.quasara.blagajna.sale.data.ServicePoint;
import si.quasara.blagajna.sale.data.ServicePointDraftEntry;
import si.quasara.blagajna.sale.data.SlorderDraft;
import si.quasara.blagajna.user.dao.UserDAO;
import si.quasara.blagajna.party.data.person.Gender;
import si.quasara.blagajna.party.data.person.Person;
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
                    + "THEN CREATE ROLE advantik LOGIN SUPERUSER; END IF; END $$");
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
            // The program's schema makes the bookkeeping entries a view, not the table of their mapping.
            session.createSQLQuery("DROP TABLE bookkeeping_view_entries").executeUpdate();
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
    public void theServersVersionIsRead() {
        // Help > About shows it; PostgreSQL 10 and later report two parts ("PostgreSQL 15.20 ...").
        assertTrue(HibernateUtils.getPostgresVersion().isAtLeast(9, 1));
    }

    @Test
    public void aSessionAfterAnSqlErrorWorks() {
        Session session = HibernateUtils.createSession();
        try {
            session.createSQLQuery("SELECT no_such_column FROM db_info").list();
            fail("The query ran");
        } catch (HibernateException expected) {
        } finally {
            session.close();
        }
        // The next session takes the connection that the failed one gave back.
        session = HibernateUtils.createSession();
        try {
            assertNotNull(WorkstationDAO.getInstance(session).findByCode("default", false));
        } finally {
            session.close();
        }
    }

    @Test
    public void slorderDraftsAreListedWithTheirServicePointsPlace() {
        Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();
            Party unit = WorkstationDAO.getInstance(session).findByCode("default", false).getOrganizationUnit();
            ServiceArea terrace = new ServiceArea("TER", "Terrace", unit);
            new ServicePoint(terrace, "T1", "Table 1", "");
            ServicePoint table2 = new ServicePoint(terrace, "T2", "Table 2", "");
            table2.setSlorderDraft(new SlorderDraft(new Date()));
            terrace.save(session);
            tx.commit();

            ServicePointDAO dao = ServicePointDAO.getInstance(session);
            List<ServicePointDraftEntry> drafts = dao.listAllWithSlorderDraft(unit);
            assertEquals(1, drafts.size());
            assertEquals("T2", drafts.get(0).getServicePoint().getCode());
            assertEquals(Integer.valueOf(1), drafts.get(0).getServicePointSortOrder());
            assertEquals("Terrace", drafts.get(0).getServiceAreaName());
            assertEquals("Table 1", dao.findByCode("T1", unit).getName());
            assertNull(dao.findByCode("T3", unit));
        } finally {
            session.close();
        }
    }

    @Test
    public void savedUserIsFoundByUsernameAndPassword() {
        Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();
            Person person = new Person("Ana", "Novak", Gender.FEMALE);
            person.save(session);
            User user = new User("Ana", "secret", true, null, person);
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
            // The user is the USER role of its person, found among the party's roles and users.
            assertEquals(found.getId(), found.getParty().getRole(User.class).getId());
            assertTrue(PartyDAO.getInstance(session).findAll(true, PartyFilter.USERS_ONLY).contains(found.getParty()));
            // The party filter leaves the USER role type out when told to.
            PartyRoleTypeDAO roleTypes = PartyRoleTypeDAO.getInstance(session);
            assertTrue(roleTypes.findAllNotDeleted().contains(found.getType()));
            assertFalse(roleTypes.findFilteredNotDeleted(Collections.singletonList(HardcodedPartyRoleTypeType.USER)).contains(found.getType()));
        } finally {
            session.close();
        }
    }
}
