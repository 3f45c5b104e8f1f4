/*
 * Groups the values of one accepted-payment row: order-line, paid, inventory and invoice gross and
 * net amounts as Money, plus the date, payment method, currency, and organization unit and person
 * names.
 */
package si.quasara.blagajna.sale.gui;

import java.util.Date;

import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.sale.data.PaymentMethod;

/**
 * Data class holding one row of accepted payment data.
 */
class AcceptedPaymetRow {

	private Money orderLinesTotal;
	private Money paid;
	private Money inventoryValue;
	private Date date;
	private Money invoiceGross;
	private Money invoiceNet;
	private PaymentMethod paymentMethod;
	private String orgUnitName;
	private String purchaserName;
	private String salesAgentName;
	private String orderInitiatorName;
	private Currency currency;
	
}
