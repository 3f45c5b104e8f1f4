package si.quasara.blagajna.order.gui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPanel;

import org.hibernate.Session;

import si.quasara.blagajna.common.gui.ObjectAbstractEditForm;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.gui.edit.SalesOrderForm;
import si.quasara.blagajna.order.gui.edit.SalesOrderSummary;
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
	 * A new order gets a summary only once it has a valid invoice; until then data stays null.
	 */
	@Override
	protected void updateData() {
		SalesOrderSummary orderSummary = salesOrderForm.getUpdatedData();
		Session session = HibernateUtils.createSession();
		try {
			SalesOrder order = orderSummary.getDataObject(session);
			if (data == null) {
				Invoice invoice = order.getValidInvoice();
				if (invoice != null) {
					data = new DocumentSummary(order, invoice);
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
