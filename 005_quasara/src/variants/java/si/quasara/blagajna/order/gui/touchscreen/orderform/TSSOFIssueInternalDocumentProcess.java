/*
 * Issues an internal document of the given type for the touch-screen form's order: internal
 * consumption, representation or write-off. First it checks that the document may be issued, then
 * runs the type-specific prompts. Internal consumption needs a purchaser who is a user.
 * Representation needs an allowed recipient, or the authorizer when the settings make the
 * authorizer the purchaser. Write-off needs a comment. Cancelling any prompt returns without
 * changes. One transaction then updates, optionally prepares, dispatches, opens and saves the
 * order. After commit come external mirroring, optional printing and preparation printing; finally
 * the order is recorded as the last document issued and "IssueInternalDocument" is fired.
 */
package si.quasara.blagajna.order.gui.touchscreen.orderform;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.externalinvoicing.ExternalInvoicingPluginFactory;
import si.quasara.blagajna.common.mainwindow.ApplicationBlockedDialog;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.inventory.util.InventoryUtils;
import si.quasara.blagajna.order.OrderPreparationPrintUtils;
import si.quasara.blagajna.order.OrderPrintUtils;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.data.SalesOrderType;
import si.quasara.blagajna.party.PartyFilter;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.sale.gui.SalesIntervalGuiUtils;
import si.quasara.blagajna.user.dao.UserDAO;
import si.quasara.blagajna.user.data.AuthorizationEvent;
import si.quasara.blagajna.user.data.User;
import si.quasara.blagajna.user.gui.PrivilegeUtils;
import si.quasara.common.UserException;
import si.quasara.common.gui.TextInputDialog;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.hibernate.HibernateUtils;

class TSSOFIssueInternalDocumentProcess {

	private SalesOrderType salesOrderType;
	private TouchScreenSalesOrderForm touchScreenSalesOrderForm;

	public TSSOFIssueInternalDocumentProcess(TouchScreenSalesOrderForm touchScreenSalesOrderForm,
			SalesOrderType salesOrderType) {
		this.touchScreenSalesOrderForm = touchScreenSalesOrderForm;
		this.salesOrderType = salesOrderType;
	}

	public void execute() {
		ApplicationBlockedDialog.showFullyBlocked(touchScreenSalesOrderForm);

		// Checked before any prompt, so an unsuitable document type fails before the cashier is
		// asked anything.
		touchScreenSalesOrderForm.checkIfCanIssueDocument(salesOrderType.toDocumentType());

		SalesOrder order = touchScreenSalesOrderForm.getOrder();
		Session session = touchScreenSalesOrderForm.getSession();

		if (salesOrderType == SalesOrderType.INTERNAL_CONSUMPTION) {
			PartySummary purchaser = touchScreenSalesOrderForm.getPurchaser();

			if (purchaser == null) {
				// With no purchaser set, the picker is limited to users, and the method stops if
				// the cashier still leaves the purchaser empty.
				touchScreenSalesOrderForm.showPurchaserDialog(PartyFilter.USERS_ONLY);
				if (touchScreenSalesOrderForm.getPurchaser() == null) {
					return;
				}
			} else {
				// An existing purchaser qualifies only if some user is linked to that party;
				// otherwise the order is refused.
				User user = UserDAO.getInstance(session).findByParty(purchaser.getParty());
				if (user == null) {
					throw new UserException(
							I18n.i18n("TouchScreenSalesOrderForm.InvalidCustomerForInternalConsumptionException",
									"You can not add an internal consumption order for the selected customer!"));
				}
			}
		} else if (salesOrderType == SalesOrderType.REPRESENTATION) {
			PartySummary purchaser = touchScreenSalesOrderForm.getPurchaser();
			AuthorizationEvent authorization = HibernateUtils.loadInSession(session,
					PrivilegeUtils.getAuthorizationEvent());

			// When an authorization exists and this setting is on, the authorizer always replaces
			// the purchaser, and the cashier is told only if a purchaser was already set.
			if (authorization != null
					&& OrganizationUnitSettings.getInstance().isRepresentationAuthoriserSetAsPurchaser()) {
				if (purchaser != null) {
					MgOptionPane.showMessageDialog(
							touchScreenSalesOrderForm,
							I18n.i18n(
									"TouchScreenSalesOrderForm.RepresentationPurchaserChange.Message",
									"The purchaser will be changed to {0}.",
									new Object[] { authorization.getAuthorizer().getParty().getName() }),
							I18n.i18n("TouchScreenSalesOrderForm.RepresentationPurchaserChange.Title", "Note"),
							MgOptionPane.MessageType.INFORMATION_MESSAGE);
				}
				touchScreenSalesOrderForm.setPurchaser(
						PartySummary.create(HibernateUtils.loadInSession(session, authorization
								.getAuthorizer().getParty())),
						false);
			} else if (purchaser == null) {
				// With no purchaser, the recipient dialog chooses one; a false result cancels
				// issuing.
				if (!RepresentationRecipientDialog.show(touchScreenSalesOrderForm, authorization)) {
					return;
				}
			} else if (purchaser.getParty().getCustomer() == null
					|| !purchaser.getParty().getCustomer().isCanBeIssuedRepresentation()) {
				MgOptionPane
						.showMessageDialog(
								touchScreenSalesOrderForm,
								I18n.i18n(
										"TouchScreenSalesOrderForm.PartyCannotBeIssuedRepresentation.Message",
										"{0} is not allowed to receive representation!",
										new Object[] { purchaser.getName() }),
								I18n.i18n(
										"TouchScreenSalesOrderForm.PartyCannotBeIssuedRepresentation.Title",
										"Not allowed to receive representation"),
								MgOptionPane.MessageType.WARNING_MESSAGE);
				touchScreenSalesOrderForm.setPurchaser(null, false);
				purchaser = touchScreenSalesOrderForm.showRepresentationPurchaserDialog();
				if (purchaser == null) {
					return;
				}
			}
		} else if (salesOrderType == SalesOrderType.WRITE_OFF) {
			String comment = TextInputDialog.showTextInputDialog(touchScreenSalesOrderForm,
					I18n.i18n("TouchScreenSalesOrderForm.WriteOffReason", "Enter write-off comment"), null, "");
			// Null means the input dialog was cancelled; an empty comment is still accepted.
			if (comment == null) {
				return;
			}

			order.setAmendReason("");
			order.setComment(comment);
			// The comment is set on both the order and the lines table.
			touchScreenSalesOrderForm.getOrderLinesTable().setComment(comment);
			// This check runs after the comment prompt and before the transaction, so a failure
			// here leaves no saved changes.
			SalesIntervalGuiUtils.checkIfSaleInProgress(touchScreenSalesOrderForm);
		}

		// Only internal consumption and representation orders are prepared, both inside the
		// transaction and when preparation events are printed afterwards.
		boolean orderShouldBePrepared = (salesOrderType == SalesOrderType.INTERNAL_CONSUMPTION || salesOrderType == SalesOrderType.REPRESENTATION);

		Transaction tx = session.beginTransaction();
		try {
			InventoryUtils.disableInventoryTriggers(session);

			touchScreenSalesOrderForm.updateOrder(salesOrderType.toDocumentType());

			if (orderShouldBePrepared) {
				order.prepare(session);
			}

			order.changeSalesAgentToCurrentUser(false);
			// The order is dispatched, typed, opened and marked processed in one transaction, so a
			// failure rolls all of it back together.
			order.dispatch();
			order.setSalesOrderType(salesOrderType);
			order.open();
			order.setProcessed(true);
			order.save(session);

			tx.commit();
		} catch (RuntimeException e) {
			tx.rollback();
			throw e;
		}

		// Mirroring runs after the commit, outside the transaction, so it sees the saved order.
		ExternalInvoicingPluginFactory.getPlugin().handleInternalDocumentsMirroring(order, session, false);

		if (OrganizationUnitSettings.getInstance().isPrintInternalDocument()) {
			// The number of copies depends on the document type being issued.
			int numberOfCopies = OrderPrintUtils.getNumberOfCopies(salesOrderType.toDocumentType());

			OrderPrintUtils.printOrder(order, numberOfCopies);
		}

		if (orderShouldBePrepared) {
			OrderPreparationPrintUtils.printPreparationEvents(order);
		}

		touchScreenSalesOrderForm.setLastIssuedDocument(order);
		touchScreenSalesOrderForm.fireActionPerformed("IssueInternalDocument");
	}
}
