/*
 * Edits a received invoice tied to a purchase order by pairing the shared purchase order form with
 * an embedded received-invoice entry form. With no summary set, updateForm clears both forms and
 * shows the entry form as an extra basics panel. With a summary set, it loads the order and
 * invoice in a short Hibernate session and shows them through showReceivedInvoice. updateData
 * either issues a new invoice and builds a ReceivedInvoiceSummary for it, or, for an existing
 * invoice, copies the purchaser and sales agent names and refreshes the document data. A vendor
 * change feeds that vendor's bank accounts into the entry form.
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
     * Created once with the shared purchaseOrderForm and reused for every document shown, so it is
     * reset through updateForm(null) rather than rebuilt.
     */
    private ReceivedInvoiceForm receivedInvoiceForm = new ReceivedInvoiceForm(purchaseOrderForm, true);

    public ReceivedInvoiceOrderForm() {
        // Keeps the entry form's bank account choices in step with the vendor chosen on the order.
        purchaseOrderForm.getBasicsForm().getVendorPartySummaryField().addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Events with any other action command are ignored.
                if (!"partySummaryChanged".equals(e.getActionCommand())) {
                    return;
                }
                PartySummary partySummary = purchaseOrderForm.getBasicsForm().getVendorPartySummaryField().getPartySummary();
                // Clearing the vendor gives an empty list, so accounts of a previously chosen
                // vendor are not kept.
                receivedInvoiceForm.setBankAccountNumbers(partySummary == null ? Collections.emptyList() : partySummary.getParty().getBankAccounts());
            }
        });
        purchaseOrderForm.setTitlePrefix(I18n.i18n("ReceivedInvoiceOrderForm", "Received invoice"));
    }

    @Override
    protected void updateForm(boolean newData) {
        // No summary means a new invoice, so the entry form is shown as the extra basics panel and
        // the issue buttons are set up with both flags false.
        if (data == null) {
            purchaseOrderForm.setDataAndUpdateForm(null);
            receivedInvoiceForm.updateForm(null);
            setAdditionalBasicsPanel(receivedInvoiceForm);
            purchaseOrderForm.initIssueButtonsPanel(false, false);
        } else {
            // The session is closed in finally, so the loaded order and invoice are detached once
            // they are shown.
            Session session = HibernateUtils.createSession();
            try {
                PurchaseOrder purchaseOrder = (PurchaseOrder) session.load(PurchaseOrder.class, data.getOrderId());
                PurchaseOrderSummary activePurchaseOrderSummary = new PurchaseOrderSummary(purchaseOrder);
                purchaseOrderForm.setDataAndUpdateForm(activePurchaseOrderSummary);
                // Stored in the field so a later updateData on the same document can refresh it
                // and copy its data.
                receivedInvoice = (ReceivedInvoice) session.load(ReceivedInvoice.class, data.getDocumentId());
                purchaseOrderForm.showReceivedInvoice(receivedInvoice);
            } finally {
                session.close();
            }
            // An existing invoice is shown through showReceivedInvoice, so the separate entry
            // panel is removed.
            setAdditionalBasicsPanel(null);
            purchaseOrderForm.initIssueButtonsPanel(true, false);
        }
    }

    /**
     * Invoice of the existing document being shown. It is set only by updateForm with a non-null
     * summary and is read by the edit branch of updateData.
     */
    private ReceivedInvoice receivedInvoice;

    @Override
    protected void updateData() {
        // Both checks run before anything is issued, so a failure leaves no new invoice behind.
        if (data == null) {
            purchaseOrderForm.assertOrderLinesNotEmpty();
            receivedInvoiceForm.assertFormDataValid(null);
            // The updated order data is set back on the form before issuing, so the invoice is
            // issued from the current order state.
            PurchaseOrderSummary updatedData = purchaseOrderForm.getUpdatedData(false, true);
            purchaseOrderForm.setDataAndUpdateForm(updatedData);
            // Uses the form's session field, not a local session.
            PurchaseOrder order = updatedData.getDataObject(session);
            ReceivedInvoice receivedInvoice = (ReceivedInvoice) purchaseOrderForm.issueDocument2(receivedInvoiceForm);
            // In the new summary, cancelled and both export flags start false, the incoming
            // document date repeats the document timestamp, and the paid amount uses the currency
            // of the gross total.
            data = new ReceivedInvoiceSummary(updatedData.getId(),
                                              receivedInvoice.getId(),
                                              order.getPurchaseOrderType(),
                                              receivedInvoice.getNumber(),
                                              false, // cancelled
                                              receivedInvoice.getDocumentTimestamp(),
                                              receivedInvoice.getInvoiceReceivedDate(),
                                              receivedInvoice.getDocumentTimestamp(), // incomingDocumentDate
                                              receivedInvoice.getInvoiceNumber(),     // incomingDocumentNumber
                                              receivedInvoice.getGoodsReceivedDate(),
                                              receivedInvoice.getPaymentDueDate(),
                                              receivedInvoice.getPaymentReference(),
                                              order.getVendor().getParty().getId(),
                                              order.getVendor().getName(),
                                              updatedData.getSalesAgentName(),
                                              updatedData.getPurchaserName(),
                                              order.getComment(),
                                              order.getDescription(),
                                              order.getGrossTotalWithBothDiscounts(),
                                              order.getNetTotal(),
                                              order.getGrossTotalWithBothDiscounts().getCurrency(),
                                              false,  // exported to ebank
                                              Boolean.FALSE, // exported to accounting
                                              order.getPaidTotalAmount()
                                              );
            // reload the issued invoice state before copying document data
            session.refresh(receivedInvoice);
            // Copies document fields from the refreshed invoice into the summary just built.
            updateDocumentData(receivedInvoice, data);
        } else {
            // Existing invoice: only the purchaser and sales agent names come from the form, and
            // the other fields come from the reloaded invoice.
            PurchaseOrderSummary updatedData = purchaseOrderForm.getUpdatedData();
            Session session = HibernateUtils.createSession();
            try {
                data.setPurchaserName(updatedData.getPurchaserName());
                data.setSalesAgentName(updatedData.getSalesAgentName());

                // reload the invoice state before copying document data
                session.refresh(receivedInvoice);
                updateDocumentData(receivedInvoice, data);
            } finally {
                session.close();
            }
        }
    }
}
