/*
 * Lists received invoices that are not fully paid, with each gross total and paid amount converted
 * into the default currency of the organisation unit. One grouped HQL query does the joining,
 * conversion and filtering, and each row maps directly to a debt summary.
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
      // Both amounts are converted with the exchange rate at the order's creation time. The
      // default currency code is written into the query text, so a null default currency fails
      // here with NullPointerException.
      String grossTotal = "po.grossTotal.amount * get_currency_exchange_rate(po.grossTotal.currency.code, '" + defaultCurrency.getCode() + "', po.createdTimestamp)";
      // COALESCE counts an order with no payments as paid 0, so the order still qualifies as a
      // debt.
      String paidTotal = "(SELECT COALESCE(SUM(pay.moneyPaidInOrderCurrency.amount), 0) * " + "get_currency_exchange_rate(po.grossTotal.currency, '"
            + defaultCurrency.getCode() + "', po.createdTimestamp) FROM Payment pay WHERE pay.order = po)";

      // Excludes cancelled invoices, cancelled purchase orders and consignment purchases. The
      // HAVING clause keeps only orders whose converted gross total exceeds the converted paid
      // total, so an order of 100 with payments of 60 and 40 is dropped, while one with only 60
      // paid stays.
      Query debtsQuery = getSession().createQuery("SELECT " +
            "ri.id, ri.invoiceNumber, vp.id, vp.name, v.geographicAddress.country, \n" +
            "(SELECT rid.identifier FROM RegisteredIdentifier rid WHERE rid in elements(vp.registeredIdentifiers) AND rid.type='VAT_ID'), \n" +
            "ri.paymentDueDate, ri.invoiceReceivedDate, ri.documentTimestamp, \n" +
            grossTotal + ", \n" + paidTotal + " \n" +
            "FROM ReceivedInvoice ri, \n" +
            "PurchaseOrder po JOIN po.purchaser p \n" +
            "JOIN po.vendor v \n" +
            "JOIN v.party vp \n" +
            "WHERE ri.cancelled = false \n" +
            "AND po.status != 'CANCELLED' \n" +
            "AND po.purchaseOrderType != 'CONSIGNMENT_PURCHASE' \n" +
            "AND po = ri.order \n" +
            "GROUP BY vp.id, vp.name, v.geographicAddress.country, ri.paymentDueDate, ri.invoiceReceivedDate, ri.documentTimestamp, ri.id, ri.invoiceNumber, po.id, po.createdTimestamp, ri \n" +
            "HAVING " + grossTotal + " > " + paidTotal);

      List<ExportDebtSummary> results = new ArrayList<>();
      Iterator i = debtsQuery.iterate();
      while (i.hasNext()) {
         // Columns are read by position in SELECT order, and the last two become Money in the
         // default currency.
         Object[] row = (Object[]) i.next();
         results.add(
               new ExportDebtSummary((Long) row[0], (String) row[1], (Long) row[2], (String) row[3], (Country) row[4], (String) row[5], (Date) row[6],
                     (Date) row[7], (Date) row[8], new Money((BigDecimal) row[9], defaultCurrency), new Money((BigDecimal) row[10], defaultCurrency)));

      }
      return results;
   }

}
