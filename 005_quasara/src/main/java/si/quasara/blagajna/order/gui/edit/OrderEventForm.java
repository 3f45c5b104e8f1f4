/*
 * Shows one order history entry read-only by placing a sub-form chosen for the entry's runtime
 * class inside a single panel. updateForm clears the panel and asks getEventForm for a sub-form
 * matching the inherited data field. showForm then adds that sub-form's component and passes it
 * the entry. Sub-forms are built on first need and cached in fields, so later entries of the same
 * kind reuse one instance. An entry of an unrecognized type, or no entry, leaves the panel empty,
 * and updateData, isModified and isReadOnly report that nothing can be edited.
 */
package si.quasara.blagajna.order.gui.edit;

import java.awt.BorderLayout;

import javax.swing.JPanel;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.ObjectAbstractEditForm;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.event.AmendCommentEvent;
import si.quasara.blagajna.order.data.event.AmendDescriptionEvent;
import si.quasara.blagajna.order.data.event.AmendDiscountLineEvent;
import si.quasara.blagajna.order.data.event.AmendOrderLineEvent;
import si.quasara.blagajna.order.data.event.AmendPartySummaryEvent;
import si.quasara.blagajna.order.data.event.AmendPaymentEvent;
import si.quasara.blagajna.order.data.event.AmendSalesChannelEvent;
import si.quasara.blagajna.order.data.event.AmendServicePointEvent;
import si.quasara.blagajna.order.data.event.AmendTermsAndConditionsEvent;
import si.quasara.blagajna.order.data.event.CancelEvent;
import si.quasara.blagajna.order.data.event.CancelInvoiceEvent;
import si.quasara.blagajna.order.data.event.CloseEvent;
import si.quasara.blagajna.order.data.event.ConsignmentEvent;
import si.quasara.blagajna.order.data.event.DispatchEvent;
import si.quasara.blagajna.order.data.event.OpenEvent;
import si.quasara.blagajna.order.data.event.OrderHistoryEntry;
import si.quasara.blagajna.order.data.event.ReceiptEvent;
import si.quasara.blagajna.order.gui.edit.eventforms.AmendCommentEventForm;
import si.quasara.blagajna.order.gui.edit.eventforms.AmendDescriptionEventForm;
import si.quasara.blagajna.order.gui.edit.eventforms.AmendDiscountLineForm;
import si.quasara.blagajna.order.gui.edit.eventforms.AmendOrderLineEventForm;
import si.quasara.blagajna.order.gui.edit.eventforms.AmendPartySummaryEventForm;
import si.quasara.blagajna.order.gui.edit.eventforms.AmendPaymentEventForm;
import si.quasara.blagajna.order.gui.edit.eventforms.AmendSalesChannelEventForm;
import si.quasara.blagajna.order.gui.edit.eventforms.AmendServicePointEventForm;
import si.quasara.blagajna.order.gui.edit.eventforms.AmendTermsAndConditionsEventForm;
import si.quasara.blagajna.order.gui.edit.eventforms.CancelEventForm;
import si.quasara.blagajna.order.gui.edit.eventforms.ConsignmentEventForm;
import si.quasara.blagajna.order.gui.edit.eventforms.DispatchEventForm;
import si.quasara.blagajna.order.gui.edit.eventforms.EventForm;
import si.quasara.blagajna.order.gui.edit.eventforms.InvoiceEventForm;
import si.quasara.blagajna.order.gui.edit.eventforms.LifeCycleEventForm;
import si.quasara.blagajna.order.gui.edit.eventforms.ReceiptEventForm;

/**
 * An edit form for order events. 
 */
public class OrderEventForm extends ObjectAbstractEditForm<OrderHistoryEntry> {

	/**
	 * Holds at most one sub-form component at a time. With BorderLayout, a component added without
	 * a constraint goes to the center and fills the panel.
	 */
	private JPanel panel = new JPanel();
	
	/**
	 * Shared by OpenEvent and CloseEvent entries, so both kinds render with the same instance.
	 */
	private LifeCycleEventForm lifeCycleEventForm;
	private AmendOrderLineEventForm amendOrderLineEventForm;
	private AmendPartySummaryEventForm amendPartySummaryEventForm;
	private AmendTermsAndConditionsEventForm amendTermsAndConditionsEventForm;
	private AmendSalesChannelEventForm amendSalesChannelEventForm;
	private AmendDescriptionEventForm amendDescriptionEventForm;
	private DispatchEventForm dispatchEventForm;
	private ReceiptEventForm receiptEventForm;
	private InvoiceEventForm invoiceEventForm;
	private AmendCommentEventForm amendCommentEventform;
	private AmendDiscountLineForm discountEventForm;
	private AmendPaymentEventForm amendPaymentEventForm;
	private AmendServicePointEventForm amendServicePointEventForm;
	/**
	 * Shared by CancelEvent and CancelInvoiceEvent entries.
	 */
	private CancelEventForm cancelEventForm;
	private ConsignmentEventForm consignmentEventForm;
	
	public OrderEventForm() {
		// The title is looked up through I18n, falling back to "Order event".
		super(I18n.i18n("OrderEventForm.Title", "Order event"), false);
		
		panel.setLayout(new BorderLayout());
		add(panel);
	}
	
	@Override
	public void updateForm(boolean isClone) {
		// Clearing first keeps the previous entry's component from staying in the panel. Without
		// it, switching to an entry of another type, or of no known type, would leave the old view
		// behind.
		panel.removeAll();
		
		// getEventForm is called twice here, but the first call already stores any new sub-form in
		// its field, so the second call returns the same cached object. A null entry or an
		// unmatched type skips showForm.
		if (data != null && getEventForm(data) != null) {
			showForm(getEventForm(data), data);
		}
		
		// The panel's children change after it may already be on screen. Without revalidate and
		// repaint, the old layout could stay visible.
		panel.revalidate();
		panel.repaint();
	}
	
	@SuppressWarnings("rawtypes")
	private EventForm getEventForm(OrderHistoryEntry data) {
		if (data instanceof OpenEvent) {
			if (lifeCycleEventForm == null) {
				lifeCycleEventForm = new LifeCycleEventForm();
			}
			return lifeCycleEventForm;
			
		} else if (data instanceof CloseEvent) {
			if (lifeCycleEventForm == null) {
				lifeCycleEventForm = new LifeCycleEventForm();
			}
			return lifeCycleEventForm;
			
		} else if (data instanceof CancelEvent) {
			if (cancelEventForm == null) {
				cancelEventForm = new CancelEventForm();
			}
			return cancelEventForm;
			
		} else if (data instanceof CancelInvoiceEvent) {
			if (cancelEventForm == null) {
				cancelEventForm = new CancelEventForm();
			}
			return cancelEventForm;
			
		} else if (data instanceof AmendOrderLineEvent) {
			if (amendOrderLineEventForm == null) {
				amendOrderLineEventForm = new AmendOrderLineEventForm();
			}
			return amendOrderLineEventForm;
			
		} else if (data instanceof AmendPartySummaryEvent) {
			if (amendPartySummaryEventForm == null) {
				amendPartySummaryEventForm = new AmendPartySummaryEventForm();
			}
			return amendPartySummaryEventForm;
			
		} else if (data instanceof AmendTermsAndConditionsEvent) {
			if (amendTermsAndConditionsEventForm == null) {
				amendTermsAndConditionsEventForm = new AmendTermsAndConditionsEventForm();
			}
			return amendTermsAndConditionsEventForm;
			
		} else if (data instanceof AmendSalesChannelEvent) {
			if (amendSalesChannelEventForm == null) {
				amendSalesChannelEventForm = new AmendSalesChannelEventForm();
			}
			return amendSalesChannelEventForm;
			
		}else if (data instanceof AmendDescriptionEvent) {
			if (amendDescriptionEventForm == null) {
				amendDescriptionEventForm = new AmendDescriptionEventForm();
			}
			return amendDescriptionEventForm;
			
		} else if (data instanceof DispatchEvent) {
			if (dispatchEventForm == null) {
				dispatchEventForm = new DispatchEventForm();
			}
			return dispatchEventForm;
			
		} else if (data instanceof ReceiptEvent) {
			if (receiptEventForm == null) {
				receiptEventForm = new ReceiptEventForm();
			}
			return receiptEventForm;
			
		} else if (data instanceof Invoice) {
			if (invoiceEventForm == null) {
				invoiceEventForm = new InvoiceEventForm();
			}
			return invoiceEventForm;
			
		} else if (data instanceof AmendCommentEvent) {
			if (amendCommentEventform == null) {
				amendCommentEventform = new AmendCommentEventForm();
			}
			return amendCommentEventform;
			
		} else if (data instanceof AmendDiscountLineEvent) {
			if (discountEventForm == null) {
				discountEventForm = new AmendDiscountLineForm();
			}
			return discountEventForm;
			
		} else if (data instanceof AmendPaymentEvent) {
			if (amendPaymentEventForm == null) {
				amendPaymentEventForm = new AmendPaymentEventForm();
			}
			return amendPaymentEventForm;
			
		} else if (data instanceof AmendServicePointEvent) {
			if (amendServicePointEventForm == null) {
				amendServicePointEventForm = new AmendServicePointEventForm();
			}
			return amendServicePointEventForm;
			
	    } else if (data instanceof ConsignmentEvent) {
	        if (consignmentEventForm == null) {
	            consignmentEventForm = new ConsignmentEventForm();
	        }
	        return consignmentEventForm;
		} else {
			// data not of an expected type
			return null;
		}
	}
	
	/**
	 * The component is added before the entry is passed in. The raw EventForm from getEventForm is
	 * bound to E without a check, so updateForm receives the entry as whatever class the chosen
	 * sub-form expects.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	private <E extends OrderHistoryEntry> void showForm(EventForm<E> eventForm, E data) {
		panel.add(eventForm.getComponent());
		eventForm.updateForm(data);
	}
	
	/*
	 * All forms are read only, so we don't actually implement the updateData method.
	 */
	@Override
	public void updateData() { }

	/**
	 * Always false, consistent with updateData never changing the entry.
	 */
	@Override
	public boolean isModified() {
		return false;
	}

	/**
	 * Always true, so this form reports itself as a viewer only.
	 */
	@Override
	public boolean isReadOnly() {
		return true;
	}

}
