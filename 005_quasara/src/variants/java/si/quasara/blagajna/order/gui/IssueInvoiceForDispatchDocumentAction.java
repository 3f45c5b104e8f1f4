/*
 * Row action that turns the selected dispatch documents into one invoice. performAction checks the
 * sales agent, then showInvoiceDialog loads the sales orders behind the selected rows into one
 * Hibernate session, prefills an invoice form and opens it in a dialog. OK runs createInvoice on
 * that same session and then removes the invoiced rows. createInvoice saves the order, adds a
 * delayed payment when needed, and issues and saves the invoice. It then runs fiscalisation and
 * external mirroring, each after the main commit.
 */
package si.quasara.blagajna.order.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.externalinvoicing.ExternalInvoicingPluginFactory;
import si.quasara.blagajna.common.gui.ActionGroup;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.action.SuperTableAction;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.OrderPrintUtils;
import si.quasara.blagajna.order.dao.SalesOrderDAO;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.data.event.DispatchEvent;
import si.quasara.blagajna.order.gui.edit.AfterDocumentIssuedDialog;
import si.quasara.blagajna.order.gui.edit.InvoiceFieldsForm;
import si.quasara.blagajna.party.data.common.Customer;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.sale.dao.PaymentMethodDAO;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.blagajna.user.data.User;
import si.quasara.blagajna.vatchanger.VatChangeManager;
import si.quasara.common.UserException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.gui.panel.OkCancelPanel;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.fiscalisation.FiscalisationErrorHandler;
import si.quasara.fiscalisation.FiscalisationManagerFactory;

class IssueInvoiceForDispatchDocumentAction extends SuperTableAction {

    /**
     * Table whose selected rows are invoiced and removed; it is also the parent for the dialogs.
     */
    private JSuperTable superTable;

    public IssueInvoiceForDispatchDocumentAction(JSuperTable superTable) {
        super(ActionGroup.EDIT,
                I18n.actionI18n("IssueInvoiceForDispatchDocumentAction.IssueInvoiceButton", "Issue Invoice", "", "Issue invoice"),
                true, false, true);
        this.superTable = superTable;
    }

    /**
     * Relabels the button on every selection change. An MNZ default party always gets the proposal
     * label; otherwise two or more selected rows give the group-invoice label and one row gives
     * the single-invoice label.
     */
    @Override
    public void tableSelectionChanged(JSuperTable table) {
        super.tableSelectionChanged(table);

        if (Party.defaultParty().isMNZ()) {
            setActionI18n(
                    I18n.actionI18n("IssueInvoiceForDispatchDocumentAction.IssueGroupInvoiceButton.MNZ", "Predlog za izstavitev računa", "", "Pripravi predlog za izstavitev računa")
            );
        } else {
            setActionI18n(
                    table.getSelectedRowCount() > 1
                            ? I18n.actionI18n("IssueInvoiceForDispatchDocumentAction.IssueGroupInvoiceButton", "Issue Group Invoice", "", "Issue group invoice")
                            : I18n.actionI18n("IssueInvoiceForDispatchDocumentAction.IssueInvoiceButton", "Issue Invoice", "", "Issue invoice")
            );
        }
    }

    @Override
    public void performAction(ActionEvent e) {
        // The sales-agent check on the current user's party runs first, before any session is
        // opened.
        if (OrganizationUnitSettings.getInstance().isRegisteredToFurs())
            FiscalisationManagerFactory.getInstance()
                    .validateSalesAgent(User.currentUser().getParty());

        List<DocumentSummary> documentSummaries = IssuedDispatchDocumentsForm.getSelectedDocumentSummaries(superTable);
        // Relies on the action being reachable only with a selection; the check vanishes when
        // assertions are off, and the order list is later read at index 0.
        assert !documentSummaries.isEmpty();

        showInvoiceDialog(documentSummaries);
    }

    private void showInvoiceDialog(List<DocumentSummary> documentSummaries) {
        // Purchasers are compared on the summaries before loading, which is why the first order's
        // purchaser can stand for all of them below.
        if (!DocumentSummary.isSamePurchaserOnAllDocumentSummaries(documentSummaries))
            throw new UserException(I18n.i18n("GroupInvoicesForm.SelectedOrdersHaveDifferentPurchasers",
                    "Unable to issue a group invoice because selected orders have different purchasers."));

        // The OK listener issues the invoice with this session, so that work must finish before
        // setVisible returns and the finally block closes the session.
        final Session session = HibernateUtils.createSession();
        try {
            final List<SalesOrder> salesOrders = getSalesOrders(documentSummaries, session);
            SalesOrder so = salesOrders.get(0);
            PartySummary purchaser = so.getPurchaser();
            if (purchaser == null)
                throw new UserException(I18n.i18n("GroupInvoicesForm.NoPurchaser", "No purchaser is set!"));

            Customer customer = purchaser.getParty().getCustomer();
            // Due days come from the purchaser party's customer record when there is one,
            // otherwise from the organisation-unit default.
            int paymentDueDays = customer == null ? OrganizationUnitSettings.getInstance().getDefaultPaymentDueDays()
                    : customer.getPaymentDueDaysOrDefault();
            final InvoiceFieldsForm invoiceFieldsForm = new InvoiceFieldsForm(false, true);
            invoiceFieldsForm.setServeAsDispatchDocumentCheckboxVisible(false);

            // The form is prefilled with the due days, the dispatch interval spanning all loaded
            // orders rounded to whole dates, an empty string, a fresh invoice timestamp and the
            // first order's vendor party.
            invoiceFieldsForm.updateForm(paymentDueDays,
                    SalesOrder.findDispatchDateInterval(salesOrders).roundToDate(),
                    "",
                    Invoice.createNewInvoiceTimestamp(),
                    false,
                    false,
                    null,
                    null,
                    false,
                    null,
                    null,
                    so.getVendorParty(),
                    null);

            final OkCancelPanel okCancelPanel = new OkCancelPanel(invoiceFieldsForm);
            final MgDialog editDialog = MgWidgetUtils.createDialog(superTable, getName(), true, okCancelPanel);
            HibernateUtils.registerSession(invoiceFieldsForm, session);

            okCancelPanel.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Either button closes the dialog; only the OK command issues the invoice, and
                    // rows are removed only if createInvoice returns without throwing.
                    editDialog.dispose();
                    if ("OK".equals(e.getActionCommand())) {
                        createInvoice(session, invoiceFieldsForm, salesOrders);
                        removeDispatchDocumentsFromTable();
                    }
                }
            });
            editDialog.setVisible(true);
        } finally {
            session.close();
        }
    }

    private void removeDispatchDocumentsFromTable() {
        superTable.removeSelectedRows();
    }

    private void createInvoice(Session session, InvoiceFieldsForm invoiceFieldsForm, List<SalesOrder> salesOrders) {
        // Finds the earliest and latest dispatch event across every order. For example, events at
        // times 5 and 2 in one order and 9 in another give a minimum of 2 and a maximum of 9. If
        // there are no events, both values stay null.
        Date maxDispatchDate = null, minDispatchDate = null;
        for (SalesOrder order : salesOrders) {
            for (DispatchEvent dispatchEvent : order.getDispatchEvents()) {
                Date timestamp = dispatchEvent.getTimestamp();
                if ((maxDispatchDate == null) || maxDispatchDate.before(timestamp))
                    maxDispatchDate = timestamp;
                if ((minDispatchDate == null) || minDispatchDate.after(timestamp))
                    minDispatchDate = timestamp;
            }
        }
        // This check runs before the transaction begins, so nothing is written if it throws.
        VatChangeManager.getInstance().validateDateIntervalForStatisticsConsistency(new DateTimeInterval(minDispatchDate, maxDispatchDate));

        Transaction tx = session.beginTransaction();
        // A single order with a party that is not MNZ is invoiced directly, and its sales agent
        // becomes the current user; otherwise a new group order is built from all of the orders.
        boolean shouldCreateGroupOrder = shouldCreateGroupOrder(salesOrders);
        SalesOrder salesOrder = shouldCreateGroupOrder ? SalesOrder.createGroupOrder(salesOrders) : salesOrders.get(0);

        if (!shouldCreateGroupOrder)
            salesOrder.setSalesAgentToCurrentUser();

        salesOrder.setCustomerPurchaseOrderReference(invoiceFieldsForm.getCustomerPurchaseOrderReference());
        salesOrder.save(session);
        addPaymentIfNeeded(salesOrder, session);

        // Null is passed as the number when the user entered none.
        DocumentNumber invoiceNumber = invoiceFieldsForm.isInvoiceNumberEntered()
                ? invoiceFieldsForm.getInvoiceNumber() : null;
        Invoice invoice = salesOrder.issueInvoice(invoiceFieldsForm.getInvoiceDate(), invoiceNumber, null,
                invoiceFieldsForm.getPaymentDueDays(), invoiceFieldsForm.getDispatchDateInterval(),
                invoiceFieldsForm.getDescription(), false);
        invoice.save(session);

        // This hook runs inside the first transaction, so its work commits together with the order
        // and the invoice.
        if (GlobalSettings.getInstance().isFiscalisationNeeded())
            FiscalisationManagerFactory.getInstance().performAfterOrderSaved(invoiceFieldsForm, session, invoice);

        tx.commit();

        // Decoration gets its own transaction after the first commit. Its errors are shown in a
        // message dialog over the form instead of being thrown, and the invoice is then saved
        // again with the flag set to true.
        if (GlobalSettings.getInstance().isFiscalisationNeeded()) {
            tx = session.beginTransaction();
            FiscalisationManagerFactory.getInstance().decorateInvoice(
                    invoice,
                    new FiscalisationErrorHandler() {
                        public void handleError(String message, Throwable cause) {
                            MgOptionPane.showMessageDialog(invoiceFieldsForm, message);
                        }
                    }
            );
            invoice.save(session, true);
            tx.commit();
        }

        ExternalInvoicingPluginFactory.getPlugin().handleDocumentMirroring(invoice, session, false);

        // Reloads the invoice so the follow-up dialog's print and export actions see everything
        // saved above.
        session.refresh(invoice);

        AfterDocumentIssuedDialog.showDialog(superTable, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                OrderPrintUtils.handleDocumentAction(superTable, e, invoice);
            }
        });
    }

    private void addPaymentIfNeeded(SalesOrder salesOrder, Session session) {
        // A payment is added only when an amount is still due and the bank-statement import module
        // is off. It covers the whole amount due with a delayed method; if no delayed method
        // exists, the order is left unpaid.
        if (!salesOrder.isPaidInFull() && !GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.IMPORT_EDIT_BANK_STATEMENTS)) {
            PaymentMethod delayedPaymentMethod = findDelayedPaymentMethodForGroupInvoice(session);
            if (delayedPaymentMethod != null) {
                salesOrder.addPaymentWithoutEvent(delayedPaymentMethod, salesOrder.getAmountDue(), null);
                salesOrder.save(session);
            }
        }
    }

    private PaymentMethod findDelayedPaymentMethodForGroupInvoice(Session session) {
        List<PaymentMethod> delayedPaymentMethods = PaymentMethodDAO.getInstance(session).findDelayed();
        if (delayedPaymentMethods.isEmpty())
            return null;
        // With one delayed method, that method is returned. With several, the first one whose name
        // equals the literal wins, and otherwise the first in the list; for example, [A, B] gives
        // A.
        if (delayedPaymentMethods.size() > 1) {
            for (PaymentMethod delayedPaymentMethod : delayedPaymentMethods)
                if (delayedPaymentMethod.getName().equals("Naročilnica"))
                    return delayedPaymentMethod;
        }
        return delayedPaymentMethods.get(0);
    }

    private boolean shouldCreateGroupOrder(List<SalesOrder> salesOrders) {
        return Party.defaultParty().isMNZ() || salesOrders.size() > 1;
    }

    private List<SalesOrder> getSalesOrders(List<DocumentSummary> documentSummaries, Session session) {
        // Orders are loaded in selection order, so index 0 belongs to the first selected row.
        List<SalesOrder> orders = new ArrayList<SalesOrder>();
        for (DocumentSummary documentSummary : documentSummaries)
            orders.add(SalesOrderDAO.getInstance(session).findById(documentSummary.getOrderId(), false));
        return orders;
    }

}
