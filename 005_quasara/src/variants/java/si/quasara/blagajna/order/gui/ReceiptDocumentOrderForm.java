/*
 * Serves as the edit form that either creates a new receipt document for a purchase order or shows
 * an existing one. With no data, updateForm shows an empty order editor with the receipt panel,
 * and updateData issues the receipt from the entered order lines and builds the summary from it.
 * With data, the order and the receipt are loaded from the session by id, and updateData only
 * refreshes the summary. The public setters let callers prefill the supplier, the dispatch fields
 * and the order lines before saving.
 */
package si.quasara.blagajna.order.gui;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.hibernate.Session;

import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.PurchaseOrder;
import si.quasara.blagajna.order.data.ReceiptDocument;
import si.quasara.blagajna.order.gui.edit.PurchaseOrderSummary;
import si.quasara.blagajna.order.gui.edit.ReceiptDocumentForm;
import si.quasara.blagajna.order.receiptimport.ReceiptDocumentOrderFormDecorator;
import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.I18n;

public class ReceiptDocumentOrderForm extends PurchaseDocumentSummaryForm {

    private MyReceiptDocumentForm receiptDocumentForm;
    private ReceiptDocument receiptDocument;
    protected ReceiptDocumentOrderFormDecorator formDecorator;

    public ReceiptDocumentOrderForm() {
        receiptDocumentForm = new MyReceiptDocumentForm();
        // The receipt's line table is hidden because the lines to receive are supplied from the
        // order editor at save time.
        receiptDocumentForm.hideTable();
        purchaseOrderForm.setTitlePrefix(I18n.i18n("ReceiptDocumentOrderForm.ReceiptDocumentTitle", "Prevzemnica"));
        
    }

    @Override
    public void setSession(Session session) {
        super.setSession(session);
        purchaseOrderForm.setSession(session);
    }

    @Override
    protected void updateForm(boolean isClone) {
        if (data == null) {
            purchaseOrderForm.setDataAndUpdateForm(null);
            receiptDocumentForm.updateForm(null);
            // In create mode, the receipt panel is embedded in the order editor; in view mode,
            // passing null removes it.
            setAdditionalBasicsPanel(receiptDocumentForm);
            purchaseOrderForm.initIssueButtonsPanel(false, false);
        } else {
            PurchaseOrderSummary purchaseOrderSummary = new PurchaseOrderSummary((PurchaseOrder) session.load(PurchaseOrder.class, data.getOrderId()));
            purchaseOrderForm.setDataAndUpdateForm(purchaseOrderSummary);
            // The receipt is kept in a field so updateData can refresh it later in view mode.
            receiptDocument = (ReceiptDocument) session.load(ReceiptDocument.class, data.getDocumentId());
            purchaseOrderForm.showReceiptDocument(receiptDocument);
            setAdditionalBasicsPanel(null);
            purchaseOrderForm.initIssueButtonsPanel(false, true);
        }
    }

    @Override
    protected void updateData() {
        if (data == null) {
            
            purchaseOrderForm.assertOrderLinesNotEmpty();

            // All current order lines are received. They are copied into a new set, which
            // MyReceiptDocumentForm returns from getOrderLinesToReceive during issuing.
            receiptDocumentForm.setOrderLinesToReceive(new HashSet<>(purchaseOrderForm.getOrderLines()));
            ReceiptDocument receiptDocument = (ReceiptDocument) purchaseOrderForm.issueDocument2(receiptDocumentForm);
            data = PurchaseDocumentSummary.create(receiptDocument);
            // The decorator runs before the refresh, so the refresh reloads the receipt's stored
            // state, including any decorator changes, before updateDocumentData reads it.
            if (formDecorator != null) {formDecorator.performAfterUpdateData(receiptDocument, session); }
            this.session.refresh(receiptDocument);
            updateDocumentData(receiptDocument, data);

        } else {
            PurchaseOrderSummary purchaseOrderSummary = purchaseOrderForm.getUpdatedData();
            // A separate session is created and is closed in finally even if the refresh fails.
            Session session = HibernateUtils.createSession();
            try {
            	// Only the purchaser and agent names come from the edited order, so the summary's
            	// totals are not updated on this path.
            	data.setPurchaserName(purchaseOrderSummary.getPurchaserName());
            	data.setSalesAgentName(purchaseOrderSummary.getSalesAgentName());
            	session.refresh(receiptDocument);
            	updateDocumentData(receiptDocument, data);
            } finally {
                session.close();
            }
        }
    }
    
    public void setDispatchDocumentNumber(String documentNumber) {
        receiptDocumentForm.setDispatchDocumentNumber(documentNumber);
    }
    
    public void setDispatchDocumentDate(Date documentDate) {
        receiptDocumentForm.setDispatchDocumentDate(documentDate);
    }
    
    public OrderLine addOrderLine(ProductType productType, String productName, String eanCode,
                                     BigDecimal quantityAmount, Money netPrice, TaxType taxType, Discount discount) {
        return purchaseOrderForm.addOrderLine(productType, productName, eanCode, quantityAmount, netPrice, taxType, discount);
    }
    
    public void setSupplier(String supplierName, String supplierVatId, GeographicAddress geographicAddress) {
        purchaseOrderForm.setSupplier(supplierName, supplierVatId, geographicAddress);
    }
    
    public void setFormDecorator(ReceiptDocumentOrderFormDecorator formDecorator) {
        this.formDecorator = formDecorator;
    }

    /** Obrazec prevzemnice, ki prevzame vnaprej nastavljene postavke naročila. */
    private class MyReceiptDocumentForm extends ReceiptDocumentForm {
        
        /**
         * Null until setOrderLinesToReceive is called, which updateData does just before issuing.
         */
        private Set<OrderLine> orderLinesToReceive;
        
        public MyReceiptDocumentForm() {
            // The outer form's order editor already exists here, because the superclass field
            // initializer runs before this form is created in the outer constructor body.
            super(ReceiptDocumentOrderForm.this.purchaseOrderForm, true);
        }

        public void setOrderLinesToReceive(Set<OrderLine> orderLinesToReceive) {
            this.orderLinesToReceive = orderLinesToReceive;
        }

        @Override
        protected Set<OrderLine> getOrderLinesToReceive() {
            return orderLinesToReceive;
        }
    }

}
