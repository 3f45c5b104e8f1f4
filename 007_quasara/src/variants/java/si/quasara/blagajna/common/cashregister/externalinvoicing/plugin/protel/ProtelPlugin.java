/*
 * Charges a touchscreen sales order to a guest's room reservation in an external system, and
 * mirrors invoices and dispatch-document cancellations to that system. The sales-order button
 * opens a modal reservation picker. Choosing a reservation adds a payment for the order total and
 * issues a dispatch document through a process whose hooks stamp room and guest into the
 * description, then save the request reference and send a close request. The request reference
 * stored on the SalesOrder links the steps: invoice mirroring, which runs only when the
 * MirrorAllDocuments property is set, and dispatch cancellation both read it back to decide
 * whether to send a cancellation.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.protel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import javax.swing.JPanel;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.externalinvoicing.AbstractRoomTransferPlugin;
import si.quasara.blagajna.common.cashregister.externalinvoicing.ExternalInvoicingPlugin;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.gastrodat.DispatchDocumentDescription;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.protel.gui.SelectReservationForm;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.protel.service.ProtelMirroringStatus;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.protel.service.ProtelMirroringStatusChecker;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.data.ProtelRequestReference;
import si.quasara.blagajna.document.data.Document;
import si.quasara.blagajna.order.data.DispatchDocument;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.gui.touchscreen.orderform.TSSOFIssueDispatchDocumentProcess;
import si.quasara.blagajna.order.gui.touchscreen.orderform.TouchScreenSalesOrderForm;
import si.quasara.blagajna.order.gui.touchscreen.orderlinestable.OrderLinesTableHeaderPanel;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.common.BusinessException;
import si.quasara.common.UserException;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.i18n.WidgetI18n;

public class ProtelPlugin extends AbstractRoomTransferPlugin {

	private static final Logger LOG = Logger.getLogger(ExternalInvoicingPlugin.class);

	/**
	 * Marks payment methods that belong to this plugin; isPluginPaymentMethod matches it with an
	 * exact, case-sensitive equals.
	 */
	private static final String PROTEL_EXTERNAL_PAYMENT_METHOD_CODE = "protelrt";
	/**
	 * Minute precision (12 digits), while OUTPUT_DATE_FORMAT below adds seconds (14 digits).
	 */
	static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMddHHmm");
	static final DateFormat OUTPUT_DATE_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss");

	@Override
	public String getPaymentMethodCode() {
		return PROTEL_EXTERNAL_PAYMENT_METHOD_CODE;
	}

	/**
	 * A payment method with a null code gives false rather than an exception, but the payment
	 * method itself must not be null.
	 */
	public static boolean isPluginPaymentMethod(PaymentMethod paymentMethod) {
		String code = paymentMethod.getCode();
		if (code != null) {
			return code.equals(PROTEL_EXTERNAL_PAYMENT_METHOD_CODE);
		}
		return false;
	}

	@Override
	protected WidgetI18n getSalesOrderButtonI18n() {
		return I18n.widgetI18n("ProtelPlugin.ChargeToRoomButton", "Charge to room",
				"Charges the order to the customer's room.");
	}

	@Override
	public String getOrdermanActionText() {
		return I18n.i18n("ProtelPlugin.ChargeToRoom.OrdermanActionText", "Charge to room");
	}

	@Override
	public void handleSalesOrderButtonAction(final TouchScreenSalesOrderForm touchScreenSalesOrderForm) {
		// The dialog is modal, so setVisible at the end blocks until the listener disposes it.
		// Every action command closes the dialog, but only "ProtelReservationSelected" goes on to
		// charge the order.
		final SelectReservationForm selectForm = new SelectReservationForm();
		final MgDialog dialog = new MgDialog(touchScreenSalesOrderForm, I18n.i18n(
				"SelectReservationDialog.Title", "Select reservation"), true, selectForm);
		dialog.setDefaultCloseOperation(MgDialog.DISPOSE_ON_CLOSE);
		selectForm.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if ("ProtelReservationSelected".equals(e.getActionCommand()))
					handleReservationSelected(touchScreenSalesOrderForm, selectForm.getSelectedData());
				dialog.dispose();
			}
		});
		dialog.setVisible(true);
	}

	@Override
	public String getOrdermanStateClassName() {
		throw new RuntimeException("Not implemented.");
	}

	@Override
	public String getOrdermanSolActionClassName() {
		throw new RuntimeException("Not implemented.");
	}

	@Override
	public void handleInternalDocumentsMirroring(SalesOrder order, Session session, boolean voidDocument) {
		// nothing to do
	}

	@Override
	public MgButton getAddOrderCommentButton() {
		final MgButton button = new MgButton(I18n.i18n("ProtelPlugin.AddOrderCommentButton", "Room\ncomment"),
				"roomComment");
		button.setToolTipText(I18n.i18n("ProtelPlugin.AddOrderCommentButton.ToolTipText",
				"Opens a window, where you can select taken rooms and place comment on order."));
		return button;
	}

	@Override
	public void handleAddCommentToOrder(final OrderLinesTableHeaderPanel parent) {
		final SelectReservationForm selectForm = new SelectReservationForm();
		final MgDialog dialog = new MgDialog(parent, I18n.i18n("SelectReservationDialog.Title",
				"Select reservation"), true, selectForm);
		dialog.setDefaultCloseOperation(MgDialog.DISPOSE_ON_CLOSE);
		selectForm.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if ("ProtelReservationSelected".equals(e.getActionCommand())) {
					ProtelReservation reservation = selectForm.getSelectedData();
					// Builds the comment as room, then last and first name, so room 104 gives
					// "104, <last> <first>". The dispatch description uses first name before last.
					parent.setComment(
							reservation.getRoom() + ", " + reservation.getLastName() + " " + reservation.getFirstName());
				}
				dialog.dispose();
			}
		});
		dialog.setVisible(true);
	}

	/**
	 * A void takes the cancellation path only when the order already has a request reference. A
	 * void without one falls through and sends a normal close, saving its reference. Only a
	 * UserException sets the status to PENDING_DATA, and it is then rethrown. Other runtime
	 * exceptions propagate without a status update.
	 */
	private void handleMirroringCloseFunction(Session session, boolean voidDocument, ProtelRequestReference protelRequestReference, Close close) {
		try {
			if (voidDocument && protelRequestReference != null) {
				close.setCancellation(true);
				close.send();
				saveCancellationTransactionNumber(session, protelRequestReference, close);
			} else {
				close.send();
				close.saveReference(session);
			}
		} catch (UserException e) {
			ProtelMirroringStatusChecker.getInstance().fireStatusUpdate(ProtelMirroringStatus.PENDING_DATA);
			throw e;
		}
	}

	private Transaction beginTransactionIfNecessary(Session session) {
		// Returns null when the caller already has an active transaction, so callers commit or
		// roll back only a transaction they opened themselves.
		return session.getTransaction().isActive() ? null : session.beginTransaction();
	}

	@Override
	public void handleDocumentMirroring(Document document, Session session, boolean voidDocument) {
		// The instanceof check already rejects null, and any document that is not an Invoice is
		// ignored.
		if (isDocumentMirroringEnabled() && document != null && document instanceof Invoice)
			handleInvoiceMirroring((Invoice) document, session, voidDocument);
	}

	public static boolean isBackgroundMirroringServiceEnabled() {
		// Defaults to false when the property is absent.
		return Configuration.getBooleanProperty("EnableMirroringService", false);
	}

	public static boolean isDocumentMirroringEnabled() {
		return Configuration.getBooleanProperty("MirrorAllDocuments", false);
	}

	private void handleInvoiceMirroring(Invoice invoice, Session session, boolean voidDocument) {
		// Reads the order through the session, so the request reference is the one stored on the
		// persisted order.
		SalesOrder order = (SalesOrder) session.load(SalesOrder.class, invoice.getOrder().getId());
		ProtelRequestReference protelRequestReference = order.getProtelRequestReference();
		Transaction myTx = beginTransactionIfNecessary(session);
		try {
			CloseInvoice closeInvoice = new CloseInvoice(invoice, order);
			handleMirroringCloseFunction(session, voidDocument, protelRequestReference, closeInvoice);
			// This commits only a transaction opened above. If the close throws, that transaction
			// is rolled back.
			if (myTx != null)
				myTx.commit();
		} catch (RuntimeException e) {
			// Rolls back only a transaction opened here that is still active, then rethrows so the
			// caller sees the failure.
			if (myTx != null && myTx.isActive())
				myTx.rollback();
			throw e;
		}

	}

	private void saveCancellationTransactionNumber(Session session, ProtelRequestReference protelRequestReference,
			Close close) {
		// Copies the transaction number returned for the cancellation onto the original reference
		// and saves it in the same session.
		protelRequestReference.setCancellationTransactionNumber(close.getReference().getTransactionNumber());
		protelRequestReference.save(session);
	}

	private void handleReservationSelected(final TouchScreenSalesOrderForm touchScreenSalesOrderForm,
			ProtelReservation selectedReservation) {
		Order order = touchScreenSalesOrderForm.getOrder();
		final Session session = touchScreenSalesOrderForm.getSession();
		Money paymentTotal = touchScreenSalesOrderForm.getTotal();
		// The payment covers the full order total and is added before the dispatch document is
		// issued. Reservation number 5531 gives the note "ResNo:5531".
		addPaymentToOrder("ResNo:" + selectedReservation.getResNo(), order, session, paymentTotal);
		final CloseDispatchDocument closeDispatchDocument = new CloseDispatchDocument(selectedReservation);
		TSSOFIssueDispatchDocumentProcess issueDispatchDocumentProcess = new TSSOFIssueDispatchDocumentProcess(
				touchScreenSalesOrderForm, true) {
			// Sets the description and the request reference before delegating to the superclass
			// hook. They are in place on the dispatch document and its order when that hook
			// proceeds.
			protected void performBeforeCommit() {
				addRoomAndGuestToDescription(closeDispatchDocument, getDispatchDocument());
				super.performBeforeCommit();
			};

			// Sends the close request only after the superclass has done its earlier steps, using
			// the dispatch document it created.
			protected void performAtEnd() {
				closeOrCancelDispatchDocument(session, closeDispatchDocument, getDispatchDocument());
				super.performAtEnd();
			};

		};
		issueDispatchDocumentProcess.execute();
	}

	public void addRoomAndGuestToDescription(CloseDispatchDocument closeDispatchDocument,
			DispatchDocument dispatchDocument) {
		ProtelReservation reservation = closeDispatchDocument.getReservation();
		// The description combines room, "first last" guest name, reservation number and the
		// existing description. The request reference set on the order here is what invoice
		// mirroring and dispatch cancellation later read.
		DispatchDocumentDescription description = new DispatchDocumentDescription(reservation.getRoom(),
				reservation.getFirstName() + " " + reservation.getLastName(), reservation.getResNo(), null,
				dispatchDocument.getDescription());
		((SalesOrder) dispatchDocument.getOrder()).setProtelRequestReference(closeDispatchDocument.getReference());
		dispatchDocument.setDescription(description.getFormattedDescription());
	}

	public void closeOrCancelDispatchDocument(Session session, CloseDispatchDocument closeDispatchDocument,
			DispatchDocument dispatchDocument) {
		try {
			// The reference is saved before the request is sent. Any failure in these three steps
			// cancels the dispatch document, logs the error, and rethrows it as a
			// BusinessException whose message ends with the cause's localized text.
			closeDispatchDocument.setDispatchDocument(dispatchDocument);
			closeDispatchDocument.saveReference(session);
			closeDispatchDocument.send();
		} catch (Exception e) {
			cancelDispatchDocument(dispatchDocument);
			LOG.error(e.getMessage(), e);
			throw new BusinessException(
					I18n.i18n("ProtelPlugin.UnsuccessfulSalesAction",
							"Program was unable to transfer data to Protel. Dispatch document has been canceled. ")
							+ "\n" + e.getLocalizedMessage());
		}
	}

	@Override
	public void handleDispatchDocumentCancellation(DispatchDocument document, JPanel owner) {
		Session session = document.getSession();
		SalesOrder order = (SalesOrder) session.load(SalesOrder.class, document.getOrder().getId());
		ProtelRequestReference protelRequestReference = order.getProtelRequestReference();
		// Without a request reference nothing is sent, and the cancellation proceeds as a purely
		// local action.
		if (protelRequestReference != null)
			try {
				ValidateReservation reservationValidator = new ValidateReservation(protelRequestReference.getResNo());
				// Refuses to cancel once the reservation is no longer valid. The catch below wraps
				// this BusinessException too, so its text appears after the generic failure
				// message.
				if (!reservationValidator.isValid())
					throw new BusinessException(I18n.i18n("ProtelPlugin.GuestIsNotPresentAnyMore",
							"Guest has already left. Dispatch document could not be voided. Data has not been transferred to Protel."));
				CloseDispatchDocument closeDispatchDocument = new CloseDispatchDocument(
						reservationValidator.getReservation());
				closeDispatchDocument.setCancellation(true);
				closeDispatchDocument.setDispatchDocument(document);
				// The cancellation uses the freshly validated reservation, not the one originally
				// selected, and is sent before anything is saved.
				closeDispatchDocument.send();
				saveCancellationTransactionNumber(session, protelRequestReference, closeDispatchDocument);
				// Payments are removed only after the cancellation has been sent and its
				// transaction number saved. Any earlier failure leaves them in place.
				order.removePayments(session);
			} catch (Exception e) {
				// Catches every exception, including the validation failure above, and rethrows it
				// as a BusinessException.
				LOG.error(e.getMessage(), e);
				throw new BusinessException(I18n.i18n("ProtelPlugin.UnsuccessfulCancellationAction",
						"Program was unable to transfer data to Protel. Dispatch document has not been cancelled.")
						+ "\n" + e.getLocalizedMessage());
			}
	}

	@Override
	public boolean isDispatchDocumentCancellationAvailable() {
		// Always true, so cancellation is offered for every dispatch document.
		return true;
	}

	@Override
	public void handleDispatchDocumentRestoration(DispatchDocument document, JPanel owner) {
		// nothing to do
	}

	/**
	 * Returns the shared static instance rather than a new formatter.
	 */
	public static DateFormat getDateFormat() {
		return DATE_FORMAT;
	}

	public static void main(String[] args) {
		final String room = "104";
		ProtelRequestManager.findReservationByRoom(room);
	}

}
