/*
 * Produces a balance sheet report listing purchase and sales orders of the chosen organization
 * units within one date interval. getParameters formats the interval ends, the default currency
 * and the unit names. The inner data source loads both order kinds when created, merges them into
 * one list sorted by creation time, and hands the list to IteratorDataSource. Each row fills
 * either the sales or the purchase amount column, depending on the order's type.
 */
package si.quasara.blagajna.sale.gui;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import org.hibernate.Query;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.report.AbstractReportData;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.PurchaseOrder;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.invoice.IteratorDataSource;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.i18n.DateFormatKey;

public class BalanceSheetReport extends AbstractReportData {

    private List<Party> organizationUnits;
    private DateTimeInterval dateInterval;
    
    public BalanceSheetReport(List<Party> organizationUnits,
                              DateTimeInterval dateInterval) {
	    super("/si/quasara/blagajna/sale/report/BalanceSheetReport.jasper");
        this.organizationUnits = organizationUnits;
        this.dateInterval = dateInterval;
    }

    @Override
    public Map<String, Object> getParameters() {
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("fromDate", I18n.i18n(dateInterval.getFromDate(), DateFormatKey.SHORT_DATE));
        parameters.put("toDate", I18n.i18n(dateInterval.getToDate(), DateFormatKey.SHORT_DATE));
        parameters.put("defaultCurrency", 
                OrganizationUnitSettings.getInstance().getCurrency().toLocalizedString());
        // Every unit name is followed by a newline, so the text ends with one; an empty list gives
        // an empty string.
        StringBuffer allSelectedOrgUnits = new StringBuffer();
        for (Party organizationUnit : organizationUnits) {
            allSelectedOrgUnits.append(organizationUnit.getName() + "\n");
        }
        parameters.put("allOrgUnits", allSelectedOrgUnits.toString());
	    return parameters;
    }

    @Override
    public JRDataSource getDataSource() {
        return new MyDataSource();
    }

    private class MyDataSource extends IteratorDataSource<Order> {

        public MyDataSource() {
            // Purchase orders match units on the buying side and sales orders units on the selling
            // side; BETWEEN includes both interval ends.
            Query queryPurchaseOrders = BalanceSheetReport.this.getSession().createQuery(
                    "FROM PurchaseOrder p WHERE p.purchaserParty IN (:orgUnits) "
                    + "AND p.createdTimestamp BETWEEN :fromDate AND :toDate ORDER BY p.purchaser.name, cast(p.createdTimestamp as date)");
            queryPurchaseOrders.setParameterList("orgUnits", organizationUnits);
            queryPurchaseOrders.setTimestamp("fromDate", dateInterval.getFromDate());
            queryPurchaseOrders.setTimestamp("toDate", dateInterval.getToDate());
            List<Order> list = queryPurchaseOrders.list();
            Query querySalesOrders = BalanceSheetReport.this.getSession().createQuery(
                    "FROM SalesOrder s WHERE s.vendorParty IN (:orgUnits) "
                    + "AND s.createdTimestamp BETWEEN :fromDate AND :toDate ORDER BY s.vendor.name, cast(s.createdTimestamp as date)");
            querySalesOrders.setParameterList("orgUnits", organizationUnits);
            querySalesOrders.setTimestamp("fromDate", dateInterval.getFromDate());
            querySalesOrders.setTimestamp("toDate", dateInterval.getToDate());
            // Adds to the list returned by the first query, so that list must accept additions.
            list.addAll(querySalesOrders.list());
            // This sort by creation timestamp replaces both queries' name ordering.
            // Collections.sort is stable, so on equal timestamps purchase orders stay before sales
            // orders. Example: a sales order at 09:00 and a purchase order at 10:00 on the same
            // day list the sale first.
            Collections.sort(list, new Comparator<Order>() {
                @Override
                public int compare(Order o1, Order o2) {
                    return o1.getCreatedTimestamp().compareTo(
                            o2.getCreatedTimestamp());
                }
            });
            // Runs after sorting, so getCurrentElement reads the orders in timestamp order.
            setCollection(list);
        }
        
        @Override
        public Object getFieldValue(JRField field) throws JRException {
            Order row = getCurrentElement();
            if ("dateCreated".equals(field.getName())) {
                    return I18n.i18n(row.getCreatedTimestamp(), 
                            DateFormatKey.SHORT_DATE);
            };
            // Purchase orders take the unit from the purchaser side and every other order from the
            // vendor side, matching how each query selected it.
            if ("orgUnitId".equals(field.getName())) {
                return row instanceof PurchaseOrder ? 
                            row.getPurchaser().getParty().getId() :
                            row.getVendor().getParty().getId();
            };
            if ("orgUnitName".equals(field.getName())) {
                return row instanceof PurchaseOrder ? 
                        row.getPurchaser().getParty().getName() :
                        row.getVendor().getParty().getName();
            };
            // At most one of the two amount fields is non-null per row: sales orders give their
            // gross total as salesAmount and purchase orders as purchaseAmount, both as localized
            // text.
            if ("salesAmount".equals(field.getName())) {
                return row instanceof SalesOrder ? OrderLine.calculateGrossTotal(
                            row.getOrderLines()).toLocalizedString() : null;
            };
            if ("purchaseAmount".equals(field.getName())) {
                return row instanceof PurchaseOrder ? OrderLine.calculateGrossTotal(
                            row.getOrderLines()).toLocalizedString() : null;
            };
            // Unknown field names yield null.
            return null;
        }
        
    }


}
