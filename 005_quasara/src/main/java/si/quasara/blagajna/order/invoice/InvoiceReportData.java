/*
 * Takes a sales order in its constructor and keeps no fields.
 */
package si.quasara.blagajna.order.invoice;

import si.quasara.blagajna.order.data.SalesOrder;

public class InvoiceReportData {

	public InvoiceReportData(SalesOrder salesOrder) {}

}
