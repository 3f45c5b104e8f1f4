package si.quasara.blagajna.common.cashregister.paymentplugin.bankart;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import si.quasara.android.TransactionState;
import si.quasara.android.actions.paymentplugin.InternalTransactionId;
import si.quasara.android.actions.paymentplugin.InternalTransactionIdGenerator;
import si.quasara.android.actions.paymentplugin.PaymentStatusHolderImpl;
import si.quasara.bankart.protocol.PrinterFlag;
import si.quasara.bankart.protocol.TransactionType;
import si.quasara.bankart.standin.CardTerminalStandIn;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.PaymentPluginTaskCallback;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.PaymentTerminal;
import si.quasara.blagajna.common.workstation.data.PaymentTerminalType;
import si.quasara.blagajna.common.workstation.data.SlipPrintOption;
import si.quasara.blagajna.order.data.AcceptedPayment;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.testsupport.ProgramDatabase;

/**
 * A card sale on a Bankart terminal of this machine that declines the card.
 */
public class CommunicationWrapperTaskTest {

    @BeforeClass
    public static void start() throws Exception {
        ProgramDatabase.start("t_bankart_" + System.currentTimeMillis());
    }

    @AfterClass
    public static void drop() throws Exception {
        ProgramDatabase.drop();
    }

    @Test
    public void aDeclinedSaleIsCancelledForTheHandheldToo() throws Exception {
        // The status that the handheld reads said PAID while the register was told of the failure.
        List<String> calls = new ArrayList<>();
        // The handler records the method name and returns null either way, so every callback
        // method must return void or an object type, since a null for a primitive return would
        // throw.
        PaymentPluginTaskCallback callback = (PaymentPluginTaskCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {PaymentPluginTaskCallback.class}, (proxy, method, args) -> calls.add(method.getName()) ? null : null);
        AcceptedPayment payment = new AcceptedPayment() {};
        payment.setMoneyPaidInOrderCurrency(new Money(new BigDecimal("2.00")));
        Invoice invoice = new Invoice() {};
        invoice.setId(1L);
        PaymentTerminal terminal = new PaymentTerminal("STANDIN1", "Bankart 1", SlipPrintOption.BY_TERMINAL, PaymentTerminalType.BANKART, "", "127.0.0.1");
        InternalTransactionId transactionId = InternalTransactionIdGenerator.getId();
        CardTerminalStandIn standIn = new CardTerminalStandIn(1500, true);
        standIn.start();
        try {
            // run() is called on the test thread, so all callbacks have happened before the
            // assertions below.
            new CommunicationWrapperTask(payment, callback, new EnhancedRequestTransactionMessage(1, TransactionType.SALE,
                    PrinterFlag.PRINTED_BY_POS_TERMINAL, new BigDecimal("2.00"), invoice),
                    new BankartTerminal(terminal, Logger.getLogger(getClass())), transactionId).run();
        } finally {
            standIn.stop();
        }
        // List equality checks the order of the calls as well as their names.
        assertEquals(List.of("onTransactionStarted", "onPending", "onTransactionFailedOnService"), calls);
        // The holder is a singleton looked up by the generated id, so it must be the same id that
        // was passed to the task.
        assertEquals(TransactionState.CANCELLED, PaymentStatusHolderImpl.getInstance().getStatus(transactionId).getTransactionState());
    }
}
