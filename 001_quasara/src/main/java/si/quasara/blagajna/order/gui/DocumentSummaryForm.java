package si.quasara.blagajna.order.gui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;

import org.hibernate.Session;

import si.quasara.blagajna.common.gui.ObjectAbstractEditForm;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.OrderStatus;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.gui.edit.SalesOrderForm;
import si.quasara.blagajna.order.gui.edit.SalesOrderSummary;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * Edit form of an issued document: the order it belongs to is shown in a sales order form. After
 * a save the summary takes the document's number, date, state and amounts again.
 */
public class DocumentSummaryForm extends ObjectAbstractEditForm<DocumentSummary> {

	private final SalesOrderForm salesOrderForm = new SalesOrderForm();

	public DocumentSummaryForm() {
		super("", true);
		add(salesOrderForm);
		// Keeps this form's title in step with the title the embedded order form publishes.
		salesOrderForm.addPropertyChangeListener("title", new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				setTitle((String) evt.getNewValue());
			}
		});
	}

	@Override
	public void addAdditionalButtons(JPanel leftPanel, JPanel rightPanel) {
		salesOrderForm.addAdditionalButtons(leftPanel, rightPanel);
	}

	@Override
	protected void updateForm(boolean isClone) {
		if (data == null) {
			salesOrderForm.setDataAndUpdateForm(null);
		} else {
			Session session = HibernateUtils.createSession();
			try {
				salesOrderForm.setDataAndUpdateForm(new SalesOrderSummary((SalesOrder) session.load(SalesOrder.class, data.getOrderId())));
			} finally {
				session.close();
			}
		}
	}

	/**
	 * A new order gets a summary once it has a valid invoice, or at once where the order is itself
	 * the document (a write-off, a consumption); until then data stays null.
	 */
	@Override
	protected void updateData() {
		SalesOrderSummary orderSummary = salesOrderForm.getUpdatedData();
		Session session = HibernateUtils.createSession();
		try {
			SalesOrder order = orderSummary.getDataObject(session);
			if (data == null) {
				Invoice invoice = order.getValidInvoice();
				DocumentType documentType = SalesOrder.getDocumentType(order.getSalesOrderType());
				if (invoice != null) {
					data = new DocumentSummary(order, invoice);
				} else if (documentType != DocumentType.SALES_ORDER) {
					// A write-off or consumption is its order, as the search lists it.
					data = new DocumentSummary(order.getId(), order.getId(), order.getNumber(),
							order.getStatus() == OrderStatus.CANCELLED, order.getCreatedTimestamp(), order.getDiscount(),
							order.getVendorParty().getId(), order.getVendor().getName(), order.getSalesAgent().getName(),
							order.getPurchaser() != null ? order.getPurchaserParty().getId() : null,
							order.getPurchaser() != null ? order.getPurchaser().getName() : null,
							null, null, order.getComment(), null,
							order.getGrossTotal(), order.getNetTotal(), order.getPaidTotal(), "", "", false);
					data.setDocumentType(documentType);
				}
			} else {
				Invoice invoice = (Invoice) session.get(Invoice.class, data.getDocumentId());
				data.setPurchaserName(orderSummary.getPurchaserName());
				data.setSalesAgentName(orderSummary.getSalesAgentName());
				if (invoice != null) {
					data.setCancelled(invoice.isCancelled());
					data.setDocumentTimestamp(invoice.getDocumentTimestamp());
					data.setDocumentNumber(invoice.getNumber());
					data.setGrossDocumentAmount(invoice.getGrossTotal());
					data.setAmountPaid(invoice.getAmountPaid());
				}
			}
		} finally {
			session.close();
		}
	}

	@Override
	public boolean isModified() {
		return salesOrderForm.isModified();
	}
}
