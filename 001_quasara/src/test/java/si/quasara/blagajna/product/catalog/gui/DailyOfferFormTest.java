/*
 * Saves a lunch offer with two lines for today, then drives one DailyOfferForm twice. The first
 * use starts a new offer, adds a line whose product was read in a session closed right after, and
 * then closes the form's session. The second use opens the saved offer again with true as its
 * second argument, which the fail message calls a clone. Saving the clone on its source's date
 * must fail validation, and once its date is moved a day on it must be stored with both lines.
 */
package si.quasara.blagajna.product.catalog.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Date;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.DailyOffer;
import si.quasara.blagajna.product.catalog.data.DailyOfferLine;
import si.quasara.blagajna.product.catalog.data.DailyOfferType;
import si.quasara.blagajna.testsupport.ProgramDatabase;
import si.quasara.common.FieldValidationException;
import si.quasara.common.gui.date.JDateChooser;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.DateUtils;

/**
 * Daily offers edited in their form, whose lines table needs a display (as under Xvfb); where
 * there is none, the test does not run.
 */
public class DailyOfferFormTest {

    @BeforeClass
    public static void start() throws Exception {
        ProgramDatabase.startWithDisplay("t_dailyoffer_" + System.currentTimeMillis());
        ProgramDatabase.logInAdmin();
    }

    @AfterClass
    public static void drop() throws Exception {
        ProgramDatabase.dropWithDisplay();
    }

    @Test
    public void cloneOfAnOfferInAFormUsedBeforeIsStoredWithItsLinesOnAnotherDate() throws Exception {
        ProgramDatabase.onEventThread(() -> {
            Session session = Globals.getInstance().getSession();
            CatalogProduct soup = ProgramDatabase.addCatalogProduct(session, "Juha", "2.50");
            CatalogProduct bread = ProgramDatabase.addCatalogProduct(session, "Kruh", "1.20");
            Transaction tx = session.beginTransaction();
            DailyOfferType type = new DailyOfferType("Kosilo");
            type.save(session);
            DailyOffer offer = new DailyOffer();
            offer.setOrganizationUnit(Party.currentOrganizationUnit());
            // The date is truncated to the day, so the clone moved one day on lies after
            // current_date in the final query while this source offer does not.
            offer.setDate(DateUtils.truncToDate(new Date()));
            offer.setType(type);
            offer.setName("Meni A");
            for (CatalogProduct product : Arrays.asList(soup, bread)) {
                DailyOfferLine line = new DailyOfferLine();
                line.setCatalogProduct(product);
                line.setDescription(product.getName());
                offer.getLines().add(line);
            }
            offer.save(session);
            tx.commit();

            // The list keeps its edit form: an offer added there leaves its lines, read in a
            // session closed with the form, in the form's lines table.
            DailyOfferForm form = new DailyOfferForm();
            form.setDataAndUpdateForm(null, false);
            DailyOfferLinesForm linesForm = (DailyOfferLinesForm) ProgramDatabase.find(form, c -> c instanceof DailyOfferLinesForm);
            Session productSession = HibernateUtils.createSession();
            DailyOfferLine line = new DailyOfferLine();
            // The product comes from a separate session that is closed on the next line, so the
            // line holds an object of no open session.
            line.setCatalogProduct((CatalogProduct) productSession.get(CatalogProduct.class, soup.getId()));
            productSession.close();
            linesForm.getListModel().addElement(line);
            form.closeSession();

            form.setDataAndUpdateForm(offer, true);
            try {
                // This call is expected to throw FieldValidationException while the date and type
                // still equal the source's.
                form.getUpdatedData(false, true);
                fail("The clone was saved on its source's date and type");
            } catch (FieldValidationException expected) {
            }
            JDateChooser dateField = (JDateChooser) ProgramDatabase.find(form, c -> c instanceof JDateChooser);
            // The date becomes the source date plus one day, so the clone's date differs from the
            // source's and falls after today.
            dateField.setDate(DateUtils.addDays(offer.getDate(), 1));
            form.getUpdatedData(true, true);
        });
        // The description rows come in line index order, so the list must read Juha then Kruh, the
        // order in which the lines were added to the source offer.
        assertEquals(Arrays.asList("Juha", "Kruh"), ProgramDatabase.query("SELECT l.description FROM daily_offer_lines l "
                + "JOIN daily_offers o ON o.id = l.daily_offer_id WHERE o.date > current_date ORDER BY l.index"));
    }
}
