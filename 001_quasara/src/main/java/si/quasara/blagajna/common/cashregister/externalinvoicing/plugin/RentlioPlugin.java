/*
 * Charges a touch-screen sales order to a guest reservation in the external system reached through
 * RentlioReservationSystem. The sales-order button either reuses a reservation id already stored
 * on an order line or opens a SelectReservationForm dialog whose action listener passes the chosen
 * reservation back. Both routes end in handleUnitSelected, which records a payment, issues a
 * dispatch document stamped with the reservation id and, once the document is committed, transfers
 * it to the reservation system, handing it to cancelDispatchDocument if the transfer fails.
 * Cancelling a room-transfer dispatch document voids it remotely and then removes the order's
 * payments. The form being handled is shared state in a field: handleUnitSelected reads it, so it
 * must be set before a selection arrives.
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
import si.quasara.blagajna.common.cashregister.externalinvoicing.AbstractExternalInvoicingPlugin;
import si.quasara.blagajna.common.cashregister.externalinvoicing.AbstractRoomTransferPlugin;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.gui.SelectReservationForm;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.document.data.Document;
import si.quasara.blagajna.externalservices.rentlio.RentlioReservationSystem;
import si.quasara.blagajna.order.data.DispatchDocument;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.gui.touchscreen.orderform.TSSOFIssueDispatchDocumentProcess;
import si.quasara.blagajna.order.gui.touchscreen.orderform.TouchScreenSalesOrderForm;
import si.quasara.blagajna.order.gui.touchscreen.orderlinestable.OrderLinesTableHeaderPanel;
import si.quasara.common.BusinessException;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.i18n.WidgetI18n;
import si.quasara.common.util.StringUtils;
import si.quasara.rentlio.service.v1.dto.ReservationListItem;

@SuppressWarnings("PackageAccessibility")
public class RentlioPlugin extends AbstractRoomTransferPlugin {

    private static final Logger LOG = Logger.getLogger(AbstractExternalInvoicingPlugin.class);

    private static final String RENTLIO_ROOM_TRANSFER_METHOD_CODE = "rentliort";

    /**
     * One selection form is created with the plugin and reused for every dialog, so
     * handleSalesOrderButtonAction clears it before each showing.
     */
    private final SelectReservationForm selectForm = new SelectReservationForm(this);
    /**
     * A new dialog is built each time the form is shown; the listener disposes whichever one is
     * current.
     */
    private MgDialog selectFormDialog;
    /**
     * Set by handleSalesOrderButtonAction and read by handleUnitSelected; the dialog listener
     * resets it to null after each event it receives.
     */
    private TouchScreenSalesOrderForm touchScreenSalesOrderForm;

    public RentlioPlugin() {
        // Registered once for the plugin's lifetime, because the same selectForm serves every
        // dialog.
        selectForm.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Only the "ReservationSelected" command leads to a charge; any other command from
                // the form just closes the dialog. The reservation number is parsed as a decimal
                // int, so text such as "R42" throws NumberFormatException.
                if ("ReservationSelected".equals(e.getActionCommand())) {
                    handleUnitSelected(Integer.parseInt(selectForm.getSelectedReservation().getReservationNumber()));
                }
                selectFormDialog.dispose();
                touchScreenSalesOrderForm = null;
            }
        });
    }

    @Override
    public String getPaymentMethodCode() {
        return RentlioPlugin.RENTLIO_ROOM_TRANSFER_METHOD_CODE;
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
        // A reservation id already present on any order line skips the dialog and charges that
        // reservation directly.
        Integer reservationId = findReservationId(touchScreenSalesOrderForm.getOrder());
        if (reservationId != null) {
            handleUnitSelected(reservationId);
        } else {
            // Drops any selection left over from the previous use of the shared form.
            selectForm.clear();
            selectFormDialog = new MgDialog(touchScreenSalesOrderForm, I18n.i18n("SelectReservationDialog.Title", "Select reservation"), true, selectForm);
            selectFormDialog.setDefaultCloseOperation(MgDialog.DISPOSE_ON_CLOSE);
            selectFormDialog.setVisible(true);
        }
    }

    /**
     * Takes the first order line whose accommodation reservation id is neither null nor empty and
     * parses it; for example, lines holding null, "" and "42" give 42. Returns null when no line
     * has one, and throws NumberFormatException for non-numeric text.
     */
    private Integer findReservationId(Order order) {
        OrderLine orderLine = order.getOrderLines().stream()
                .filter(l -> !StringUtils.isEmptyOrNull(l.getAccommodationReservationId()))
                .findFirst()
                .orElse(null);
        if (orderLine != null) {
            return Integer.parseInt(orderLine.getAccommodationReservationId());
        }
        return null;
    }

    @Override
    public void handleDispatchDocumentCancellation(DispatchDocument document, JPanel owner) {
        Session session = document.getSession();
        // Loads the sales order behind the document in the document's own session, so
        // removePayments runs in that same session.
        SalesOrder order = (SalesOrder) session.load(SalesOrder.class, document.getOrder().getId());
        // Documents that were not issued through room transfer are left alone, and the method
        // returns without doing anything.
        if (isRoomTransferDispatchDocument(document)) {
            try {
                // The remote void comes first; payments are removed only after it succeeds, so a
                // failed void leaves the order's payments as they were.
                RentlioReservationSystem.getInstance().voidDispatchDocument(document);
                order.removePayments(session);
            } catch (Exception e) {
                LOG.error(e.getMessage(), e);
                // Any failure, including one from removePayments, is logged and rethrown as a
                // BusinessException whose text is the localized message plus the cause's message.
                throw new BusinessException(
                        I18n.i18n("ExternalInvoicingPlugin.UnsuccessfulCancellationAction", "Program was unable to transfer data to Bentral. Dispatch document has not been cancelled.") + "\n"
                        + e.getLocalizedMessage());
            }
        }
    }

    @Override
    public void handleDispatchDocumentRestoration(DispatchDocument document, JPanel owner) {
        // Not supported
    }

    @Override
    public String getOrdermanActionText() {
        // The Orderman hooks return empty strings for this plugin.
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

    @Override
    public void handleAddCommentToOrder(OrderLinesTableHeaderPanel parent) {
        // Not supported.
    }

    /**
     * Records a payment for the form's total, referenced by the reservation id, then runs the
     * dispatch document issue process with two hooks. Before the commit, every line of the new
     * dispatch document gets the reservation id as text; at the end, the document is transferred.
     * Requires touchScreenSalesOrderForm to be set.
     */
    private void handleUnitSelected(int reservationId) {
        Order order = touchScreenSalesOrderForm.getOrder();
        Session session = touchScreenSalesOrderForm.getSession();
        Money paymentTotal = touchScreenSalesOrderForm.getTotal();
        addPaymentToOrder(I18n.i18n("ExternalInvoicingPlugin.PaymentReference", "Reservation id: {0}", reservationId), order, session, paymentTotal);

        TSSOFIssueDispatchDocumentProcess issueDispatchDocumentProcess = new TSSOFIssueDispatchDocumentProcess(
                touchScreenSalesOrderForm, true) {

            @Override
            protected void performBeforeCommit() {
                for (OrderLine orderLine : getDispatchDocument().getOrderLines()) {
                    orderLine.setAccommodationReservationId(String.valueOf(reservationId));
                }
                super.performBeforeCommit();
            }

            @Override
            protected void performAtEnd() {
                // The transfer runs before the superclass end step; if it throws,
                // super.performAtEnd is not reached.
                transferOrCancelDispatchDocument(reservationId, getDispatchDocument());
                super.performAtEnd();
            }

        };
        issueDispatchDocumentProcess.execute();
    }

    /**
     * On any transfer failure, the issued document is logged, passed to cancelDispatchDocument and
     * reported through a BusinessException that carries the cause's message.
     */
    private void transferOrCancelDispatchDocument(int reservationId, DispatchDocument dispatchDocument) {
        try {
            RentlioReservationSystem.getInstance().transferDispatchDocument(dispatchDocument, reservationId);
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            cancelDispatchDocument(dispatchDocument);
            throw new BusinessException(
                    I18n.i18n("ExternalInvoicingPlugin.UnsuccessfulSalesAction", "Program was unable to transfer data to Bentral. Dispatch document has been canceled. ") +
                    "\n" + e.getLocalizedMessage());
        }
    }

    @Override
    public List<Guest> listGuests(String searchText) {
        // Builds one Guest for each reservation matching searchText, using the holder's name, the
        // unit name and the numeric id as text. The other text fields are left empty.
        List<Guest> guests = new ArrayList<>();
        for (ReservationListItem reservationListItem : RentlioReservationSystem.getInstance().findReservations(searchText)) {
            guests.add(new GuestImpl(reservationListItem.getHolder().getName(), "", "", reservationListItem.getUnitName(),
                    String.valueOf(reservationListItem.getId()), "",
                    reservationListItem.getArrivalDate(), reservationListItem.getDepartureDate()));
        }
        return guests;
    }

}
