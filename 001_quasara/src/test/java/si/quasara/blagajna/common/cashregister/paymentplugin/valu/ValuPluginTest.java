package si.quasara.blagajna.common.cashregister.paymentplugin.valu;

import static org.junit.Assert.assertEquals;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.order.PaymentPluginMethod;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.blagajna.testsupport.ProgramDatabase;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.util.DateUtils;

/**
 * The void of a Valú payment, which the service takes back only on the day it was made.
 */
public class ValuPluginTest {

    @BeforeClass
    public static void start() throws Exception {
        ProgramDatabase.start("t_valu_" + System.currentTimeMillis());
    }

    @AfterClass
    public static void drop() throws Exception {
        ProgramDatabase.drop();
    }

    @Test
    public void anEarlierDaysPaymentIsRefundedByTheDefaultMethod() throws Exception {
        Session session = Globals.getInstance().getSession();
        User user = ProgramDatabase.logInNewUser(session, "ana", "secret");
        Invoice invoice = ProgramDatabase.sellUnfiscalised(session, user, ProgramDatabase.addCatalogProduct(session, "Coffee", "2.40"), "1");
        // Paid by Valú yesterday.
        Transaction tx = session.beginTransaction();
        PaymentMethod valu = new PaymentMethod(PaymentPluginMethod.VALU_EXTERNAL_PAYMENT_METHOD_CODE.getCode(), "Valú", "", false, null, false, false);
        valu.save(session);
        invoice.getAcceptedPayments().iterator().next().setPaymentMethod(valu);
        invoice.setDocumentTimestamp(DateUtils.addDays(DateUtils.today(), -1));
        tx.commit();

        // The service is not asked to take it back; the refund goes by the default method.
        new ValuPlugin().voidTransitionalElectronicPayment(null, invoice, invoice.getAcceptedPayments(), session, forceReprint -> { });
        assertEquals(GlobalSettings.getInstance(session).getDefaultPaymentMethod(), invoice.getOrder().getPayments().iterator().next().getPaymentMethod());
    }
}
