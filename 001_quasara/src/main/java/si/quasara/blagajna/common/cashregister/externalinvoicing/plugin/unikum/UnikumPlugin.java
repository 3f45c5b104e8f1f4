/*
 * Charges a sales order to a guest's room, from the touchscreen form or headlessly, and fills
 * order comments from the same reservation dialog. The user picks a reservation in a modal
 * SelectReservationForm. The order then gets a payment labelled with the room number, and a
 * dispatch document process runs. Before commit the document description is rewritten with room,
 * guest name and registration code. After the process the document is sent through UnikumApi with
 * a TokenProvider token; any failure cancels the document and throws a BusinessException, and
 * cancelling a room-transfer document removes the order's payments.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.unikum;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.externalinvoicing.AbstractExternalInvoicingPlugin;
import si.quasara.blagajna.common.cashregister.externalinvoicing.AbstractRoomTransferPlugin;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.DispatchDocumentDescription;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.unikum.gui.SelectReservationForm;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.unikum.service.AddAdditionalServiceResponse;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.unikum.service.Guest;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.unikum.service.TokenProvider;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.unikum.service.UnikumApi;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.document.data.Document;
import si.quasara.blagajna.order.data.DispatchDocument;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.gui.touchscreen.orderform.IssueDispatchDocumentProcess;
import si.quasara.blagajna.order.gui.touchscreen.orderform.TSSOFIssueDispatchDocumentProcess;
import si.quasara.blagajna.order.gui.touchscreen.orderform.TouchScreenSalesOrderForm;
import si.quasara.blagajna.order.gui.touchscreen.orderlinestable.OrderLinesTableHeaderPanel;
import si.quasara.common.BusinessException;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.i18n.WidgetI18n;

public class UnikumPlugin extends AbstractRoomTransferPlugin {
	
	private static final Logger LOG = Logger.getLogger(AbstractExternalInvoicingPlugin.class);
	/**
	 * Code returned by getPaymentMethodCode to identify payments made through this plugin.
	 */
	private static final String UNIKUM_EXTERNAL_PAYMENT_METHOD_CODE = "unikumrs";
	
	@Override
	public String getPaymentMethodCode() {
		return UNIKUM_EXTERNAL_PAYMENT_METHOD_CODE;
	}
	
	@Override
	protected WidgetI18n getSalesOrderButtonI18n() {
		return I18n.widgetI18n("ProtelPlugin.ChargeToRoomButton", "Charge to room", "Charges the order to the customer's room.");
	}
	
	@Override
	public String getOrdermanActionText() {
		return I18n.i18n("ProtelPlugin.ChargeToRoom.OrdermanActionText", "Charge to room");
	}

	@Override
	public void handleSalesOrderButtonAction(TouchScreenSalesOrderForm touchScreenSalesOrderForm) {
		final SelectReservationForm selectForm = new SelectReservationForm();
		final MgDialog dialog = new MgDialog(touchScreenSalesOrderForm, I18n.i18n("SelectReservationDialog.Title", "Select reservation"), true, selectForm);
		dialog.setDefaultCloseOperation(MgDialog.DISPOSE_ON_CLOSE);
		
		selectForm.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// Every action from the form closes the dialog, cancel included; only the command
				// that OK and a row double-click both fire goes on to charge the room.
				dialog.dispose();
				if ("UnikumReservationSelected".equals(e.getActionCommand())) {
					handleGuestSelected(touchScreenSalesOrderForm, selectForm.getSelectedData());
				}
			}
		});
		// The dialog is modal, so this call blocks until the listener disposes it.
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
	
	private Transaction beginTransactionIfNecessery(Session s) {
		// Returns null when the session already has an active transaction, otherwise a newly begun
		// one, so a non-null result marks a transaction started here.
		if (s.getTransaction().isActive()) {
			return null;
		} else {
			return s.beginTransaction();
		}
	}
	
	@Override
	public void handleInternalDocumentsMirroring(SalesOrder order, Session session, boolean delete) {}
	
	@Override
	public MgButton getAddOrderCommentButton() {
		MgButton button = new MgButton(I18n.i18n("ProtelPlugin.AddOrderCommentButton", "Room\ncomment"), "roomComment");
		button.setToolTipText(I18n.i18n("ProtelPlugin.AddOrderCommentButton.ToolTipText", "Opens a window, where you can select taken rooms and place comment on order."));
		return button;
	}
	
	@Override
	public void handleAddCommentToOrder(final OrderLinesTableHeaderPanel parent) {
		final SelectReservationForm selectForm = new SelectReservationForm();
		final MgDialog dialog = new MgDialog(parent, I18n.i18n("SelectReservationDialog.Title", "Select reservation"), true, selectForm);
		dialog.setDefaultCloseOperation(MgDialog.DISPOSE_ON_CLOSE);

		selectForm.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dialog.dispose();
				if ("UnikumReservationSelected".equals(e.getActionCommand())) {
					Guest guest = selectForm.getSelectedData();
					// Room "204" and a guest name give a comment of "204 - " followed by that
					// name.
					parent.setComment(guest.getRoomNumber() + " - " + guest.getGuestName());
				}
			}
		});
		dialog.setVisible(true);
	}
	
	@Override
	public void handleDocumentMirroring(Document document, Session session, boolean revert) {}
	
	private void handleGuestSelected(final TouchScreenSalesOrderForm touchScreenSalesOrderForm, final Guest guest) {
		Order order = touchScreenSalesOrderForm.getOrder();
		Session session = touchScreenSalesOrderForm.getSession();
		// The payment amount is the form's current total, so the whole order is charged to the
		// room.
		Money paymentTotal = touchScreenSalesOrderForm.getTotal();
		
		// The payment is recorded before the dispatch document process runs and is labelled with
		// the room, e.g. "Room no.:204".
		addPaymentToOrder("Room no.:" + guest.getRoomNumber(), order, session, paymentTotal);
		
		TSSOFIssueDispatchDocumentProcess issueDispatchDocumentProcess = new TSSOFIssueDispatchDocumentProcess(touchScreenSalesOrderForm, true) {
			
			@Override
			protected void performBeforeCommit() {
				// The description is set before commit so it is stored with the document; the
				// super call keeps the base steps.
				addRoomAndGuestToDescription(guest, getDispatchDocument());
				super.performBeforeCommit();
			}
			
			@Override
			protected void performAtEnd() {
				// The transfer runs only after the document exists, which is why a failed transfer
				// has to cancel it rather than prevent it.
				transferOrCancelDispatchDocument(guest, getDispatchDocument());
				super.performAtEnd();
			}
		};
		issueDispatchDocumentProcess.execute();
	}
	
	public void handleHeadlessGuestSelected(Session session, SalesOrder order, final Guest guest) {
		// The headless path uses the order's gross total because there is no form total to read.
		addPaymentToOrder("Room no.:" + guest.getRoomNumber(), order, session, order.getGrossTotal());
		
		new IssueDispatchDocumentProcess(session, order, true) {
			
			@Override
			protected void updateOrder() {}
			
			@Override
			protected void performAtStart() {}
			
			@Override
			protected void performAtEnd() {
				transferOrCancelDispatchDocument(guest, getDispatchDocument());
			}
			
			@Override
			protected void performBeforeCommit() {
				addRoomAndGuestToDescription(guest, getDispatchDocument());
			}
		}.execute();
	}
	
	private void addRoomAndGuestToDescription(Guest guest, DispatchDocument dispatchDocument) {
		// The current description is passed in last, so the formatted result is built from it
		// together with room, name and registration code.
		DispatchDocumentDescription description = new DispatchDocumentDescription(guest.getRoomNumber(), guest.getGuestName(), guest.getRegistrationCode(), null, dispatchDocument.getDescription());
		dispatchDocument.setDescription(description.getFormattedDescription());
	}
	
	private void transferOrCancelDispatchDocument(Guest guest, DispatchDocument dispatchDocument) {
		try {
			// A new UnikumApi is created for each transfer, while the token comes from the shared
			// TokenProvider instance.
			AddAdditionalServiceResponse response = new UnikumApi().transferToRoom(dispatchDocument, TokenProvider.getInstance().getToken(), guest.getRegistrationCode());
			
			// An unsuccessful response is turned into an exception so it takes the same catch path
			// and the document is cancelled.
			if (!response.isSuccess()) {
				throw new BusinessException("Napaka pri prenosu na sobo: " + response.getResultText());
			}
			
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			//in case of exceptions we cancel the just created dispatch document 
			cancelDispatchDocument(dispatchDocument);
			// The rethrown message joins the localized notice with the original exception's
			// message on a new line.
			throw new BusinessException(I18n.i18n("UnikumPlugin.UnsuccessfulSalesAction", "Program was unable to transfer data to Fidelity. Dispatch document has been canceled.") + "\n" + e.getLocalizedMessage());
		}
	}
	
	@Override
	public void handleDispatchDocumentCancellation(DispatchDocument document,
			JPanel owner) {
		Session session = document.getSession();
		// The order is loaded by id in the document's own session, so removing payments works on
		// that session's instance.
		SalesOrder order = (SalesOrder) session.load(SalesOrder.class, document.getOrder().getId());
		// Only documents recognised as room transfers lose their payments; other dispatch
		// documents leave the order as it is.
		if (isRoomTransferDispatchDocument(document)) {
			order.removePayments(session);
		}
	}
	
	@Override
	public void handleDispatchDocumentRestoration(DispatchDocument document,
			JPanel owner) {}
}
