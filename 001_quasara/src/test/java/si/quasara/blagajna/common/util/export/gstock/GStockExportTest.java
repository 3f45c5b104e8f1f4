/*
 * Drives the export form as a user would. Each test builds the form on the event thread, sets its
 * fields, presses OK and expects a UserException carrying the validation message. Setup starts a
 * database that needs a display and logs in a new user. The temporary folder is created last, so
 * teardown drops the database only when setup got that far.
 */
package si.quasara.blagajna.common.util.export.gstock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.gui.JOkCancel;
import si.quasara.blagajna.testsupport.ProgramDatabase;
import si.quasara.common.UserException;
import si.quasara.common.gui.mgwidget.MgFileBrowseField;

/**
 * File > G-stock export, as its form's OK starts it. The form needs a display (as under Xvfb);
 * where there is none, the test does not run.
 */
public class GStockExportTest {

    private static File folder;

    @BeforeClass
    public static void start() throws Exception {
        ProgramDatabase.startWithDisplay("t_gstock_" + System.currentTimeMillis());
        ProgramDatabase.logInNewUser(Globals.getInstance().getSession(), "clerk", "secret");
        folder = Files.createTempDirectory("gstock").toFile();
    }

    @AfterClass
    public static void drop() throws Exception {
        // The folder is assigned only at the end of start(), so a non-null folder means the
        // database was created and there is something to drop.
        if (folder != null) {
            ProgramDatabase.drop();
        }
    }

    @Test
    public void anExportWithoutDaysAsksForThem() throws Exception {
        try {
            ProgramDatabase.onEventThread(() -> {
                ExportGStock form = new ExportGStock();
                ((MgFileBrowseField) ProgramDatabase.find(form, c -> c instanceof MgFileBrowseField)).setFile(folder);
                ((JOkCancel) ProgramDatabase.find(form, c -> c instanceof JOkCancel)).doOkClick();
            });
            fail("the sales were exported without days");
        } catch (UserException e) {
            assertEquals("Please select date interval.", e.getLocalizedMessage());
        }
        // The folder is still empty, so validation stopped the export before any file was written.
        assertEquals(0, folder.listFiles().length);
    }

    @Test
    public void aFolderClearedByTheUserIsAskedForAgainWhenTheFormOpensAnew() throws Exception {
        // The form is opened twice. On the first opening its folder field is cleared before OK; on
        // the second the field is left as the new form fills it. Both openings must ask for a
        // folder, so a cleared folder is not remembered as a usable one.
        for (int opening = 0; opening < 2; opening++) {
            // This copies the loop counter into a final local, because the lambda below can only
            // read effectively final variables.
            final boolean clear = opening == 0;
            try {
                ProgramDatabase.onEventThread(() -> {
                    ExportGStock form = new ExportGStock();
                    if (clear) {
                        ((MgFileBrowseField) ProgramDatabase.find(form, c -> c instanceof MgFileBrowseField)).setFilenameWithPath("");
                    }
                    ((JOkCancel) ProgramDatabase.find(form, c -> c instanceof JOkCancel)).doOkClick();
                });
                fail("the sales were exported without a folder");
            } catch (UserException e) {
                assertEquals("Please select output folder.", e.getLocalizedMessage());
            }
        }
    }
}
