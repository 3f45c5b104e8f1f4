/*
 * Builds the data for a Croatian VAT return report. The constructor fills the report parameters
 * from the default party and the date interval. It then runs createSalesRows, createPurchaseRows
 * and createFooterRows, each appending to the shared reportRows list, whose order is the printed
 * order. The sales and purchase methods run HQL sums grouped by tax type and currency, fold them
 * through processQuery into net/tax pairs per tax type, and pick lines out by VAT rate with
 * getPair. MyDataSource then serves the rows to Jasper, resolving each field by name on the
 * current row.
 */
package si.quasara.blagajna.sale.gui;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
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
import si.quasara.blagajna.order.invoice.IteratorDataSource;
import si.quasara.blagajna.party.PartyUtils;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.sale.CroatianConstants;
import si.quasara.blagajna.vatchanger.VatChangeManager;
import si.quasara.common.Pair;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.ReflectionUtils;
import si.quasara.common.util.StringUtils;

public class CroVatReport extends AbstractReportData {

	private Map<String, Object> parameters = new HashMap<String, Object>();
	private JRDataSource dataSource;

	private List<ReportRow> reportRows = new ArrayList<ReportRow>();
	
	/**
	 * Shared static pairs, reused by several rows; they must never reach clearSecondPart or any
	 * setter, since every row using them reads the same object.
	 */
	private static final Pair NOT_IMPLEMENTED_PAIR = new Pair(new Money(
			BigDecimal.ZERO), new Money(BigDecimal.ZERO));

	/**
	 * A null half makes ReportRow print its placeholder of X characters in that column instead of
	 * an amount.
	 */
	private static final Pair UNIMPLEMENTED_NET_TOTAL_ONLY_PAIR = new Pair(
			new Money(BigDecimal.ZERO), null);

	private static final Pair UNIMPLEMENTED_TAX_TOTAL_ONLY_PAIR = new Pair(
			null, new Money(BigDecimal.ZERO));

	private List<Party> organizationUnits;

	private DateTimeInterval dateInterval;

	public CroVatReport(List<Party> organizationUnits,
			DateTimeInterval dateInterval) {
		// The title key depends on whether the default party has any sub-units.
		super(
				"/si/quasara/blagajna/sale/report/PDV_CRO.jasper",
				PartyUtils.findSubUnits(Party.defaultParty()).size() > 0 ? I18n.i18n("VatReport.ReportTitle", "VAT Report") : I18n.i18n("VatReport.ReportTitleSIngleOrgUnit", "VAT Report"),
				dateInterval);
		this.parameters.put("fromDate", I18n.i18n(dateInterval.getFromDate(),
				DateFormatKey.SHORT_DATE));
		this.parameters.put("toDate", I18n.i18n(dateInterval.getToDate(),
				DateFormatKey.SHORT_DATE));
		this.parameters.put("printDate", I18n.i18n(new Date(),
				DateFormatKey.SHORT_DATE));

		GeographicAddress address = Party.defaultParty()
				.getMainGeographicAddress();
		// When the party has no main address, null is passed for both the address line and the
		// post.
		this.parameters.put(
				"partyName",
				StringUtils.build("\n", Party.defaultParty().getName(),
						address == null ? null : address.getAddressLine(),
						address == null ? null : address.getPost()
								.getFullPost()));
		this.parameters.put("vatNumber", Party.defaultParty().getVatNumber());

		this.organizationUnits = organizationUnits;
		this.dateInterval = dateInterval;

		// The order of these calls fixes the section order: deliveries, then input tax, then the
		// closing rows.
		createSalesRows();
		createPurchaseRows();
		createFooterRows();
		
		for (ReportRow reportRow : reportRows) {
			System.out.println(reportRow.getLabel() + "    " + reportRow.getNetTotal() + "    " + reportRow.getTaxTotal());
		}

		// Wraps the list only after every row has been added.
		this.dataSource = new MyDataSource(reportRows);
	}

	private void createFooterRows() {
		// Outer rows with a null pair are noDetail rows, so their own columns print blank and only
		// the group label and totals appear; here the group's null net prints the X placeholder
		// and its tax prints zero.
		reportRows.add(new ReportRow(new ReportRow(null, "IV. POREZNA OBVEZA U OBRAČUNSKOM RAZDOBLJU: ZA UPLATU (II. - III.) ILI ZA POVRAT (III. - II.)", UNIMPLEMENTED_TAX_TOTAL_ONLY_PAIR), null, null));

		reportRows.add(new ReportRow(new ReportRow(null, "V. PO PRETHODNOM OBRAČUNU: NEUPLAĆENI POREZ DO DANA PODNOŠENJA OVE PRIJAVE - VIŠE UPLAĆENO - POREZNI KREDIT", UNIMPLEMENTED_TAX_TOTAL_ONLY_PAIR), null, null));

		reportRows.add(new ReportRow(new ReportRow(null, "VI. UKUPNO RAZLIKA: ZA UPLATU / ZA POVRAT", UNIMPLEMENTED_TAX_TOTAL_ONLY_PAIR), null, null));
	}

	private void createSalesRows() {
		// Sums net (with both discounts) and tax per tax type and currency over non-cancelled
		// invoices dated within the interval; the LEFT JOIN keeps untaxed lines as a null tax type
		// id, which processQuery skips.
		Query query = getSession().createQuery(
				new StringBuilder()
						.append("SELECT tt.id, ")
						.append(Order.Hql.netTotalWithBothDiscounts("o", "ol"))
						.append(",\n")
						.append(Order.Hql.taxTotal("o", "ol"))
						.append(", \n")
						.append("ol.grossUnitPrice.currency\n")
						.append("FROM Invoice i\n")
						.append("JOIN i.orderLines ol\n")
						.append("JOIN ol.order o\n")
						.append("JOIN o.vendorParty p\n")
						.append("LEFT JOIN ol.taxOnLine.taxType tt\n")
						.append("WHERE i.documentTimestamp BETWEEN :fromDate AND :toDate ")
						.append("AND i.cancelled = false\n")
						.append(organizationUnits == null ? "" : "AND p IN (:orgUnits)\n")
						.append("GROUP BY tt.id, ol.grossUnitPrice.currency")
						.toString());

		Map<TaxType, Pair<Money, Money>> taxMap = processQuery(query);

		// Delivery lines that no query feeds: zero net, tax column shown as placeholder.
		Pair<Money, Money> car = UNIMPLEMENTED_NET_TOTAL_ONLY_PAIR;
		Pair<Money, Money> car_5_11 = UNIMPLEMENTED_NET_TOTAL_ONLY_PAIR;
		Pair<Money, Money> car_11_4 = UNIMPLEMENTED_NET_TOTAL_ONLY_PAIR;
		Pair<Money, Money> car_11_5 = UNIMPLEMENTED_NET_TOTAL_ONLY_PAIR;
		Pair<Money, Money> car_11_6 = UNIMPLEMENTED_NET_TOTAL_ONLY_PAIR;
		Pair<Money, Money> car_11_7 = UNIMPLEMENTED_NET_TOTAL_ONLY_PAIR;
		Pair<Money, Money> car_9 = getPair(taxMap, CroatianConstants.VAT_RATE_0);

		Pair<Money, Money> car_DEL = sum(car, car_5_11, car_11_4, car_11_5,
				car_11_6, car_11_7, car_9);

		// Runs before the low rate is looked up from the interval's start date alone.
		VatChangeManager.getInstance().validateDateIntervalForStatisticsConsistency(dateInterval);
		Pair<Money, Money> oporezive10 = getPair(taxMap,
				VatChangeManager.getInstance().getLoVatPercentage(
						dateInterval.getFromDate()));
		Pair<Money, Money> oporezive22 = getPair(taxMap,
				CroatianConstants.VAT_RATE_22);
		Pair<Money, Money> oporezive23 = getPair(taxMap,
				CroatianConstants.VAT_RATE_23);
		
		Pair<Money, Money> car_4_6_7 = NOT_IMPLEMENTED_PAIR;

		Pair<Money, Money> car_102 = sum(oporezive10, oporezive22,
				oporezive23, car_4_6_7);

		// The sum reads car_DEL's tax before the next statement clears it; clearing it first would
		// feed a null tax into sum.
		reportRows
				.add(

				new ReportRow(new ReportRow(
						null,
						"OBRAČUN POREZA U OBAVLJENIM ISPORUKAMA DOBARA I USLUGA U OBRAČUNSKOOM RAZDOBLJU. ISPORUKE - UKUPNO (I + II)",
						clearSecondPart(sum(car_DEL, car_102))), null, null));
		
		// This header row is never added to the list itself; the detail rows below reach its label
		// and totals through their group link.
		ReportRow car_del = new ReportRow(
				null,
				"I. ISPORUKE KOJE NE PODLIJEŽU OPOREZIVANJU, KOJE SU OSLOBOĐENE, STOPI OD 0% - UKUPNO (1+2+3)",
				clearSecondPart(car_DEL));

		reportRows.add(new ReportRow(car_del, "1. KOJE NE PODLIJEŽU OPOREZIVANJU",
				car));

		reportRows.add(
				new ReportRow(
						car_del,
						"2. OSLOBOĐENE POREZA - UKUPNO (2.1+2.2+2.3+2.4)",
						car_5_11));

		reportRows.add(
				new ReportRow(car_del, "  2.1 IZVOZNE - s pravom na odbitak pretporeza",
						car_11_4));

		reportRows.add(
				new ReportRow(car_del, "  2.2 U VEZI S MEĐUNARODNIM PRIJEVOZOM",
				car_11_5));

		reportRows.add(new ReportRow(car_del, "  2.3 TUZEMNE - bez prava na odbitak pretporeza", car_11_6));

		reportRows.add(new ReportRow(car_del, "  2.4 OSTALO", car_11_7));

		// Clears the tax of the pair taken from taxMap in place, after car_DEL has already summed
		// it.
		reportRows.add(new ReportRow(car_del, "3. ISPORUKE PO STOPI OD 0%",
				clearSecondPart(car_9)));

		// Unlike section I, this header keeps its tax total, so both columns print amounts.
		ReportRow car_102_ = new ReportRow(null,
				"II. OPOREZIVE ISPORUKE - UKUPNO (1+2+3+4)", car_102);

		reportRows.add(new ReportRow(car_102_,
				"1. ZA KOJE SU IZDANI RAČUNI i NEZARAČUNANE po stopi od 10%",
				oporezive10));

		reportRows.add(new ReportRow(car_102_,
				"2. ZA KOJE SU IZDANI RAČUNI i NEZARAČUNANE po stopi od 22%",
				oporezive22));

		reportRows.add(new ReportRow(car_102_,
				"3. ZA KOJE SU IZDANI RAČUNI i NEZARAČUNANE po stopi od 23%",
				oporezive23));

		reportRows.add(new ReportRow(car_102_,
				"4. NAKNADNO OSLOBOĐENJE IZVOZA U OKVIRU OSOBNOG PUTNIČKOG PROMETA",
				car_4_6_7));
	}

	/**
	 * Mutates and returns the same pair rather than a copy.
	 */
	private Pair<Money, Money> clearSecondPart(Pair<Money, Money> pair) {
		pair.setSecond(null);
		return pair;
	}

	/**
	 * Looks up the tax type for the given rate and returns its accumulated pair, or a fresh zero
	 * pair when no line used that rate; the returned pair may be the map's own object.
	 */
	private Pair<Money, Money> getPair(Map<TaxType, Pair<Money, Money>> taxMap,
			BigDecimal vatPercentage) {
		Pair<Money, Money> pair = taxMap.get(CroatianConstants.getTaxType(
				getSession(), vatPercentage));
		return pair == null ? new Pair<Money, Money>(new Money(BigDecimal.ZERO), new Money(
				BigDecimal.ZERO)) : pair;
	}

	/**
	 * Each result row is [tax type id, net, tax, currency]. A composed tax type has its tax total
	 * split by splitIntoSubTaxes, and every sub-tax is credited with the full net total: if net
	 * 100 and tax 25 split into 20 and 5, the map gains (100, 20) and (100, 5).
	 */
	private Map<TaxType, Pair<Money, Money>> processQuery(Query query) {
		if (organizationUnits != null) {
			query.setParameterList("orgUnits", organizationUnits);
		}
		query.setTimestamp("fromDate", dateInterval.getFromDate());
		query.setTimestamp("toDate", dateInterval.getToDate());

		Map<TaxType, Pair<Money, Money>> map = new HashMap<TaxType, Pair<Money, Money>>();

		for (Object[] row : (List<Object[]>) query.list()) {
			Long taxTypeId = (Long) row[0];
			// Lines with no tax type are left out of every rate bucket.
			if (taxTypeId == null) {
				continue;
			}
			Currency currency = (Currency) row[3];
			Money netTotal = new Money((BigDecimal) row[1], currency);
			Money taxTotal = new Money((BigDecimal) row[2], currency);
			TaxType taxType = (TaxType) getSession().load(TaxType.class,
					taxTypeId);
			if (taxType.isComposed()) {
				Map<TaxType, Money> subTaxes = taxType
						.splitIntoSubTaxes(taxTotal);
				for (Map.Entry<TaxType, Money> entry : subTaxes.entrySet()) {
					addTaxToMap(map, entry.getKey(), netTotal, entry.getValue());
				}
			} else {
				addTaxToMap(map, taxType, netTotal, taxTotal);
			}
		}

		return map;
	}

	/**
	 * Starts from a new zero pair and skips null pairs, so no input is changed: (100, 25) plus
	 * (50, 5) gives (150, 30).
	 */
	private Pair<Money, Money> sum(Pair<Money, Money>... moneyPairs) {
		Pair<Money, Money> pair = new Pair<Money, Money>(new Money(
				BigDecimal.ZERO), new Money(BigDecimal.ZERO));

		for (Pair<Money, Money> moneyPair : moneyPairs) {
			if (moneyPair != null) {
				pair.setFirst(pair.getFirst().add(moneyPair.getFirst()));
				pair.setSecond(pair.getSecond().add(moneyPair.getSecond()));
			}
		}

		return pair;
	}

	/**
	 * Creates a zero entry on first use. Net and tax both accumulate across calls.
	 */
	private void addTaxToMap(Map<TaxType, Pair<Money, Money>> map,
			TaxType taxType, Money netTotal, Money taxTotal) {
		// Several query rows can share one tax type, one row per currency, and sub-taxes of
		// different composed types can coincide, so amounts accumulate onto one entry.
		Pair<Money, Money> pair = map.get(taxType);
		if (pair == null) {
			pair = new Pair<Money, Money>(new Money(BigDecimal.ZERO), new Money(
					BigDecimal.ZERO));
			map.put(taxType, pair);
		}
		pair.setFirst(pair.getFirst().add(netTotal));
		pair.setSecond(pair.getSecond().add(taxTotal));
	}

	private void createPurchaseRows() {
		// Purchase-side sums take only the order-line discount, filter by the received date and
		// the purchaser party, and use an inner join, so untaxed lines never return.
		Query query = getSession()
				.createQuery(
						new StringBuilder()
								.append("SELECT tt.id,\n")
								.append(Order.Hql
										.netTotalWithOnlyOrderLineDiscount("o",
												"ol"))
								.append(",\n")
								.append(Order.Hql.taxTotalWithOnlyOrderLineDiscount("o",
										"ol"))
								.append(",\n")
								.append("ol.grossUnitPrice.currency\n")
								.append("FROM ReceivedInvoice rd\n")
								.append("JOIN rd.orderLines ol\n")
								.append("JOIN ol.order o\n")
								.append("JOIN o.purchaserParty p\n")
								.append("JOIN ol.taxOnLine.taxType tt\n")
								.append("WHERE rd.cancelled = false\n")
								.append("AND rd.invoiceReceivedDate BETWEEN :fromDate AND :toDate\n")
								.append(organizationUnits == null ? ""
										: "AND p IN (:orgUnits)\n")
								.append("GROUP BY tt.id, ol.grossUnitPrice.currency")
								.toString());

		Map<TaxType, Pair<Money, Money>> taxMap = processQuery(query);

		// The low rate is again taken from the interval's start date.
		VatChangeManager.getInstance().validateDateIntervalForStatisticsConsistency(dateInterval);
		Pair<Money, Money> car_111_00 = getPair(taxMap, VatChangeManager
				.getInstance().getLoVatPercentage(dateInterval.getFromDate()));
		Pair<Money, Money> car_111_20 = getPair(taxMap,
				CroatianConstants.VAT_RATE_22);
		Pair<Money, Money> car_111_21 = getPair(taxMap,
				CroatianConstants.VAT_RATE_23);
		
		// Input-tax lines that no query feeds yet: zero in both columns.
		Pair<Money, Money> car_111_30 = NOT_IMPLEMENTED_PAIR;
		Pair<Money, Money> car_112_00 = NOT_IMPLEMENTED_PAIR;
		Pair<Money, Money> car_112_20 = NOT_IMPLEMENTED_PAIR;
		Pair<Money, Money> car_112_21 = NOT_IMPLEMENTED_PAIR;

		Pair<Money, Money> car_113 = UNIMPLEMENTED_TAX_TOTAL_ONLY_PAIR;

		// Header for section III; its totals include the zero lines and the tax-only correction
		// line.
		ReportRow car_111 = new ReportRow(
				null,
				"III. OBRAČUNANI PRETPOREZ U PRIMLJENIM ISPORUKAMA DOBARA I USLUGA - UKUPNO (1+2+3+4+5+6+7+8)",
				sum(car_111_00, car_111_20, car_111_21, car_111_30,
						car_112_00, car_112_20, car_112_21, car_113));

		reportRows.add(new ReportRow(car_111,
				"1. PRETPOREZ U PRIMLJENIM RAČUNIMA po stopi od 10%", car_111_00));

		reportRows.add(new ReportRow(car_111,
				"2. PRETPOREZ U PRIMLJENIM RAČUNIMA po stopi od 22%", car_111_20));

		reportRows.add(new ReportRow(car_111,
				"3. PRETPOREZ U PRIMLJENIM RAČUNIMA po stopi od 23%", car_111_21));

		reportRows.add(new ReportRow(car_111, "4. PLAĆENI PRETPOREZ PRI UVOZU",
				car_111_30));

		reportRows.add(new ReportRow(car_111,
				"5. PLAĆENI PRETPOREZ NA USLUGE INOZEMNIH PODUZETNIKA po stopi od 10%",
				car_112_00));

		reportRows.add(new ReportRow( car_111,
				"6. PLAĆENI PRETPOREZ NA USLUGE INOZEMNIH PODUZETNIKA po stopi od 22%",
				car_112_20));

		reportRows.add(new ReportRow(car_111,
				"7. PLAĆENI PRETPOREZ NA USLUGE INOZEMNIH PODUZETNIKA po stopi od 23%",
				car_112_21));

		reportRows.add(new ReportRow( car_111, "8. ISPRAVCI PRETPOREZA",
				car_113));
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
	 * Fields are read through ReflectionUtils.getValueFromGetter by their Jasper name, so the
	 * report's field names must line up with the ReportRow getters, for example groupTaxTotal with
	 * getGroupTaxTotal.
	 */
	private static class MyDataSource extends IteratorDataSource<ReportRow> {

		public MyDataSource(List<ReportRow> list) {
			super(list);
		}

		@Override
		public Object getFieldValue(JRField jrField) throws JRException {
			return ReflectionUtils.getValueFromGetter(getCurrentElement(),
					jrField.getName());
		}
	}
	
	/**
	 * A printed row plus a link to its section header row; the headers themselves are kept only
	 * through that link, and every row added to the list has a non-null group.
	 */
	private static class ReportRow {
		
		private ReportRow group;
		private String label;
		private BigDecimal netTotal, taxTotal;
		/**
		 * Set only when no pair is given; it makes null amounts print blank instead of as the
		 * placeholder.
		 */
		private boolean noDetail;
		
		private ReportRow(ReportRow group, String label, Pair<Money, Money> netAndTaxPair) {
			this.group = group;
			this.label = label;
			if (netAndTaxPair == null) {
				noDetail = true;
			} else {
				// Either half may be null independently, as with the tax-only and net-only pairs.
				this.netTotal = netAndTaxPair.getFirst() == null ? null : netAndTaxPair.getFirst().getAmount();
				this.taxTotal = netAndTaxPair.getSecond() == null ? null : netAndTaxPair.getSecond().getAmount();
			}
		}
		
		/**
		 * Group getters assume a non-null group, which holds for every row put in the list.
		 */
		public String getGroupLabel() {
			return group.getLabel();
		}
		
		public String getGroupNetTotal() {
			return group.getNetTotal();
		}
		
		public String getGroupTaxTotal() {
			return group.getTaxTotal();
		}
		
		public String getLabel() {
			return this.label;
		}
		
		public String getNetTotal() {
			return formatValue(netTotal);
		}
		
		public String getTaxTotal() {
			return formatValue(taxTotal);
		}
		
		/**
		 * A null amount gives null on a noDetail row and the X placeholder otherwise; any other
		 * amount is formatted to two decimals by I18n.
		 */
		public String formatValue(BigDecimal value) {
			if (value == null) {
				return noDetail ? null : "X X X X X X X X X X X X X X X";
			} else {
				return I18n.i18n(value, 2);
			}
		}
	}
}
