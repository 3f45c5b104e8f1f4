/*
 * Drives SalesOrderForm against a database that all the tests share, with each test working
 * through one case from its header onwards. Each test logs in a user of its own and builds and
 * commits an order in the global session. It then opens the order in the form through a
 * SalesOrderSummary, as the order list does. To issue a document, a test creates a
 * DocumentEventForm, ties it to the form's session, fills it, and passes it to issueDocument2.
 * Results are checked either on the form itself or through a freshly created Hibernate session,
 * which reads only what was committed. The whole body runs on the event thread because the form is
 * a Swing component.
 */
package si.quasara.blagajna.order.gui.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Window;
import java.math.BigDecimal;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.Timer;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.order.data.SalesOrderType;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.blagajna.testsupport.ProgramDatabase;
import si.quasara.common.AbortActionException;
import si.quasara.common.UserException;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.integration.ServerIntegration;

/**
 * Sales > Sales orders: an invoice that a fiscal check refuses while it is issued, here the
 * Slovenian shop's missing registration with the tax authority, then OK on the same order. The
 * form needs a display (as under Xvfb); where there is none, the test does not run.
 */
public class SalesOrderFormTest {

	@BeforeClass
	public static void startProgram() throws Exception {
		// Unlike the advance payment test, no one is logged in here, so each test logs in its own
		// user.
		ProgramDatabase.startWithDisplay("t_salesorderform_" + System.currentTimeMillis());
	}

	@AfterClass
	public static void dropDatabase() throws Exception {
		ProgramDatabase.dropWithDisplay();
	}

	@Test
	public void theOrderIsSavedAfterTheRefusedInvoice() throws Exception {
		// Database setup runs on the event thread as well, so the form and the data share a single
		// thread.
		ProgramDatabase.onEventThread(() -> {
			// The refusal left the begun invoice on the order with no tab of its own, so the next save
			// failed (NPE at validateZdavp) or would have committed the invoice with the order.
			Session session = Globals.getInstance().getSession();
			ProgramDatabase.logInNewUser(session, "Ana", "secret");
			CatalogProduct coffee = ProgramDatabase.addCatalogProduct(session, "Kava", "2.50");
			Transaction tx = session.beginTransaction();
			SalesOrder order = ServerIntegration.createSalesOrder(session, null);
			order.getOrderLines().add(ServerIntegration.createNewOrderLine(session, coffee.getId(), new BigDecimal("2")));
			order.save(session);
			tx.commit();

			SalesOrderForm form = new SalesOrderForm();
			// As Sales > Sales orders opens the order from its row.
			form.setDataAndUpdateForm(new SalesOrderSummary(order));
			// The invoice form has to use the order form's session, so that issuing works on the
			// same objects the order form holds.
			DocumentEventForm invoiceForm = form.createDocumentEventForm(DocumentType.INVOICE);
			HibernateUtils.registerSession(invoiceForm, form.getSession());
			invoiceForm.updateForm(null);
			try {
				// The refusal is expected to arrive as a UserException; any other exception fails
				// the test.
				form.issueDocument2(invoiceForm);
				fail("the invoice was issued by a shop not registered with the tax authority");
			} catch (UserException expected) {
			}
			// getUpdatedData saves the order again, which is the save that has to succeed after
			// the refusal.
			form.getUpdatedData();

			// A new session bypasses the form's cached objects and shows only what reached the
			// database. It is closed in finally even if the assertion fails.
			Session stored = HibernateUtils.createSession();
			try {
				// No valid invoice means the refused invoice was not committed together with the
				// order.
				assertNull(((SalesOrder) stored.get(SalesOrder.class, order.getId())).getValidInvoice());
			} finally {
				stored.close();
			}
		});
	}

	@Test
	public void aCancelledOrderGetsNoDocument() throws Exception {
		ProgramDatabase.onEventThread(() -> {
			Session session = Globals.getInstance().getSession();
			ProgramDatabase.logInNewUser(session, "Bojan", "secret");
			CatalogProduct tea = ProgramDatabase.addCatalogProduct(session, "Caj", "2.00");
			Transaction tx = session.beginTransaction();
			SalesOrder order = ServerIntegration.createSalesOrder(session, null);
			order.getOrderLines().add(ServerIntegration.createNewOrderLine(session, tea.getId(), BigDecimal.ONE));
			// The order is cancelled, with an empty reason, before it is first saved.
			order.cancel("");
			order.save(session);
			tx.commit();

			SalesOrderForm form = new SalesOrderForm();
			form.setDataAndUpdateForm(new SalesOrderSummary(order));
			DocumentEventForm quotationForm = form.createDocumentEventForm(DocumentType.QUOTATION);
			HibernateUtils.registerSession(quotationForm, form.getSession());
			quotationForm.updateForm(null);
			// The user closes the message that the order has been cancelled.
			Timer user = new Timer(300, e -> {
				for (Window window : Window.getWindows()) {
					if (window instanceof JDialog && window.isShowing()) {
						window.dispose();
					}
				}
			});
			user.start();
			try {
				// Once the message is closed, issuing is expected to stop with
				// AbortActionException.
				form.issueDocument2(quotationForm);
				fail("a quotation was issued on a cancelled order");
			} catch (AbortActionException expected) {
			} finally {
				// The timer is stopped even if no exception arrives, so it cannot close dialogs in
				// later tests.
				user.stop();
			}

			Session stored = HibernateUtils.createSession();
			try {
				// The cancelled order has to have no quotation stored.
				assertTrue(((SalesOrder) stored.get(SalesOrder.class, order.getId())).getQuotations().isEmpty());
			} finally {
				stored.close();
			}
		});
	}

	@Test
	public void aChangedCommentIsAnUnsavedChange() throws Exception {
		ProgramDatabase.onEventThread(() -> {
			Session session = Globals.getInstance().getSession();
			ProgramDatabase.logInNewUser(session, "Cene", "secret");
			CatalogProduct juice = ProgramDatabase.addCatalogProduct(session, "Sok", "3.00");
			Transaction tx = session.beginTransaction();
			SalesOrder order = ServerIntegration.createSalesOrder(session, null);
			order.getOrderLines().add(ServerIntegration.createNewOrderLine(session, juice.getId(), BigDecimal.ONE));
			order.save(session);
			tx.commit();

			// Closing the form asks to save only what isModified reports.
			SalesOrderForm form = new SalesOrderForm();
			form.setDataAndUpdateForm(new SalesOrderSummary(order));
			// Only the comment text area changes, with no other edit on the form.
			form.getBasicsForm().getCommentTextArea().setText("Leave at the door");
			assertTrue(form.isModified());
		});
	}

	@Test
	public void editedDeliveryInstructionsAreSaved() throws Exception {
		ProgramDatabase.onEventThread(() -> {
			Session session = Globals.getInstance().getSession();
			ProgramDatabase.logInNewUser(session, "Dana", "secret");
			CatalogProduct water = ProgramDatabase.addCatalogProduct(session, "Voda", "1.00");
			Transaction tx = session.beginTransaction();
			SalesOrder order = ServerIntegration.createSalesOrder(session, null);
			order.getOrderLines().add(ServerIntegration.createNewOrderLine(session, water.getId(), BigDecimal.ONE));
			// The receiver is the default party, with a comment that the form should show as
			// delivery instructions.
			PartySummary receiver = PartySummary.create(Party.defaultParty());
			receiver.setComment("Ring twice");
			order.setDeliveryReceiver(receiver);
			order.save(session);
			tx.commit();

			SalesOrderForm form = new SalesOrderForm();
			form.setDataAndUpdateForm(new SalesOrderSummary(order));
			// The text area is found through the label whose text is "Delivery Instructions:" and
			// the component that label is set for. A change to the label's text breaks this
			// lookup.
			JTextArea instructions = (JTextArea) ((JLabel) ProgramDatabase.find(form, c -> c instanceof JLabel
					&& "Delivery Instructions:".equals(((JLabel) c).getText()))).getLabelFor();
			assertEquals("Ring twice", instructions.getText());
			// The field has to be editable, or the edit below would not come from the user.
			assertTrue(instructions.isEnabled());
			instructions.setText("Leave at the door");
			// The save that should carry the edited instructions into the stored order.
			form.getUpdatedData();

			Session stored = HibernateUtils.createSession();
			try {
				assertEquals("Leave at the door", ((SalesOrder) stored.get(SalesOrder.class, order.getId())).getDeliveryReceiver().getComment());
			} finally {
				stored.close();
			}
		});
	}

	@Test
	public void aGroupOrderOfReturnsIsInvoicedNotCredited() throws Exception {
		ProgramDatabase.onEventThread(() -> {
			Session session = Globals.getInstance().getSession();
			ProgramDatabase.logInAdmin();
			CatalogProduct lemonade = ProgramDatabase.addCatalogProduct(session, "Limonada", "1.80");
			Transaction tx = session.beginTransaction();
			SalesOrder returned = ServerIntegration.createSalesOrder(session, null);
			// A quantity of −2 at 1.80 gives a −3.60 line, so the group's total is negative.
			returned.getOrderLines().add(ServerIntegration.createNewOrderLine(session, lemonade.getId(), new BigDecimal("-2")));
			SalesOrder group = ServerIntegration.createSalesOrder(session, null);
			group.setSalesOrderType(SalesOrderType.GROUP);
			// The return order becomes a sub-order of the group without being saved or closed
			// here. Both orders are saved below in the same transaction.
			group.addSubOrderWithoutSavingAndClosing(returned);
			group.save(session);
			returned.save(session);
			tx.commit();

			SalesOrderForm form = new SalesOrderForm();
			form.setDataAndUpdateForm(new SalesOrderSummary(group));
			// The invoice button of a group order with a negative total opened a credit note.
			assertFalse(form.createDocumentEventForm(DocumentType.INVOICE) instanceof CreditNoteForm);
		});
	}
}
