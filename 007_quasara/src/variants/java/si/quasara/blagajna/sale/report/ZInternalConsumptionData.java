/*
 * Builds Z-report lines from non-cancelled internal-consumption sales orders of the organization
 * unit that were created within the sales interval. The constructor runs generate immediately, and
 * each query row becomes one ZReportLine holding the discounted gross total, tax type, sales agent
 * and purchaser VAT liability.
 */
package si.quasara.blagajna.sale.report;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.sale.data.SalesInterval;
import si.quasara.common.data.DateTimeInterval;

public class ZInternalConsumptionData extends ZDocumentData {

    public ZInternalConsumptionData(Session session, SalesInterval salesInterval) {
        super(session, salesInterval);
        generate();
    }

    /**
     * No document-numbers query is provided for internal consumption; null is returned.
     */
    @Override
    protected Query getNumbersQuery() {
        return null;
    }

    @Override
    public boolean isEmpty() {
        return getLines().isEmpty();
    }

    private void generate() {

        // Rows are grouped per sales order, tax type, currency, agent and purchaser VAT liability.
        // The LEFT joins keep lines that have no purchaser or no tax type.
        Query query = getSession().createQuery(
                "SELECT ol.grossUnitPrice.currency, \n"
                        + Order.Hql.grossTotalWithBothDiscounts("so","ol") + ", tt.id, sap.id, pps.vatLiable \n"
                        + "FROM SalesOrder so \n"
                        + "JOIN so.orderLines ol \n"
                        + "JOIN so.salesAgentParty sap \n"
                        + "LEFT JOIN so.purchaser pps \n"
                        + "LEFT JOIN ol.taxOnLine.taxType tt \n"
                        + "WHERE so.status != 'CANCELLED' AND so.vendorParty = :organizationUnit AND so.salesOrderType = 'INTERNAL_CONSUMPTION' "
                        + DateTimeInterval.Hql.createDateIntervalCondition("AND", getDateInterval(), "so.createdTimestamp")
                        + " GROUP BY so.id, tt.id, ol.grossUnitPrice.currency, sap.id, pps.vatLiable ");
        query.setEntity("organizationUnit", getOrganizationUnit());
        DateTimeInterval.Hql.setQueryParameters(query, getDateInterval());
        // Each sales agent is loaded through the session only once per generate run.
        Map<Long, Party> salesAgentsCacheMap = new HashMap<>();
        for (Object[] row : (List<Object[]>) query.list()){
            Money gross = new Money((BigDecimal) row[1], (Currency) row[0]);
            Long taxTypeId = (Long) row[2];
            Long salesAgentId = (Long) row[3];
            if (!salesAgentsCacheMap.containsKey(salesAgentId))
                salesAgentsCacheMap.put(salesAgentId, (Party)getSession().load(Party.class, salesAgentId));
            Boolean vatLiable = (Boolean) row[4];
            // Lines without a tax type fall back to NULL_TAX_TYPE instead of being skipped.
            TaxType taxType = taxTypeId == null ? NULL_TAX_TYPE : (TaxType)getSession().load(TaxType.class, taxTypeId);
            add(new ZReportLine(taxType, gross, salesAgentsCacheMap.get(salesAgentId), vatLiable));
        }
    }

}
