/*
 * Charges sales orders to a guest's room. The guest is picked in SelectReservationForm, or passed
 * in directly for headless callers. A payment with this plugin's payment-method code is added to
 * the order, then a dispatch document is issued; its before-commit step validates the workstation
 * and org-unit codes and writes room and guest into the description. After issuing, the document
 * is transferred through FidelityApi and cancelled if that transfer throws. Cancellation later
 * checks that every order payment uses this method and that the guest is still present, voids
 * remotely, then removes the order's payments.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.mais;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.JPanel;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.blagajna.Mediator;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.externalinvoicing.AbstractExternalInvoicingPlugin;
import si.quasara.blagajna.common.cashregister.externalinvoicing.AbstractRoomTransferPlugin;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.DispatchDocumentDescription;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.mais.gui.SelectReservationForm;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.document.data.Document;
import si.quasara.blagajna.order.data.DispatchDocument;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.gui.touchscreen.orderform.IssueDispatchDocumentProcess;
import si.quasara.blagajna.order.gui.touchscreen.orderform.TSSOFIssueDispatchDocumentProcess;
import si.quasara.blagajna.order.gui.touchscreen.orderform.TouchScreenSalesOrderForm;
import si.quasara.blagajna.order.gui.touchscreen.orderlinestable.OrderLinesTableHeaderPanel;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.common.BusinessException;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.WidgetI18n;

/**
 * Plugin with methods for invoicing via Fidelity.
 */
public class FidelityPlugin extends AbstractRoomTransferPlugin {

	private static final Logger LOG = Logger.getLogger(AbstractExternalInvoicingPlugin.class);
	/**
	 * Payment-method code reported by getPaymentMethodCode.
	 */
	private static final String FIDELITY_EXTERNAL_PAYMENT_METHOD_CODE = "fidelitypm";

	@Override
	public String getPaymentMethodCode() {
		return FIDELITY_EXTERNAL_PAYMENT_METHOD_CODE;
	}

	@Override
	protected WidgetI18n getSalesOrderButtonI18n() {
		return I18n.widgetI18n("ProtelPlugin.ChargeToRoomButton",
		                       "Charge to room",
		                       "Charges the order to the customer's room.");
	}

	public String getOrdermanActionText() {
		return I18n.i18n("ProtelPlugin.ChargeToRoom.OrdermanActionText", "Charge to room");
	}

	/**
	 * Shows the reservation picker over the order form. The listener disposes the dialog for every
	 * action command, but only "FidelityReservationSelected" charges the order, so any other
	 * command just closes the dialog without changing anything.
	 */
	public void handleSalesOrderButtonAction(final TouchScreenSalesOrderForm touchScreenSalesOrderForm) {
		final SelectReservationForm selectForm = new SelectReservationForm();
		final MgDialog dialog = new MgDialog(
				touchScreenSalesOrderForm,
				I18n.i18n("SelectReservationDialog.Title", "Select reservation"),
				true,
				selectForm);
		dialog.setDefaultCloseOperation(MgDialog.DISPOSE_ON_CLOSE);
		selectForm.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				if ("FidelityReservationSelected".equals(e.getActionCommand())) {
					handleGuestSelected(touchScreenSalesOrderForm, selectForm.getSelectedData());
				}
				dialog.dispose();
			}
		});
		dialog.setVisible(true);
	}

	public String getOrdermanStateClassName() {
		throw new RuntimeException("Not implemented.");
	}

	public String getOrdermanSolActionClassName() {
		throw new RuntimeException("Not implemented.");
	}

	@Override
	public void handleInternalDocumentsMirroring(final SalesOrder order, final Session session, final boolean voidDocument) {
	}

	public MgButton getAddOrderCommentButton() {
		final MgButton button = new MgButton(I18n.i18n("ProtelPlugin.AddOrderCommentButton", "Room\ncomment"), "roomComment");
		button.setToolTipText(I18n.i18n("ProtelPlugin.AddOrderCommentButton.ToolTipText",
		                                "Opens a window, where you can select taken rooms and place comment on order."));
		return button;
	}

	/**
	 * Same picker as handleSalesOrderButtonAction, but a selection only sets the header comment to
	 * room number, " - ", guest name; for room 12 the comment starts "12 - ". Nothing is charged
	 * or issued.
	 */
	public void handleAddCommentToOrder(final OrderLinesTableHeaderPanel parent) {
		final SelectReservationForm selectForm = new SelectReservationForm();
		final MgDialog dialog = new MgDialog(
				parent,
				I18n.i18n("SelectReservationDialog.Title", "Select reservation"),
				true,
				selectForm);
		dialog.setDefaultCloseOperation(MgDialog.DISPOSE_ON_CLOSE);
		selectForm.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				if ("FidelityReservationSelected".equals(e.getActionCommand())) {
					final Guest guest = selectForm.getSelectedData();
					parent.setComment(guest.getRoomNumber() + " - " + guest.getName());
				}
				dialog.dispose();
			}
		});
		dialog.setVisible(true);
	}

	@Override
	public void handleDocumentMirroring(final Document document, final Session session, final boolean voidDocument) {
	}

	/**
	 * True only when both the mediator's invoicing flag and the org unit's mirror-service setting
	 * are on. Being static, it can be checked without a plugin instance.
	 */
	public static boolean isBackgroundMirroringServiceEnabled() {
		return Mediator.getInstance().isFidelityInvoicingEnabled() &&
		       OrganizationUnitSettings.getInstance().isPmsServiceMirrorService();
	}

	/**
	 * The payment, labelled "Room no.:" plus the room number, is added for the form's full total
	 * before the issuing process starts, so the order already carries the room payment when the
	 * dispatch document is issued.
	 */
	private void handleGuestSelected(final TouchScreenSalesOrderForm touchScreenSalesOrderForm, final Guest guest) {
		final Order order = touchScreenSalesOrderForm.getOrder();
		final Session session = touchScreenSalesOrderForm.getSession();
		final Money paymentTotal = touchScreenSalesOrderForm.getTotal();
		addPaymentToOrder("Room no.:" + guest.getRoomNumber(), order, session, paymentTotal);
		final TSSOFIssueDispatchDocumentProcess issueDispatchDocumentProcess = new TSSOFIssueDispatchDocumentProcess(touchScreenSalesOrderForm, true) {
			@Override
			protected void performBeforeCommit() {
				// Validation runs first, so a bad workstation or org-unit code throws before the
				// description is written and before the superclass's own before-commit step.
				FidelityPlugin.this.validate();
				addRoomAndGuestToDescription(guest, getDispatchDocument());
				super.performBeforeCommit();
			}

			@Override
			protected void performAtEnd() {
				// The transfer runs at the end because it needs the issued document from
				// getDispatchDocument; a failed transfer cancels that document and throws.
				transferOrCancelDispatchDocument(session, guest, getDispatchDocument());
				super.performAtEnd();
			}
		};
		issueDispatchDocumentProcess.execute();
	}

	/**
	 * Queries the remote side by room number and copies the response's guests into a new list
	 * typed as the generic plugin Guest.
	 */
	@Override
	public List<si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.Guest> listGuests(final String roomNumber) {
		final GuestListResponse response = new FidelityApi().getRoomInfo(roomNumber);
		return new ArrayList<si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.Guest>(response.getGuests());
	}

	/**
	 * Headless counterpart of handleGuestSelected for callers without a form. It charges the
	 * order's gross total, leaves updateOrder and performAtStart empty, and, unlike the form
	 * variant, its performBeforeCommit and performAtEnd do not call super.
	 */
	@Override
	public void handleHeadlessGuestSelected(final Session session, final SalesOrder order,
	                                        final si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.Guest guest) {
		final Money total = order.getGrossTotal();
		addPaymentToOrder("Room no.:" + guest.getRoomNumber(), order, session, total);
		new IssueDispatchDocumentProcess(session, order, true) {
			@Override
			protected void updateOrder() {
			}

			@Override
			protected void performAtStart() {
			}

			@Override
			protected void performAtEnd() {
				transferOrCancelDispatchDocument(session, guest, getDispatchDocument());
			}

			@Override
			protected void performBeforeCommit() {
				FidelityPlugin.this.validate();
				addRoomAndGuestToDescription(guest, getDispatchDocument());
			}
		}.execute();
	}

	/**
	 * Each check throws BusinessException for an empty, non-numeric or zero code, and also for a
	 * missing org unit. The returned integers are ignored, so this method only guards the issuing.
	 */
	private void validate() {
		final Workstation workstation = Workstation.currentWorkstation();
		FidelityValidator.getAndValidateWorkstationCode(workstation.getCode(), workstation.getName());
		final Party orgUnit = Party.currentOrganizationUnit();
		FidelityValidator.getAndValidateOrgUnitCode(orgUnit);
	}

	/**
	 * Any exception from the transfer is logged, the dispatch document is cancelled through the
	 * inherited cancelDispatchDocument, and a BusinessException is thrown. Its text is the
	 * localized failure message, a newline, then the cause's localized message.
	 */
	private void transferOrCancelDispatchDocument(final Session session,
	                                              final si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.Guest guest,
	                                              final DispatchDocument dispatchDocument) {
		try {
			new FidelityApi().transferDispatchDocument(dispatchDocument, guest);
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			cancelDispatchDocument(dispatchDocument);
			throw new BusinessException(
					I18n.i18n("FidelityPlugin.UnsuccessfulSalesAction",
					          "Program was unable to transfer data to Fidelity. Dispatch document has been canceled. ") + "\n" +
					e.getLocalizedMessage());
		}
	}

	/**
	 * Documents that are not room transfers return without any action. The order is loaded in the
	 * document's own session so removePayments acts within that session.
	 */
	public void handleDispatchDocumentCancellation(final DispatchDocument document, final JPanel owner) {
		final Session session = document.getSession();
		final SalesOrder order = (SalesOrder) session.load(SalesOrder.class, document.getOrder().getId());
		if (isRoomTransferDispatchDocument(document)) {
			try {
				final DispatchDocumentDescription dispatchDocumentDescription = new DispatchDocumentDescription(document);
				final FidelityApi fidelityApi = new FidelityApi();
				// The guest-left BusinessException is thrown inside the try, so the catch below
				// rewraps it; the user then sees the cancellation-failure text followed by the
				// guest-left text.
				if (!fidelityApi.isGuestPresent(dispatchDocumentDescription.getGuestId())) {
					throw new BusinessException(
							I18n.i18n("FidelityPlugin.GuestIsNotPresentAnyMore",
							          "Guest has already left. Dispatch document could not be voided. Data has not been transferred to Fidelity."));
				}
				fidelityApi.voidDispatchDocument(document, dispatchDocumentDescription);
				// Payments are removed only after the remote void returns, so if voiding throws
				// the order keeps its payments.
				order.removePayments(session);
			} catch (Exception e) {
				LOG.error(e.getMessage(), e);
				throw new BusinessException(
						I18n.i18n("FidelityPlugin.UnsuccessfulCancellationAction",
						          "Program was unable to transfer data to Fidelity. Dispatch document has not been cancelled.") + "\n" +
						e.getLocalizedMessage());
			}
		}
	}

	public boolean isDispatchDocumentCancellationAvailable() {
		return true;
	}

	public void handleDispatchDocumentRestoration(final DispatchDocument document, JPanel owner) {
	}

	public boolean shouldValidateProductTypeGroup() {
		return true;
	}

	public boolean shouldValidateTaxRate() {
		return true;
	}

	/**
	 * True only when the order has at least one payment and every payment uses this plugin's
	 * method. An empty set gives false, and a room payment plus a cash payment also gives false. A
	 * separate Hibernate session is opened just to load the method and is closed in finally, even
	 * on early return.
	 */
	public boolean isRoomTransferDispatchDocument(final DispatchDocument document) {
		final Session session = HibernateUtils.createSession();
		try {
			final PaymentMethod paymentMethod = getPaymentMethod(session);
			final Set<si.quasara.blagajna.order.data.Payment> payments = document.getOrder().getPayments();
			if (payments.isEmpty()) {
				return false;
			}
			for (final si.quasara.blagajna.order.data.Payment payment : payments) {
				if (!payment.getPaymentMethod().equals(paymentMethod)) {
					return false;
				}
			}
			return true;
		} finally {
			session.close();
		}
	}
}
