/*
 * Room-transfer plugin that charges a touch-screen sales order to a guest chosen in
 * SelectReservationForm and pushes the resulting dispatch document to Fidelity through
 * FidelityApi. Selecting a guest adds a payment for the order total, then issues the dispatch
 * document: workstation and org-unit codes are validated and the guest's room, name and
 * reservation are written into the description before commit, and the transfer runs after the
 * process ends. A failed transfer cancels the document; cancelling a room-transfer document first
 * checks the guest is still present, voids it in Fidelity and removes the order's payments.
 * Document mirroring and restoration hooks do nothing.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.mais;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Set;

import javax.swing.JPanel;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.externalinvoicing.AbstractRoomTransferPlugin;
import si.quasara.blagajna.common.cashregister.externalinvoicing.ExternalInvoicingPlugin;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.gastrodat.DispatchDocumentDescription;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.mais.gui.SelectReservationForm;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.document.data.Document;
import si.quasara.blagajna.order.data.DispatchDocument;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.SalesOrder;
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
 * Code that interacts with Fidelity system
 */
public class FidelityPlugin extends AbstractRoomTransferPlugin {

    /**
     * Logs under the ExternalInvoicingPlugin category rather than this class's own name.
     */
    private static final Logger LOG = Logger.getLogger(ExternalInvoicingPlugin.class);
    /**
     * Payment method code that marks an order payment as charged through this plugin;
     * getPaymentMethodCode and isPluginPaymentMethod both use it.
     */
    private static final String FIDELITY_EXTERNAL_PAYMENT_METHOD_CODE = "fidelitypm";

    @Override
    public String getPaymentMethodCode() {
        return FIDELITY_EXTERNAL_PAYMENT_METHOD_CODE;
    }

    /**
     * Exact, case-sensitive match; a method without a code is not a plugin method, while a null
     * paymentMethod throws NullPointerException.
     */
    public static boolean isPluginPaymentMethod(PaymentMethod paymentMethod) {
        String code = paymentMethod.getCode();
        if (code != null) {
            return code.equals(FIDELITY_EXTERNAL_PAYMENT_METHOD_CODE);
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

    /**
     * Opens the reservation picker in a dialog; only the FidelityReservationSelected action starts
     * the charge flow, and any action the form fires closes the dialog.
     */
    @Override
    public void handleSalesOrderButtonAction(final TouchScreenSalesOrderForm touchScreenSalesOrderForm) {

        final SelectReservationForm selectForm = new SelectReservationForm();
        final MgDialog dialog = new MgDialog(touchScreenSalesOrderForm, I18n.i18n("SelectReservationDialog.Title",
                "Select reservation"), true, selectForm);
        dialog.setDefaultCloseOperation(MgDialog.DISPOSE_ON_CLOSE);

        selectForm.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if ("FidelityReservationSelected".equals(e.getActionCommand())) {
                    handleGuestSelected(touchScreenSalesOrderForm, selectForm.getSelectedData());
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

    /**
     * Returns null when the session's transaction is already active and a newly begun transaction
     * otherwise, so a null result means the transaction was started elsewhere.
     */
    private Transaction beginTransactionIfNecessery(Session session) {
        return session.getTransaction().isActive() ? null : session.beginTransaction();
    }

    @Override
    public void handleInternalDocumentsMirroring(SalesOrder order, Session session, boolean voidDocument) {
        // NOOP
    }

    @Override
    public MgButton getAddOrderCommentButton() {
        MgButton button = new MgButton(I18n.i18n("ProtelPlugin.AddOrderCommentButton", "Room\ncomment"),
                "roomComment");
        button.setToolTipText(I18n.i18n("ProtelPlugin.AddOrderCommentButton.ToolTipText",
                "Opens a window, where you can select taken rooms and place comment on order."));
        return button;
    }

    /**
     * Fills the order comment with the chosen guest as "room - name", e.g. room 101 gives "101 - "
     * followed by the guest name; any other action leaves the comment unchanged.
     */
    @Override
    public void handleAddCommentToOrder(final OrderLinesTableHeaderPanel parent) {
        final SelectReservationForm selectForm = new SelectReservationForm();
        final MgDialog dialog = new MgDialog(parent, I18n.i18n("SelectReservationDialog.Title",
                "Select reservation"), true, selectForm);
        dialog.setDefaultCloseOperation(MgDialog.DISPOSE_ON_CLOSE);

        selectForm.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if ("FidelityReservationSelected".equals(e.getActionCommand())) {
                    Guest guest = selectForm.getSelectedData();
                    parent.setComment(guest.getRoomNumber() + " - " + guest.getName());
                }
                dialog.dispose();
            }
        });
        dialog.setVisible(true);
    }

    @Override
    public void handleDocumentMirroring(Document document, Session session, boolean voidDocument) {
        // NOOP
    }

    /**
     * @return true if mirroring service is enabled, false otherwise
     */
    public static boolean isBackgroundMirroringServiceEnabled() {
        // Reads EnableMirroringService from the configuration, with false as the default.
        return Configuration.getBooleanProperty("EnableMirroringService", false);
    }

    /**
     * The payment is added to the order before the dispatch process starts, so the issued document
     * carries a payment labelled "Room no.:" plus the room number for the form's full total.
     */
    private void handleGuestSelected(final TouchScreenSalesOrderForm touchScreenSalesOrderForm, final Guest guest) {
        Order order = touchScreenSalesOrderForm.getOrder();
        final Session session = touchScreenSalesOrderForm.getSession();
        Money paymentTotal = touchScreenSalesOrderForm.getTotal();
        addPaymentToOrder("Room no.:" + guest.getRoomNumber(), order, session, paymentTotal);
        final TSSOFIssueDispatchDocumentProcess issueDispatchDocumentProcess
                = new TSSOFIssueDispatchDocumentProcess(touchScreenSalesOrderForm, true) {
            @Override
            protected void performBeforeCommit() {
                // Validation runs first so a bad workstation or org-unit code throws
                // BusinessException before the description change and the base commit step.
                validate();
                addRoomAndGuestToDescription(guest, getDispatchDocument());
                super.performBeforeCommit();

            }

            private void validate() {
                Workstation workstation = Workstation.currentWorkstation();
                FidelityValidator.getAndValidateWorkstationCode(workstation.getCode(), workstation.getName());

                Party orgUnit = Party.currentOrganizationUnit();
                FidelityValidator.getAndValidateOrgUnitCode(orgUnit);
            }

            // The transfer is attempted only after the base end step completes; a failure there
            // cancels the document and throws.
            @Override
            protected void performAtEnd() {
                super.performAtEnd();
                transferOrCancelDispatchDocument(session, guest, getDispatchDocument());
            }
        };
        issueDispatchDocumentProcess.execute();
    }

    /**
     * Rebuilds the description through DispatchDocumentDescription from room number, guest name,
     * reservation number, a null fourth value and the current description, then stores its
     * formatted text back.
     */
    public void addRoomAndGuestToDescription(Guest guest, DispatchDocument dispatchDocument) {
        DispatchDocumentDescription description = new DispatchDocumentDescription(guest.getRoomNumber(),
                guest.getName(), guest.getReservationNumber(), null, dispatchDocument.getDescription());
        dispatchDocument.setDescription(description.getFormattedDescription());
    }

    /**
     * Any exception from the transfer is logged, the dispatch document is cancelled, and a
     * BusinessException combining the localized notice with the original message is thrown.
     */
    public void transferOrCancelDispatchDocument(Session session,
                                                 Guest guest, DispatchDocument dispatchDocument
    ) {
        try {
            FidelityApi protelApi = new FidelityApi();
            protelApi.transferDispatchDocument(dispatchDocument, guest);
            return;
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            cancelDispatchDocument(dispatchDocument);
            throw new BusinessException(
                    I18n.i18n("FidelityPlugin.UnsuccessfulSalesAction",
                            "Program was unable to transfer data to Fidelity. Dispatch document has been canceled. ")
                            + "\n"
                            + e.getLocalizedMessage());
        }
    }

    /**
     * Does nothing for documents that are not room transfers. For a room transfer, the guest id
     * stored in the description must still be present in Fidelity before the void is sent; after a
     * successful void the order's payments are removed. Every failure, including the guest-left
     * error, is logged and rethrown as one BusinessException with the not-cancelled notice.
     */
    @Override
    public void handleDispatchDocumentCancellation(DispatchDocument document, JPanel owner) {
        Session session = document.getSession();
        // The order is loaded in the document's own session so its payments are removed within
        // that session.
        SalesOrder order = (SalesOrder) session.load(SalesOrder.class, document.getOrder().getId());
        if (isRoomTransferDispatchDocument(document)) {
            try {
                DispatchDocumentDescription dispatchDocumentDescription =
                        new DispatchDocumentDescription(document);
                FidelityApi protelApi = new FidelityApi();
                if (!protelApi.isGuestPresent(dispatchDocumentDescription.getGuestId())) {
                    throw new BusinessException(I18n.i18n("FidelityPlugin.GuestIsNotPresentAnyMore",
                            "Guest has already left. Dispatch document could not be voided. Data has not been transferred to Fidelity."));
                }
                protelApi.voidDispatchDocument(document, dispatchDocumentDescription);
                order.removePayments(session);
            } catch (Exception e) {
                LOG.error(e.getMessage(), e);
                throw new BusinessException(
                        I18n.i18n("FidelityPlugin.UnsuccessfulCancellationAction",
                                "Program was unable to transfer data to Fidelity. Dispatch document has not been cancelled.")
                                + "\n"
                                + e.getLocalizedMessage());
            }
        }
    }

    @Override
    public void handleDispatchDocumentRestoration(DispatchDocument document, JPanel owner) {
        // NOOP
    }

    /**
     * True only when the order has at least one payment and every payment uses this plugin's
     * payment method; one other method or no payments gives false. A separate Hibernate session is
     * opened for the lookup and closed in every case.
     */
    @Override
    public boolean isRoomTransferDispatchDocument(DispatchDocument document) {
        Session session = HibernateUtils.createSession();
        try {
            PaymentMethod paymentMethod = getPaymentMethod(session);
            Set<si.quasara.blagajna.order.data.Payment> payments = document.getOrder().getPayments();
            if (payments.isEmpty()) {
                return false;
            }
            for (si.quasara.blagajna.order.data.Payment payment : payments) {
                if (!payment.getPaymentMethod().equals(paymentMethod)) {
                    return false;
                }
            }
        } finally {
            session.close();
        }
        return true;
    }

}
