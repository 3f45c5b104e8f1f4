/*
 * Filter form for the uninvoiced orders list; it fixes order type SALE and status OPEN, hides
 * those controls and the purchaser field, and adds a condition on paid and invoiced amounts.
 */
package si.quasara.blagajna.order.gui.edit;

import javax.swing.JPanel;

import si.quasara.blagajna.order.data.NewSalesOrderType;
import si.quasara.blagajna.order.data.OrderStatus;

public class UninvoicedOrdersWithPaymentsOrderFilterForm extends SalesOrderFilterForm {

	public UninvoicedOrdersWithPaymentsOrderFilterForm() {
		super();
		getSalesOrderTypeComboBox().setSelectedItem(NewSalesOrderType.SALE);
		getSalesOrderTypeComboBox().setVisible(false);
		getPurchaserField().setVisible(false);
		getStatusComboBox().setSelectedItem(OrderStatus.OPEN);
		getStatusComboBox().setVisible(false);
	}

	@Override
	protected String createAdditionalConditions() {
		// Appended to the inherited conditions; the surrounding spaces keep it apart from them.
		return super.createAdditionalConditions() +
			createMyAdditionalConditions();
	}
	
	private String createMyAdditionalConditions() {
		return " o.paidTotalAmount > o.invoicedAmount ";
	}
	
	@Override
	protected JPanel getAdvancedFilterPanel() {
		// No advanced filter panel.
		return null;
	}

}
