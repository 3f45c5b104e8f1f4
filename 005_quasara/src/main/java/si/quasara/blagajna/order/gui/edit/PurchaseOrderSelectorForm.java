/*
 * Panel that wraps a purchase orders list in an OK/Cancel panel and passes its button events on to
 * listeners registered here. It turns the selected summary rows into purchase orders loaded
 * through a session supplied by the caller.
 */
package si.quasara.blagajna.order.gui.edit;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JPanel;

import org.hibernate.Session;

import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.order.data.PurchaseOrder;
import si.quasara.common.gui.panel.OkCancelPanel;

/**
 * A form that allows for selecting one or more {@link PurchaseOrder}s.
 */
public class PurchaseOrderSelectorForm extends JPanel{
	
	private PurchaseOrdersForm purchaseOrdersForm;
	private OkCancelPanel okCancelPanel;
	
	public PurchaseOrderSelectorForm() {
		super(new BorderLayout());
		
		purchaseOrdersForm = new PurchaseOrdersForm();
		okCancelPanel = new OkCancelPanel(purchaseOrdersForm);

		add(okCancelPanel);
		// Button events go to a ForwardingActionListener with this panel as its target, so callers
		// register through addActionListener here.
		okCancelPanel.addActionListener(new ForwardingActionListener(this));
	}
	
	public void addActionListener(ActionListener actionListener) {
		listenerList.add(ActionListener.class, actionListener);
	}
	
	public void removeActionListener(ActionListener actionListener) {
		listenerList.remove(ActionListener.class, actionListener);
	}
	
	protected void fireActionPerformed(String actionCommand) {
		ActionEvent actionEvent = new ActionEvent(this,ActionEvent.ACTION_PERFORMED,actionCommand);

		// Every listener gets the same event, in the order that getListeners returns them.
		for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
			actionListener.actionPerformed(actionEvent);
		}
	}

	public Set<PurchaseOrder> getSelectedPurchaseOrders(Session session) {
		// A new set is returned, so duplicate orders collapse into one entry.
		return new HashSet<>(PurchaseOrderSummary.getPurchaseOrders(purchaseOrdersForm.getSelectedDataObjects(), session));
	}
	
	
}
