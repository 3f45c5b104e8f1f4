/*
 * Lists received invoices that are not fully paid. One HQL query converts each purchase order's
 * gross total and its summed payments into the organization unit's currency, and keeps only rows
 * where the gross exceeds the paid amount. Each result row becomes an ExportDebtSummary, with both
 * totals wrapped as Money in that currency.
 */
package si.quasara.blagajna.common.util.export;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.party.data.common.address.Country;

public class ExportDebtsDataSource extends ExportDataSource {

	public ExportDebtsDataSource(Session session) {
		super(session);
	}
	
	public List<? extends ExportSummary> list() {
		Currency defaultCurrency = OrganizationUnitSettings.getInstance().getCurrency();
		
		String grossTotal = "po.grossTotal.amount * get_currency_exchange_rate(po.grossTotal.currency, '" + defaultCurrency.getCode() + "', po.createdTimestamp)";
		// COALESCE turns an order without payments into zero paid, so such invoices still pass the
		// HAVING filter. Payments are converted with the same order-date rate as the gross total.
		String paidTotal = "(SELECT COALESCE(SUM(pay.moneyPaidInOrderCurrency.amount), 0) " +
							"* get_currency_exchange_rate(po.grossTotal.currency, '" + defaultCurrency.getCode() + "', po.createdTimestamp) " +
						   "FROM Payment pay WHERE pay.order = po)";
		// Cancelled invoices, cancelled orders and consignment purchases are excluded, and the VAT
		// id column comes from the vendor party's VAT_ID identifier. The HAVING clause repeats
		// both expressions: gross 1000 against 400 paid keeps the invoice, while 1000 paid drops
		// it.
		Query debtsQuery = getSession().createQuery("SELECT ri.id, ri.invoiceNumber, vp.id, vp.name, v.geographicAddress.country, \n" +
									  "(SELECT rid.identifier FROM RegisteredIdentifier rid WHERE rid in elements(vp.registeredIdentifiers) AND rid.type='VAT_ID'), \n" +
									  "ri.paymentDueDate, ri.invoiceReceivedDate, ri.documentTimestamp, \n" +
									  grossTotal + ", \n" +
									  paidTotal + " \n" +
						 	 		  "FROM ReceivedInvoice ri, \n" +
						 	 		  "PurchaseOrder po " +
						 	 		  "JOIN po.purchaser p \n" +
						 	 		  "JOIN po.vendor v \n" +
					 	 		 	  "JOIN v.party vp \n" +
						 	 		  "WHERE ri.cancelled = false \n" +
						 	 		  "AND po.status != 'CANCELLED' \n" +
					 	 		 	  "AND po.purchaseOrderType != 'CONSIGNMENT_PURCHASE' \n" +
						 	 		  "AND po = ri.order \n" +
						 	 		  "GROUP BY vp.id, vp.name, v.geographicAddress.country, ri.paymentDueDate, ri.invoiceReceivedDate, ri.documentTimestamp, ri.id, ri.invoiceNumber, po.id, po.createdTimestamp, ri \n" +
						 	 		  "HAVING " + grossTotal + " > " + paidTotal);
		
		List<ExportDebtSummary> result = new ArrayList<ExportDebtSummary>();
		Iterator results = debtsQuery.iterate();
		while (results.hasNext()) {
			Object[] row = (Object[]) results.next();
			
			// Indexes follow the SELECT order, so any column added to or moved in the query must
			// be mirrored here.
			result.add(new ExportDebtSummary((Long) row[0], (String) row[1], (Long) row[2], (String) row[3], (Country) row[4], (String) row[5], (Date) row[6], (Date) row[7], (Date) row[8], new Money((BigDecimal) row[9], defaultCurrency), new Money((BigDecimal) row[10], defaultCurrency)));
		}
		
		return result;
	}
	
	
}
