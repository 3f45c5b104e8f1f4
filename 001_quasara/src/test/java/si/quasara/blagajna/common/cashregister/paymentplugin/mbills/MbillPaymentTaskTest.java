package si.quasara.blagajna.common.cashregister.paymentplugin.mbills;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import si.quasara.android.actions.paymentplugin.InternalTransactionId;
import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.PaymentPluginTaskCallback;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.gui.touchscreen.orderform.IssueReceiptProcess;
import si.quasara.blagajna.product.catalog.data.Catalog;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.CatalogProductPrice;
import si.quasara.blagajna.product.dao.MetricDAO;
import si.quasara.blagajna.product.dao.TaxTypeDAO;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.ProductTypeType;
import si.quasara.blagajna.testsupport.ProgramDatabase;
import si.quasara.blagajna.user.data.User;
import si.quasara.blagajna.vatchanger.SlovenianJul2013VatChanger;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.integration.ServerIntegration;

/**
 * An mBills payment whose sale never reached the service (its start failed, or the cashier cancelled it first); a
 * QuickPOS sale paid for a new order at the touch-screen forms' "Receipt (other)".
 */
public class MbillPaymentTaskTest {

    @BeforeClass
    public static void start() throws Exception {
        ProgramDatabase.start("t_mbills_" + System.currentTimeMillis());
    }

    @AfterClass
    public static void drop() throws Exception {
        ProgramDatabase.drop();
    }

    @Test
    public void cancellingBeforeTheSaleStartedReportsNothing() {
        // Reporting a cancellation failure here changed the payment to the default method before the start failure did
        // it again ("Order is null for payment").
        List<String> calls = new ArrayList<>();
        PaymentPluginTaskCallback callback = (PaymentPluginTaskCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {PaymentPluginTaskCallback.class}, (proxy, method, args) -> calls.add(method.getName()) ? null : null);
        Invoice invoice = new Invoice() {};
        invoice.setId(1L);
        new MbillPaymentTask(null, invoice, callback, InternalTransactionId.DUMMY).cancel();
        assertEquals(Collections.emptyList(), calls);
    }

    @Test
    public void aFailedStatusCheckIsReportedOnceAndPollingEnds() throws Exception {
        // Polling went on after the failure was reported, and the next failure changed the payment that the first had
        // already replaced by the default method ("Order is null for payment").
        List<String> calls = Collections.synchronizedList(new ArrayList<>());
        PaymentPluginTaskCallback callback = (PaymentPluginTaskCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {PaymentPluginTaskCallback.class}, (proxy, method, args) -> calls.add(method.getName()) ? null : null);
        Invoice invoice = new Invoice() {};
        invoice.setId(1L);
        // No sale answer is held, so each status check fails, as it does when the service cannot be reached.
        Thread polling = new Thread(() -> new MbillPaymentTask(null, invoice, callback, InternalTransactionId.DUMMY) {
            {
                startConfirmationPollingThread();
            }
        });
        polling.setDaemon(true);
        polling.start();
        polling.join(5000);
        assertEquals(List.of("onException"), calls);
    }

    @Test
    public void paidSaleIssuesTheReceiptOfANewOrder() throws Exception {
        ProgramDatabase.onEventThread(() -> {
            Session globalSession = Globals.getInstance().getSession();
            ProgramDatabase.logInNewUser(globalSession, "clerk", "secret");
            User clerk = User.currentUser();
            ProgramDatabase.logInNewUser(globalSession, "mgprok", "");
            new SlovenianJul2013VatChanger().applyChange();
            Globals.getInstance().setUser(clerk);
            Transaction tx = globalSession.beginTransaction();
            ProductType productType = new ProductType(ProductTypeType.SERVICE, false, "", "Coffee", "");
            productType.setMetric(MetricDAO.getInstance(globalSession).findKOS());
            productType.save(globalSession);
            Catalog catalog = OrganizationUnitSettings.getInstance().getCatalog();
            CatalogProduct coffee = new CatalogProduct(productType, "", "Coffee");
            coffee.setTaxType(TaxTypeDAO.getInstance(globalSession).findAll().get(0));
            CatalogProductPrice price = new CatalogProductPrice(catalog.getDefaultPriceList());
            price.setGrossPrice(new Money(new BigDecimal("2.50")));
            coffee.getPriceHistory().add(price);
            catalog.getRootCatalogCategory().getProducts().add(coffee);
            catalog.save(globalSession);
            tx.commit();
            OrganizationUnitSettings.getInstance().setMbillsQuickPaymentsInUse(true);
            MbillsQuickPosPlugin plugin = new MbillsQuickPosPlugin();
            plugin.initializeDatabase();

            Session session = HibernateUtils.createSession();
            try {
                tx = session.beginTransaction();
                SalesOrder order = ServerIntegration.createSalesOrder(session, null);
                order.getOrderLines().add(ServerIntegration.createNewOrderLine(session, coffee.getId(), new BigDecimal("2")));
                // the steps of the receipt's transaction, in its order, once the service answered PAID;
                // the order is saved only at their end
                new IssueReceiptProcess(null, session, order) {
                    {
                        issueInvoice();
                        order.addPayment(plugin.getPaymentMethod(session), order.getGrossTotal(), getInvoice());
                        plugin.performAfterInvoiceIssued(getInvoice(), session, order.getGrossTotal());
                        order.save(session);
                    }
                };
                tx.commit();
                assertEquals(1, ((Number) session.createSQLQuery(
                        "select count(*) from payments where payment_method_id = :method").setParameter("method",
                        plugin.getPaymentMethod(session).getId()).uniqueResult()).intValue());
            } finally {
                session.close();
            }
        });
    }
}
