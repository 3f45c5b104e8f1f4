/*
 * Totals dispatch-document sales for one organization unit and date range. The constructor runs
 * the query at once and turns each grouped row into a ZReportLine with its gross amount, tax type,
 * sales agent and purchaser VAT flag. A line is added through the inherited add unless its order
 * was paid with a plugin payment method (isRoomTransfer). getNumbersQuery supplies document
 * numbers with their cancelled flags.
 */
package si.quasara.blagajna.sale.report;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.gastrodat.GastrodatPlugin;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.mais.FidelityPlugin;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.protel.ProtelPlugin;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.dao.OrderDAO;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.blagajna.sale.data.SalesInterval;
import si.quasara.common.data.DateTimeInterval;

public class ZDispatchDocumentsData extends ZDocumentData {

    public ZDispatchDocumentsData(Session session, SalesInterval salesInterval) {
        super(session, salesInterval);
        // generate relies on the session and interval that the super constructor has already set.
        generate();
    }

    private void generate() {
        // Grouping by document, currency, tax type, agent, purchaser VAT flag and order makes each
        // row the gross of one document's lines sharing those keys. The left joins keep lines
        // without a tax type or purchaser, which gives a null tt.id or vatLiable. Cancelled
        // documents are excluded.
        final Query query = getSession().createQuery(
            new StringBuilder()
                .append("SELECT ol.grossUnitPrice.currency, \n").append(Order.Hql.grossTotalWithBothDiscounts("o", "ol")).append(",\n")
                .append("sap.id, tt.id, pps.vatLiable, o.id \n")
                .append("FROM DispatchDocument dd \n")
                .append("JOIN dd.orderLines ol \n")
                .append("JOIN ol.order o \n")
                .append("JOIN o.salesAgentParty sap \n")
                .append("LEFT OUTER JOIN ol.taxOnLine.taxType tt \n")
                .append("LEFT JOIN o.purchaser pps \n")
                .append("WHERE dd.cancelled = false \n")
                .append("AND o.vendorParty = :organizationUnit \n")
                .append(DateTimeInterval.Hql.createDateIntervalCondition("AND", getDateInterval(), "dd.documentTimestamp")).append(" \n")
                .append("GROUP BY dd.id, ol.grossUnitPrice.currency, tt.id, sap.id, pps.vatLiable, o.id ")
                .toString()
        );

        query.setEntity("organizationUnit", getOrganizationUnit());
        DateTimeInterval.Hql.setQueryParameters(query, getDateInterval());

        // Loads each agent Party only once, so lines of the same agent share one instance.
        final Map<Long, Party> salesAgentsCacheMap = new HashMap<Long, Party>();
        for (Object o : query.list()) {
            Object[] row = (Object[]) o;
            Money gross = new Money((BigDecimal) row[1], (Currency) row[0]);
            Long salesAgentId = (Long) row[2];
            if (!salesAgentsCacheMap.containsKey(salesAgentId)) {
                salesAgentsCacheMap.put(salesAgentId, (Party) getSession().load(Party.class, salesAgentId));
            }
            Long taxTypeId = (Long) row[3];
            Boolean vatLiable = (Boolean) row[4];
            // One order lookup per row, needed to inspect its payments.
            Order order = getOrder(getSession(), (Long) row[5]);
            TaxType taxType = taxTypeId == null ? NULL_TAX_TYPE : (TaxType) getSession().load(TaxType.class, taxTypeId);
            ZReportLine line = new ZReportLine(taxType, gross, salesAgentsCacheMap.get(salesAgentId), vatLiable);
            addLine(line, isRoomTransfer(order));
        }
    }

    private Order getOrder(Session session, Long orderID) {
        return (Order) OrderDAO.getInstance(session).findById((Long) orderID, false);
    }

    /**
     * Room-transfer lines are dropped; every other line goes to the inherited add.
     */
    protected void addLine(ZReportLine line, boolean roomTransfer) {
        if (!roomTransfer) {
            add(line);
        }
    }

    /**
     * True as soon as any payment uses a payment method recognised by one of the three external
     * invoicing plugins. An order with no payments gives false.
     */
    private boolean isRoomTransfer(Order order) {
        for (Payment payment : order.getPayments()) {
            PaymentMethod paymentMethod = payment.getPaymentMethod();
            if (FidelityPlugin.isPluginPaymentMethod(paymentMethod) || ProtelPlugin.isPluginPaymentMethod(paymentMethod) || GastrodatPlugin.isPluginPaymentMethod(paymentMethod)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected Query getNumbersQuery() {
        Query query = getSession().createQuery(
            "SELECT DISTINCT dd.number, dd.cancelled FROM DispatchDocument dd JOIN dd.dispatchEvent de "
            + "WHERE de.order.vendorParty = :organizationUnit "
            + DateTimeInterval.Hql.createDateIntervalCondition("AND", getDateInterval(), "dd.documentTimestamp")
        );
        query.setEntity("organizationUnit", getOrganizationUnit());
        DateTimeInterval.Hql.setQueryParameters(query, getDateInterval());
        return query;
    }
}
