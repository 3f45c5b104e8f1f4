/*
 * Feeds CSV files written to temporary files into the importers the CSV import screen starts, then
 * reads the results back in a new Hibernate session. It covers persons with their address and
 * customer card, and rolling back a file that has a bad row. It also covers products with net or
 * gross prices, new tax rates and codes that already exist, and PIRS organization files read more
 * than once. The database and a logged-in clerk are created once for the class, so each test uses
 * last names, codes and VAT numbers that no other test uses.
 */
package si.quasara.blagajna.common.util.csvimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.util.csvimport.parsers.PartiesFileType;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.party.dao.PartyDAO;
import si.quasara.blagajna.party.data.common.Customer;
import si.quasara.blagajna.party.data.organization.Organization;
import si.quasara.blagajna.party.data.person.Gender;
import si.quasara.blagajna.party.data.person.Person;
import si.quasara.blagajna.product.catalog.dao.CatalogProductDAO;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.testsupport.ProgramDatabase;
import si.quasara.common.UserException;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * The persons and products files of the CSV import screen, read by the importers the screen starts,
 * into the database.
 */
public class CsvImportTest {

    /**
     * The fifteen product columns, sent as the first line of each products file. Prices in the
     * rows use a decimal comma.
     */
    private static final String PRODUCTS_HEADER = "Code;Name;Name 2;Net;Gross;Tax;Unit;Barcode;Category;Group;Type;Description;Comment;Max discount;Preparation\n";

    /**
     * The fifteen PIRS columns. The tax number comes first, then the VAT number, by which
     * organizations are found again.
     */
    private static final String PIRS_HEADER = "Tax;VAT;Reg;Status;Name;Street;No;Extra;Zip;City;Phone;Email;Activity;Date;Branch\n";

    /**
     * The twelve person columns, of which discount and card come last. A row may end before the
     * card column.
     */
    private static final String HEADER = "First name;Last name;Gender;Birth date;EMSO;VAT;Address;Additional;Post;Phone;Discount;Card\n";

    @BeforeClass
    public static void start() throws Exception {
        ProgramDatabase.start("t_backoffice_csv_" + System.currentTimeMillis());
        // The clerk is logged in on the Globals session once, before any import runs.
        ProgramDatabase.logInNewUser(Globals.getInstance().getSession(), "clerk", "secret");
    }

    @AfterClass
    public static void drop() throws Exception {
        ProgramDatabase.drop();
    }

    /**
     * Each file is written as UTF-8, and each importer is given the same charset, so names with č
     * read back as written. The file is deleted when the JVM exits.
     */
    private static String write(String content) throws Exception {
        File file = File.createTempFile("import", ".csv");
        file.deleteOnExit();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file.getAbsolutePath();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void personsAreStoredWithAddressAndCustomerCard() throws Exception {
        // The first row fills gender, address, post "1000 Ljubljana", a 10% discount and card
        // K-77, so it gets a customer role. The second row leaves discount and card empty and must
        // get none.
        new PersonCsvImporter(write(HEADER
                + "Ana;Kovač;female;24.03.1985;;SI12345678;Glavna 1;;1000 Ljubljana;041 123 456;10%;K-77\n"
                + "Bor;Zupan;;;;;Trg 2;;2000 Maribor;;;\n"), StandardCharsets.UTF_8).doImport();

        Session session = HibernateUtils.createSession();
        try {
            List<Person> persons = session.createQuery("FROM Person p WHERE p.lastName IN ('Kovač', 'Zupan') ORDER BY p.lastName").list();
            assertEquals(2, persons.size());
            Person ana = persons.get(0);
            assertEquals("Ana", ana.getFirstName());
            assertEquals(Gender.FEMALE, ana.getGender());
            assertEquals("Glavna 1", ana.getMainGeographicAddress().getAddressLine());
            // The post cell "1000 Ljubljana" is stored as a post whose city is "Ljubljana".
            assertEquals("Ljubljana", ana.getMainGeographicAddress().getPost().getCity());
            Customer customer = ana.getRole(Customer.class);
            assertEquals("K-77", customer.getCardNumber());
            // compareTo is used because the stored discount may carry a different scale than 10.
            assertEquals(0, new BigDecimal("10").compareTo(customer.getDiscount().getPercentage()));
            assertNull(persons.get(1).getRole(Customer.class));
        } finally {
            session.close();
        }
    }

    /** A file whose rows end after the discount column, with no card column, imports the discount. */
    @Test
    public void rowsWithoutTheCardColumnAreImported() throws Exception {
        // This row has eleven fields and ends after the discount column.
        new PersonCsvImporter(write(HEADER + "Eva;Horvat;;;;;Pot 5;;4000 Kranj;;5%\n"), StandardCharsets.UTF_8).doImport();

        Session session = HibernateUtils.createSession();
        try {
            Person eva = (Person) session.createQuery("FROM Person p WHERE p.lastName = 'Horvat'").uniqueResult();
            assertEquals(0, new BigDecimal("5").compareTo(eva.getRole(Customer.class).getDiscount().getPercentage()));
        } finally {
            session.close();
        }
    }

    @Test
    public void aBadRowStoresNothingFromTheFile() throws Exception {
        try {
            // The first row is valid, but the second has the gender "lady". The whole file must
            // fail with a UserException and store neither person.
            new PersonCsvImporter(write(HEADER
                    + "Cene;Novak;;;;;Pot 3;;3000 Celje;;;\n"
                    + "Dana;Novak;lady;;;;Pot 4;;3000 Celje;;;\n"), StandardCharsets.UTF_8).doImport();
            fail("an unknown gender was imported");
        } catch (UserException e) {
            // the error names the allowed genders
            assertEquals(true, e.getLocalizedMessage().contains("NOTSPECIFIED"));
        }
        Session session = HibernateUtils.createSession();
        try {
            // A count of 0 for the shared last name shows that the valid first row was rolled back
            // too.
            assertEquals(0L, ((Number) session.createQuery("SELECT count(*) FROM Person p WHERE p.lastName = 'Novak'").uniqueResult()).longValue());
        } finally {
            session.close();
        }
    }

    @Test
    public void productsGoToTheCatalogWithGrossPricesAndExistingCodesAreSkipped() throws Exception {
        Catalog catalog = OrganizationUnitSettings.getInstance().getCatalog();
        String products = write(PRODUCTS_HEADER
                + "C01;Espresso;;;2,40;22;kos;3830001;Drinks;Coffee;service;;;;\n"
                + "C02;Croissant;;1,00;;22;kos;;;Bakery;product;;;10;\n"
                + "C03;Water;;;1,00;22;kos;;Root category;Drinks;product;;;;\n");
        // Row C01 gives a gross price of 2,40. Row C02 gives only a net price of 1,00 with tax 22.
        // Row C03 names the root category. The same file is then read a second time.
        new ProductCsvImporter(products, catalog, StandardCharsets.UTF_8, true, false).doImport();
        // Read again with the codes that now exist: nothing is imported twice.
        new ProductCsvImporter(products, catalog, StandardCharsets.UTF_8, true, false).doImport();

        Session session = HibernateUtils.createSession();
        try {
            catalog = (Catalog) session.load(Catalog.class, catalog.getId());
            CatalogProductDAO dao = CatalogProductDAO.getInstance(session);
            CatalogProduct espresso = dao.findByCode(catalog, "C01");
            assertEquals("3830001", espresso.getProductType().getBarcode());
            assertEquals(0, new BigDecimal("2.40").compareTo(espresso.getCurrentPrice(catalog.getDefaultPriceList()).getGrossPrice().getAmount()));
            CatalogProduct croissant = dao.findByCode(catalog, "C02");
            // The net price is turned into the gross one with the product's tax rate.
            assertEquals(0, new BigDecimal("1.22").compareTo(croissant.getCurrentPrice(catalog.getDefaultPriceList()).getGrossPrice().getAmount()));
            // A count of one product type with code C02 shows that the second import did not add
            // it again.
            assertEquals(1L, ((Number) session.createQuery("SELECT count(*) FROM ProductType p WHERE p.code = 'C02'").uniqueResult()).longValue());
            // The category the file names shows on its POS button by its name.
            assertEquals("Drinks", espresso.getParentCategory().getButtonText());
            // A row that names the root category by its name goes into the root.
            assertEquals(croissant.getParentCategory().getId(), dao.findByCode(catalog, "C03").getParentCategory().getId());
        } finally {
            session.close();
        }
    }

    /** A rate the database does not hold yet becomes a tax type named by its plain digits. */
    @Test
    public void aNewTaxRateIsNamedByItsDigits() throws Exception {
        Catalog catalog = OrganizationUnitSettings.getInstance().getCatalog();
        // Tax rate 30 is used, a rate the tests expect not to exist in the database yet.
        new ProductCsvImporter(write(PRODUCTS_HEADER + "C10;Tea;;;1,30;30;kos;;;Drinks;service;;;;\n"),
                catalog, StandardCharsets.UTF_8, true, false).doImport();

        Session session = HibernateUtils.createSession();
        try {
            // The query joins code and name with "|", so "30|30" means that both are the plain
            // digits of the rate.
            assertEquals(List.of("30|30"), session.createQuery("SELECT t.code || '|' || t.name FROM TaxType t WHERE t.percentage = 30").list());
        } finally {
            session.close();
        }
    }

    /** A PIRS file read again updates the organizations it already holds; its empty cells add no phone or email. */
    @Test
    public void emptyPirsContactsAddNothingToAnExistingOrganization() throws Exception {
        // The first import stores one phone number and one email for the organization. The second
        // has the same tax and VAT numbers but empty phone and email cells.
        new OrganizationCsvImporter(write(PIRS_HEADER
                + "12345678;SI12345678;;0;Mlin d.o.o.;Glavna;1;;1000;Ljubljana;01 234 56 78;info@mlin.si;;;\n"),
                StandardCharsets.UTF_8, PartiesFileType.PIRS, true).doImport();
        new OrganizationCsvImporter(write(PIRS_HEADER
                + "12345678;SI12345678;;0;Mlin d.o.o.;Glavna;1;;1000;Ljubljana;;;;;\n"),
                StandardCharsets.UTF_8, PartiesFileType.PIRS, true).doImport();

        Session session = HibernateUtils.createSession();
        try {
            Organization mlin = PartyDAO.getInstance(session).findByTaxNumber("SI12345678");
            // Both lists still hold one entry, so the empty cells added nothing and the first
            // values stayed.
            assertEquals(1, mlin.getPhoneNumbers().size());
            assertEquals(1, mlin.getElectronicAddresses().size());
        } finally {
            session.close();
        }
    }

    /** An organization stored without an address gets the one of the PIRS row that matches its VAT number. */
    @Test
    public void aPirsRowGivesTheAddressToAnOrganizationThatHasNone() throws Exception {
        // The same file path is imported twice. Between the two runs, the organization's address
        // is cleared by hand.
        String pirs = write(PIRS_HEADER + "87654321;SI87654321;;0;Pek d.o.o.;Trg;5;;2000;Maribor;;;;;\n");
        new OrganizationCsvImporter(pirs, StandardCharsets.UTF_8, PartiesFileType.PIRS, true).doImport();
        Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();
            Organization pek = PartyDAO.getInstance(session).findByTaxNumber("SI87654321");
            // The address is removed in a committed transaction of its own, so the second import
            // finds the organization without one.
            pek.setMainGeographicAddress(null);
            pek.save(session);
            tx.commit();
        } finally {
            session.close();
        }

        new OrganizationCsvImporter(pirs, StandardCharsets.UTF_8, PartiesFileType.PIRS, true).doImport();

        session = HibernateUtils.createSession();
        try {
            Organization pek = PartyDAO.getInstance(session).findByTaxNumber("SI87654321");
            // The address line joins the Street and No cells with a space: "Trg" and "5" give "Trg
            // 5". The City cell gives the post's city.
            assertEquals("Trg 5", pek.getMainGeographicAddress().getAddressLine());
            assertEquals("Maribor", pek.getMainGeographicAddress().getPost().getCity());
        } finally {
            session.close();
        }
    }
}
