/*
 * Checks the advance payment receipt that AdvancePaymentForm builds from a sales order open in
 * SalesOrderForm. Each test first builds and commits its data in the global session, then runs the
 * form on the event thread. The form fills from the order with updateForm(null), and
 * updateData(null) hands back the receipt. The second test also saves the receipt and renders it
 * as an A4 report, which checks both the reverse-charge VAT text and the order description that
 * the report is given.
 */
package si.quasara.blagajna.order.gui.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.proxy.HibernateProxy;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.data.AdvancePaymentDocument;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.data.SalesOrderTurnoverType;
import si.quasara.blagajna.order.invoice.A4AdvancePaymentDocument;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.organization.Organization;
import si.quasara.blagajna.party.data.organization.VatLiableType;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.CatalogProductPrice;
import si.quasara.blagajna.product.dao.MetricDAO;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.ProductTypeType;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.product.data.TaxTypeGroup;
import si.quasara.blagajna.testsupport.ProgramDatabase;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.util.PriceUtils;
import si.quasara.integration.ServerIntegration;

/**
 * An advance payment receipt issued from the sales order form. The form's tables need a display
 * (as under Xvfb); where there is none, the test does not run.
 */
public class AdvancePaymentFormTest {

    @BeforeClass
    public static void start() throws Exception {
        // The time suffix gives each run a database of its own, which the same helper drops after
        // the class.
        ProgramDatabase.startWithDisplay("t_advancepayment_" + System.currentTimeMillis());
        // The admin becomes the current user, so the first test compares the receipt against the
        // admin's public name.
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
        // The 1.50 price goes into the catalog's default price list, which order lines created
        // from the product are expected to use.
        coffee.getPriceHistory().add(new CatalogProductPrice(coffee, new Money(new BigDecimal("1.50")), catalog.getDefaultPriceList()));
        catalog.getRootCatalogCategory().getProducts().add(coffee);
        catalog.save(session);
        SalesOrder order = ServerIntegration.createSalesOrder(session, null);
        order.getOrderLines().add(ServerIntegration.createNewOrderLine(session, coffee.getId(), new BigDecimal("3")));
        // Paying 4 against 3 × 1.50 = 4.50 leaves the order only partly paid, which is the case an
        // advance payment receipt covers.
        order.addPayment(GlobalSettings.getInstance().getDefaultPaymentMethod(), new Money(new BigDecimal("4")), null);
        order.save(session);
        tx.commit();
        // The order was committed above, so the form opened on the event thread reads stored data.
        ProgramDatabase.onEventThread(() -> {
            SalesOrderForm orderForm = new SalesOrderForm();
            orderForm.setDataAndUpdateForm(new SalesOrderSummary(order), false);
            AdvancePaymentForm form = new AdvancePaymentForm(orderForm, true);
            // updateForm must run before updateData, because the receipt is built from what the
            // form shows.
            form.updateForm(null);
            AdvancePaymentDocument receipt = form.updateData(null);
            // Slovenian fiscalisation refuses a receipt without it ('No public name for sales agent').
            assertEquals(User.currentUser().getPublicName(), receipt.getSalesAgentPublicName());
        });
    }

    @Test
    public void aReverseChargeReceiptSplitsThePaymentByTaxRateUnderTheBoldDescription() throws Exception {
        Session session = Globals.getInstance().getSession();
        Transaction tx = session.beginTransaction();
        // The rates in force, as a unit sets them up.
        TaxType standard = new TaxType(TaxTypeGroup.VAT, "D", "DDV 22", "", new BigDecimal("22"), true, true);
        // Both rates are saved before any product refers to them.
        standard.save(session);
        TaxType reduced = new TaxType(TaxTypeGroup.VAT, "N", "DDV 9,5", "", new BigDecimal("9.5"), true, true);
        reduced.save(session);
        CatalogProduct wine = ProgramDatabase.createStockedProduct(session, "Vino", standard, "12.20");
        CatalogProduct bread = ProgramDatabase.createStockedProduct(session, "Kruh", reduced, "10.95");
        tx.commit();
        // After the commit, wine and bread are reloaded from the database, so the objects used
        // below hold their stored state.
        session.refresh(wine);
        session.refresh(bread);
        tx = session.beginTransaction();
        // The default party arrives as a Hibernate lazy proxy, and the proxy class is not an
        // Organization. The real object is unwrapped first so that the cast does not fail.
        Organization shop = (Organization) ((HibernateProxy) Party.defaultParty()).getHibernateLazyInitializer().getImplementation();
        // The shop is made VAT liable, as the reverse-charge VAT text expects.
        shop.setVatLiableType(VatLiableType.YES);
        shop.save(session);
        SalesOrder order = ServerIntegration.createSalesOrder(session, null);
        // As the sales order form saves a reverse-charge order: no VAT on the lines.
        order.setTurnoverType(SalesOrderTurnoverType.REVERSE_CHARGE_VAT);
        for (CatalogProduct product : new CatalogProduct[] {wine, bread}) {
            product.setVisibleOnReceipt(true);
            OrderLine line = ServerIntegration.createNewOrderLine(session, product.getId(), BigDecimal.ONE);
            // Each gross price is taken down to net at the product's rate: 12.20 / 1.22 = 10.00
            // for wine and 10.95 / 1.095 = 10.00 for bread.
            line.setGrossUnitPrice(PriceUtils.convertToNet(line.getGrossUnitPrice(), product.getTaxType()));
            line.setTaxOnLine(null);
            order.getOrderLines().add(line);
        }
        // Two {b} pairs mark two separate bold parts, which the last assertion checks.
        order.setDescription("{b}Dostava{b} ob 8h, {b}vhod B{b}");
        // The 20.00 paid equals the two net line totals, so the whole payment is split between the
        // rates.
        order.addPayment(GlobalSettings.getInstance().getDefaultPaymentMethod(), new Money(new BigDecimal("20.00")), null);
        order.save(session);
        tx.commit();
        ProgramDatabase.onEventThread(() -> {
            SalesOrderForm orderForm = new SalesOrderForm();
            orderForm.setDataAndUpdateForm(new SalesOrderSummary(order), false);
            AdvancePaymentForm form = new AdvancePaymentForm(orderForm, true);
            form.updateForm(null);
            // Issued as the form issues it where no fiscalisation applies.
            Transaction issuing = orderForm.getSession().beginTransaction();
            AdvancePaymentDocument receipt = form.updateData(null);
            receipt.save(orderForm.getSession());
            issuing.commit();
            // The report is built from the receipt just committed.
            A4AdvancePaymentDocument report = new A4AdvancePaymentDocument(receipt, true);
            // The comment is computed for the moment the receipt was issued.
            String comment = report.getReverseChargeVatComment(receipt.getDocumentTimestamp());
            // The 20,00 paid is each line's 10,00 net: the shares were turned upside down, the last came out negative.
            assertTrue(comment, comment.endsWith(":\n22%: osnova: 10,00 EUR; DDV: 2,20 EUR\n22%: osnova: 10,00 EUR; DDV: 2,20 EUR"));
            // Each pair of marks in the order's description is a bold part of its own.
            String description = (String) report.getParameters().get("invoiceComment");
            // The description has to begin the report's invoiceComment, with HTML bold tags in
            // place of the marks and a line break after it.
            assertTrue(description, description.startsWith("<b>Dostava</b> ob 8h, <b>vhod B</b>\n"));
        });
    }
}
