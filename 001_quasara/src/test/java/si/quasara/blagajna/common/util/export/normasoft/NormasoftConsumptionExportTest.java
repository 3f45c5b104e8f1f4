/*
 * Exercises the consumption export and the product import through their forms, on a throwaway
 * database started with a display. Each form is built on the event thread, its fields are set, and
 * OK is pressed. The export tests share one temporary folder, created after the database, and
 * teardown uses that folder to tell whether there is a database to drop. The import test first
 * stores a matching product type in its own session, then imports a JSON file whose product has no
 * tax, and checks the stored row by SQL.
 */
package si.quasara.blagajna.common.util.export.normasoft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.gui.JOkCancel;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.dao.MetricDAO;
import si.quasara.blagajna.product.dao.TaxTypeDAO;
import si.quasara.blagajna.product.data.InventoryKeepingMethod;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.ProductTypeType;
import si.quasara.blagajna.testsupport.ProgramDatabase;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.UserException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.date.JDateIntervalChooser;
import si.quasara.common.gui.mgwidget.MgFileBrowseField;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * File > Normasoft Eurotas consumption: the stock sold in the chosen days, written as JSON to the
 * chosen folder by the form's OK; and the import of Normasoft's products from a JSON file. The forms
 * need a display (as under Xvfb); where there is none, the tests do not run.
 */
public class NormasoftConsumptionExportTest {

    private static File folder;

    @BeforeClass
    public static void start() throws Exception {
        ProgramDatabase.startWithDisplay("t_normasoft_" + System.currentTimeMillis());
        folder = Files.createTempDirectory("poraba").toFile();
    }

    @AfterClass
    public static void drop() throws Exception {
        if (folder != null) {
            ProgramDatabase.drop();
        }
    }

    /**
     * Sets the day interval only when one is given; a null interval leaves the chooser as the new
     * form fills it, which the no-days test relies on. A UserException thrown by OK reaches the
     * caller, where the tests catch it.
     */
    private static void export(DateTimeInterval days) throws Exception {
        ProgramDatabase.onEventThread(() -> {
            ExportNormasoftEurotasConsumption form = new ExportNormasoftEurotasConsumption();
            if (days != null) {
                ((JDateIntervalChooser) ProgramDatabase.find(form, c -> c instanceof JDateIntervalChooser)).setDateTimeInterval(days);
            }
            ((MgFileBrowseField) ProgramDatabase.find(form, c -> c instanceof MgFileBrowseField)).setFile(folder);
            ((JOkCancel) ProgramDatabase.find(form, c -> c instanceof JOkCancel)).doOkClick();
        });
    }

    @Test
    public void todaysSaleIsInTheConsumptionOfToday() throws Exception {
        ProgramDatabase.onEventThread(() -> {
            Session session = Globals.getInstance().getSession();
            User user = ProgramDatabase.logInNewUser(session, "Ana", "secret");
            // The product is created and committed in its own transaction before the sale, then
            // refreshed so the sale works from its stored state.
            Transaction tx = session.beginTransaction();
            // The first tax type found serves only to give the product some tax type.
            CatalogProduct juice = ProgramDatabase.createStockedProduct(session, "Sok jabolko", TaxTypeDAO.getInstance(session).findAll().get(0), "2.00");
            tx.commit();
            session.refresh(juice);
            ProgramDatabase.sellUnfiscalised(session, user, juice, "3");
        });

        export(DateTimeInterval.wholeDayToday());

        // The folder is shared by every test in the class, so this count of one assumes no other
        // test has written a file there.
        File[] files = folder.listFiles();
        assertEquals(1, files.length);
        String json = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
        // Three units sold appear as the amount with eight decimals. The checks match the exported
        // text exactly, including the spaces around each colon.
        assertTrue(json, json.contains("\"productName\" : \"Sok jabolko\"") && json.contains("\"amount\" : 3.00000000"));
    }

    @Test
    public void anExportWithoutDaysAsksForThem() throws Exception {
        try {
            export(null);
            fail("the consumption was exported without days");
        } catch (UserException e) {
            assertEquals("Please select date interval.", e.getLocalizedMessage());
        }
    }

    @Test
    public void anImportedProductWithoutTaxTakesTheTaxOffItsType() throws Exception {
        File products = File.createTempFile("izdelki", ".json");
        products.deleteOnExit();
        // The single product has the code and name of the product type stored below, and no tax
        // field at all.
        Files.write(products.toPath(), Arrays.asList("{\"products\": [{\"productCode\": \"V1\", \"productName\": \"Voda\","
                + " \"quantityMetric\": \"kos\", \"group\": \"\", \"description\": \"\"}]}"), StandardCharsets.UTF_8);
        Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();
            // The product type is stored with a tax type, in a session and transaction of its own
            // that are committed and closed before the import form runs.
            ProductType water = new ProductType(ProductTypeType.PRODUCT, "V1", "Voda", "", MetricDAO.getInstance(session).findKOS(), "",
                    TaxTypeDAO.getInstance(session).findAll().get(0));
            water.createAndAddMainBillOfMaterial(InventoryKeepingMethod.INVENTORY_BY_PRODUCT_TYPE);
            water.save(session);
            tx.commit();
        } finally {
            session.close();
        }
        ProgramDatabase.onEventThread(() -> {
            // The import form is run with the admin user logged in.
            ProgramDatabase.logInAdmin();
            NormasoftProductsImportForm form = new NormasoftProductsImportForm();
            ((MgFileBrowseField) ProgramDatabase.find(form, c -> c instanceof MgFileBrowseField)).setFile(products);
            ((JOkCancel) ProgramDatabase.find(form, c -> c instanceof JOkCancel)).doOkClick();
        });
        // The query matches only a type with code V1 that is not deleted and has no input tax
        // type. The result must hold exactly that one name, so the import neither deletes the type
        // nor adds a second live one.
        assertEquals(Arrays.asList("Voda"), ProgramDatabase.query("SELECT name FROM product_types WHERE code = 'V1' AND NOT deleted AND input_tax_type_id IS NULL"));
    }
}
