/*
 * Charges a touch-screen sales order to a guest reservation in an external system reached through
 * ClockPmsSystem, and voids such charges when the dispatch document is cancelled. The sales-order
 * button either takes a reservation id already stored on an order line or opens a reservation
 * picker whose listener continues down the same path. Both routes end in handleUnitSelected, which
 * adds a payment and issues a dispatch document that is transferred before commit. The form field
 * is shared state: the button action sets it and handleUnitSelected reads it. listGuests fills the
 * picker with bookings.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.externalinvoicing.AbstractRoomTransferPlugin;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.gui.SelectReservationForm;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.document.data.Document;
import si.quasara.blagajna.externalservices.clock.ClockPmsSystem;
import si.quasara.blagajna.order.data.DispatchDocument;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.gui.touchscreen.orderform.TSSOFIssueDispatchDocumentProcess;
import si.quasara.blagajna.order.gui.touchscreen.orderform.TouchScreenSalesOrderForm;
import si.quasara.blagajna.order.gui.touchscreen.orderlinestable.OrderLinesTableHeaderPanel;
import si.quasara.clock.service.dto.Booking;
import si.quasara.common.BusinessException;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.i18n.WidgetI18n;
import si.quasara.common.util.StringUtils;

public class ClockPlugin extends AbstractRoomTransferPlugin {

	private static final Logger LOG = Logger.getLogger(ClockPlugin.class);

	private static final String CLOCK_ROOM_TRANSFER_METHOD_CODE = "clockrt";

	private final SelectReservationForm selectForm;
	private MgDialog selectFormDialog;
	/**
	 * Set by handleSalesOrderButtonAction and cleared once the picker dialog is disposed;
	 * handleUnitSelected reads the order, session and total from it.
	 */
	private TouchScreenSalesOrderForm touchScreenSalesOrderForm;

	public ClockPlugin() {
		this.selectForm = new SelectReservationForm(this);
		selectForm.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Any other command just closes the picker. When the chosen reservation refuses
				// charges, the exception is thrown before dispose, so the dialog stays open. The
				// reservation number, filled from the booking id in listGuests, is parsed as a
				// long.
				if ("ReservationSelected".equals(e.getActionCommand())) {
					if (!selectForm.getSelectedReservation().acceptCharges()) {
						throw new BusinessException(I18n.i18n("ExternalInvoicingPlugin.chargesNotAccepted", "For this reservation room transfer is not allowed"));
					} else {
						handleUnitSelected(Long.parseLong(selectForm.getSelectedReservation().getReservationNumber()));
					}
				}
				selectFormDialog.dispose();
				touchScreenSalesOrderForm = null;
			}
		});
	}

	@Override
	public String getPaymentMethodCode() {
		return CLOCK_ROOM_TRANSFER_METHOD_CODE;
	}

	@Override
	protected WidgetI18n getSalesOrderButtonI18n() {
		return I18n.widgetI18n("ProtelPlugin.ChargeToRoomButton", "Charge to room", "Charges the order to the customer's room.");
	}

	@Override
	public boolean isDispatchDocumentCancellationAvailable() {
		return true;
	}

	@Override
	public void handleSalesOrderButtonAction(TouchScreenSalesOrderForm touchScreenSalesOrderForm) {
		this.touchScreenSalesOrderForm = touchScreenSalesOrderForm;
		// A reservation id already on an order line skips the picker, so the charge goes to that
		// reservation without asking.
		Long reservationId = findReservationId(touchScreenSalesOrderForm.getOrder());
		if (reservationId != null) {
			handleUnitSelected(reservationId);
		} else {
			selectForm.clear();
			// The picker's listener continues with handleUnitSelected and disposes this dialog.
			selectFormDialog = new MgDialog(touchScreenSalesOrderForm, I18n.i18n("SelectReservationDialog.Title", "Select reservation"), true, selectForm);
			selectFormDialog.setDefaultCloseOperation(MgDialog.DISPOSE_ON_CLOSE);
			selectFormDialog.setVisible(true);
		}

	}

	private Long findReservationId(Order order) {
		// The first order line with a non-empty accommodation reservation id wins, and null comes
		// back when there is none. A non-numeric id makes parseLong throw NumberFormatException.
		OrderLine orderLine = order.getOrderLines().stream().filter(l -> !StringUtils.isEmptyOrNull(l.getAccommodationReservationId())).findFirst().orElse(null);

		if (orderLine != null) {
			return Long.parseLong(orderLine.getAccommodationReservationId());
		}
		return null;
	}

	@Override
	public void handleDispatchDocumentCancellation(DispatchDocument document, JPanel owner) {
		Session session = document.getSession();
		SalesOrder order = (SalesOrder) session.load(SalesOrder.class, document.getOrder().getId());

		// Only room-transfer dispatch documents reach the external system. The void runs before
		// payments are removed, and a failure in either is logged and rethrown as a
		// BusinessException with the cause's message appended.
		if (isRoomTransferDispatchDocument(document)) {
			try {
				ClockPmsSystem.getInstance().voidDispatchDocument(document);
				order.removePayments(session);
			} catch (Exception e) {
				LOG.error(e.getMessage(), e);
				throw new BusinessException(I18n.i18n("ExternalInvoicingPlugin.UnsuccessfulCancellationAction", 
						"Program was unable to transfer data to Bentral. Dispatch document has not been cancelled.")
						+ "\n" + e.getLocalizedMessage());
			}
		}
	}

	@Override
	public void handleDispatchDocumentRestoration(DispatchDocument document, JPanel owner) {
	}

	@Override
	public String getOrdermanActionText() {
		return "";
	}

	@Override
	public String getOrdermanStateClassName() {
		return "";
	}

	@Override
	public String getOrdermanSolActionClassName() {
		return "";
	}

	@Override
	public void handleDocumentMirroring(Document document, Session session, boolean voidDocument) {
	}

	@Override
	public void handleInternalDocumentsMirroring(SalesOrder order, Session session, boolean voidDocument) {
	}

	@Override
	public MgButton getAddOrderCommentButton() {
		return null;
	}

	@Override
	public void handleAddCommentToOrder(OrderLinesTableHeaderPanel parent) {
	}

	/**
	 * Adds a payment for the full form total that references the reservation, then issues the
	 * dispatch document. Errors raised while building or executing the process are only shown in a
	 * message dialog.
	 */
	private void handleUnitSelected(Long reservationId) {
		SalesOrder order = touchScreenSalesOrderForm.getOrder();
		Session session = touchScreenSalesOrderForm.getSession();
		Money paymentTotal = touchScreenSalesOrderForm.getTotal();

		addPaymentToOrder(I18n.i18n("ExternalInvoicingPlugin.PaymentReference", "Reservation id: {0}", reservationId), order, session, paymentTotal);

		try {
			TSSOFIssueDispatchDocumentProcess issueDispatchDocumentProcess = new TSSOFIssueDispatchDocumentProcess(
					touchScreenSalesOrderForm,
					true) {

				@Override
				protected void performBeforeCommit() {
					super.performBeforeCommit();
					// Each dispatch line is stamped with the reservation id before the transfer.
					for (OrderLine orderLine : getDispatchDocument().getOrderLines()) {
						orderLine.setAccommodationReservationId(String.valueOf(reservationId));
					}
					try {
						transferOrCancelDispatchDocument(reservationId, getDispatchDocument());
					} catch (Exception e) {
						// If the transfer fails, this removes the reservation ids and the payment
						// added above, refreshes the form, shows the error and removes the
						// document.
						handleIssueDispatchDocumentProcessException(session, order);
						touchScreenSalesOrderForm.getOrderInfoAndLinesPanel().updateForm(order);
						MgOptionPane.showMessageDialog(selectForm, e.getLocalizedMessage());
						removeDocument();
					}
				}
			};
			issueDispatchDocumentProcess.execute();

		} catch (Exception e) {
			MgOptionPane.showMessageDialog(selectForm, e.getLocalizedMessage());
		}
	}

	private void handleIssueDispatchDocumentProcessException(Session session, SalesOrder order) {
		for (OrderLine orderLine : order.getOrderLines()) {
			orderLine.setAccommodationReservationId(null);
		}
		// remove payment ( which is saved to order object and must be removed)
		order.removePayments(session);
	}

	/**
	 * On any transfer failure the dispatch document is cancelled before the exception is rethrown
	 * to performBeforeCommit's handler.
	 */
	private void transferOrCancelDispatchDocument(Long reservationId, DispatchDocument dispatchDocument) {
		try {
			ClockPmsSystem.getInstance().transferDispatchDocument(dispatchDocument, reservationId);
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			cancelDispatchDocument(dispatchDocument);
			throw e;
		}
	}

	@Override
	public List<Guest> listGuests(String searchText) {
		List<Guest> guests = new ArrayList<>();

		for (Booking booking : ClockPmsSystem.getInstance().findReservations(searchText)) {
			guests.add(new GuestImpl(
					booking.getGuestFullName(),
					booking.getGuestFirstName(),
					booking.getGuestLastName(),
					booking.getRoomNumber(),
					booking.getId().toString(),
					"",
					booking.getArrival(),
					booking.getDeparture(),
					booking.isAcceptCharges()));
		}
		return guests;
	}

}
