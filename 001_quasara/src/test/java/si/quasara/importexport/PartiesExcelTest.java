/*
 * Round-trips an organization through the Excel export and the party import, and separately reads
 * a sheet whose name cell is a formula. One database and one logged-in clerk serve both tests.
 * Each test opens its own Hibernate session and closes it in finally. The bakeries() helper finds
 * organizations by exact name, so the first test can count how many copies each import leaves.
 */
package si.quasara.importexport;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFFormulaEvaluator;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.util.export.parties.ExcelPartiesExporter;
import si.quasara.blagajna.common.util.mgimport.PartyImporter;
import si.quasara.blagajna.party.dao.PartyDAO;
import si.quasara.blagajna.party.data.common.Customer;
import si.quasara.blagajna.party.data.organization.VatLiableType;
import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.party.data.organization.Organization;
import si.quasara.blagajna.testsupport.ProgramDatabase;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * The organizations exported to an Excel sheet from the File menu, and the sheet read back by the
 * import of organizations from Excel.
 */
public class PartiesExcelTest {

    private static final String NAME = "Pekarna Kruh d.o.o.";

    @BeforeClass
    public static void start() throws Exception {
        ProgramDatabase.start("t_backoffice_excel_" + System.currentTimeMillis());
        ProgramDatabase.logInNewUser(Globals.getInstance().getSession(), "clerk", "secret");
    }

    @AfterClass
    public static void drop() throws Exception {
        ProgramDatabase.drop();
    }

    /**
     * Filters by exact name because the DAO lists all organizations, including the one the other
     * test imports; findAllOrganizations is called with false as it stands.
     */
    private static List<Organization> bakeries(Session session) {
        List<Organization> found = new ArrayList<Organization>();
        for (Organization organization : PartyDAO.getInstance(session).findAllOrganizations(false)) {
            if (NAME.equals(organization.getName())) {
                found.add(organization);
            }
        }
        return found;
    }

    @Test
    public void exportedOrganizationIsImportedAgainUnlessItsTaxNumberExists() throws Exception {
        // The export target is a temporary file removed when the JVM exits.
        File file = File.createTempFile("parties", ".xls");
        file.deleteOnExit();
        Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();
            Organization bakery = new Organization(null, NAME, "", VatLiableType.YES, "SI12345678");
            // The customer role carries 30 payment days, which the loop below expects back on
            // every copy.
            bakery.addRole(new Customer(bakery, null, "", Discount.NO_DISCOUNT, 30));
            bakery.getGeographicAddresses().add(GeographicAddress.getGeographicAddress("Glavna 1", "SI12345678", "1000 Ljubljana"));
            bakery.save(session);
            tx.commit();

            new ExcelPartiesExporter().export(file, session);

            // With true as its first flag, the import finds the tax number already stored and
            // leaves one bakery. The second import, with false, adds a copy, so the count goes
            // from 1 to 2.
            new PartyImporter(true, false, session).doImport(new FileInputStream(file));
            assertEquals(1, bakeries(session).size());
            new PartyImporter(false, false, session).doImport(new FileInputStream(file));
            List<Organization> bakeries = bakeries(session);
            assertEquals(2, bakeries.size());
            // The original and the imported copy must both carry the tax number, 30 payment days,
            // the address line and the post's city. This shows that each exported column is read
            // back into the matching field.
            for (Organization organization : bakeries) {
                assertEquals(bakery.getTaxNumber(), organization.getTaxNumber());
                assertEquals(Integer.valueOf(30), organization.getCustomer().getPaymentDueDays());
                assertEquals("Glavna 1", organization.getMainGeographicAddress().getAddressLine());
                assertEquals("Ljubljana", organization.getMainGeographicAddress().getPost().getCity());
            }
        } finally {
            session.close();
        }
    }

    @Test
    public void nameThatAFormulaGivesIsImported() throws Exception {
        File file = File.createTempFile("parties", ".xls");
        file.deleteOnExit();
        HSSFWorkbook workbook = new HSSFWorkbook();
        HSSFSheet sheet = workbook.createSheet();
        // Row 0 is the header row. Row 1 puts the formula in column 0, where the name is read, and
        // the tax number in column 4, where the lookup below finds it.
        sheet.createRow(0).createCell(0).setCellValue("Naziv");
        HSSFRow row = sheet.createRow(1);
        row.createCell(0).setCellFormula("\"Mlekarna \"&\"Breg\"");
        row.createCell(4).setCellValue("SI87654321");
        // Evaluating before writing stores each formula's cached result in the file. For the cell
        // above that is "Mlekarna Breg", the text the importer is expected to take as the name.
        HSSFFormulaEvaluator.evaluateAllFormulaCells(workbook);
        try (FileOutputStream out = new FileOutputStream(file)) {
            workbook.write(out);
        }
        Session session = HibernateUtils.createSession();
        try {
            // The tax number is new to the database, so the import adds the organization, and the
            // lookup by that number returns its name.
            new PartyImporter(true, false, session).doImport(new FileInputStream(file));
            assertEquals("Mlekarna Breg", PartyDAO.getInstance(session).findByTaxNumber("SI87654321").getName());
        } finally {
            session.close();
        }
    }
}
