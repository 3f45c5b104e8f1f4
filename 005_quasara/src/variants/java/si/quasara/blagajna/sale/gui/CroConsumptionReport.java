/*
 * Runs the whole consumption-tax calculation eagerly in the constructor; getParameters and
 * getDataSource only hand back the stored results. Invoice lines in the interval are grouped by
 * product type group, tax type and currency. For each group the consumption part of the tax is
 * taken from the line's tax type, and groups with no consumption tax type are skipped. Results
 * that share group name, consumption tax type and currency are merged. The rows are sorted by
 * group name and then by tax type, and are read by the template through their getters.
 */
package si.quasara.blagajna.sale.gui;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import org.hibernate.Query;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.report.AbstractReportData;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.party.PartyUtils;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.product.data.TaxTypeGroup;
import si.quasara.common.Pair;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.ReflectionUtils;
import si.quasara.common.util.StringUtils;

public class CroConsumptionReport extends AbstractReportData {
	private Map<String, Object> parameters = new HashMap<String, Object>();
	private JRDataSource dataSource;

	public CroConsumptionReport(List<Party> organizationUnits, DateTimeInterval dateInterval) {
		// The title chooses between the multi-unit and single-unit keys by whether the default
		// party has any sub-units.
		super("/si/quasara/blagajna/sale/report/PP-MI-PO_CRO.jasper", PartyUtils.findSubUnits(Party.defaultParty())
				.size() > 0 ? I18n.i18n("VatReport.ReportTitle",
				"VAT Report")
				: I18n.i18n("VatReport.ReportTitleSIngleOrgUnit", "VAT Report"), dateInterval);
		parameters.put("fromDate", I18n.i18n(dateInterval.getFromDate(), DateFormatKey.SHORT_DATE));
		parameters.put("toDate", I18n.i18n(dateInterval.getToDate(), DateFormatKey.SHORT_DATE));
		// The print date is the moment the report object is constructed, not the moment it is
		// filled.
		parameters.put("printDate", I18n.i18n(new Date(), DateFormatKey.SHORT_DATE));
		Query query = getSession().createQuery(
				new StringBuilder()
				.append("SELECT ptg.name, ptg.code, ol.taxOnLine.taxType.id,\n")
				.append(Order.Hql.netTotalWithBothDiscounts("o", "ol")).append(",\n")
				.append(Order.Hql.taxTotal("o", "ol")).append(", \n").append("ol.grossUnitPrice.currency\n")
				.append("FROM Invoice i\n").append("JOIN i.order o\n").append("JOIN i.orderLines ol\n")
				.append("JOIN ol.productType pt\n").append("LEFT JOIN pt.productTypeGroup ptg\n")
				.append("JOIN o.vendorParty p\n").append("JOIN ol.taxOnLine.taxType tt\n")
				.append("WHERE i.documentTimestamp BETWEEN :fromDate AND :toDate ").append("AND i.cancelled = false\n")
				.append(organizationUnits == null ? "" : "AND p IN (:orgUnits)\n")
				.append("GROUP BY ptg.id, ptg.name, ptg.code, ol.taxOnLine.taxType.id, ol.grossUnitPrice.currency").toString());
		if (organizationUnits != null) {
			query.setParameterList("orgUnits", organizationUnits);
		}
		query.setTimestamp("fromDate", dateInterval.getFromDate());
		query.setTimestamp("toDate", dateInterval.getToDate());
		Map<Pair<Pair<String, TaxType>, Currency>, ReportRow> map = new HashMap<Pair<Pair<String, TaxType>, Currency>, ReportRow>();
		for (Object[] row : (List<Object[]>) query.list()) {
			String groupName = (String) row[0];
			String aopCode = (String) row[1];
			// Session.load returns a reference to the tax type by id without necessarily querying
			// it at this point.
			TaxType taxType = (TaxType) getSession().load(TaxType.class, (Long) row[2]);
			Currency currency = (Currency) row[5];
			Money netTotal = new Money((BigDecimal) row[3], currency);
			Money taxTotal = new Money((BigDecimal) row[4], currency);
			// A tax type that is itself in the CONSUMPTION group is used directly; otherwise its
			// CONSUMPTION sub-tax type is looked up.
			TaxType consumptionTaxType = taxType.getGroup().equals(TaxTypeGroup.CONSUMPTION) ? taxType : taxType
					.getSubTaxType(TaxTypeGroup.CONSUMPTION);
			if (consumptionTaxType == null) {
				continue;
			}
			// Only the share of the line's tax that belongs to the consumption tax type is
			// reported, not the whole tax total.
			Money subTax = taxType.getSubTax(consumptionTaxType, taxTotal);
			// Rows that differ only in the original tax type merge into one report
			// row.
			Pair<Pair<String, TaxType>, Currency> pair = new Pair<Pair<String, TaxType>, Currency>(
					new Pair<String, TaxType>(groupName, consumptionTaxType), currency);
			// Currency is part of the key, so the Money sums in add always combine amounts of a
			// single currency.
			ReportRow reportRow = map.get(pair);
			if (reportRow == null) {
				// The aopCode kept is the one from the first query row for this key; later rows
				// only add their amounts.
				reportRow = new ReportRow(groupName, aopCode, consumptionTaxType, netTotal, subTax);
				map.put(pair, reportRow);
			} else {
				reportRow.add(netTotal, subTax);
			}
		}
		ArrayList<ReportRow> list = new ArrayList<ReportRow>(map.values());
		Collections.sort(list);
		dataSource = new MyDataSource(list);
	}

	@Override
	public Map<String, Object> getParameters() {
		return parameters;
	}

	@Override
	public JRDataSource getDataSource() {
		return dataSource;
	}

	/**
	 * A single-pass iterator over the prepared rows. getFieldValue reads whichever row the last
	 * successful next() returned.
	 */
	private static class MyDataSource implements JRDataSource {
		private Iterator<ReportRow> iterator;
		private ReportRow reportRow;

		public MyDataSource(List<ReportRow> reportRows) {
			iterator = reportRows.iterator();
		}

		@Override
		public boolean next() throws JRException {
			if (iterator.hasNext()) {
				reportRow = iterator.next();
				return true;
			}
			return false;
		}

		@Override
		public Object getFieldValue(JRField field) throws JRException {
			return ReflectionUtils.getValueFromGetter(reportRow, field.getName());
		}
	}

	private static class ReportRow implements Comparable<ReportRow> {
		private String groupName;
		private String aopCode;
		private Money netTotal;
		private TaxType taxType;
		private Money taxTotal;

		private ReportRow(String groupName, String aopCode, TaxType taxType, Money netTotal, Money taxTotal) {
			this.groupName = groupName;
			this.aopCode = aopCode;
			this.netTotal = netTotal;
			this.taxType = taxType;
			this.taxTotal = taxTotal;
		}

		public String getGroupName() {
			return groupName;
		}

		public String getAopCode() {
			return aopCode;
		}

		public Money getNetTotal() {
			return netTotal;
		}

		public String getTaxRate() {
			// The report shows the tax type's name in the tax-rate column.
			return taxType.getName();
		}

		public Money getTaxTotal() {
			return taxTotal;
		}

		/**
		 * Returns the same amount as getTaxTotal.
		 */
		public Money getPaidTaxTotal() {
			return taxTotal;
		}

		public void add(Money netTotal, Money taxTotal) {
			this.netTotal = this.netTotal.add(netTotal);
			this.taxTotal = this.taxTotal.add(taxTotal);
		}

		@Override
		public int compareTo(ReportRow o) {
			// Null group names sort as empty strings; ties fall through to the tax type's own
			// ordering.
			int compare0 = StringUtils.emptyIfNull(groupName).compareTo(StringUtils.emptyIfNull(o.groupName));
			if (compare0 != 0) {
				return compare0;
			}
			return taxType.compareTo(o.taxType);
		}
	}
}
