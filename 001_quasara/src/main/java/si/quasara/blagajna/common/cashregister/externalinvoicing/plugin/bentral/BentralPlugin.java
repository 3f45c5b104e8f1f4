/*
 * Charges a touch-screen sales order, or an order handled without the UI, to a guest's unit in the
 * reservation system reached through BentralReservationSystem. Each button press builds a fresh
 * SelectReservationForm dialog. Choosing a reservation unit records a payment and issues a
 * dispatch document whose description gains unit and guest lines and whose order lines carry the
 * reservation id; the document is transferred after commit and handed to cancelDispatchDocument if
 * the transfer fails. handleHeadlessGuestSelected runs the same steps from a Guest through the
 * base IssueDispatchDocumentProcess. Cancellation voids the remote charge only while the
 * reservation is still active, and removes the order's payments on success.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.bentral;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.bentral.dto.ReservationUnit;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.externalinvoicing.AbstractExternalInvoicingPlugin;
import si.quasara.blagajna.common.cashregister.externalinvoicing.AbstractRoomTransferPlugin;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.Guest;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.GuestImpl;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.bentral.gui.SelectReservationForm;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.document.data.Document;
import si.quasara.blagajna.externalservices.bentral.BentralReservationSystem;
import si.quasara.blagajna.order.data.DispatchDocument;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.gui.touchscreen.orderform.IssueDispatchDocumentProcess;
import si.quasara.blagajna.order.gui.touchscreen.orderform.TSSOFIssueDispatchDocumentProcess;
import si.quasara.blagajna.order.gui.touchscreen.orderform.TouchScreenSalesOrderForm;
import si.quasara.blagajna.order.gui.touchscreen.orderlinestable.OrderLinesTableHeaderPanel;
import si.quasara.common.BusinessException;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.i18n.WidgetI18n;
import si.quasara.common.util.StringUtils;

@SuppressWarnings("PackageAccessibility")
public class BentralPlugin extends AbstractRoomTransferPlugin {

    private static final Logger LOG = Logger.getLogger(AbstractExternalInvoicingPlugin.class);

    private static final String BENTRAL_EXTERNAL_PAYMENT_METHOD_CODE = "bentralrt";

    @Override
    public String getPaymentMethodCode() {
        return BentralPlugin.BENTRAL_EXTERNAL_PAYMENT_METHOD_CODE;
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
    public void handleSalesOrderButtonAction(final TouchScreenSalesOrderForm touchScreenSalesOrderForm) {
        // The form and dialog are created for each press and captured by the listener, so no
        // selection state is kept in fields between orders.
        final SelectReservationForm selectForm = new SelectReservationForm();
        final MgDialog dialog = new MgDialog(touchScreenSalesOrderForm, I18n.i18n("SelectReservationDialog.Title", "Select reservation"), true, selectForm);
        dialog.setDefaultCloseOperation(MgDialog.DISPOSE_ON_CLOSE);
        selectForm.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Only the "AccommodationReservationSelected" command charges the order; every
                // event from the form closes the dialog.
                if ("AccommodationReservationSelected".equals(e.getActionCommand())) {
                    handleUnitSelected(touchScreenSalesOrderForm, selectForm.getSelectedReservation());
                }
                dialog.dispose();
            }
        });
        dialog.setVisible(true);
    }

    @Override
    public boolean isDispatchDocumentCancellationAvailable() {
        return true;
    }

    @Override
    public void handleDispatchDocumentCancellation(DispatchDocument document, JPanel owner) {
        Session session = document.getSession();
        SalesOrder order = (SalesOrder) session.load(SalesOrder.class, document.getOrder().getId());
        // Documents that were not issued through room transfer are left alone, and the method
        // returns without doing anything.
        if (isRoomTransferDispatchDocument(document)) {
            try {
                // The void is attempted only while the reservation is still active; for a guest
                // who has already left, the GuestIsNotPresentAnyMore message is raised instead.
                if (BentralReservationSystem.getInstance().isDispatchDocumentReservationActive(document)) {
                    BentralReservationSystem.getInstance().voidDispatchDocument(document);
                    order.removePayments(session);
                } else {
                    // This exception is caught by the catch below and rethrown wrapped, so the
                    // user sees the cancellation-failed text followed by this message.
                    throw new BusinessException(
                            I18n.i18n("BentralPlugin.GuestIsNotPresentAnyMore", "Guest has already left. Dispatch document could not be voided. Data has not been transferred to Bentral."));
                }
            } catch (Exception e) {
                LOG.error(e.getMessage(), e);
                // Any failure, from the activity check, the void or removePayments, is logged and
                // reported with the cause's localized message appended.
                throw new BusinessException(
                        I18n.i18n("BentralPlugin.UnsuccessfulCancellationAction", "Program was unable to transfer data to Bentral. Dispatch document has not been cancelled.") + "\n"
                        + e.getLocalizedMessage());
            }
        }
    }

    @Override
    public void handleDispatchDocumentRestoration(DispatchDocument document, JPanel owner) {
        // Not supported
    }

    @Override
    public void handleAddCommentToOrder(OrderLinesTableHeaderPanel parent) {
        // Not supported.
    }

    @Override
    public List<Guest> listGuests(String roomNumber) {
        final List<Guest> guests = new ArrayList<>();
        for (ReservationUnit unit : BentralReservationSystem.getInstance().getCurrentReservationUnits(roomNumber)) {
            guests.add(
                    new GuestImpl(unit.getGuestName(), "", "", unit.getUnit(), unit.getReservationId(), "", unit.getArrivalDate(), unit.getDepartureDate()));
        }

        return guests;
    }

    @Override
    public String getOrdermanStateClassName() {
        // Both Orderman class-name hooks throw instead of returning a value, so callers must not
        // reach them for this plugin.
        throw new RuntimeException("Not implemented.");
    }

    @Override
    public String getOrdermanSolActionClassName() {
        throw new RuntimeException("Not implemented.");
    }

    @Override
    public void handleDocumentMirroring(Document document, Session session, boolean voidDocument) {
        // Not supported.
    }

    @Override
    public void handleInternalDocumentsMirroring(SalesOrder order, Session session, boolean voidDocument) {
        // Not supported.
    }

    @Override
    public MgButton getAddOrderCommentButton() {
        return null;
    }

    /**
     * Records a payment for the form's total, referenced by the unit name. With the default text,
     * unit "12" gives "Unit: 12". Then runs the issue process, whose hooks fill the description
     * and reservation ids before commit and transfer the document at the end.
     */
    private void handleUnitSelected(
            final TouchScreenSalesOrderForm touchScreenSalesOrderForm, final ReservationUnit unit) {
        Order order = touchScreenSalesOrderForm.getOrder();
        Session session = touchScreenSalesOrderForm.getSession();
        Money paymentTotal = touchScreenSalesOrderForm.getTotal();
        addPaymentToOrder(
                I18n.i18n("BentralPlugin.Unit", "Unit: {0}", unit.getUnit()), order, session, paymentTotal);

        TSSOFIssueDispatchDocumentProcess issueDispatchDocumentProcess = new TSSOFIssueDispatchDocumentProcess(
                touchScreenSalesOrderForm, true) {

            @Override
            protected void performBeforeCommit() {
                // The description and line ids are set before the superclass commit step, so they
                // are saved with the document.
                addRoomAndGuestToDescriptionInternal(getDispatchDocument(), unit.getUnit(), unit.getGuestName());
                for (OrderLine orderLine : getDispatchDocument().getOrderLines()) {
                    orderLine.setAccommodationReservationId(unit.getReservationId());
                }
                super.performBeforeCommit();
            }

            @Override
            protected void performAtEnd() {
                // If the transfer throws, the document has already been passed to
                // cancelDispatchDocument and super.performAtEnd is not reached.
                transferOrCancelDispatchDocument(session, unit.getReservationId(), getDispatchDocument());
                super.performAtEnd();
            }

        };
        issueDispatchDocumentProcess.execute();
    }

    /**
     * Puts a unit line and a guest line ahead of the existing description, using "\n" as the
     * separator passed to StringUtils.build. A null guest name becomes empty through emptyIfNull,
     * so the guest line still appears.
     */
    private void addRoomAndGuestToDescriptionInternal(DispatchDocument dispatchDocument, String roomNumber, String guestName) {
        String description = StringUtils.build("\n", new Object[] {
                I18n.i18n("BentralPlugin.Unit", "Unit: {0}", roomNumber),
                I18n.i18n("BentralPlugin.Guest", "Guest: {0}", StringUtils.emptyIfNull(guestName)),
                dispatchDocument.getDescription()
        });
        dispatchDocument.setDescription(description);
    }

    /**
     * On any transfer failure, the issued document is logged, passed to cancelDispatchDocument and
     * reported through a BusinessException that carries the cause's message.
     */
    private void transferOrCancelDispatchDocument(Session session, String reservationId, DispatchDocument dispatchDocument) {
        try {
            BentralReservationSystem.getInstance().transferDispatchDocument(dispatchDocument, reservationId);
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            cancelDispatchDocument(dispatchDocument);
            throw new BusinessException(
                    I18n.i18n("BentralPlugin.UnsuccessfulSalesAction", "Program was unable to transfer data to Bentral. Dispatch document has been canceled. ") +
                    "\n" + e.getLocalizedMessage());
        }
    }

    @Override
    public void handleHeadlessGuestSelected(final Session session, final SalesOrder order, final Guest guest) {
        addPaymentToOrder(I18n.i18n("BentralPlugin.Unit", "Unit: {0}", guest.getRoomNumber()), order, session,
                order.getGrossTotal());
        new IssueDispatchDocumentProcess(session, order, true) {
            @Override
            protected void updateOrder() {
                // Do nothing.
            }

            @Override
            protected void performAtStart() {
                // Do nothing.
            }

            @Override
            protected void performAtEnd() {
                transferOrCancelDispatchDocument(session, guest.getReservationNumber(), getDispatchDocument());
            }

            @Override
            protected void performBeforeCommit() {
                // Uses the guest's full name and room number where the UI path uses the
                // reservation unit's fields.
                addRoomAndGuestToDescriptionInternal(getDispatchDocument(), guest.getRoomNumber(), guest.getFullName());
                for (OrderLine orderLine : getDispatchDocument().getOrderLines()) {
                    orderLine.setAccommodationReservationId(guest.getReservationNumber());
                }
                // Also hands the guest to the base-class helper; the superclass
                // performBeforeCommit is not called from this override.
                addRoomAndGuestToDescription(guest, getDispatchDocument());
            }
        }.execute();
    }

}
