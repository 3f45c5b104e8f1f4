package si.quasara.blagajna.party;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.party.dao.PartyDAO;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.person.Person;
import si.quasara.blagajna.testsupport.ProgramDatabase;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.UserException;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * A customer entered with a card, found again through the party DAO as the customer lookups and
 * the card reader find it. The parties screen's own filter form needs the program's message texts
 * for its enum lists, which the checkout does not hold.
 */
public class PartyDAOTest {

    @BeforeClass
    public static void start() throws Exception {
        ProgramDatabase.start("t_backoffice_party_" + System.currentTimeMillis());
        ProgramDatabase.logInNewUser(Globals.getInstance().getSession(), "clerk", "secret");
    }

    @AfterClass
    public static void drop() throws Exception {
        ProgramDatabase.drop();
    }

    @Test
    public void customerIsFoundByCardUntilTheCardIsGivenTwice() {
        Session session = HibernateUtils.createSession();
        try {
            Person meta = ProgramDatabase.addCustomer(session, "Meta", "Lesjak", "K-501");
            PartyDAO dao = PartyDAO.getInstance(session);
            assertEquals(meta.getId(), dao.findByCardCode("K-501").getId());
            assertNull(dao.findByCardCode("K-502"));
            assertTrue(dao.findAll(false, PartyFilter.CUSTOMERS_ONLY).contains(meta));
            assertFalse(dao.findAll(false, PartyFilter.USERS_ONLY).contains(meta));

            ProgramDatabase.addCustomer(session, "Nina", "Kos", "K-501");
            try {
                dao.findByCardCode("K-501");
                fail("one card found two customers");
            } catch (UserException e) {
                assertTrue(e.getLocalizedMessage(), e.getLocalizedMessage().contains("K-501"));
            }
        } finally {
            session.close();
        }
    }

    /** Persons without the program's own: a person stored with no person type is listed, not an error. */
    @Test
    public void personWithoutPersonTypeIsListedWithStandardPersons() {
        Session session = HibernateUtils.createSession();
        try {
            Person vida = ProgramDatabase.addCustomer(session, "Vida", "Zorko", "K-601");
            Transaction tx = session.beginTransaction();
            vida.setPersonType(null);
            vida.save(session);
            tx.commit();
            assertTrue(PartyDAO.getInstance(session).findAllPersons(false).contains(vida));
        } finally {
            session.close();
        }
    }

    /** The manager menu's start check asks for the unit's VAT number until the program reads it back. */
    @Test
    public void organizationUnitVatNumberSavedElsewhereIsReadAfterRefresh() {
        Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();
            Party orgUnit = HibernateUtils.loadInSession(session, Party.currentOrganizationUnit());
            orgUnit.setVatNumber("10090282");
            orgUnit.save(session);
            tx.commit();
        } finally {
            session.close();
        }
        Globals.getInstance().refreshOrganizationUnit();
        assertEquals("10090282", Party.currentOrganizationUnit().getVatNumber());
    }

    /** Parties > Users: a receipt checks the logged-in user's tax number, saved there by the users' form. */
    @Test
    public void loggedInUsersTaxNumberSavedElsewhereIsReadAfterRefresh() {
        Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();
            Party person = HibernateUtils.loadInSession(session, User.currentUser().getParty());
            person.setVatNumber("10090282");
            person.save(session);
            tx.commit();
        } finally {
            session.close();
        }
        Globals.getInstance().refreshUser();
        assertEquals("10090282", User.currentUser().getParty().getVatNumber());
    }
}
