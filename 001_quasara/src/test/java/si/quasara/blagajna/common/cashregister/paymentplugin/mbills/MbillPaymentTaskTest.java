package si.quasara.blagajna.common.cashregister.paymentplugin.mbills;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import si.quasara.android.actions.paymentplugin.InternalTransactionId;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.PaymentPluginTaskCallback;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.testsupport.ProgramDatabase;

/**
 * An mBills payment whose sale never reached the service (its start failed, or the cashier cancelled it first).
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
}
