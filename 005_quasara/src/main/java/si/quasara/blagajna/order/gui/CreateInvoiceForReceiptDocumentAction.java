/*
 * Lets the user enter a received invoice for one or more receipt documents selected in a table.
 * performAction reads the selected summaries, and showInvoiceDialog checks that they share one
 * vendor, loads the matching purchase orders in a new Hibernate session and opens an OK/Cancel
 * dialog around a ReceivedInvoiceForm. On OK, createInvoice uses that same session to save the
 * order, merged into a group order when several were selected, together with its new invoice, then
 * offers document actions through AfterDocumentIssuedDialog.
 */
package si.quasara.blagajna.order.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.ActionGroup;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.action.SuperTableAction;
import si.quasara.blagajna.order.OrderPrintUtils;
import si.quasara.blagajna.order.data.PurchaseOrder;
import si.quasara.blagajna.order.data.ReceivedInvoice;
import si.quasara.blagajna.order.gui.edit.AfterDocumentIssuedDialog;
import si.quasara.blagajna.order.gui.edit.ReceivedInvoiceForm;
import si.quasara.blagajna.order.printabledocument.PrintableDocument;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.common.UserException;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.gui.panel.OkCancelPanel;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.util.HqlUtils;
import si.quasara.common.util.DateUtils;

public class CreateInvoiceForReceiptDocumentAction extends SuperTableAction {

    /**
     * The table whose selection is read on each run; it is also the parent component for the
     * dialogs this action opens.
     */
    private JSuperTable superTable;

    public CreateInvoiceForReceiptDocumentAction(JSuperTable superTable) {
        super(ActionGroup.EDIT,
                I18n.actionI18n("CreateInvoiceForReceiptDocumentAction.EnterInvoiceButton",
                        "Enter Invoice", "", "Enter invoice"),
                true, false, true);
        this.superTable = superTable;
    }

    @Override
    public void tableSelectionChanged(JSuperTable table) {
        super.tableSelectionChanged(table);
        // With two or more selected rows the action is relabelled as a group invoice; otherwise it
        // keeps the single-invoice label.
        setActionI18n(table.getSelectedRowCount() > 1 ?
                I18n.actionI18n("CreateInvoiceForReceiptDocumentAction.EnterGroupInvoiceButton",
                "Enter Group Invoice", "", "Enter group invoice") :
                I18n.actionI18n("CreateInvoiceForReceiptDocumentAction.EnterInvoiceButton",
                "Enter Invoice", "", "Enter invoice"));
    }

    @Override
    public void performAction(ActionEvent e) {
        List<PurchaseDocumentSummary> documentSummaries
                = ReceiptDocumentsForm.getSelectedDocumentSummaries(superTable);
        // At least one row must be selected; the assert only checks this when assertions are
        // enabled.
        assert !documentSummaries.isEmpty();
        showInvoiceDialog(documentSummaries);
    }

    private void showInvoiceDialog(final List<PurchaseDocumentSummary> documentSummaries) {
        // Checked before any session is opened, so a mixed-vendor selection fails with a user
        // message without touching the database.
        if (!PurchaseDocumentSummary.isSameVendorOnAllDocumentSummaries(documentSummaries)) {
            throw new UserException(I18n.i18n("GroupReceivedInvoicesForm.SelectedOrdersHaveDifferentVendors",
                    "Unable to enter a group invoice because selected orders have different vendors."));
        }
        // This session loads the orders and is reused by createInvoice from the OK listener; the
        // finally block closes it once setVisible returns.
        final Session session = HibernateUtils.createSession();
        try {
            List<PurchaseOrder> purchaseOrders = getPurchaseOrders(documentSummaries, session);
            // The vendor check above passed, so the first loaded order stands in for the vendor of
            // the whole selection.
            PurchaseOrder po = purchaseOrders.get(0);
            PartySummary vendor = po.getVendor();
            if (vendor == null) {
                throw new UserException(I18n.i18n("GroupPurchaseInvoicesForm.NoVendor", "No purchaser is set!"));
            }
            int paymentDueDays = 0;
            final ReceivedInvoiceForm invoiceForm = new ReceivedInvoiceForm();
            // The form starts with zero payment-due days, the latest goods-received date among the
            // loaded orders, today in two date fields, and the vendor's bank accounts.
            invoiceForm.updateForm(paymentDueDays, PurchaseOrder.findLastGoodsReceivedDate(purchaseOrders),
                    DateUtils.today(),
                    DateUtils.today(), null, null,
                    null, true, vendor.getParty().getBankAccounts(), null);
            OkCancelPanel okCancelPanel = new OkCancelPanel(invoiceForm);
            final MgDialog editDialog
                    = MgWidgetUtils.createDialog(superTable, getName(), true, okCancelPanel);
            HibernateUtils.registerSession(invoiceForm, session);
            okCancelPanel.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // The dialog is disposed for both buttons; only the OK command goes on to
                    // create the invoice.
                    editDialog.dispose();
                    if ("OK".equals(e.getActionCommand())) {
                        createInvoice(session, invoiceForm, purchaseOrders);
                    }
                }
            });
            editDialog.setVisible(true);
        } finally {
            session.close();
        }
    }

    private void createInvoice(Session session, final ReceivedInvoiceForm receivedInvoiceForm,
                               List<PurchaseOrder> orders) {
        Transaction tx = session.beginTransaction();
        // Several orders are merged so one invoice covers them all; for example three selected
        // receipts give one group order and one invoice.
        PurchaseOrder order = orders.size() > 1 ? PurchaseOrder.createGroupOrder(orders) :
                orders.get(0);
        order.save(session);
        final ReceivedInvoice invoice = order.createInvoice(
                receivedInvoiceForm.getInvoiceNumber(),
                receivedInvoiceForm.getInvoiceReceivedDate(),
                receivedInvoiceForm.getGoodsReceivedDate(),
                receivedInvoiceForm.getOriginalInvoiceNumber(),
                receivedInvoiceForm.getInvoiceDate(),
                receivedInvoiceForm.getPaymentDueDate(),
                receivedInvoiceForm.getPaymentReference(),
                receivedInvoiceForm.getBankAccountNumber());
        invoice.save(session);
        tx.commit();
        // Re-reads the committed invoice so the document handed to printing holds its stored
        // state.
        session.refresh(invoice);
        ActionListener actionListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                OrderPrintUtils.handleDocumentAction(superTable, e, (PrintableDocument) invoice);
            }
        };

        AfterDocumentIssuedDialog.showDialog(superTable, actionListener);
    }

    private List<PurchaseOrder> getPurchaseOrders(List<PurchaseDocumentSummary> documentSummaries, Session session) {
        // Fetching two collections in one join yields a row per line and event pair, and DISTINCT
        // reduces these to one order each; both joins are inner, so an order with no lines or no
        // events is not returned.
        return session.createQuery("SELECT DISTINCT so FROM PurchaseOrder so JOIN FETCH so.orderLines "
                + "JOIN FETCH so.orderEvents WHERE so.id IN " +
                HqlUtils.buildInClause(PurchaseDocumentSummary.getOrderIds(documentSummaries)))
                .list();
    }
}
