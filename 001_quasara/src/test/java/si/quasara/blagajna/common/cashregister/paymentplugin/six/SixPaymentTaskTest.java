package si.quasara.blagajna.common.cashregister.paymentplugin.six;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import si.quasara.android.actions.paymentplugin.InternalTransactionId;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.PaymentPluginTaskCallback;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.PaymentTerminal;
import si.quasara.blagajna.common.workstation.data.PaymentTerminalType;
import si.quasara.blagajna.common.workstation.data.SlipPrintOption;
import si.quasara.blagajna.order.data.AcceptedPayment;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.testsupport.ProgramDatabase;

/**
 * A card payment on a SIX terminal that cannot be reached.
 */
public class SixPaymentTaskTest {

    @BeforeClass
    public static void start() throws Exception {
        ProgramDatabase.start("t_six_" + System.currentTimeMillis());
    }

    @AfterClass
    public static void drop() throws Exception {
        ProgramDatabase.drop();
    }

    @Test
    public void aFailedSaleIsReportedOnceAndNotCancelledAfterwards() {
        // Cancelling the finished task changed the already replaced payment again ("Order is null for payment").
        List<String> calls = new ArrayList<>();
        PaymentPluginTaskCallback callback = (PaymentPluginTaskCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {PaymentPluginTaskCallback.class}, (proxy, method, args) -> calls.add(method.getName()) ? null : null);
        AcceptedPayment payment = new AcceptedPayment() {};
        payment.setMoneyPaidInOrderCurrency(new Money(new BigDecimal("2.00")));
        Invoice invoice = new Invoice() {};
        invoice.setId(1L);
        PaymentTerminal terminal = new PaymentTerminal("12345678", "SIX 1", SlipPrintOption.BY_ECR, PaymentTerminalType.SIX, "", "127.0.0.1");
        new SixPaymentTask(payment, invoice, callback, terminal, InternalTransactionId.DUMMY, SixPaymentTask.Action.SALE).run();
        assertEquals(List.of("onTransactionStarted", "onTransactionFailedOnService"), calls);
    }
}
