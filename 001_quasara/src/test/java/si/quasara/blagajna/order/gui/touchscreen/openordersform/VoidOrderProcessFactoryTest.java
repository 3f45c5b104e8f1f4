/*
 * Voids a card-paid receipt through the object that VoidOrderProcessFactory creates, and checks
 * the credit note that replaces the order. The test makes the shop German, adds a payment method
 * with the plug-in's code, issues a cash receipt, and then switches that receipt's payment to the
 * card. The void runs in its own transaction. The checks then read the replacement order's valid
 * invoice and its first accepted payment.
 */
package si.quasara.blagajna.order.gui.touchscreen.openordersform;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.order.PaymentPluginMethod;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.address.Country;
import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.party.data.common.address.GeographicAddressType;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.blagajna.testsupport.ProgramDatabase;
import si.quasara.blagajna.user.data.User;
import si.quasara.integration.ServerIntegration;

/**
 * "Void receipt" in a shop in Germany, where no fiscalisation applies, of a receipt paid on a card
 * terminal through its payment plug-in.
 */
public class VoidOrderProcessFactoryTest {

	@BeforeClass
	public static void startProgram() throws Exception {
		// No display is needed, since the void runs without any form.
		ProgramDatabase.start("t_cardvoid_" + System.currentTimeMillis());
	}

	@AfterClass
	public static void dropDatabase() throws Exception {
		ProgramDatabase.drop();
	}

	@Test
	public void aCardPaymentIsVoidedByACreditNoteThatThePlugInReverses() throws Exception {
		ProgramDatabase.onEventThread(() -> {
			// The order's invoice was cancelled and had no void document holding the payment to reverse:
			// the plug-in's void got none (NPE) after the void was committed.
			Session session = Globals.getInstance().getSession();
			User user = ProgramDatabase.logInNewUser(session, "Ana", "secret");
			CatalogProduct coffee = ProgramDatabase.addCatalogProduct(session, "Kaffee", "2.50");
			Transaction tx = session.beginTransaction();
			// The German address sets the default party's country, which the document header ties
			// to shops without fiscalisation.
			Party.defaultParty().setMainGeographicAddress(new GeographicAddress(GeographicAddressType.MAIN, "Hauptstrasse 1", "10115", "Berlin", Country.GERMANY));
			Party.defaultParty().save(session);
			// The code is taken from PaymentPluginMethod, so the method is the one the card
			// plug-in handles.
			PaymentMethod card = new PaymentMethod(PaymentPluginMethod.SIX_EXTERNAL_PAYMENT_METHOD_CODE.getCode(), "Kartica (povezano)", null, false, null, false, false);
			card.save(session);
			SalesOrder order = ServerIntegration.createSalesOrder(session, null);
			order.getOrderLines().add(ServerIntegration.createNewOrderLine(session, coffee.getId(), new BigDecimal("2")));
			order.save(session);
			tx.commit();
			// Called after the new address has been committed.
			ProgramDatabase.readDefaultPartysCountryAnew();
			ProgramDatabase.issueCashReceipt(session, order, user);
			// Paid on the terminal instead, as the plug-in records it once the terminal approved it.
			tx = session.beginTransaction();
			// The receipt's first payment is moved from cash to the card.
			order.getPayments().iterator().next().setPaymentMethod(card);
			order.save(session);
			tx.commit();

			tx = session.beginTransaction();
			VoidOrderProcessFactory.createVoidOrderProcess(order, null, null).voidOrder("wrong card", session, false, false);
			tx.commit();
			Invoice creditNote = order.getReplacedByOrder().getValidInvoice();
			// compareTo ignores scale, unlike BigDecimal.equals. The credit note reverses 2 × 2.50
			// = 5.00 as −5.00.
			assertEquals(0, new BigDecimal("-5.00").compareTo(creditNote.getGrossTotal().getAmount()));
			Payment reversal = creditNote.getAcceptedPayments().iterator().next();
			// The reversal is expected on the card method, which is the payment the plug-in
			// reverses.
			assertEquals(card, reversal.getPaymentMethod());
			assertEquals(0, new BigDecimal("-5.00").compareTo(reversal.getMoneyPaidInOrderCurrency().getAmount()));
		});
	}
}
