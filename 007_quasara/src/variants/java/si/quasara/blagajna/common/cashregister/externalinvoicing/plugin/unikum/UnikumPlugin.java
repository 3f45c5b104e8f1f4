/*
 * Charges an order to a hotel room through the Unikum service. The user picks a guest in a modal
 * form, a payment naming the room is added to the order, and a dispatch document is issued with
 * the room and guest data put into its description. After issuing, the document is sent to the
 * guest's stay through UnikumApi. Any failure cancels the document and raises a BusinessException.
 * The same flow runs without a GUI through handleHeadlessGuestSelected. Cancelling a room-transfer
 * dispatch document removes the order's payments.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.unikum;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.externalinvoicing.AbstractRoomTransferPlugin;
import si.quasara.blagajna.common.cashregister.externalinvoicing.ExternalInvoicingPlugin;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.gastrodat.DispatchDocumentDescription;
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
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.common.BusinessException;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.i18n.WidgetI18n;

public class UnikumPlugin extends AbstractRoomTransferPlugin {
	private static final Logger LOG = Logger.getLogger(ExternalInvoicingPlugin.class);
	/**
	 * The payment-method code that marks room-transfer payments for this plugin.
	 * isPluginPaymentMethod compares against it.
	 */
	private static final String UNIKUM_EXTERNAL_PAYMENT_METHOD_CODE = "unikumrs";

	@Override
	public String getPaymentMethodCode() {
		return UNIKUM_EXTERNAL_PAYMENT_METHOD_CODE;
	}

	public static boolean isPluginPaymentMethod(PaymentMethod paymentMethod) {
		String code = paymentMethod.getCode();
		// A null code yields false instead of throwing, and the match is exact and case-sensitive.
		return code != null && code.equals(UNIKUM_EXTERNAL_PAYMENT_METHOD_CODE);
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
	public String getOrdermanStateClassName() {
		throw new RuntimeException("Not implemented.");
	}

	@Override
	public String getOrdermanSolActionClassName() {
		throw new RuntimeException("Not implemented.");
	}

	@Override
	public void handleInternalDocumentsMirroring(SalesOrder order, Session session, boolean voidDocument) {
		// Not implemented.
	}

	@Override
	public void handleDocumentMirroring(Document document, Session session, boolean voidDocument) {
		// Not implemented.
	}

	@Override
	public MgButton getAddOrderCommentButton() {
		// The label's newline splits the button text over two lines, and "roomComment" is its
		// action command.
		MgButton button = new MgButton(I18n.i18n("ProtelPlugin.AddOrderCommentButton", "Room\ncomment"), "roomComment");
		button.setToolTipText(I18n.i18n("ProtelPlugin.AddOrderCommentButton.ToolTipText", "Opens a window, where you can select taken rooms and place comment on order."));
		return button;
	}

	@Override
	public void handleAddCommentToOrder(final OrderLinesTableHeaderPanel parent) {
		// A new form and dialog are built for each call, so no selection carries over between
		// uses.
		final SelectReservationForm selectForm = new SelectReservationForm();
		final MgDialog dialog = new MgDialog(parent, I18n.i18n("SelectReservationDialog.Title", "Select reservation"), true, selectForm);
		dialog.setDefaultCloseOperation(MgDialog.DISPOSE_ON_CLOSE);
		selectForm.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dialog.dispose(); // close before potential modal dialogs are shown
				// Only the selection command sets the comment, and any other command just closes
				// the dialog. For example, room 101 and guest name G give the comment "101 - G".
				if ("UnikumReservationSelected".equals(e.getActionCommand())) {
					Guest guest = selectForm.getSelectedData();
					parent.setComment(guest.getRoomNumber() + " - " + guest.getGuestName());
				}
			}
		});
		// The dialog is modal, so this call blocks until the listener disposes it or the user
		// closes it.
		dialog.setVisible(true);
	}

	@Override
	public void handleSalesOrderButtonAction(final TouchScreenSalesOrderForm touchScreenSalesOrderForm) {
		final SelectReservationForm selectForm = new SelectReservationForm();
		final MgDialog dialog = new MgDialog(touchScreenSalesOrderForm, I18n.i18n("SelectReservationDialog.Title", "Select reservation"), true, selectForm);
		dialog.setDefaultCloseOperation(MgDialog.DISPOSE_ON_CLOSE);
		selectForm.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dialog.dispose(); // close before potential modal dialogs are shown
				if ("UnikumReservationSelected".equals(e.getActionCommand())) {
					handleGuestSelected(touchScreenSalesOrderForm, selectForm.getSelectedData());
				}
			}
		});
		dialog.setVisible(true);
	}

	private Transaction beginTransactionIfNecessery(Session session) {
		// When a transaction is already active this returns null, so a caller can tell it does not
		// own a transaction and must not commit it.
		if (session.getTransaction().isActive()) {
			return null;
		}
		return session.beginTransaction();
	}

	private void handleGuestSelected(TouchScreenSalesOrderForm salesOrderForm, Guest guest) {
		Order order = salesOrderForm.getOrder();
		Session session = salesOrderForm.getSession();
		// The form's total is used as the payment, so the whole order is charged to the room.
		Money paymentTotal = salesOrderForm.getTotal();
		// The payment text is built from the room number, so room 101 gives "Room no.:101".
		addPaymentToOrder("Room no.:" + guest.getRoomNumber(), order, session, paymentTotal);

		IssueDispatchDocumentProcess issueDispatchDocumentProcess = new TSSOFIssueDispatchDocumentProcess(salesOrderForm, true) {
			@Override
			protected void performBeforeCommit() {
				// The description is set before super's commit step, so it is saved together with
				// the issued document.
				addRoomAndGuestToDescription(guest, getDispatchDocument());
				super.performBeforeCommit();
			}
			
			@Override
			protected void performAtEnd() {
				// The transfer runs only after the document has been issued. If it fails, the
				// document is cancelled and an exception escapes before super.performAtEnd runs.
				transferOrCancelDispatchDocument(guest, getDispatchDocument());
				super.performAtEnd();
			}
		};
		issueDispatchDocumentProcess.execute();
	}

	public void handleHeadlessGuestSelected(Session session, SalesOrder order, Guest guest) {
		// With no form, the order's gross total is the amount charged to the room.
		Money paymentTotal = order.getGrossTotal();
		addPaymentToOrder("Room no.:" + guest.getRoomNumber(), order, session, paymentTotal);
		// updateOrder and performAtStart are overridden as empty, and the hooks here do not call
		// super, so only the description and transfer steps run on top of the base process.
		new IssueDispatchDocumentProcess(session, order, true) {
			@Override
			protected void updateOrder() {
			}

			@Override
			protected void performAtStart() {
			}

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
		// The existing description is passed in, so its text is kept inside the new formatted
		// description along with the room, guest name and registration code. The fourth value is
		// null.
		DispatchDocumentDescription description = new DispatchDocumentDescription(guest.getRoomNumber(), guest.getGuestName(),
				guest.getRegistrationCode(), null, dispatchDocument.getDescription());
		dispatchDocument.setDescription(description.getFormattedDescription());
	}

	private void transferOrCancelDispatchDocument(Guest guest, DispatchDocument dispatchDocument) {
		try {
			// A token is fetched from the shared provider on every transfer, and the guest's
			// registration code identifies the stay to charge.
			AddAdditionalServiceResponse response = new UnikumApi().transferToRoom(dispatchDocument, TokenProvider.getInstance().getToken(), guest.getRegistrationCode());
			if (!response.isSuccess()) {
				// An unsuccessful response is turned into an exception, so the catch block handles
				// it the same way as a failed call.
				throw new BusinessException("Napaka pri prenosu na sobo: " + response.getResultText());
			}
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			// The document is cancelled before the error is raised, so no issued dispatch document
			// stays in place without a room transfer.
			cancelDispatchDocument(dispatchDocument);
			// The localized message is followed by the cause's message on a new line.
			throw new BusinessException(I18n.i18n("UnikumPlugin.UnsuccessfulSalesAction",
					"Program was unable to transfer data to Fidelity. Dispatch document has been canceled.")
					+ "\n" + e.getLocalizedMessage());
		}
	}

	@Override
	public void handleDispatchDocumentCancellation(DispatchDocument document, JPanel owner) {
		Session session = document.getSession();
		// The order is loaded by id in the document's own session, so removing payments happens in
		// that same session.
		SalesOrder order = (SalesOrder) session.load(SalesOrder.class, document.getOrder().getId());
		// Only dispatch documents recognised as room transfers have their order payments removed.
		// Other documents leave the order unchanged.
		if (isRoomTransferDispatchDocument(document)) {
			order.removePayments(session);
		}
	}

	@Override
	public void handleDispatchDocumentRestoration(DispatchDocument document, JPanel owner) {
	}
}
