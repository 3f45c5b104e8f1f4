/*
 * Checks that MembershipsFilterForm picks the member whose code a barcode scan gives only while
 * the form is shown. addNotify and removeNotify, run on the event thread, stand for opening and
 * closing the form. Two customers are added, then a scan while shown, a scan while hidden and a
 * scan after showing again check which member the field holds.
 */
package si.quasara.blagajna.card.plugin.membershipcard;

import static org.junit.Assert.assertEquals;

import org.hibernate.Session;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import si.quasara.blagajna.device.barcode.BarcodeScanner;
import si.quasara.blagajna.order.gui.selectors.JPartyField;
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
        // Needs a display, unlike the other database tests.
        ProgramDatabase.startWithDisplay("t_memberships_" + System.currentTimeMillis());
    }

    @AfterClass
    public static void drop() throws Exception {
        ProgramDatabase.dropWithDisplay();
    }

    private static void scan(String code) throws Exception {
        BarcodeScanner.getInstance().process(code);
        // The empty task on the event thread lets the assertions see the field after the scan's
        // work there has run.
        ProgramDatabase.onEventThread(() -> { });
    }

    @Test
    public void closedFormIgnoresScansUntilOpenedAgain() throws Exception {
        Session session = HibernateUtils.createSession();
        try {
            Person meta = ProgramDatabase.addCustomer(session, "Meta", "Kos", "M-601");
            Person nina = ProgramDatabase.addCustomer(session, "Nina", "Kos", "M-602");
            MembershipsFilterForm form = new MembershipsFilterForm();
            // The member field is found before the form is shown; each later assertion reads this
            // same field.
            JPartyField memberField = (JPartyField) ProgramDatabase.find(form, c -> c instanceof JPartyField);
            ProgramDatabase.onEventThread(form::addNotify);
            scan("M-601");
            assertEquals(meta.getId(), memberField.getParty().getId());

            ProgramDatabase.onEventThread(form::removeNotify);
            scan("M-602");
            // Still Meta: the scan of M-602 was ignored while the form was removed.
            assertEquals(meta.getId(), memberField.getParty().getId());

            ProgramDatabase.onEventThread(form::addNotify);
            scan("M-602");
            assertEquals(nina.getId(), memberField.getParty().getId());
        } finally {
            session.close();
        }
    }
}
