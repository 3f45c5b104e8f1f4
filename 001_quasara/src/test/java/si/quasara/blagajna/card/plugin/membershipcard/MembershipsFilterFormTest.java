package si.quasara.blagajna.card.plugin.membershipcard;

import static org.junit.Assert.assertEquals;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import si.quasara.blagajna.device.barcode.BarcodeScanner;
import si.quasara.blagajna.order.gui.selectors.JPartyField;
import si.quasara.blagajna.party.data.common.Customer;
import si.quasara.blagajna.party.data.person.Gender;
import si.quasara.blagajna.party.data.person.Person;
import si.quasara.blagajna.testsupport.ProgramDatabase;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * A member's card scanned while the memberships form is open picks the member. The form needs a
 * display (as under Xvfb); where there is none, the test does not run.
 */
public class MembershipsFilterFormTest {

    @BeforeClass
    public static void start() throws Exception {
        ProgramDatabase.startWithDisplay("t_memberships_" + System.currentTimeMillis());
    }

    @AfterClass
    public static void drop() throws Exception {
        ProgramDatabase.dropWithDisplay();
    }

    private static Person saveMember(Session session, String firstName, String cardNumber) {
        Transaction tx = session.beginTransaction();
        Person person = new Person(firstName, "Kos", Gender.FEMALE);
        Customer customer = new Customer(person);
        customer.setCardNumber(cardNumber);
        person.addRole(customer);
        person.save(session);
        tx.commit();
        return person;
    }

    private static void scan(String code) throws Exception {
        BarcodeScanner.getInstance().process(code);
        ProgramDatabase.onEventThread(() -> { });
    }

    @Test
    public void closedFormIgnoresScansUntilOpenedAgain() throws Exception {
        Session session = HibernateUtils.createSession();
        try {
            Person meta = saveMember(session, "Meta", "M-601");
            Person nina = saveMember(session, "Nina", "M-602");
            MembershipsFilterForm form = new MembershipsFilterForm();
            JPartyField memberField = (JPartyField) ProgramDatabase.find(form, c -> c instanceof JPartyField);
            ProgramDatabase.onEventThread(form::addNotify);
            scan("M-601");
            assertEquals(meta.getId(), memberField.getParty().getId());

            ProgramDatabase.onEventThread(form::removeNotify);
            scan("M-602");
            assertEquals(meta.getId(), memberField.getParty().getId());

            ProgramDatabase.onEventThread(form::addNotify);
            scan("M-602");
            assertEquals(nina.getId(), memberField.getParty().getId());
        } finally {
            session.close();
        }
    }
}
