/*
 * Runs the import form's handler directly on a throwaway database with a display, after logging in
 * a new user. Each test writes a small semicolon-separated windows-1250 file with a header row,
 * clears every file field of a new form, and points only one named field at that file. It then
 * checks the parties the import stored by SQL.
 */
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
        // The header names the columns the import reads. The row fills only some of them and
        // leaves the rest empty between the semicolons.
        Files.write(customers.toPath(), Arrays.asList("id;priimek;ime;ulica;hs;posta;kraj;drzava;tel;email;mat;davcna;zav;valuta;popust;opombe;flag",
                "3;Bizjak;Tone;Cesta;7;6000;Koper;Slovenija;;;;;0;0;0;;1"), Charset.forName("windows-1250"));
        importOnly("customersFileField", customers);
        // The stored name is the row's third field followed by its second, joined by a space, so
        // the import composes the name rather than copying a field.
        assertEquals(Arrays.asList("Tone Bizjak"), ProgramDatabase.query("SELECT name FROM parties WHERE name LIKE '%Bizjak%'"));
    }

    @Test
    public void aSupplierMarkedVatLiableIsSavedVatLiable() throws Exception {
        File suppliers = File.createTempFile("mcdobav", ".csv");
        suppliers.deleteOnExit();
        // The last column differs between the two suppliers, 1 and 0, and the assertion below
        // expects those to be stored as YES and NO.
        Files.write(suppliers.toPath(), Arrays.asList("p_oznaka;p_naziv;p_naslov;p_mesto;p_telefon;p_davcna;p_stevilka;p_drzava;p_davzavez",
                "21;Vina Brda;Dobrovo 1;5212 Dobrovo;;SI11111111;0;Slovenija;1",
                "22;Kmetija Oblak;Vas 2;4000 Kranj;;;0;Slovenija;0"), Charset.forName("windows-1250"));
        importOnly("organizationsFileField", suppliers);
        // The names are sorted, so the expected list order does not depend on the order of the
        // rows in the file.
        assertEquals(Arrays.asList("Kmetija Oblak NO", "Vina Brda YES"),
                ProgramDatabase.query("SELECT name || ' ' || vat_liable_type FROM parties WHERE name IN ('Vina Brda', 'Kmetija Oblak') ORDER BY name"));
    }

    /**
     * Gives the form only this file, in the named field, the other five emptied, and runs what OK
     * runs before it says 'Import done!'.
     */
    private static void importOnly(String fieldName, File file) throws Exception {
        ProgramDatabase.onEventThread(() -> {
            McImportForm form = new McImportForm();
            // find returns one matching component at a time. The loop therefore keeps looking up a
            // file field that still holds a path and clears it, until none is left, so no field
            // other than the one set below is imported.
            for (Component field = ProgramDatabase.find(form, c -> c instanceof MgFileBrowseField && !"".equals(((MgFileBrowseField) c).getFilenameWithPath()));
                    field != null; field = ProgramDatabase.find(form, c -> c instanceof MgFileBrowseField && !"".equals(((MgFileBrowseField) c).getFilenameWithPath()))) {
                ((MgFileBrowseField) field).setFilenameWithPath("");
            }
            // The field is private, so reflection reads it from the form.
            Field fileField = McImportForm.class.getDeclaredField(fieldName);
            fileField.setAccessible(true);
            ((MgFileBrowseField) fileField.get(form)).setFilenameWithPath(file.getAbsolutePath());
            // handleImport is private and is invoked by reflection. Any exception it throws
            // arrives wrapped in an InvocationTargetException.
            Method handleImport = McImportForm.class.getDeclaredMethod("handleImport");
            handleImport.setAccessible(true);
            handleImport.invoke(form);
        });
    }
}
