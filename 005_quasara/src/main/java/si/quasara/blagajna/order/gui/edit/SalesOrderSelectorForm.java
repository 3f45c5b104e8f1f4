/*
 * Lets the user pick sales orders from a SalesOrdersForm shown inside an OK/Cancel panel, whose
 * actions go to a ForwardingActionListener built on this panel. Listeners registered here receive
 * the ActionEvents from fireActionPerformed, and getSelectedSalesOrders then loads the chosen
 * orders.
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
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.common.gui.panel.OkCancelPanel;

public class SalesOrderSelectorForm extends JPanel {

	private SalesOrdersForm salesOrdersForm = new SalesOrdersForm();
	private OkCancelPanel okCancelPanel = new OkCancelPanel(salesOrdersForm);

	public SalesOrderSelectorForm() {
		super(new BorderLayout());
		add(okCancelPanel);
		okCancelPanel.addActionListener(new ForwardingActionListener(this));
	}

	public void addActionListener(ActionListener actionListener) {
		listenerList.add(ActionListener.class, actionListener);
	}

	public void removeActionListener(ActionListener actionListener) {
		listenerList.remove(ActionListener.class, actionListener);
	}

	/**
	 * Every registered ActionListener gets the same event, with this panel as its source.
	 */
	protected void fireActionPerformed(String actionCommand) {
		ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
		for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
			actionListener.actionPerformed(actionEvent);
		}
	}

	/**
	 * The selected summaries become SalesOrder objects through the caller's Hibernate session, and
	 * the HashSet drops any duplicates.
	 */
	public Set<SalesOrder> getSelectedSalesOrders(Session session) {
		return new HashSet<SalesOrder>(SalesOrderSummary.getSalesOrders(salesOrdersForm.getSelectedDataObjects(), session));
	}
}
