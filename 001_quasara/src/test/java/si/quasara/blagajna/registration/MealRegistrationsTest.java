/*
 * Covers daily offer types and meal registrations on a database of its own, logged in as admin.
 * One test fills the type form's text fields in layout order and finds the saved type among all
 * types. Two tests make registrations through RegistrationManager and read them back through the
 * registrations data source and the count report. One renders the consumption report's HTML
 * preview. The last prints the registrations report to a temporary file set as the POS printer and
 * counts its headings.
 */
package si.quasara.blagajna.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintText;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.mealregistration.report.MealConsumptionReport;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.catalog.data.DailyOfferType;
import si.quasara.blagajna.product.catalog.gui.DailyOfferTypeForm;
import si.quasara.blagajna.registration.data.MealRegistration;
import si.quasara.blagajna.registration.data.RegistrationManager;
import si.quasara.blagajna.registration.gui.RegistrationsReportForm;
import si.quasara.blagajna.testsupport.ProgramDatabase;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.data.DateInterval;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.date.JDateIntervalChooser;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgTextField;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.i18n.I18n;
import si.quasara.common.util.DateUtils;

/** Daily offer types and the meal registrations made with them. */
public class MealRegistrationsTest {

    @BeforeClass
    public static void start() throws Exception {
        ProgramDatabase.start("t_mealreg_" + System.currentTimeMillis());
        ProgramDatabase.logInAdmin();
    }

    @AfterClass
    public static void drop() throws Exception {
        ProgramDatabase.drop();
    }

    /**
     * Collects every MgTextField in depth-first component order without looking inside the fields
     * themselves; the typing test relies on this order matching the form's layout.
     */
    private static void collectTextFields(Container container, List<MgTextField> fields) {
        for (Component component : container.getComponents()) {
            if (component instanceof MgTextField) {
                fields.add((MgTextField) component);
            } else if (component instanceof Container) {
                collectTextFields((Container) component, fields);
            }
        }
    }

    @Test
    public void typeAddedWithoutColourIsOfferedToTheUnit() throws Exception {
        ProgramDatabase.onEventThread(() -> {
            DailyOfferTypeForm form = new DailyOfferTypeForm();
            form.setDataAndUpdateForm(null, false);
            List<MgTextField> fields = new ArrayList<>();
            collectTextFields(form, fields);
            // Name, sort, safety barrier, valid from and valid to, as the form lays them out.
            String[] typed = {"Malica", "2", "0", "06:00", "23:00"};
            // Only the first five fields are filled; a form with fewer fields would fail here with
            // an index error.
            for (int i = 0; i < typed.length; i++) {
                fields.get(i).setText(typed[i]);
            }
            // getUpdatedData is expected to store the type, since the loop below looks it up among
            // all types by its name.
            form.getUpdatedData();

            // The registration and kiosk forms offer a unit the types whose unit id is its own.
            for (DailyOfferType type : DailyOfferType.getAllTypes()) {
                if (type.getName().equals("Malica")) {
                    assertEquals(Party.currentOrganizationUnit().getId(), type.getOrgUnitId());
                    // No colour was typed, so the stored type must carry black.
                    assertEquals(Color.BLACK, type.getColor());
                    // Returning on the first match ends the check; reaching the fail below means
                    // that no type is named Malica.
                    return;
                }
            }
            fail("Malica was not saved");
        });
    }

    @Test
    public void registrationsReportCountsTheRegistrations() {
        Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();
            DailyOfferType type = new DailyOfferType("Kosilo");
            type.save(session);
            Party unit = HibernateUtils.loadInSession(session, Party.currentOrganizationUnit());
            Party person = HibernateUtils.loadInSession(session, User.currentUser().getParty());
            Date today = DateUtils.truncToDate(new Date());
            // Registers one person over a one-day interval, so the report's sum for Kosilo must be
            // exactly 1.
            RegistrationManager.register(unit, type, person, new DateInterval(today, today), session);
            tx.commit();

            // The data source reads in the same session after the commit, over the same single
            // day.
            RegistrationsReportDataSource report = new RegistrationsReportDataSource(session, new DateInterval(today, today));
            assertEquals(Long.valueOf(1), report.getSumsByDailyOfferType().get("Kosilo"));
        } finally {
            session.close();
        }
    }

    @Test
    public void countReportLeavesOutARegistrationWithoutType() throws Exception {
        // The count report is given these objects directly instead of reading them from the
        // database.
        List<MealRegistration> registrations = new ArrayList<>();
        Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();
            DailyOfferType type = new DailyOfferType("Zajtrk");
            type.save(session);
            Party unit = HibernateUtils.loadInSession(session, Party.currentOrganizationUnit());
            Party person = HibernateUtils.loadInSession(session, User.currentUser().getParty());
            Date day = DateUtils.truncToDate(DateUtils.yesterday());
            // Makes one registration with the Zajtrk type and one with none, both for yesterday,
            // in the same unit and for the same person.
            registrations.add(RegistrationManager.register(unit, type, person, day, null, session));
            // The register form passes no type when the unit has none to choose from.
            registrations.add(RegistrationManager.register(unit, null, person, day, null, session));
            tx.commit();
        } finally {
            session.close();
        }

        List<String> texts = new ArrayList<>();
        // Collects the full text of every text element on every printed page, in page and element
        // order.
        for (Object page : new RegistrationsCountReport(registrations, "").getJasperPrint().getPages()) {
            for (Object element : ((JRPrintPage) page).getElements()) {
                if (element instanceof JRPrintText) {
                    texts.add(((JRPrintText) element).getFullText());
                }
            }
        }
        // The text following Zajtrk is taken as its count, which must be 1 and not 2 because the
        // typeless registration is not counted under it. If Zajtrk is missing, indexOf gives -1
        // and the first text is compared instead.
        assertEquals("1", texts.get(texts.indexOf("Zajtrk") + 1));
    }

    @Test
    public void consumptionReportNamesTheMonthItCovers() {
        // January 2020, shifted as the report shifts the current month.
        DateTimeInterval january = DateTimeInterval.createMonthlyDateInterval(0, 2020).shift(MealConsumptionReport.SHIFT_HOURS);
        // The preview is built for the shifted interval and must contain its from date formatted
        // as month and year.
        String preview = new MealConsumptionReport(Party.currentOrganizationUnit(), User.currentUser().getParty(), january).createHTMLPreview();
        assertTrue(preview, preview.contains(I18n.i18n(january.getFromDate(), DateFormatKey.MONTH_YEAR)));
    }

    @Test
    public void posRegistrationsReportHeadsEveryDateWithItsOfferType() throws Exception {
        // The POS printer output goes to this temporary file, which is deleted when the JVM exits.
        File printer = File.createTempFile("registrations", ".txt");
        printer.deleteOnExit();
        Date today = DateUtils.truncToDate(new Date());
        // The interval covers today and the following day, so the registration below spans two
        // dates.
        DateInterval twoDays = new DateInterval(today, DateUtils.getNextDay(today));
        Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();
            DailyOfferType type = new DailyOfferType("Vecerja");
            type.save(session);
            Party unit = HibernateUtils.loadInSession(session, Party.currentOrganizationUnit());
            Party person = HibernateUtils.loadInSession(session, User.currentUser().getParty());
            RegistrationManager.register(unit, type, person, twoDays, session);
            tx.commit();
        } finally {
            session.close();
        }

        ProgramDatabase.onEventThread(() -> {
            // Set on the event thread before the form is built, this points the workstation's POS
            // printer at the temporary file's path with the :ascii suffix.
            Workstation.currentWorkstation().setPosPrinter(printer.getPath() + ":ascii");
            RegistrationsReportForm form = new RegistrationsReportForm();
            ((JDateIntervalChooser) ProgramDatabase.find(form, c -> c instanceof JDateIntervalChooser)).setDateInterval(twoDays);
            ((MgButton) ProgramDatabase.find(form, c -> c instanceof MgButton
                    && "Print on POS printer".equals(((MgButton) c).getText()))).doClick();
        });

        // Each of the two dates prints the type's heading above its registrations.
        int headings = 0;
        // The output is read as ISO-8859-1 and split on any line break (\R); a line counts as a
        // heading only when its trimmed text is exactly Vecerja.
        String printed = new String(Files.readAllBytes(printer.toPath()), StandardCharsets.ISO_8859_1);
        for (String line : printed.split("\\R")) {
            if (line.trim().equals("Vecerja")) {
                headings++;
            }
        }
        // The printed text is the failure message, so a wrong count shows the whole output.
        assertEquals(printed, 2, headings);
    }
}
