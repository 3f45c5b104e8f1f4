package si.quasara.blagajna.common.util.mcimport;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.testsupport.ProgramDatabase;
import si.quasara.common.gui.mgwidget.MgFileBrowseField;

/**
 * The MicroCocktail import (File > Import > Uvoz MicroCocktail), as its form's OK runs it. The form
 * needs a display (as under Xvfb); where there is none, the test does not run.
 */
public class McImportTest {

    @BeforeClass
    public static void start() throws Exception {
        ProgramDatabase.startWithDisplay("t_mcimport_" + System.currentTimeMillis());
        ProgramDatabase.logInNewUser(Globals.getInstance().getSession(), "clerk", "secret");
    }

    @AfterClass
    public static void drop() throws Exception {
        ProgramDatabase.dropWithDisplay();
    }

    @Test
    public void theFilesWhoseFieldsAreClearedAreSkipped() throws Exception {
        File customers = File.createTempFile("mcstran", ".csv");
        customers.deleteOnExit();
        Files.write(customers.toPath(), Arrays.asList("id;priimek;ime;ulica;hs;posta;kraj;drzava;tel;email;mat;davcna;zav;valuta;popust;opombe;flag",
                "3;Bizjak;Tone;Cesta;7;6000;Koper;Slovenija;;;;;0;0;0;;1"), Charset.forName("windows-1250"));
        ProgramDatabase.onEventThread(() -> {
            McImportForm form = new McImportForm();
            // Only the customers' file is given; the other five fields are emptied.
            for (Component field = ProgramDatabase.find(form, c -> c instanceof MgFileBrowseField && !"".equals(((MgFileBrowseField) c).getFilenameWithPath()));
                    field != null; field = ProgramDatabase.find(form, c -> c instanceof MgFileBrowseField && !"".equals(((MgFileBrowseField) c).getFilenameWithPath()))) {
                ((MgFileBrowseField) field).setFilenameWithPath("");
            }
            Field customersField = McImportForm.class.getDeclaredField("customersFileField");
            customersField.setAccessible(true);
            ((MgFileBrowseField) customersField.get(form)).setFilenameWithPath(customers.getAbsolutePath());
            // What OK runs before it says 'Import done!'.
            Method handleImport = McImportForm.class.getDeclaredMethod("handleImport");
            handleImport.setAccessible(true);
            handleImport.invoke(form);
        });
        assertEquals(Arrays.asList("Tone Bizjak"), ProgramDatabase.query("SELECT name FROM parties WHERE name LIKE '%Bizjak%'"));
    }
}
