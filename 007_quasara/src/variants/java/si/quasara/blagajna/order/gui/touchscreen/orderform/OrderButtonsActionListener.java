/*
 * Routes button action commands from a touchscreen sales order form to command objects, each of
 * which reads and changes that one shared form. The constructor fills a map from action strings to
 * Runnable commands, and actionPerformed looks up the event's string and runs the match. Most
 * document-issuing commands check permission for the document type and, for invoices, till
 * acquisition before opening a dialog or starting an issue process. Save-style commands validate,
 * save, record the order as the last issued document and then fire their own action string back on
 * the form. An optimistic-locking conflict from any command shows a message and closes the form.
 */
package si.quasara.blagajna.order.gui.touchscreen.orderform;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.StaleObjectStateException;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.coupons.DiscountProvider;
import si.quasara.blagajna.common.cashregister.coupons.gui.RedeemCouponForm;
import si.quasara.blagajna.common.gui.JOkCancel;
import si.quasara.blagajna.common.mainwindow.ApplicationBlockedDialog;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.externalservices.ExternalAccommodationReservationSystem;
import si.quasara.blagajna.externalservices.ExternalAccommodationReservationSystemFactory;
import si.quasara.blagajna.order.WorkstationValidator;
import si.quasara.blagajna.order.dao.OrderLineDAO;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.OrderStatus;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.data.SalesOrderType;
import si.quasara.blagajna.order.gui.touchscreen.GroupOrdersTable;
import si.quasara.blagajna.order.gui.touchscreen.PosUserSelectorForm;
import si.quasara.blagajna.order.gui.touchscreen.PriceAndDiscountInputForm;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.blagajna.sale.data.ServicePoint;
import si.quasara.blagajna.sale.gui.SalesIntervalGuiUtils;
import si.quasara.blagajna.till.TillUtils;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.AbortActionException;
import si.quasara.common.UserException;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.RightAlignedPanel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.StringUtils;

class OrderButtonsActionListener implements ActionListener {

    private static final Logger LOG = Logger.getLogger(OrderButtonsActionListener.class);

    /**
     * Keys are the action strings the form's buttons send. Several keys share one command class
     * with different arguments, such as the four internal document types or the two discount
     * modes.
     */
    private Map<String, Runnable> commands = new HashMap<>();

    /**
     * Shared by every inner command, which all act on this same form instance.
     */
    private TouchScreenSalesOrderForm touchScreenSalesOrderForm;

    /**
     * Each key must match a button's action string exactly. A key missing here reaches the "not
     * yet implemented" error in actionPerformed rather than failing silently.
     */
    OrderButtonsActionListener(TouchScreenSalesOrderForm touchScreenSalesOrderForm) {
        this.touchScreenSalesOrderForm = touchScreenSalesOrderForm;

        commands.put("Save", new SaveActionCommand());
        commands.put("Receipt", new ReceiptCommand());
        // Runs the same receipt process as "Receipt" but passes false, so shouldPrintReceipt
        // returns false for that process.
        commands.put("ReceiptWithoutPrinting", new ReceiptCommand(false));
        commands.put("DispatchDocument", new DispatchDocumentCommand());
        commands.put("ExternalInvoicingPluginAction", new ExternalInvoicingPluginCommand());
        commands.put("AddToGroupOrder", new AddToGroupOrderCommand());
        commands.put("InternalConsumption", new IssueInternalDocumentCommand(SalesOrderType.INTERNAL_CONSUMPTION));
        commands.put("WriteOff", new IssueInternalDocumentCommand(SalesOrderType.WRITE_OFF));
        commands.put("Representation", new IssueInternalDocumentCommand(SalesOrderType.REPRESENTATION));
        commands.put("Consumption", new IssueInternalDocumentCommand(SalesOrderType.CONSUMPTION));
        commands.put("ReceiptOther", new ReceiptOtherCommand());
        commands.put("OriginalInvoice", new OriginalInvoiceCommand());
        commands.put("AddPayment", new AddPaymentCommand());
        commands.put("Transfer", new TransferCommand());
        commands.put("EnterDiscount", new EnterDiscountCommand(PriceAndDiscountInputForm.Mode.ORDER));
        commands.put("EnterLinesDiscount", new EnterDiscountCommand(PriceAndDiscountInputForm.Mode.ALL_ORDER_LINES));
        // Both keys close the form the same way. The string is passed on to closeForm, so the form
        // can tell which button closed it.
        commands.put("MainMenu", new CloseFormCommand("MainMenu"));
        commands.put("Close", new CloseFormCommand("Close"));
        commands.put("Cancel", new CancelCommand());
        commands.put("ShowInactiveCatalogEntries", new ShowInactiveCatalogEntriesCommand());
        // These save the order first and only then fire the same string back on the form.
        commands.put("SplitOrder", new SaveAndFireActionCommand("SplitOrder"));
        commands.put("JoinOrders", new SaveAndFireActionCommand("JoinOrders"));
        commands.put("RedeemCoupon", new RedeemCouponCommand());
        commands.put("ImportReservation", new ImportReservationCommand());
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            // A null or unknown action string finds no entry, because no null key is ever put into
            // the map, so it ends in the UserException below.
            Runnable command = commands.get(e.getActionCommand());
            if (command == null) {
                throw new UserException(I18n.i18n("PosForm.FunctionNotYetImplemented", "This function is not yet implemented."));

            } else {
                command.run();
            }

        } catch (StaleObjectStateException ex) {
            TouchScreenSalesOrderForm.LOG.info("Order was updated on two workstations at the same time.", ex);

            touchScreenSalesOrderForm.showStaleObjectMessage();
            touchScreenSalesOrderForm.fireActionPerformed("Close");
        }
    }

    /**
     * The confirmation comes first. Answering NO throws AbortActionException, so nothing is
     * cancelled or closed. Only an order still in INITIALIZING status is cancelled, and any other
     * order is just closed.
     */
    private void handleCancelAction(String actionCommand) {
        if (touchScreenSalesOrderForm.isModified()) {
            showOrderModifiedDialog();
        }
        if (touchScreenSalesOrderForm.getOrder().getStatus() == OrderStatus.INITIALIZING) {
            touchScreenSalesOrderForm.cancelOrder();
        }
        touchScreenSalesOrderForm.closeForm(actionCommand);
    }

    private void showOrderModifiedDialog() {
        // NO is the default answer and the only one that aborts. Any other answer returns normally
        // and lets the cancel go ahead.
        MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(null,
                I18n.i18n("OrderButtonsActionListener.OrderModifiedDialog.Content", "Order has been modified.\\nDo you really want to cancel these changes?"),
                I18n.i18n("OrderButtonsActionListener.OrderModifiedDialog.Title", "Order modified"),
                MgOptionPane.OptionType.YES_NO_OPTION, MgOptionPane.MessageType.WARNING_MESSAGE, MgOptionPaneAnswer.NO);
        if (answer == MgOptionPaneAnswer.NO) {
            throw new AbortActionException();
        }
    }

    /**
     * Issues an invoice receipt through TSSOFIssueReceiptProcess. The flag given at construction
     * decides whether the receipt is printed, and the no-argument constructor means true.
     */
    private class ReceiptCommand implements Runnable {

        private boolean printReceipt;

        private ReceiptCommand() {
            this(true);
        }

        private ReceiptCommand(boolean printReceipt) {
            this.printReceipt = printReceipt;
        }

        @Override
        public void run() {

            // Invoice permission and till acquisition are checked before any process object is
            // created.
            touchScreenSalesOrderForm.checkIfCanIssueDocument(DocumentType.INVOICE);
            TillUtils.checkIfTillWasAcquired(touchScreenSalesOrderForm);

            // The anonymous subclass returns null for isPrintA4 rather than TRUE or FALSE, reports
            // the command's print flag, and extends the after-print step.
            new TSSOFIssueReceiptProcess(touchScreenSalesOrderForm) {
                @Override
                public Boolean isPrintA4() {
                    return null;
                }

                @Override
                protected boolean shouldPrintReceipt() {
                    return ReceiptCommand.this.printReceipt;
                }

                @Override
                protected void performAfterReceiptPrinted() {
                    // The base after-print steps run first, and only then are points printed.
                    super.performAfterReceiptPrinted();

                    touchScreenSalesOrderForm.printPointsIfNecessary();
                }

            }.execute();
        }
    }

    private class DispatchDocumentCommand implements Runnable {

        @Override
        public void run() {
            touchScreenSalesOrderForm.issueDispatchDocument();
        }
    }

    /**
     * After the invoice permission check, the application is shown as fully blocked, the form is
     * handed to the external plugin, and points are printed afterwards.
     */
    private class ExternalInvoicingPluginCommand implements Runnable {

        @Override
        public void run() {

            touchScreenSalesOrderForm.checkIfCanIssueDocument(DocumentType.INVOICE);
            ApplicationBlockedDialog.showFullyBlocked(touchScreenSalesOrderForm);

            touchScreenSalesOrderForm.getExternalInvoicingPlugin().handleSalesOrderButtonAction(touchScreenSalesOrderForm);
            touchScreenSalesOrderForm.printPointsIfNecessary();
        }
    }

    /**
     * Needs permission for a dispatch document. It shows a modal dialog listing group orders, and
     * OK attaches the current order to the selected one.
     */
    private class AddToGroupOrderCommand implements Runnable {

        @Override
        public void run() {
            touchScreenSalesOrderForm.checkIfCanIssueDocument(DocumentType.DISPATCH_DOCUMENT);
            JPanel panel = new JPanel(new BorderLayout(5, 5));
            final GroupOrdersTable table = new GroupOrdersTable();
            panel.add(table, BorderLayout.CENTER);

            final JOkCancel okCancel = new JOkCancel();
            panel.add(new RightAlignedPanel(okCancel), BorderLayout.SOUTH);

            // Keeps OK enabled only while the table has at least one selected document,
            // re-evaluated on every selection change.
            table.getSuperTable().getTable().getViewSelectionModel().addListSelectionListener(new ListSelectionListener() {
                @Override
                public void valueChanged(ListSelectionEvent e) {
                    okCancel.setOkEnabled(!table.getSelectedDocuments(touchScreenSalesOrderForm.getSession()).isEmpty());
                }
            });
            // The listener only fires on changes, so the initial enabled state is set once here.
            // With nothing selected at start, OK starts disabled.
            okCancel.setOkEnabled(!table.getSelectedDocuments(touchScreenSalesOrderForm.getSession()).isEmpty());

            // The dialog is modal, so setVisible at the end blocks until the OK/Cancel listener
            // disposes it.
            final MgDialog dialog = new MgDialog(touchScreenSalesOrderForm,
                    I18n.i18n("TouchScreenSalesOrderForm.GroupOrdersTitle", "Add to group order"), true, panel);
            okCancel.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The dialog is disposed for both buttons. Only OK casts the selected
                    // document's order to SalesOrder, adds the current order as its sub-order, and
                    // runs a dispatch document process with false. Cancel does nothing more.
                    dialog.dispose();
                    if ("OK".equals(e.getActionCommand())) {
                        SalesOrder groupOrder = (SalesOrder) table.getSelectedDocument(touchScreenSalesOrderForm.getSession()).getOrder();
                        groupOrder.addSubOrderInternal(touchScreenSalesOrderForm.getOrder());

                        new TSSOFIssueDispatchDocumentProcess(touchScreenSalesOrderForm, false).execute();
                    }
                }
            });
            dialog.setVisible(true);
        }
    }

    /**
     * One class serves the four internal document keys, and the constructor argument picks the
     * SalesOrderType passed to the form.
     */
    private class IssueInternalDocumentCommand implements Runnable {

        private SalesOrderType salesOrderType;

        private IssueInternalDocumentCommand(SalesOrderType salesOrderType) {
            this.salesOrderType = salesOrderType;
        }

        @Override
        public void run() {
            touchScreenSalesOrderForm.issueInternalDocument(salesOrderType);
        }
    }

    /**
     * Differs from OriginalInvoiceCommand by an extra workstation receipt validation before the
     * same checks, and by passing (true, false) instead of (true, true) to the payment method
     * form.
     */
    private class ReceiptOtherCommand implements Runnable {

        @Override
        public void run() {

            WorkstationValidator.getInstance().validateIfCanIssueReceipt();

            touchScreenSalesOrderForm.checkIfCanIssueDocument(DocumentType.INVOICE);
            TillUtils.checkIfTillWasAcquired(touchScreenSalesOrderForm);

            touchScreenSalesOrderForm.showPaymentMethodSelectionForm(true, false);
        }
    }

    /**
     * Opens a modal coupon dialog. Its callback turns a redeemed code into a negative order line
     * on the current order lines table.
     */
    private class RedeemCouponCommand implements Runnable {

        @Override
        public void run() {
            RedeemCouponForm form = new RedeemCouponForm(new RedeemCouponForm.RedeemCouponCallback() {
                @Override
                public void redeem(String couponCode) {
                    // The discount is resolved from the code, the form's session and the current
                    // table total, so it depends on the lines already entered.
                    DiscountProvider.CouponDiscount discount = new DiscountProvider().
                            redeemDiscount(couponCode, touchScreenSalesOrderForm.getSession(),
                            touchScreenSalesOrderForm.getCurrentOrderLinesTable().getTotal());
                    CatalogProduct catalogProduct = discount.getCatalogProduct();
                    // The line has quantity one and the negated discount value, so a discount of
                    // 5.00 adds a line of -5.00. It takes the discount product's tax type and is
                    // tagged with the code, as in "Bon: " followed by the code.
                    OrderLine orderLine = new OrderLine(catalogProduct, BigDecimal.ONE,
                            discount.getDiscountValue().negate(), catalogProduct.getTaxType());
                    orderLine.addComment("Bon: " + couponCode);
                    touchScreenSalesOrderForm.getCurrentOrderLinesTable().addOrderLine(orderLine);
                }
            });

            final MgDialog dialog = new MgDialog(touchScreenSalesOrderForm,
                    I18n.i18n("RedeemCouponCommand.DialogTitle", "Redeem coupon"), true, form);
            // The dialog is disposed either by its own close button or by any action the coupon
            // form fires.
            dialog.setDefaultCloseOperation(MgDialog.CloseOperation.DISPOSE_ON_CLOSE);
            form.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    dialog.dispose();
                }
            });
            dialog.setVisible(true);
        }
    }

    private class OriginalInvoiceCommand implements Runnable {

        @Override
        public void run() {

            touchScreenSalesOrderForm.checkIfCanIssueDocument(DocumentType.INVOICE);
            TillUtils.checkIfTillWasAcquired(touchScreenSalesOrderForm);

            touchScreenSalesOrderForm.showPaymentMethodSelectionForm(true, true);
        }
    }

    /**
     * The same checks as an invoice, but the payment method form is opened with (false, false).
     */
    private class AddPaymentCommand implements Runnable {

        @Override
        public void run() {

            touchScreenSalesOrderForm.checkIfCanIssueDocument(DocumentType.INVOICE);
            TillUtils.checkIfTillWasAcquired(touchScreenSalesOrderForm);

            touchScreenSalesOrderForm.showPaymentMethodSelectionForm(false, false);
        }
    }

    /**
     * Checks that a sale is in progress and that the order validates, then asks for the user to
     * transfer the order to.
     */
    private class TransferCommand implements Runnable {

        @Override
        public void run() {
            SalesIntervalGuiUtils.checkIfSaleInProgress(touchScreenSalesOrderForm);
            touchScreenSalesOrderForm.getOrderLinesTable().validateOrderBeforeSaving();
            showTransferDialog();
        }

        private void showTransferDialog() {
            User user = PosUserSelectorForm.showUserSelectorDialog(touchScreenSalesOrderForm, touchScreenSalesOrderForm.getSession());
            // A null user, meaning nobody was chosen, leaves the order untouched. Otherwise the
            // target user is set, the order is saved with a transfer note, and "OrderTransferred"
            // is fired only after the save.
            if (user != null) {
                touchScreenSalesOrderForm.getOrder().setTransferTargetUser(user);
                touchScreenSalesOrderForm.saveOrder("Transfer requested", true);

                touchScreenSalesOrderForm.fireActionPerformed("OrderTransferred");
            }
        }
    }

    /**
     * The card plugin is notified of the current lines before the current user's discount
     * privilege is checked, and the dialog opens only if both return. The mode decides whether the
     * discount targets the order or all order lines.
     */
    private class EnterDiscountCommand implements Runnable {

        private PriceAndDiscountInputForm.Mode mode;

        public EnterDiscountCommand(PriceAndDiscountInputForm.Mode mode) {
            this.mode = mode;
        }

        @Override
        public void run() {
            touchScreenSalesOrderForm.getCardPlugin()
                    .preDiscountChange(null, touchScreenSalesOrderForm.getOrderLinesTable().getOrderLines());
            User.currentUser().checkIfCanGiveDiscount(
                    touchScreenSalesOrderForm.getOrderLinesTable().getOrderLines(), null);
            touchScreenSalesOrderForm.showDiscountDialog(mode);
        }
    }

    /**
     * An empty lines table closes at once. Otherwise a YES/NO/CANCEL save prompt is shown, but
     * only when the workstation allows saving and the user holds SAVE_ORDER. Without both, the
     * answer is taken as NO.
     */
    private class CloseFormCommand implements Runnable {

        private String actionCommand;

        private CloseFormCommand(String actionCommand) {
            this.actionCommand = actionCommand;
        }

        @Override
        public void run() {

            if (touchScreenSalesOrderForm.getOrderLinesTable().isEmpty()) {
                touchScreenSalesOrderForm.closeForm(actionCommand);
            } else {
                MgOptionPaneAnswer option;
                if (Workstation.currentWorkstation().isSavingOrdersEnabled()
                        && User.currentUser().hasPrivilege(Privilege.SAVE_ORDER)) {

                    option = MgOptionPane.showConfirmDialog(touchScreenSalesOrderForm,
                            I18n.i18n("TouchScreenSalesOrderForm.CanClose.SaveOrderMessage", "Do you want to save this order?"),
                            I18n.i18n("TouchScreenSalesOrderForm.CanClose.SaveOrderTitle", "Save order?"),
                            MgOptionPane.OptionType.YES_NO_CANCEL_OPTION);

                    // CANCEL leaves the form open and the order unchanged.
                    if (option == MgOptionPaneAnswer.CANCEL) {
                        return;
                    }

                } else {
                    option = MgOptionPaneAnswer.NO;
                }

                // YES saves and then closes. NO cancels an INITIALIZING order before closing. For
                // example, with saving disabled and a new INITIALIZING order, the order is
                // cancelled and the form then closes.
                if (option == MgOptionPaneAnswer.YES) {
                    touchScreenSalesOrderForm.saveOrder("", true);

                } else if (touchScreenSalesOrderForm.getOrder().getStatus() == OrderStatus.INITIALIZING) {
                    touchScreenSalesOrderForm.cancelOrder();
                }
                touchScreenSalesOrderForm.closeForm(actionCommand);
            }
        }
    }

    private class CancelCommand implements Runnable {

        @Override
        public void run() {
            handleCancelAction("Cancel");
        }
    }

    private class ShowInactiveCatalogEntriesCommand implements Runnable {

        @Override
        public void run() {
            touchScreenSalesOrderForm.showInactiveProductsForm();
        }
    }

    /**
     * Adds two guards before the shared save-and-fire steps, which run with "Save".
     */
    private class SaveActionCommand extends SaveAndFireActionCommand {

        private SaveActionCommand() {
            super("Save");
        }

        @Override
        public void run() {

            // Saving is refused only when all three are absent: order lines, recurring charge
            // lines and a purchaser. For example, an order with no lines but a purchaser set
            // passes this check.
            if (touchScreenSalesOrderForm.getOrderLinesTable().isEmpty()
                    && touchScreenSalesOrderForm.getOrderInfoAndLinesPanel().getRecurringChargeLinesTable().isEmpty(false)
                    && touchScreenSalesOrderForm.getPurchaser() == null) {
                throw new UserException(I18n.i18n("TouchScreenSalesOrderForm.CannotSaveEmptyOrder", "Saving an empty order is not possible."));
            }

            // Checked after the emptiness test, so an empty order reports emptiness even when
            // saving is disabled.
            if (!Workstation.currentWorkstation().isSavingOrdersEnabled()) {
                throw new UserException(I18n.i18n("TouchScreenSalesOrderForm.SavingIsDisabled", "Saving is disabled. If you want to enable it, you need to go into Settings."));
            }
            super.run();
        }
    }

    /**
     * The steps run in a fixed order: sale-in-progress check, validation, save, last issued
     * document set to this order, then the fire. If any earlier step throws, the action string is
     * never fired.
     */
    private class SaveAndFireActionCommand implements Runnable {

        private String actionCommand;

        private SaveAndFireActionCommand(String actionCommand) {
            this.actionCommand = actionCommand;
        }

        public String getActionCommand() {
            return actionCommand;
        }

        @Override
        public void run() {

            SalesIntervalGuiUtils.checkIfSaleInProgress(touchScreenSalesOrderForm);
            touchScreenSalesOrderForm.getOrderLinesTable().validateOrderBeforeSaving();
            touchScreenSalesOrderForm.saveOrder("", true);
            touchScreenSalesOrderForm.setLastIssuedDocument(touchScreenSalesOrderForm.getOrder());

            touchScreenSalesOrderForm.fireActionPerformed(actionCommand);
        }
    }

    /**
     * Imports an external accommodation reservation for the first selected service point into the
     * current order lines.
     */
    private class ImportReservationCommand implements Runnable {

        @Override
        public void run() {

            if (touchScreenSalesOrderForm.getOrderLinesTable().getHeaderPanel().getServicePoints().isEmpty()) {
                throw new UserException(I18n.i18n("TouchScreenSalesOrderForm.ServicePointNotSelected", "Service point is not selected!"));

            } else {

                // Only the first service point from the header panel's collection is used. Its
                // name is the unit name queried in the reservation system.
                String unitName = ((ServicePoint) touchScreenSalesOrderForm.getOrderLinesTable()
                        .getHeaderPanel()
                        .getServicePoints()
                        .iterator()
                        .next())
                        .getName();

                ExternalAccommodationReservationSystem reservationSystem = ExternalAccommodationReservationSystemFactory.getReservationSystem();

                // Picks the first reservation for that unit that is not yet imported into this
                // order.
                String reservationId = getReservationId(reservationSystem.getCurrentReservations(unitName),
                        touchScreenSalesOrderForm.getOrder());

                // Lines already in the table that carry this reservation id are removed before the
                // reservation's lines are added, so they are not present twice.
                removeCurrentOrderLines(reservationId);
                touchScreenSalesOrderForm.getCurrentOrderLinesTable().addOrderLines(reservationSystem.getReservationOrderLines(reservationId));
            }
        }

        private void removeCurrentOrderLines(String reservationId) {

            // Matches are collected first and removed in a second loop, so the table is not
            // changed while its lines are being iterated.
            List<OrderLine> orderLinesToRemove = new ArrayList<>();

            for (OrderLine orderLine : touchScreenSalesOrderForm.getCurrentOrderLinesTable().getOrderLines()) {
                // Lines with an empty or null reservation id are skipped before equals is called
                // on the id.
                if (!StringUtils.isEmptyOrNull(orderLine.getAccommodationReservationId())) {
                    if (orderLine.getAccommodationReservationId().equals(reservationId)) {
                        orderLinesToRemove.add(orderLine);
                    }
                }
            }

            for (OrderLine orderLine : orderLinesToRemove) {
                touchScreenSalesOrderForm.getCurrentOrderLinesTable().removeOrderLine(orderLine);
            }
        }

        // Returns the first reservation that has not been imported into the order yet.
        private String getReservationId(List<String> reservations, Order order) {

            // With no reservations at all, this fails before any session is opened.
            if (reservations.isEmpty()) {
                throw new UserException(I18n.i18n("TouchScreenSalesOrderForm.NoAccommodationReservation",
                        "There is no reservation for specified service point!"));
            } else {

                // A separate Hibernate session, not the form's, is used for the lookup. The
                // finally block closes it whether a reservation is returned or an exception is
                // thrown.
                Session session = HibernateUtils.createSession();
                try {
                    // Reservations are checked in list order. For ["A", "B"] where A is already
                    // imported into the order, B is returned. If every one is imported, the
                    // UserException below is thrown.
                    for (String reservationId : reservations) {
                        if (!OrderLineDAO.getInstance(session).hasAccommodationReservationId(reservationId, order)) {
                            return reservationId;
                        }
                    }
                    throw new UserException(I18n.i18n("TouchScreenSalesOrderForm.CannotImportAccommodationReservation",
                            "Reservation is already imported!"));

                } finally {
                    session.close();
                }
            }
        }
    }
}
