/*
 * Shared steps for issuing a receipt: deciding whether to print it, printing the invoice with its
 * coupons, points slip and preparation events, and fiscalising the invoice after its data is
 * committed. The tip subclass calls performAfterCommit once its transaction is committed and then
 * printAllNecessaryDocuments. isPrintA4 returns null here and is a hook that subclasses can
 * override. With no owner component no dialog is shown: printing goes ahead and fiscalisation
 * error messages are dropped.
 */
package si.quasara.blagajna.order.gui.touchscreen.orderform;

import javax.swing.JComponent;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.coupons.CouponPrinter;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.OrderPreparationPrintUtils;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.event.FiscalisationEventType;
import si.quasara.blagajna.order.gui.touchscreen.print.SalesDocumentPrintQueue;
import si.quasara.blagajna.order.gui.touchscreen.print.SalesDocumentPrintQueueProvider;
import si.quasara.blagajna.order.pointsplugin.StaticPointsManager;
import si.quasara.blagajna.party.data.common.Customer;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.fiscalisation.FiscalisationErrorHandler;
import si.quasara.fiscalisation.FiscalisationManagerFactory;

public abstract class AbstractIssueReceiptProcess {

	/**
	 * Returns true without asking when there is no owner or no purchaser; only a customer who
	 * receives e-invoices brings up the yes/no dialog, and its answer decides.
	 */
	protected boolean shouldPrintReceipt(Party purchaser, JComponent owner) {
		if (owner == null) {
			return true;
		}
		if (purchaser != null) {
			Customer customer = purchaser.getCustomer();
			if (customer != null && customer.receivesEInvoices()) {
				return askToConfirmPrintingBesideEInvoice(owner);
			}
		}
		return true;
	}

	/**
	 * Static so other callers can reuse the same prompt; any answer other than YES gives false.
	 */
	public static boolean askToConfirmPrintingBesideEInvoice(JComponent owner) {
		return MgOptionPane.showConfirmDialog(owner,
				I18n.i18n("TouchScreenSalesOrderForm.PrintReceiptBesideEInvoiceDialogContent", "Customer receives eInvoices. Do you still want to print this receipt?"),
				I18n.i18n("TouchScreenSalesOrderForm.PrintReceiptBesideEInvoiceDialogTitle", "eInvoice"),
				MgOptionPane.OptionType.YES_NO_OPTION) == MgOptionPaneAnswer.YES;
	}

	protected void printAllNecessaryDocuments(Invoice invoice, JComponent owner, boolean vatInvoiceWithPossibleTip) {
		SalesDocumentPrintQueue printQueue = SalesDocumentPrintQueueProvider.getInstance().getPrintQueue();
		boolean shouldPrintReceipt = shouldPrintReceipt(invoice.getOrder().getPurchaserParty(), owner);
		// A wanted ordinary receipt is queued now; otherwise the invoice is only flagged, as
		// printable when it is a VAT invoice with possible tip and printing was approved. Example:
		// vatInvoiceWithPossibleTip false and shouldPrintReceipt false gives a false flag and
		// nothing queued.
		if (vatInvoiceWithPossibleTip || !shouldPrintReceipt) {
			invoice.setShouldBePrinted(shouldPrintReceipt && vatInvoiceWithPossibleTip);
		} else {
			printQueue.add(invoice, isPrintA4(), true);
		}
		// The shared queue is processed even when nothing was added here, so entries already
		// waiting in it are printed as well.
		printQueue.processAll(owner);
		new CouponPrinter(invoice).doPrint();
		printPointsIfNecessary(invoice);
		OrderPreparationPrintUtils.printPreparationEvents(invoice.getOrder());
	}

	public void printPointsIfNecessary(Invoice invoice) {
		if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.POINTS_PLUGIN) && GlobalSettings.getInstance().isPrintPointsOnlyWhenIssuedInvoice()) {
			int points = StaticPointsManager.getInstance().calculatePoints(invoice.getOrder());
			new PointsPrinter().printPoints(points);
		}
	}

	/**
	 * Null leaves the A4 choice unset in the queued entry; override to force one.
	 */
	public Boolean isPrintA4() {
		return null;
	}

	protected void performAfterCommit(Invoice invoice, Session session, JComponent owner, boolean vatInvoiceWithPossibleTip) {
		if (!vatInvoiceWithPossibleTip && OrganizationUnitSettings.getInstance().isRegisteredToFurs() || GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.FISCALISATION_AUT)) {
			// Runs in a new transaction on the same session because the invoice data is already
			// committed; a runtime failure rolls it back and is rethrown.
			Transaction tx = session.beginTransaction();
			try {
				FiscalisationManagerFactory.getInstance().decorateInvoice(invoice, new FiscalisationErrorHandler() {

					@Override
					public void handleError(String message, Throwable cause) {
						// Errors reported through the handler are only shown when there is a
						// component to show them on.
						if (owner != null) {
							MgOptionPane.showMessageDialog(owner, message);
						}
					}
				}, FiscalisationEventType.REGULAR);
				// Saves the invoice as changed by decorateInvoice before this transaction commits.
				invoice.save(session, true);
			} catch (RuntimeException ex) {
				tx.rollback();
				throw ex;
			}
			tx.commit();
		}
	}
}
