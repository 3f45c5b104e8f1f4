/*
 * Wraps the shared purchase-order form to enter or view a receipt document. With no data, it shows
 * an editable order plus an extra receipt panel, and saving issues a new receipt document from the
 * entered order lines. With existing data, it loads the order and the receipt from the session;
 * saving copies the purchaser and sales agent names and refreshes the document data. Public
 * setters let callers prefill the supplier, the order lines and the receipt dates. forceClose
 * cancels the form without the usual confirmation.
 */
package si.quasara.blagajna.order.gui;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.hibernate.Session;

import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.gui.FormCustomizer;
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
	private static final String REQUESTED_DELIVERY_TIMESTAMP_FORM_CUSTOMIZER_KEY = "requestedDeliveryTimestamp";
	private MyReceiptDocumentForm receiptDocumentForm;
	private ReceiptDocument receiptDocument;		// only for existing receipt documents, not on insert
	protected ReceiptDocumentOrderFormDecorator formDecorator;
	private boolean forceClose = false;				// override the confirm before cancel logic

	/**
	 * Hides the requested-delivery field and unregisters it from the form customizer under the
	 * same key, so the customizer no longer handles it.
	 */
	public ReceiptDocumentOrderForm() {
		receiptDocumentForm = new MyReceiptDocumentForm();
		receiptDocumentForm.hideTable();
		purchaseOrderForm.setTitlePrefix(I18n.i18n("ReceiptDocumentOrderForm.ReceiptDocumentTitle", "Prevzemnica"));
		purchaseOrderForm.getBasicsForm().getRequestedDeliveryTimestampField().setVisible(false);
		FormCustomizer.getInstance(purchaseOrderForm.getBasicsForm()).unregisterField(REQUESTED_DELIVERY_TIMESTAMP_FORM_CUSTOMIZER_KEY);
	}

	@Override
	public void setSession(Session session) {
		super.setSession(session);
		// The wrapped order form is given this form's session, so the entities it loads belong to
		// the same session used here.
		purchaseOrderForm.setSession(session);
	}

	@Override
	protected void updateForm(boolean isClone) {
		// Null data means a new receipt: the order form is cleared and the inner receipt form is
		// shown as an extra basics panel.
		if (data == null) {
			purchaseOrderForm.setDataAndUpdateForm(null);
			receiptDocumentForm.updateForm(null);
			setAdditionalBasicsPanel(receiptDocumentForm);
			purchaseOrderForm.initIssueButtonsPanel(false, false);
		} else {
			// Both entities are loaded by the ids stored in the summary; Hibernate's load may
			// return a proxy, so a missing row shows up only on first access.
			PurchaseOrderSummary purchaseOrderSummary = new PurchaseOrderSummary(
					(PurchaseOrder) session.load(PurchaseOrder.class, data.getOrderId()));
			purchaseOrderForm.setDataAndUpdateForm(purchaseOrderSummary);
			receiptDocument = (ReceiptDocument)session.load(ReceiptDocument.class, data.getDocumentId());
			purchaseOrderForm.showReceiptDocument(receiptDocument);
			setAdditionalBasicsPanel(null);
			purchaseOrderForm.initIssueButtonsPanel(false, true);
		}
	}

	@Override
	protected void updateData() {
		if (data == null) {
			// Saving a new receipt fails here before anything is issued if the order has no lines.
			purchaseOrderForm.assertOrderLinesNotEmpty();

			// The inner form's getOrderLinesToReceive reads only the set stored here, so this call
			// must come before issueDocument2; the HashSet copy also drops duplicate lines.
			receiptDocumentForm.setOrderLinesToReceive(new HashSet<>(purchaseOrderForm.getOrderLines()));
			ReceiptDocument receiptDocument = (ReceiptDocument)purchaseOrderForm.issueDocument2(receiptDocumentForm);
			data = PurchaseDocumentSummary.create(receiptDocument);
			// The decorator is optional. It runs after the document is issued but before the
			// refresh and the copy into data.
			if (formDecorator != null)
				formDecorator.performAfterUpdateData(receiptDocument, session);
			this.session.refresh(receiptDocument);
			updateDocumentData(receiptDocument, data);
		} else {
			PurchaseOrderSummary purchaseOrderSummary = purchaseOrderForm.getUpdatedData();
			// A new session is opened for the refresh and is closed in finally, even when updating
			// fails.
			Session session = HibernateUtils.createSession();
			try {
				data.setPurchaserName(purchaseOrderSummary.getPurchaserName());
				data.setSalesAgentName(purchaseOrderSummary.getSalesAgentName());
				session.refresh(receiptDocument);			// get a more recent version of the object in this session
				updateDocumentData(receiptDocument, data);
			} finally {
				session.close();
			}
		}
	}

	public void setDispatchDocumentNumber(String dispatchDocumentNumber) {
		receiptDocumentForm.setDispatchDocumentNumber(dispatchDocumentNumber);
	}

	public void setDispatchDocumentDate(Date dispatchDocumentDate) {
		receiptDocumentForm.setDispatchDocumentDate(dispatchDocumentDate);
	}

	public void setReceivedDate(Date receivedDate) {
		receiptDocumentForm.setReceivedDate(receivedDate);
	}

	public OrderLine addOrderLine(ProductType productType, String productName, String externalProductCode, BigDecimal quantityAmount,
			Money pricePerUnit, TaxType taxType, Discount lineDiscount) {
		return purchaseOrderForm.addOrderLine(productType, productName, externalProductCode, quantityAmount, pricePerUnit, taxType, lineDiscount);
	}

	public void setSupplier(String supplierName, String vatId, GeographicAddress address) {
		purchaseOrderForm.setSupplier(supplierName, vatId, address);
	}

	public void setFormDecorator(ReceiptDocumentOrderFormDecorator formDecorator) {
		this.formDecorator = formDecorator;
	}

	/**
	 * Setting the flag before firing Cancel makes isConfirmBeforeCancel return false for this
	 * cancel, so the form closes without asking.
	 */
	public void forceClose() {
		forceClose = true;
		fireActionPerformed("Cancel");
	}

	@Override
	public boolean isConfirmBeforeCancel() {
		return !forceClose && super.isConfirmBeforeCancel();
	}

	/**
	 * Inner receipt form built on the outer purchaseOrderForm; updateData gives it the set of
	 * lines to receive.
	 */
	private class MyReceiptDocumentForm extends ReceiptDocumentForm {
		private Set<OrderLine> orderLinesToReceive;

		public MyReceiptDocumentForm() {
			super(ReceiptDocumentOrderForm.this.purchaseOrderForm, true);
		}

		public void setOrderLinesToReceive(Set<OrderLine> orderLinesToReceive) {
			this.orderLinesToReceive = orderLinesToReceive;
		}

		@Override
		protected Set<OrderLine> getOrderLinesToReceive() {
			// Passes the stored set through getOrderLinesOfOrder; the set is null until
			// setOrderLinesToReceive is called.
			return getOrderLinesOfOrder(orderLinesToReceive);
		}
	}
}
