package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.gastrodat;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.dao.MetricDAO;
import si.quasara.blagajna.product.dao.TaxTypeDAO;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.ProductTypeType;
import si.quasara.blagajna.testsupport.ProgramDatabase;
import si.quasara.integration.ServerIntegration;

/** A room charge written for Gastrodat, with the file and grouping of the PMS service settings. */
public class GastrodatPluginTest {

    @BeforeClass
    public static void start() throws Exception {
        ProgramDatabase.start("t_gastrodat_" + System.currentTimeMillis());
    }

    @AfterClass
    public static void drop() throws Exception {
        ProgramDatabase.drop();
    }

    @Test
    public void chargeIsWrittenToTheLeistungFileOfTheSettings() throws Exception {
        File leistungFile = File.createTempFile("t_leistung", ".txt");
        leistungFile.deleteOnExit();
        ProgramDatabase.onEventThread(() -> {
            Session session = Globals.getInstance().getSession();
            ProgramDatabase.logInNewUser(session, "Ana", "secret");
            OrganizationUnitSettings.getInstance().setPmsServiceGastrodatLeistungFilename(leistungFile.getPath());
            OrganizationUnitSettings.getInstance().setPmsServiceGastrodatLeistungGrouping("none");
            Transaction tx = session.beginTransaction();
            ProductType productType = new ProductType(ProductTypeType.SERVICE, false, "", "Coffee", "");
            productType.setMetric(MetricDAO.getInstance(session).findKOS());
            productType.save(session);
            Catalog catalog = OrganizationUnitSettings.getInstance().getCatalog();
            CatalogProduct coffee = new CatalogProduct(productType, "", "Coffee");
            coffee.setTaxType(TaxTypeDAO.getInstance(session).findAll().get(0));
            catalog.getRootCatalogCategory().getProducts().add(coffee);
            catalog.save(session);
            SalesOrder order = ServerIntegration.createSalesOrder(session, null);
            order.getOrderLines().add(ServerIntegration.createNewOrderLine(session, coffee.getId(), new BigDecimal("2")));
            order.save(session);
            tx.commit();

            List<OrderLine> lines = order.getOrderLines();
            LeistungsManager.writeLeistung(new GastrodatLeistung(lines, new DocumentNumber("", 2026, 1, 5, ""), 17, false, 4711));
        });
        String written = new String(Files.readAllBytes(leistungFile.toPath()), "Cp1250");
        assertTrue(written, written.contains("4711") && written.contains("Coffee"));
    }
}
