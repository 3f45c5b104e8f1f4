/*
 * Checks the DBF import against a fresh program database that is started once for the class and
 * dropped after it. The first test writes a small dBase III table into a temporary directory, runs
 * the import for the payment-methods part only, then reads the resulting rows back with SQL and
 * checks the status label on the event thread. The second test runs only with a display, and
 * checks that the form refuses to start without a directory.
 */
package si.quasara.blagajna.common.util.dbfimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.GraphicsEnvironment;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.util.dbfimport.gui.DBFImportForm;
import si.quasara.blagajna.common.util.dbfimport.gui.DBFImportParts;
import si.quasara.blagajna.testsupport.ProgramDatabase;
import si.quasara.common.UserException;
import si.quasara.common.gui.mgwidget.MgLabel;

/**
 * The DBF import of the older program's files (File > Import > Import DBF data), as its form starts it.
 */
public class DbfImportTest {

    // Asked before the start-up, whose conf sets the program headless.
    private static final boolean HEADLESS = GraphicsEnvironment.isHeadless();

    /**
     * Runs once before all tests, so both tests share one database and one logged-in session.
     */
    @BeforeClass
    public static void start() throws Exception {
        // The millisecond suffix gives each run its own database name, so runs do not collide over
        // a leftover database.
        ProgramDatabase.start("t_dbfimport_" + System.currentTimeMillis());
        // The import works through the global session, which needs a logged-in user.
        ProgramDatabase.logInNewUser(Globals.getInstance().getSession(), "clerk", "secret");
    }

    /**
     * Drops the database that start() created, once all tests have run.
     */
    @AfterClass
    public static void drop() throws Exception {
        ProgramDatabase.drop();
    }

    /** A dBase III table of character fields, each as wide as its longest value. */
    private static void writeTable(File file, String[] names, String[]... rows) throws Exception {
        // Each field gets the width of its longest value. In the payment table the widths are 2,
        // 12, 1 and 1, because "KARTICA VISA" has 12 characters.
        int[] widths = new int[names.length];
        for (String[] row : rows) {
            for (int i = 0; i < names.length; i++) {
                widths[i] = Math.max(widths[i], row[i].length());
            }
        }
        // A record has a one-byte deletion flag ahead of its fields. For the payment table this is
        // 1 + 2 + 12 + 1 + 1 = 17.
        int recordLength = 1 + Arrays.stream(widths).sum();
        // The header is 32 bytes, plus 32 per field descriptor, plus the terminator byte. Four
        // fields give 32 + 128 + 1 = 161.
        int headerLength = 32 + 32 * names.length + 1;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Writes the version byte, three date bytes and the record count as a little-endian 32-bit
        // number with its upper bytes zero. Then come the header length and the record length,
        // each as 16-bit little-endian. The count and the widths are stored as single bytes, so
        // they hold values only up to 255.
        out.write(new byte[] {3, 126, 12, 15, (byte) rows.length, 0, 0, 0, (byte) headerLength, (byte) (headerLength >> 8),
                (byte) recordLength, (byte) (recordLength >> 8)});
        // Twenty zero bytes fill the fixed header out to 32 bytes.
        out.write(new byte[20]);
        for (int i = 0; i < names.length; i++) {
            byte[] descriptor = new byte[32];
            // The name starts at offset 0, and the fresh array leaves the rest of the name area
            // zero. The longest name here, "TAKOJSNJE_", has 10 characters.
            System.arraycopy(names[i].getBytes(StandardCharsets.US_ASCII), 0, descriptor, 0, names[i].length());
            // The field type sits at offset 11, and 'C' marks a character field.
            descriptor[11] = 'C';
            // The field length sits at offset 16, and it must match the padding used for the
            // records below.
            descriptor[16] = (byte) widths[i];
            out.write(descriptor);
        }
        // This byte ends the descriptor list and is the extra byte counted in headerLength.
        out.write('\r');
        for (String[] row : rows) {
            // A space in the deletion flag marks the record as live.
            out.write(' ');
            for (int i = 0; i < names.length; i++) {
                // "%-Ns" pads each value on the right to its field width, so every record is
                // exactly recordLength bytes long.
                out.write(String.format("%-" + widths[i] + "s", row[i]).getBytes(StandardCharsets.US_ASCII));
            }
        }
        // The end-of-file marker follows the last record.
        out.write(0x1a);
        Files.write(file.toPath(), out.toByteArray());
    }

    @Test
    public void paymentMethodsAreImportedBesideTheDefaultOne() throws Exception {
        // The import takes a list of directories, so the table goes into a fresh directory of its
        // own.
        File dir = Files.createTempDirectory("dbf").toFile();
        writeTable(new File(dir, "BNP.DBF"), new String[] {"SIF_PLAC", "OPIS", "VPIS_STRAN", "TAKOJSNJE_"},
                new String[] {"01", "GOTOVINA", "N", "D"},
                new String[] {"02", "KARTICA VISA", "N", "D"},
                new String[] {"03", "NA RACUN", "D", "N"});

        // The default payment method, which the cash row renames, is the program's own (held by its
        // settings in the main session).
        MgLabel statusLabel = new MgLabel();
        // The null argument is passed as shown, and only the payment-methods part is imported.
        new DBFImport(new DBFImportStatus(statusLabel)).doImport(Collections.singletonList(dir.getAbsolutePath()), null,
                Collections.singletonList(DBFImportParts.PAYMENT_METHODS));

        // The upper-case names come back with only their first letter capitalised. The list has
        // exactly three entries because the cash row renames the existing default method instead
        // of adding a fourth.
        assertEquals(Arrays.asList("Gotovina", "Kartica visa", "Na racun"),
                ProgramDatabase.query("SELECT trim(name) FROM payment_methods WHERE NOT deleted ORDER BY name"));
        // The form's status label shows the import's progress, the last line on top.
        ProgramDatabase.onEventThread(() -> assertTrue(statusLabel.getText(), statusLabel.getText().contains("IMPORT WAS DONE SUCCESSFULLY!")));
    }

    @Test
    public void importWithoutADirectoryAsksForOne() throws Exception {
        // The form needs a display, so on a headless machine the test is skipped, not failed.
        Assume.assumeFalse(HEADLESS);
        ProgramDatabase.onEventThread(() -> {
            try {
                // A null directory has to raise UserException before any import work starts.
                // Reaching the next line means the check was missing.
                new DBFImportForm().doImport(null, null);
                fail("the import started without a directory");
            } catch (UserException e) {
                assertEquals("You should choose dir to import!", e.getLocalizedMessage());
            }
        });
    }
}
