/*
 * Runs an export against a throwaway database that is created before the class and dropped after
 * it. Its name carries the current time, so separate runs do not share one. The first test seeds a
 * product, an unfiscalised sale and a sales interval on the event thread through the program's
 * global session. It then exports through a separate session into a temporary file and reads the
 * file back as cp1250. The second test saves the export settings twice, refreshing the global
 * settings in between, and checks that the second value is the one kept.
 */
package si.quasara.blagajna.common.util.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.hibernate.Session;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.testsupport.ProgramDatabase;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * The mFERAC export of the book keeping exports form, over a day of POS receipts.
 */
public class MferacExportTest {

    @BeforeClass
    public static void start() throws Exception {
        ProgramDatabase.start("t_mferac_" + System.currentTimeMillis());
    }

    @AfterClass
    public static void drop() throws Exception {
        ProgramDatabase.drop();
    }

    @Test
    public void aDaysPosReceiptsAreOneCashLineOfTheDay() throws Exception {
        ProgramDatabase.onEventThread(() -> {
            Session session = Globals.getInstance().getSession();
            User user = ProgramDatabase.logInNewUser(session, "Ana", "secret");
            CatalogProduct coffee = ProgramDatabase.addCatalogProduct(session, "Kava", "1.80");
            // Two units at 1.80 give the gross the assertions look for: 2 × 1.80 = 3.60.
            ProgramDatabase.sellUnfiscalised(session, user, coffee, "2");
            // The day's selling, as Begin Sales opens it.
            ProgramDatabase.execute("INSERT INTO sales_intervals (id, guid, version, from_date, begun_by_user, organization_unit_id) "
                    + "VALUES (90000, 90000, 0, current_date, " + user.getId() + ", " + Party.defaultParty().getId() + ")");
        });

        File file = Files.createTempFile("mferac", ".txt").toFile();
        // The export runs on its own session, apart from the program's global session, and that
        // session is closed in the finally block even if the export throws.
        Session session = HibernateUtils.createSession();
        try {
            // The default party is loaded into the export's session, so the unit set holds an
            // object of that same session.
            Set<Party> units = Collections.singleton((Party) session.load(Party.class, Party.defaultParty().getId()));
            // The message handler and the processed-documents callback do nothing, because the
            // test checks only the written file.
            new MferacExportSettings().export(session, file, ExportDataType.INVOICES, DateTimeInterval.wholeDayToday(), units,
                    null, new ExportDataSourceMessageHandler() {
                        @Override
                        public void handleMessage(String message) {
                        }
                    }, new ProcessedDocumentsCallback() {
                        @Override
                        public void addProcessedDocumentIds(Set<Long> documentIds) {
                        }

                        @Override
                        public void removeProcessedDocumentId(Long documentId) {
                        }
                    });
        } finally {
            session.close();
        }

        // The file is read in cp1250, the charset the test expects the export to write, so
        // non-ASCII text is decoded the same way.
        List<String> rows = Files.readAllLines(file.toPath(), java.nio.charset.Charset.forName("cp1250"));
        // There is exactly one row: the day's receipts come out as a single cash line, not as one
        // line per receipt.
        assertEquals(1, rows.size());
        // The cash line of the day ("G" and its date), for 3,60 gross.
        assertTrue(rows.get(0), rows.get(0).contains("\tG" + new java.text.SimpleDateFormat("dd.MM.yyyy").format(new java.util.Date())));
        // Either decimal separator is accepted, so the check does not depend on which separator
        // the export's number format uses.
        assertTrue(rows.get(0), rows.get(0).contains("3,60") || rows.get(0).contains("3.60"));
    }

    @Test
    public void theFormsSecondSaveOfItsSettingsIsKept() throws Exception {
        ProgramDatabase.onEventThread(() -> {
            ExportSettings settings = ExportType.DURS.getSettings();
            settings.setPreviousOutputFilePath(ExportDataType.INVOICES, "/tmp/first.txt");
            settings.save();
            // The workstation receives its own GLOBAL_SETTINGS_UPDATED broadcast and refreshes the settings.
            Globals.getInstance().getSession().refresh(GlobalSettings.getInstance());
            settings.setPreviousOutputFilePath(ExportDataType.INVOICES, "/tmp/second.txt");
            settings.save();
            // The value is read back through ExportType.DURS.getSettings(), not the object the
            // test holds, so the check sees what the next caller gets.
            assertEquals("/tmp/second.txt", ExportType.DURS.getSettings().getPreviousOutputFilePath(ExportDataType.INVOICES));
        });
    }
}
