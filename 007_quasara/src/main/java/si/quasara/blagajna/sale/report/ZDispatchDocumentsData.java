/*
 * Builds Z-report lines for non-cancelled dispatch documents of the organization unit within the
 * sales interval. The constructor runs generate right after the superclass setup, so the lines
 * exist as soon as the object does. Each query row carries a gross total with discounts, grouped
 * per document, currency, tax type, sales agent, purchaser VAT liability and order. Rows belonging
 * to room-transfer orders are skipped. getNumbersQuery lists document numbers together with their
 * cancelled flag.
 */
package si.quasara.blagajna.sale.report;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.android.PaymentsHelper;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.dao.OrderDAO;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.sale.data.SalesInterval;
import si.quasara.common.data.DateTimeInterval;

public class ZDispatchDocumentsData extends ZDocumentData {

    public ZDispatchDocumentsData(Session session, SalesInterval salesInterval) {
        super(session, salesInterval);
        generate();
    }

    private void generate() {
        // Grouping by dd.id keeps each dispatch document separate; the LEFT joins keep lines that
        // have no tax type or no purchaser.
        Query query = getSession().createQuery(
                "SELECT ol.grossUnitPrice.currency, \n"
                        + Order.Hql.grossTotalWithBothDiscounts("o", "ol") + ",\n"
                        + "sap.id, tt.id, pps.vatLiable, o.id \n"
                        + "FROM DispatchDocument dd \n"
                        + "JOIN dd.orderLines ol \n"
                        + "JOIN ol.order o \n"
                        + "JOIN o.salesAgentParty sap \n"
                        + "LEFT OUTER JOIN ol.taxOnLine.taxType tt \n"
                        + "LEFT JOIN o.purchaser pps \n"
                        + "WHERE dd.cancelled = false \n"
                        + "AND o.vendorParty = :organizationUnit \n"
                        + DateTimeInterval.Hql.createDateIntervalCondition("AND", getDateInterval(), "dd.documentTimestamp") + " \n"
                        + "GROUP BY dd.id, ol.grossUnitPrice.currency, tt.id, sap.id, pps.vatLiable, o.id ");
        query.setEntity("organizationUnit", getOrganizationUnit());
        DateTimeInterval.Hql.setQueryParameters(query, getDateInterval());
        // This cache ensures that each sales agent is loaded through the session only once per
        // generate run.
        Map<Long, Party> salesAgentsCacheMap = new HashMap<>();
        for (Object o : query.list()) {
            Object[] row = (Object[]) o;
            Money gross = new Money((BigDecimal) row[1], (Currency) row[0]);
            Long salesAgentId = (Long) row[2];
            if (!salesAgentsCacheMap.containsKey(salesAgentId)) {
                salesAgentsCacheMap.put(salesAgentId, (Party) getSession().load(Party.class, salesAgentId));
            }
            Long taxTypeId = (Long) row[3];
            Boolean vatLiable = (Boolean) row[4];
            // The order is fetched per row through OrderDAO only to decide whether it is a room
            // transfer.
            Order order = getOrder(getSession(), (Long) row[5]);
            // A missing tax type id maps to NULL_TAX_TYPE, so the line is still added.
            TaxType taxType = taxTypeId == null ? NULL_TAX_TYPE : (TaxType) getSession().load(TaxType.class, taxTypeId);
            ZReportLine line = new ZReportLine(taxType, gross, salesAgentsCacheMap.get(salesAgentId), vatLiable);
            addLine(line, PaymentsHelper.isRoomTransfer(order));
        }
    }

    private Order getOrder(Session session, Long orderID) {
        return OrderDAO.getInstance(session).findById(orderID, false);
    }

    /**
     * Room-transfer lines are silently dropped; every other line goes to the superclass through
     * add.
     */
    protected void addLine(ZReportLine line, boolean roomTransfer) {
        if(!roomTransfer) {
            add(line);
        }
    }

    @Override
    protected Query getNumbersQuery() {
        // Unlike generate, this query does not filter out cancelled documents; it returns each
        // number with its cancelled flag.
        Query query = getSession().createQuery("SELECT DISTINCT dd.number, dd.cancelled FROM DispatchDocument dd JOIN dd.dispatchEvent de " +
                "WHERE de.order.vendorParty = :organizationUnit " +
                DateTimeInterval.Hql.createDateIntervalCondition("AND", getDateInterval(), "dd.documentTimestamp"));
        query.setEntity("organizationUnit", getOrganizationUnit());
        DateTimeInterval.Hql.setQueryParameters(query, getDateInterval());
        return query;
    }

}
