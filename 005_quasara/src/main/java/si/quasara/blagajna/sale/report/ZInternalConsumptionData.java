/*
 * Builds Z report lines for the organization unit's internal-consumption sales orders within the
 * interval's dates, skipping cancelled orders. These orders carry no document numbers, so the
 * numbers query is null and emptiness is judged by the lines instead.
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
		// Runs after ZDocumentData has set up its empty number list, so the lines are in place as
		// soon as the constructor returns.
		generate();
	}

	@Override
	protected Query getNumbersQuery() {
		return null;
	}

	@Override
	public boolean isEmpty() {
		return getLines().isEmpty();
	}

	private void generate() {
		// Yields one row per order, tax type, currency, sales agent and purchaser VAT flag. The
		// columns are currency, summed gross, tax type id, agent id and the flag; the left join
		// makes the flag null when the order has no purchaser.
		Query query = getSession().createQuery(new StringBuilder()
				.append("SELECT ol.grossUnitPrice.currency, \n")
				.append(Order.Hql.grossTotalWithBothDiscounts("so", "ol")).append(", tt.id, sap.id, pps.vatLiable \n")
				.append("FROM SalesOrder so \n")
				.append("JOIN so.orderLines ol \n")
				.append("JOIN so.salesAgentParty sap \n")
				.append("LEFT JOIN so.purchaser pps \n")
				.append("LEFT JOIN ol.taxOnLine.taxType tt \n")
				.append("WHERE so.status != 'CANCELLED' ")
				.append("AND so.vendorParty = :organizationUnit ")
				.append("AND so.salesOrderType = 'INTERNAL_CONSUMPTION' ")
				.append(DateTimeInterval.Hql.createDateIntervalCondition("AND", getDateInterval(), "so.createdTimestamp"))
				.append(" ")
				.append("GROUP BY so.id, tt.id, ol.grossUnitPrice.currency, sap.id, pps.vatLiable ").toString());
		query.setEntity("organizationUnit", getOrganizationUnit());

		DateTimeInterval.Hql.setQueryParameters(query, getDateInterval());

		// Each agent id is passed to Session.load once per run, so all lines of the same agent
		// share one Party instance.
		Map<Long, Party> salesAgentsCacheMap = new HashMap<Long, Party>();
		for (Object[] row : (List<Object[]>) query.list()) {
			BigDecimal total = (BigDecimal) row[1];
			Money gross = new Money(total, (Currency) row[0]);
			Long taxTypeId = (Long) row[2];
			Long salesAgentId = (Long) row[3];
			if (!salesAgentsCacheMap.containsKey(salesAgentId)) {
				salesAgentsCacheMap.put(salesAgentId, (Party) getSession().load(Party.class, salesAgentId));
			}
			Boolean vatLiable = (Boolean) row[4];
			// Lines with no tax type fall under NULL_TAX_TYPE, so they still form a group in
			// getTaxLineTotals.
			TaxType taxType = taxTypeId == null ? NULL_TAX_TYPE : (TaxType) getSession().load(TaxType.class, taxTypeId);
			add(new ZReportLine(taxType, gross, salesAgentsCacheMap.get(salesAgentId), vatLiable));
		}
	}


}
