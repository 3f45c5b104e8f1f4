/*
 * Edits a received invoice that belongs to a purchase order, combining the inherited
 * purchaseOrderForm with an embedded ReceivedInvoiceForm. When data is null, a new invoice is
 * being entered. In that case updateForm shows the invoice panel, and updateData validates, issues
 * the invoice and builds a ReceivedInvoiceSummary from it. When data is set, updateForm loads the
 * order and invoice by the ids in data, and updateData copies back only the purchaser and agent
 * names. A vendor-field listener keeps the invoice form's bank account list in step with the
 * chosen vendor.
 */
package si.quasara.blagajna.order.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;

import org.hibernate.Session;

import si.quasara.blagajna.order.data.PurchaseOrder;
import si.quasara.blagajna.order.data.ReceivedInvoice;
import si.quasara.blagajna.order.gui.edit.PurchaseOrderSummary;
import si.quasara.blagajna.order.gui.edit.ReceivedInvoiceForm;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.I18n;

public class ReceivedInvoiceOrderForm extends PurchaseDocumentSummaryForm {

    /**
     * Field initializers run after the superclass constructor, so purchaseOrderForm is already
     * available here.
     */
    private ReceivedInvoiceForm receivedInvoiceForm = new ReceivedInvoiceForm(purchaseOrderForm, true);
    /**
     * Set only by updateForm for an existing document. The else branch of updateData refreshes it,
     * so updateForm with non-null data must run first.
     */
    private ReceivedInvoice receivedInvoice;

    public ReceivedInvoiceOrderForm() {
        purchaseOrderForm.getBasicsForm().getVendorPartySummaryField().addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Other action commands from the vendor field are ignored.
                if (!"partySummaryChanged".equals(e.getActionCommand())) {
                    return;
                }
                PartySummary partySummary = purchaseOrderForm.getBasicsForm().getVendorPartySummaryField().getPartySummary();
                // Clearing the vendor (null summary) empties the bank account list instead of
                // leaving the previous vendor's accounts.
                receivedInvoiceForm.setBankAccountNumbers(partySummary == null ? Collections.emptyList() : partySummary.getParty().getBankAccounts());
            }
        });
        purchaseOrderForm.setTitlePrefix(I18n.i18n("ReceivedInvoiceOrderForm", "Received invoice"));
    }

    @Override
    protected void updateForm(boolean isClone) {
        if (data == null) {
            purchaseOrderForm.setDataAndUpdateForm(null);
            receivedInvoiceForm.updateForm(null);
            // The invoice entry panel appears only for a new document; the existing-document
            // branch removes it by passing null.
            setAdditionalBasicsPanel(receivedInvoiceForm);
            purchaseOrderForm.initIssueButtonsPanel(false, false);
        } else {
            Session session = HibernateUtils.createSession();
            try {
                // The order is looked up by data.getOrderId() and the invoice by
                // data.getDocumentId(). Both are displayed before the session is closed.
                PurchaseOrderSummary purchaseOrderSummary = new PurchaseOrderSummary((PurchaseOrder) session.load(PurchaseOrder.class, data.getOrderId()));
                purchaseOrderForm.setDataAndUpdateForm(purchaseOrderSummary);
                receivedInvoice = (ReceivedInvoice) session.load(ReceivedInvoice.class, data.getDocumentId());
                purchaseOrderForm.showReceivedInvoice(receivedInvoice);
            } finally {
                session.close();
            }
            setAdditionalBasicsPanel(null);
            purchaseOrderForm.initIssueButtonsPanel(true, false);
        }
    }

    @Override
    protected void updateData() {
        if (data == null) {
            // Both checks run before the order data is taken and the invoice is issued.
            purchaseOrderForm.assertOrderLinesNotEmpty();
            receivedInvoiceForm.assertFormDataValid(null);
            PurchaseOrderSummary purchaseOrderSummary = purchaseOrderForm.getUpdatedData(false, true);
            purchaseOrderForm.setDataAndUpdateForm(purchaseOrderSummary);
            PurchaseOrder purchaseOrder = purchaseOrderSummary.getDataObject(session);
            // This local variable shadows the field, so the field stays unset on the create path.
            ReceivedInvoice receivedInvoice = (ReceivedInvoice) purchaseOrderForm.issueDocument2(receivedInvoiceForm);
            // Values are matched by constructor position. The invoice number feeds
            // incomingDocumentNumber, and the document timestamp fills both documentTimestamp and
            // incomingDocumentDate. The gross total with both discounts supplies grossTotal and
            // the currency. Cancelled and both export flags start false, and the constructor used
            // sets no payment method names.
            data = new ReceivedInvoiceSummary(
                    purchaseOrderSummary.getId(),
                    receivedInvoice.getId(),
                    purchaseOrder.getPurchaseOrderType(),
                    receivedInvoice.getNumber(),
                    false,
                    receivedInvoice.getDocumentTimestamp(),
                    receivedInvoice.getInvoiceReceivedDate(),
                    receivedInvoice.getDocumentTimestamp(),
                    receivedInvoice.getInvoiceNumber(),
                    receivedInvoice.getGoodsReceivedDate(),
                    receivedInvoice.getPaymentDueDate(),
                    receivedInvoice.getPaymentReference(),
                    purchaseOrder.getVendor().getParty().getId(),
                    purchaseOrder.getVendor().getName(),
                    purchaseOrderSummary.getSalesAgentName(),
                    purchaseOrderSummary.getPurchaserName(),
                    purchaseOrder.getComment(),
                    purchaseOrder.getGrossTotalWithBothDiscounts(),
                    purchaseOrder.getNetTotal(),
                    purchaseOrder.getGrossTotalWithBothDiscounts().getCurrency(),
                    false,
                    false,
                    purchaseOrder.getPaidTotalAmount()
            );
            // Reloads the issued invoice's state before updateDocumentData copies it into the
            // summary.
            session.refresh(receivedInvoice);
            updateDocumentData(receivedInvoice, data);
        } else {
            // For an existing invoice, only the purchaser and sales agent names flow back into
            // data; the other summary fields come from updateDocumentData.
            PurchaseOrderSummary purchaseOrderSummary = purchaseOrderForm.getUpdatedData();
            Session session = HibernateUtils.createSession();
            try {
                data.setPurchaserName(purchaseOrderSummary.getPurchaserName());
                data.setSalesAgentName(purchaseOrderSummary.getSalesAgentName());
                // Re-reads the invoice loaded by updateForm so that updateDocumentData sees its
                // current stored state.
                session.refresh(receivedInvoice);
                updateDocumentData(receivedInvoice, data);
            } finally {
                session.close();
            }
        }
    }

}
