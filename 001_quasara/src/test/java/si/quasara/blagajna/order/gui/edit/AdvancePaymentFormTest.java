package si.quasara.blagajna.order.gui.edit;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.data.AdvancePaymentDocument;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.CatalogProductPrice;
import si.quasara.blagajna.product.dao.MetricDAO;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.ProductTypeType;
import si.quasara.blagajna.testsupport.ProgramDatabase;
import si.quasara.blagajna.user.data.User;
import si.quasara.integration.ServerIntegration;

/**
 * An advance payment receipt issued from the sales order form. The form's tables need a display
 * (as under Xvfb); where there is none, the test does not run.
 */
public class AdvancePaymentFormTest {

    @BeforeClass
    public static void start() throws Exception {
        ProgramDatabase.startWithDisplay("t_advancepayment_" + System.currentTimeMillis());
        ProgramDatabase.logInAdmin();
    }

    @AfterClass
    public static void drop() throws Exception {
        ProgramDatabase.dropWithDisplay();
    }

    @Test
    public void receiptKeepsTheSalesAgentsPublicName() throws Exception {
        Session session = Globals.getInstance().getSession();
        Transaction tx = session.beginTransaction();
        ProductType productType = new ProductType(ProductTypeType.SERVICE, false, "", "Kava", "");
        productType.setMetric(MetricDAO.getInstance(session).findKOS());
        productType.save(session);
        Catalog catalog = OrganizationUnitSettings.getInstance().getCatalog();
        CatalogProduct coffee = new CatalogProduct(productType, "", "Kava");
        coffee.getPriceHistory().add(new CatalogProductPrice(coffee, new Money(new BigDecimal("1.50")), catalog.getDefaultPriceList()));
        catalog.getRootCatalogCategory().getProducts().add(coffee);
        catalog.save(session);
        SalesOrder order = ServerIntegration.createSalesOrder(session, null);
        order.getOrderLines().add(ServerIntegration.createNewOrderLine(session, coffee.getId(), new BigDecimal("3")));
        order.addPayment(GlobalSettings.getInstance().getDefaultPaymentMethod(), new Money(new BigDecimal("4")), null);
        order.save(session);
        tx.commit();
        ProgramDatabase.onEventThread(() -> {
            SalesOrderForm orderForm = new SalesOrderForm();
            orderForm.setDataAndUpdateForm(new SalesOrderSummary(order), false);
            AdvancePaymentForm form = new AdvancePaymentForm(orderForm, true);
            form.updateForm(null);
            AdvancePaymentDocument receipt = form.updateData(null);
            // Slovenian fiscalisation refuses a receipt without it ('No public name for sales agent').
            assertEquals(User.currentUser().getPublicName(), receipt.getSalesAgentPublicName());
        });
    }
}
