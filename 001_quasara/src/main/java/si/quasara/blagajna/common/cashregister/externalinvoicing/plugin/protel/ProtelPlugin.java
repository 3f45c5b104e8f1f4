/*
 * Charges sales orders to a hotel guest's room through the PMS and mirrors invoices to it. A
 * touchscreen button opens a reservation picker, and picking a reservation adds a payment to the
 * order. It then runs a dispatch-document process that attaches room, guest and request reference
 * before commit and sends a CloseDispatchDocument request at the end; a failed send cancels the
 * dispatch document. Invoice mirroring sends a CloseInvoice request in its own transaction,
 * marking the invoice exported only on success. Cancelling a dispatch document first checks that
 * the stored reservation is still valid, then sends a cancellation request and records its
 * transaction number on the order's stored reference.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.protel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JPanel;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.Mediator;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.externalinvoicing.AbstractExternalInvoicingPlugin;
import si.quasara.blagajna.common.cashregister.externalinvoicing.AbstractRoomTransferPlugin;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.Guest;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.protel.gui.SelectReservationForm;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.protel.service.ProtelBackgroundMirroringService;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.protel.service.ProtelMirroringStatus;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.protel.service.ProtelMirroringStatusChecker;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.data.ProtelRequestReference;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.document.data.Document;
import si.quasara.blagajna.order.data.DispatchDocument;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.gui.touchscreen.orderform.IssueDispatchDocumentProcess;
import si.quasara.blagajna.order.gui.touchscreen.orderform.TSSOFIssueDispatchDocumentProcess;
import si.quasara.blagajna.order.gui.touchscreen.orderform.TouchScreenSalesOrderForm;
import si.quasara.blagajna.order.gui.touchscreen.orderlinestable.OrderLinesTableHeaderPanel;
import si.quasara.common.BusinessException;
import si.quasara.common.UserException;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.i18n.WidgetI18n;
import si.quasara.common.util.DateUtils;

public class ProtelPlugin extends AbstractRoomTransferPlugin {

	private static final Logger LOG = Logger.getLogger(AbstractExternalInvoicingPlugin.class);
	/**
	 * Returned by getPaymentMethodCode, so payments added by this plugin carry this method code.
	 */
	private static final String PROTEL_EXTERNAL_PAYMENT_METHOD_CODE = "protelrt";
	/**
	 * Minute precision, exposed through getDateFormat; OUTPUT_DATE_FORMAT below has second
	 * precision and formats every Date passed to ProtelRequest.createElement as 14 digits.
	 */
	final static DateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMddHHmm");
	final static DateFormat OUTPUT_DATE_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss");

	public ProtelPlugin() {
	}

	@Override
	public String getPaymentMethodCode() {
		return PROTEL_EXTERNAL_PAYMENT_METHOD_CODE;
	}

	@Override
	protected WidgetI18n getSalesOrderButtonI18n() {
		return I18n.widgetI18n("ProtelPlugin.ChargeToRoomButton", "Charge to room", "Charges the order to the customer's room.");
	}

	@Override
	public String getOrdermanActionText() {
		return I18n.i18n("ProtelPlugin.ChargeToRoom.OrdermanActionText", "Charge to room");
	}
	
	/**
	 * The dialog is modal, so setVisible blocks until the listener disposes it. Any action command
	 * closes the dialog, but only "ProtelReservationSelected" charges the order to the chosen
	 * reservation.
	 */
	@Override
	public void handleSalesOrderButtonAction(final TouchScreenSalesOrderForm touchScreenSalesOrderForm) {
		final SelectReservationForm selectForm = new SelectReservationForm();
		final MgDialog dialog = new MgDialog(touchScreenSalesOrderForm, I18n.i18n("SelectReservationDialog.Title", "Select reservation"), true, selectForm);
		dialog.setDefaultCloseOperation(MgDialog.DISPOSE_ON_CLOSE);
		selectForm.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if ("ProtelReservationSelected".equals(e.getActionCommand())) {
					handleReservationSelected(touchScreenSalesOrderForm, selectForm.getSelectedData());
				}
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
	}

	@Override
	public MgButton getAddOrderCommentButton() {
		MgButton button =  new MgButton(
				I18n.i18n("ProtelPlugin.AddOrderCommentButton", "Room\ncomment"),
				"roomComment"
		);
		button.setToolTipText(I18n.i18n("ProtelPlugin.AddOrderCommentButton.ToolTipText", "Opens a window, where you can select taken rooms and place comment on order."));
		return button;
	}

	/**
	 * Same modal picker as the charge button, but the selection only sets the panel comment,
	 * formatted as room, comma, last name, then first name; nothing is sent to the PMS.
	 */
	@Override
	public void handleAddCommentToOrder(final OrderLinesTableHeaderPanel parent) {
		final SelectReservationForm selectForm = new SelectReservationForm();
		final MgDialog dialog = new MgDialog(parent, I18n.i18n("SelectReservationDialog.Title", "Select reservation"), true, selectForm);
		dialog.setDefaultCloseOperation(MgDialog.DISPOSE_ON_CLOSE);
		selectForm.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if ("ProtelReservationSelected".equals(e.getActionCommand())) {
					ProtelReservation reservation = selectForm.getSelectedData();
					parent.setComment(reservation.getRoom() + ", " + reservation.getLastName() + " " + reservation.getFirstName());
				}
				dialog.dispose();
			}

		});
		dialog.setVisible(true);
	}

	@Override
	public List<Guest> listGuests(String roomNumber) {
		// Copies the found reservations into a new list typed as Guest.
		return new ArrayList<>(ProtelRequestManager.findReservationByRoom(roomNumber));
	}

	/**
	 * A void with an existing reference sends a cancellation and writes its transaction number
	 * onto that reference. Any other case, including a void whose order has no reference, sends a
	 * normal close and saves the request's own new reference. Only a UserException flags
	 * PENDING_DATA on the status checker before being rethrown; other runtime exceptions pass
	 * through without a status update.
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
	
	@Override
	public void handleDocumentMirroring(Document document, Session session, boolean voidDocument) {
		handleDocumentMirroring(document, session, voidDocument, false); 
	}
	
	@Override
	public void handleBackgroundMirroringServiceDocumentMirroring(Document document, Session session, boolean voidDocument) {
		handleDocumentMirroring(document, session, voidDocument, true);
	}
	
	private void handleDocumentMirroring(Document document, Session session, boolean voidDocument, boolean backgroundMirroringService) {
		// The background service bypasses the document-mirroring setting. Only Invoice documents
		// are mirrored; null and any other document type are ignored.
		if ((isDocumentMirroringEnabled() || backgroundMirroringService)
				&& document != null && document instanceof Invoice) {
			handleInvoiceMirroring((Invoice) document, session, voidDocument);
		}
	}
	
	/**
	 * Each flag needs PMS invoicing enabled in Mediator plus its own organization unit setting.
	 */
	public static boolean isBackgroundMirroringServiceEnabled() {
		return Mediator.getInstance().isProtelInvoicingEnabled()
				&& OrganizationUnitSettings.getInstance().isPmsServiceMirrorService();
	}
	
	public static boolean isDocumentMirroringEnabled() {
		return Mediator.getInstance().isProtelInvoicingEnabled()
				&& OrganizationUnitSettings.getInstance().isPmsServiceMirrorDocuments();
	}
	
	private void handleInvoiceMirroring(Invoice invoice, Session session, boolean voidDocument) {
		// Applies to both callers, the background service included. Example: with a 60 second
		// delay, an invoice stamped 30 seconds ago is after now minus 60 seconds and is skipped;
		// one stamped 90 seconds ago is mirrored.
		if (invoice.getDocumentTimestamp()
				.after(DateUtils.addSeconds(new Date(),
						-ProtelBackgroundMirroringService.getInstance().getDelaySeconds()))) {
			//Check if enough time has been elapsed. If not, exit method, because invoice will be mirrored by background service. 
			return;
		} 
		// Loads the order in the given session, so the reference read next is the one stored with
		// the order.
		SalesOrder order = (SalesOrder) session.load(SalesOrder.class, invoice.getOrder().getId());
		ProtelRequestReference protelRequestReference = order.getProtelRequestReference();
		// A null result is treated as no transaction opened here, so rollback and commit below
		// only touch a transaction this method started.
		Transaction myTx = beginTransactionIfNecessary(session);
		try {
			CloseInvoice closeInvoice = new CloseInvoice(invoice, order);
			handleMirroringCloseFunction(session, voidDocument, protelRequestReference, closeInvoice);
		} catch (RuntimeException e) {
			// Rolls back only while still active, then rethrows so the caller sees the original
			// failure.
			if (myTx != null && myTx.isActive()) {
				myTx.rollback();
			}
			throw e;
		}
		// This is reached only after a successful send. A failed send throws above, so the invoice
		// stays unexported and the transaction opened here is rolled back.
		invoice.setExportedToExternalSystem(true);
		if (myTx != null) {
			myTx.commit();
		}
	}

	/**
	 * The cancellation request's own transaction number is stored on the original reference, so
	 * that reference then holds both the charge and its cancellation.
	 */
	private void saveCancellationTransactionNumber(Session session, ProtelRequestReference protelRequestReference, Close close) {
		protelRequestReference.setCancellationTransactionNumber(close.getReference().getTransactionNumber());
		protelRequestReference.save(session);
	}

	private void handleReservationSelected(final TouchScreenSalesOrderForm touchScreenSalesOrderForm, ProtelReservation selectedReservation) {
		Order order = touchScreenSalesOrderForm.getOrder();
		Session session = touchScreenSalesOrderForm.getSession();
		Money total = touchScreenSalesOrderForm.getTotal();
		// The payment text is "ResNo:" plus the reservation number, and the amount is the form's
		// total.
		addPaymentToOrder("ResNo:" + selectedReservation.getResNo(), order, session, total);
		// Created once, before the process, so both hooks use the same request: its reference is
		// attached to the order before commit, and it is sent at the end.
		final CloseDispatchDocument closeDispatchDocument = new CloseDispatchDocument(selectedReservation);
		
		TSSOFIssueDispatchDocumentProcess issueDispatchDocumentProcess = new TSSOFIssueDispatchDocumentProcess(touchScreenSalesOrderForm, true) {
			@Override
			protected void performBeforeCommit() {
				// The room, guest and reference are set before the superclass's own before-commit
				// step runs.
				addRoomAndGuestToDescription(closeDispatchDocument, getDispatchDocument());
				super.performBeforeCommit();
			}

			@Override
			protected void performAtEnd() {
				closeOrCancelDispatchDocument(session, closeDispatchDocument, getDispatchDocument());
				super.performAtEnd();
			}

		};
		issueDispatchDocumentProcess.execute();
	}
	
	/**
	 * Besides writing room and guest into the description, this stores the request reference on
	 * the order; handleDispatchDocumentCancellation later reads it from there.
	 */
	public void addRoomAndGuestToDescription(CloseDispatchDocument closeDispatchDocument, DispatchDocument dispatchDocument) {
		Guest guest = closeDispatchDocument.getGuest();
		addRoomAndGuestToDescription(guest, dispatchDocument);
		((SalesOrder) dispatchDocument.getOrder()).setProtelRequestReference(closeDispatchDocument.getReference());
	}
	
	public void closeOrCancelDispatchDocument(Session session, CloseDispatchDocument closeDispatchDocument, DispatchDocument dispatchDocument) {
		// The dispatch document is attached before the reference is saved and the request is sent.
		// Any exception, checked or unchecked, cancels the dispatch document, is logged and is
		// rethrown as a BusinessException with the cause's message appended.
		try {
			closeDispatchDocument.setDispatchDocument(dispatchDocument);
			closeDispatchDocument.saveReference(session);
			closeDispatchDocument.send();
		} catch (Exception e) {
			cancelDispatchDocument(dispatchDocument);
			LOG.error(e.getMessage(), e);
			throw new BusinessException(I18n.i18n("ProtelPlugin.UnsuccessfulSalesAction", "Program was unable to transfer data to Protel. " +
					"Dispatch document has been canceled. ")
					+ "\n"
					+ e.getLocalizedMessage());
		}
	}

	@Override
	public void handleDispatchDocumentCancellation(DispatchDocument document, JPanel owner) {
		Session session = document.getSession();
		SalesOrder order = (SalesOrder) session.load(SalesOrder.class, document.getOrder().getId());
		ProtelRequestReference protelRequestReference = order.getProtelRequestReference();
		// Without a stored reference the method returns without contacting the PMS.
		if (protelRequestReference != null) {
			try {
				ValidateReservation reservationValidator = new ValidateReservation(protelRequestReference.getResNo());
				if (!reservationValidator.isValid()) {
					// Thrown inside the try, so the catch below rewraps it in the generic
					// cancellation error, with this message appended.
					throw new BusinessException(I18n.i18n("ProtelPlugin.GuestIsNotPresentAnyMore", "Guest has already left. " +
							"Dispatch document could not be voided. Data has not been transferred to Protel."));
				}
				// The cancellation is built from the reservation returned by the validator.
				// Payments are removed only after the send and the reference update succeed.
				CloseDispatchDocument closeDispatchDocument = new CloseDispatchDocument(reservationValidator.getReservation());
				closeDispatchDocument.setCancellation(true);
				closeDispatchDocument.setDispatchDocument(document);
				closeDispatchDocument.send();
				saveCancellationTransactionNumber(session, protelRequestReference, closeDispatchDocument);
				order.removePayments(session);
			} catch (Exception e) {
				LOG.error(e.getMessage(), e);
				throw new BusinessException(I18n.i18n("ProtelPlugin.UnsuccessfulCancellationAction", "Program was unable to transfer data to Protel. " +
						"Dispatch document has not been cancelled.") + "\n"
						+ e.getLocalizedMessage());
			}
		}
	}

	@Override
	public boolean isDispatchDocumentCancellationAvailable() {
		return true;
	}

	@Override
	public void handleDispatchDocumentRestoration(DispatchDocument document, JPanel owner) {
	}

	@Override
	public boolean shouldValidateProductTypeCode() {
		return true;
	}
	
	@Override
	public boolean shouldValidateProductTypeGroup() {
		return true;
	}
	
	@Override
	public boolean shouldValidateTaxRate() {
		return true;
	}

	@Override
	public void validateProductTypeCode(String productTypeCode, String productName) {
		ProtelValidator.getAndValidateProductTypeCode(productTypeCode, productName);
	}

	public static DateFormat getDateFormat() {
		return DATE_FORMAT;
	}
	public static void main(String[] args) {
		ProtelRequestManager.findReservationByRoom("104");
	}

	@Override
	public void handleHeadlessGuestSelected(final Session session, final SalesOrder order, final Guest guest) {
		addPaymentToOrder("Room no.:" + guest.getRoomNumber(), order, session, order.getGrossTotal());
		final CloseDispatchDocument closeDispatchDocument = new CloseDispatchDocument(guest);
		new IssueDispatchDocumentProcess(session, order, true) {
			@Override
			protected void updateOrder() {
			}

			@Override
			protected void performAtStart() {
			}

			@Override
			protected void performAtEnd() {
				closeOrCancelDispatchDocument(session, closeDispatchDocument, getDispatchDocument());
			}

			@Override
			protected void performBeforeCommit() {
				addRoomAndGuestToDescription(guest, getDispatchDocument());
			}
		}.execute();
	}
}
