/*
 * Builds two unsaved sales orders in memory: a sale paid +5.00 through an Adyen payment method,
 * and a credit note holding the matching -5.00 payment. It then hands both to AdyenPlugin's
 * before-save void hook. The test expects the credit note's payment to be marked pending
 * afterwards.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.adyen;

import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.hibernate.Session;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import si.quasara.blagajna.order.PaymentPluginMethod;
import si.quasara.blagajna.order.data.AcceptedPayment;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.data.SalesOrderType;
import si.quasara.blagajna.testsupport.ProgramDatabase;
import si.quasara.blagajna.common.data.Money;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * The void document's card payment is pending once the plug-in has moved it to the transition
 * method, as a sale's is, so the start-up check settles a void that a stopped program left open.
 */
public class AdyenVoidPendingTest {

	@BeforeClass
	public static void startProgram() throws Exception {
		ProgramDatabase.start("t_adyenvoid_" + System.currentTimeMillis());
	}

	@AfterClass
	public static void dropDatabase() throws Exception {
		ProgramDatabase.drop();
	}

	@Test
	public void theVoidPaymentIsPending() {
		Session session = HibernateUtils.createSession();
		try {
			// A new cashier is logged in through the test session before the orders are built.
			ProgramDatabase.logInNewUser(session, "cashier", "cashier");
			// The payment method is created in memory with the Adyen external code and is never
			// saved.
			PaymentMethod adyen = new PaymentMethod(PaymentPluginMethod.ADYEN_EXTERNAL_PAYMENT_METHOD_CODE.getCode(),
					"Adyen", null, false, null, false, false);
			SalesOrder voided = new SalesOrder(SalesOrderType.SALE);
			// The original sale carries the +5.00 payment.
			voided.addPayment(voided.createPayment(adyen, new Money(new BigDecimal("5.00")), null, null), null, false);
			SalesOrder creditNote = new SalesOrder(SalesOrderType.SALE);
			// The -5.00 payment is kept in a variable so its pending flag can be checked after the
			// hook.
			AcceptedPayment voidPayment = creditNote.createPayment(adyen, new Money(new BigDecimal("-5.00")), null, null);
			creditNote.addPayment(voidPayment, null, false);

			// The voided sale comes first, then the credit note, then the session.
			new AdyenPlugin().performOnVoidDocumentBeforeSaved(voided, creditNote, session);

			assertTrue(voidPayment.isPending());
		} finally {
			// Only the session is closed; the orders were never saved.
			session.close();
		}
	}
}
