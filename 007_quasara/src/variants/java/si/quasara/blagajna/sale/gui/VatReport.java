/*
 * Builds the data for a VAT return report for a date interval, optionally limited to given vendor
 * organization units. The constructor reads the high and low VAT rates in force at the interval's
 * start, creates every numbered form row in display order, and adds into them invoice and
 * advance-payment sales totals and received-invoice purchase totals queried through Hibernate. It
 * then derives the header parameters and the VAT payable or excess from the filled rows. The rows
 * and parameters are kept in instance state and handed to JasperReports through getDataSource and
 * getParameters.
 */
package si.quasara.blagajna.sale.gui;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.report.AbstractReportData;
import si.quasara.blagajna.order.data.AdvancePaymentDocument;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.PurchaseItemType;
import si.quasara.blagajna.order.data.PurchaseOrderTurnoverType;
import si.quasara.blagajna.order.data.TaxLine;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.order.invoice.IteratorDataSource;
import si.quasara.blagajna.party.PartyUtils;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.product.dao.TaxTypeDAO;
import si.quasara.blagajna.product.data.ProductTypeType;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.product.data.TaxTypeGroup;
import si.quasara.blagajna.vatchanger.VatChangeManager;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.ReflectionUtils;
import si.quasara.common.util.StringUtils;

public class VatReport extends AbstractReportData {
	/**
	 * Rate checked in processPurchaseQueryRow to route deductible purchase tax into row 43, whose
	 * label states 8%.
	 */
	private static final BigDecimal PERCENTAGE_8 = new BigDecimal("8");

	/**
	 * Report parameters keyed by the names the compiled report reads; filled once by
	 * fillParameters.
	 */
	private Map<String, Object> parameters = new HashMap<String, Object>();
	/**
	 * Rows in the order they are printed; reportRowMap holds the same ReportRow objects keyed by
	 * row number, so an amount added through the map shows up in this list.
	 */
	private List<ReportRow> reportRows = new ArrayList<>();
	private Map<String, ReportRow> reportRowMap = new HashMap<>();
	private JRDataSource dataSource;
	/**
	 * VAT tax types whose percentages equal the high and low rates; calculateSums compares sales
	 * tax types to these with equals.
	 */
	private TaxType taxHi;
	private TaxType taxLo;
	private List<Party> organizationUnits;
	private DateTimeInterval dateInterval;
	private ReportDateType reportDateType;
	private BigDecimal vatHiPercentage;
	private BigDecimal vatLoPercentage;

	/**
	 * Each step depends on the one before: the rates must be known before createRows puts them
	 * into labels, the rows must exist before the fill methods look them up by number, and
	 * fillParameters must run last because it sums the filled rows.
	 */
	public VatReport(List<Party> organizationUnits, DateTimeInterval dateInterval,
			ReportDateType reportDateType, boolean calculateDeduction, boolean requestReturn, String signee) {
		// The title is chosen by whether the default party has any sub-units, so a single-unit
		// setup gets the other i18n key.
		super("/si/quasara/blagajna/sale/report/obrazecDdv-o.jasper",
			PartyUtils.findSubUnits(Party.defaultParty()).size() > 0
				? I18n.i18n("VatReport.ReportTitle", "VAT Report")
				: I18n.i18n("VatReport.ReportTitleSIngleOrgUnit", "VAT Report"),
			dateInterval);
		VatChangeManager vatChangeManager = VatChangeManager.getInstance();
		// Checked before any rate is read, since both rates are taken only at the interval's start
		// date and stay fixed for the whole report.
		vatChangeManager.validateDateIntervalForStatisticsConsistency(dateInterval);
		vatHiPercentage = vatChangeManager.getHiVatPercentage(dateInterval.getFromDate());
		vatLoPercentage = vatChangeManager.getLoVatPercentage(dateInterval.getFromDate());
		TaxTypeDAO taxTypeDAO = TaxTypeDAO.getInstance(getSession());
		taxHi = taxTypeDAO.findByPercentage(vatHiPercentage, TaxTypeGroup.VAT);
		taxLo = taxTypeDAO.findByPercentage(vatLoPercentage, TaxTypeGroup.VAT);
		this.organizationUnits = organizationUnits;
		this.dateInterval = dateInterval;
		this.reportDateType = reportDateType;
		createRows();
		fillSalesRows();
		fillPurchaseRows();
		fillParameters(calculateDeduction, requestReturn, signee);
		dataSource = new MyDataSource(reportRows);
	}

	/**
	 * Registers every form row with its group heading and row number; labels for the rate rows
	 * embed the current rates, so this must run after vatHiPercentage and vatLoPercentage are set.
	 */
	private void createRows() {
		String group1 = "I. Dobave blaga in storitev (vrednosti so brez DDV)";
		addReportRow(group1, "Dobave blaga in storitev", "11");
		addReportRow(group1, "Dobave blaga in storitev, od katerih obračuna DDV prejemnik", "11a");
		addReportRow(group1, "Dobave blaga v druge države članice EU", "12");
		addReportRow(group1, "Prodaja blaga na daljavo", "13");
		addReportRow(group1, "Montaža in instaliranje blaga v drugi državi članici", "14");
		addReportRow(group1, "Oproščene dobave brez pravice do odbitka DDV", "15");
		String group2 = "II. Obračunani DDV";
		addReportRow(group2, "po stopnji " + I18n.i18n(vatHiPercentage) + " %", "21");
		addReportRow(group2, "po stopnji " + I18n.i18n(vatLoPercentage) + " %", "22");
		addReportRow(group2, "od pridobitev blaga iz drugih držav članic EU po stopnji " + I18n.i18n(vatHiPercentage) + "%", "23");
		addReportRow(group2, "od prejetih storitev iz drugih držav članic EU po stopnji " + I18n.i18n(vatHiPercentage) + "%", "23a");
		addReportRow(group2, "od pridobitev blaga iz drugih držav članic EU po stopnji " + I18n.i18n(vatLoPercentage) + "%", "24");
		addReportRow(group2, "od prejetih storitev iz drugih držav članic EU po stopnji " + I18n.i18n(vatLoPercentage) + "%", "24a");
		addReportRow(group2, "na podlagi samoobdavčitve kot prejemnik blaga in storitev po stopnji " + I18n.i18n(vatHiPercentage) + "%", "25");
		addReportRow(group2, "na podlagi samoobdavčitve kot prejemnik blaga in storitev po stopnji 8,5%", "25a");
		addReportRow(group2, "na podlagi samoobdavčitve od uvoza", "26");
		String group3 = "III. Nabave blaga in storitev (vrednosti so brez DDV)";
		addReportRow(group3, "Nabave blaga in storitev", "31");
		addReportRow(group3, "Nabave blaga in storitev v Sloveniji, od katerih obračuna DDV prejemnik", "31a");
		addReportRow(group3, "Pridobitve blaga iz drugih držav članic EU", "32");
		addReportRow(group3, "Prejete storitve iz drugih držav članic EU", "32a");
		addReportRow(group3, "Oproščene nabave blaga in storitev in oproščene pridobitve blaga", "33");
		addReportRow(group3, "Nabavna vrednost nepremičnin", "34");
		addReportRow(group3, "Nabavna vrednost drugih osnovnih sredstev", "35");
		String group4 = "IV. Odbitek DDV";
		addReportRow(group4, "od nabav blaga in storitev, pridobitev iz drugih držav članic EU in od uvoza po stopnji "
				+ I18n.i18n(vatHiPercentage) + "%", "41");
		addReportRow(group4, "od nabav blaga in storitev, pridobitev iz drugih držav članic EU in od uvoza po stopnji "
				+ I18n.i18n(vatLoPercentage) + "%", "42");
		addReportRow(group4, "od paušalnega nadomestila po stopnji 8%", "43");
	}

	/**
	 * Sums received, non-cancelled invoice lines in the interval, grouped by turnover type, item
	 * type, product type, tax percentage, deductibility and currency, and routes each group into
	 * purchase and deduction rows. Unlike the sales queries, it binds only the date parameters and
	 * does not filter by organization unit.
	 */
	private void fillPurchaseRows() {
		Query query = getSession().createQuery(
			"SELECT o.purchaseOrderTurnoverType, ol.purchaseItemType, pt.type, ol.taxOnLine.percentage, ol.vatDeductible, "
			+ "ol.grossUnitPrice.currency, " + Order.Hql.netTotalWithOnlyOrderLineDiscount("o", "ol")
			+ ", " + Order.Hql.taxTotalWithOnlyOrderLineDiscount("o", "ol")
			+ " FROM ReceivedInvoice ri JOIN ri.orderLines ol JOIN ol.order o JOIN ol.productType pt JOIN o.vendorParty vp "
			+ "WHERE ri.cancelled = false "

			+ DateTimeInterval.Hql.createDateIntervalCondition("AND", dateInterval, " ri.invoiceReceivedDate")
			+ " GROUP BY o.purchaseOrderTurnoverType, ol.purchaseItemType, pt.type, ol.taxOnLine.percentage, ol.vatDeductible, "
			+ "ol.grossUnitPrice.currency");
		DateTimeInterval.Hql.setQueryParameters(query, dateInterval);
		for (Object[] row : (List<Object[]>)query.list()) {
			PurchaseOrderTurnoverType turnoverType = (PurchaseOrderTurnoverType)row[0];
			PurchaseItemType itemType = (PurchaseItemType)row[1];
			ProductTypeType productTypeType = (ProductTypeType)row[2];
			BigDecimal taxPercentage = (BigDecimal)row[3];
			// Column positions follow the SELECT list; row[6] and row[7] are the net and tax
			// totals with order-line discount only.
			boolean vatDeductible = (boolean)row[4];
			Currency currency = (Currency)row[5];
			Money netTotal = new Money((BigDecimal)row[6], currency);
			Money taxTotal = new Money((BigDecimal)row[7], currency);
			processPurchaseQueryRow(turnoverType, itemType, productTypeType, taxPercentage, vatDeductible, netTotal, taxTotal);
		}
	}

	/**
	 * A group with a non-zero tax percentage goes to a group III row by turnover type, and its tax
	 * goes to row 41, 42 or 43 only when deductible and its percentage matches one of those three
	 * rates. A null or zero percentage goes to row 33 instead. Turnover types other than the three
	 * listed add nothing to group III. Example: local, deductible, at the high rate, net 1000 and
	 * tax 220 gives row 31 +1000 and row 41 +220.
	 */
	private void processPurchaseQueryRow(PurchaseOrderTurnoverType turnoverType, PurchaseItemType itemType,
		ProductTypeType productTypeType, BigDecimal taxPercentage, boolean vatDeductible, Money netTotal, Money taxTotal) {
		if (taxPercentage != null && taxPercentage.compareTo(BigDecimal.ZERO) != 0) {
			switch (turnoverType) {
				case LOCAL:
					addAmountToRow("31", netTotal);
					break;
				case LOCAL_WITH_REVERSE_VAT:
					addAmountToRow("31a", netTotal);
					break;
				case INTRA_COMMUNITY_ACQUISITION:
					if (productTypeType.isService()){
						addAmountToRow("32a", netTotal);
					} else {
						addAmountToRow("32", netTotal);
					}
					break;
			}
			if (vatDeductible) {
				if (taxPercentage.compareTo(vatHiPercentage) == 0) {
					addAmountToRow("41", taxTotal);
				} else if (taxPercentage.compareTo(vatLoPercentage) == 0) {
					addAmountToRow("42", taxTotal);
				} else if (taxPercentage.compareTo(PERCENTAGE_8) == 0) {
					addAmountToRow("43", taxTotal);
				}
			}
		} else {
			addAmountToRow("33", netTotal);
		}
		// Checked independently of the tax branch, so a real estate or fixed asset purchase is
		// counted twice: once above and again in row 34 or 35.
		if (itemType == PurchaseItemType.REAL_ESTATE) {
			addAmountToRow("34", netTotal);
		} else if (itemType == PurchaseItemType.FIXED_ASSET) {
			addAmountToRow("35", netTotal);
		}
	}

	/**
	 * The row number must be one registered in createRows; getRow returns null for any other
	 * number.
	 */
	private void addAmountToRow(String rowNumber, Money amount) {
		ReportRow reportRow = getRow(rowNumber);
		reportRow.addAmount(amount);
	}

	private ReportRow getRow(String rowNumber) {
		return reportRowMap.get(rowNumber);
	}

	/**
	 * Starts from zero euros and adds each row's amount in turn; used in fillParameters to total
	 * the output and input VAT rows.
	 */
	private Money sum(String... rowNumbers) {
		Money sum = Money.eur("0");
		for (String rowNumber : rowNumbers) {
			sum = sum.add(getRowAmount(rowNumber));
		}
		return sum;
	}

	/**
	 * Returns zero euros only for a number that was never registered; for a registered row it
	 * returns the accumulated amount as it stands.
	 */
	private Money getRowAmount(String rowNumber) {
		ReportRow row = getRow(rowNumber);
		return row == null ? Money.eur(BigDecimal.ZERO) : row.amount;
	}

	private ReportRow addReportRow(String group, String label, String rowNumber) {
		ReportRow row = new ReportRow(group, label, rowNumber);
		reportRows.add(row);
		reportRowMap.put(rowNumber, row);
		return row;
	}

	/**
	 * Adjustments run in this order against the same summary list: advance payments tied to
	 * invoices in the period are taken out, advance payments issued in the period are put in, and
	 * only then are the totals posted to rows. Example: an invoice summary of net 100 with a
	 * matching 100 advance becomes 0 after subtraction, and 100 again if that advance was also
	 * issued in the period.
	 */
	private void fillSalesRows(){
		Query salesQuery = generateSalesQuery(organizationUnits, reportDateType, getSession());
		setQueryParameters(salesQuery);
		List<VatReportSummary> salesSummaries = salesQuery.list();
		subtractAdvancePayments(salesSummaries);
		addAdvancePayments(salesSummaries);
		calculateSums(salesSummaries);
	}

	/**
	 * Every summary's net amount goes to row 11 whatever its tax type. The tax amount goes to row
	 * 21 or 22 only when the tax type equals taxHi or taxLo; a null tax type contributes net only,
	 * and any other tax type adds no tax.
	 */
	private void calculateSums(List<VatReportSummary> summaries){
		for (VatReportSummary salesSummary : summaries){
			addAmountToRow("11", new Money(salesSummary.netAmount));
			if (salesSummary.taxType == null){
				continue;
			}
			if (salesSummary.taxType.equals(taxHi)){
				addAmountToRow("21", new Money(salesSummary.taxAmount));
			} else if (salesSummary.taxType.equals(taxLo)){
				addAmountToRow("22", new Money(salesSummary.taxAmount));
			}
		}
	}

	private void fillParameters(boolean calculateDeduction, boolean requestReturn, String signee) {
		parameters.put("dateInterval", dateInterval.toLocalizedString());
		parameters.put("printDate", I18n.i18n(new Date(), DateFormatKey.SHORT_DATE));
		Party defaultParty = Party.defaultParty();
		parameters.put("defaultPartyName", defaultParty.getName());
		GeographicAddress address = defaultParty.getMainGeographicAddress();
		// When the default party has no main address, the address, zip and city parameters are
		// empty strings rather than missing.
		parameters.put("defaultPartyAddress", address == null ? "" : address.getAddressLine());
		parameters.put("defaultPartyAddressZip", address == null ? "" : address.getPost().getZipCode());
		parameters.put("defaultPartyAddressCity", address == null ? "" : address.getPost().getCity());
		parameters.put("defaultPartyVatNumber",
			insertSpaces(StringUtils.emptyIfNull(defaultParty.getVatNumber())).replace("I", "I "));
		parameters.put("signee", signee);
		parameters.put("calculateDeduction", calculateDeduction);
		parameters.put("requestReturn", requestReturn);
		parameters.put("reportDateTypeLabel", reportDateType.equals(ReportDateType.ISSUED_DATE)
			? I18n.i18n("VatReportForm.ByIssedDateLabel", "By issued date")
			: I18n.i18n("VatReportForm.ByVATDateLabel", "By vat date"));
		// Only one of obveznostDdv and presezekDdv is set; when output VAT equals input VAT the
		// excess branch runs with zero. Example: output 500 and input 300 put "2   0   0" into
		// obveznostDdv.
		Money incomingVat = sum("41", "42", "43");
		Money outgoingVat = sum("21", "22", "23", "23a", "24", "24a", "25", "25a", "26");
		if (outgoingVat.greaterThan(incomingVat)) {
			parameters.put("obveznostDdv", formatMoney(outgoingVat.subtract(incomingVat)));
		} else {
			parameters.put("presezekDdv", formatMoney(incomingVat.subtract(outgoingVat)));
		}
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
	 * Reads each report field through ReflectionUtils.getValueFromGetter using the field name, so
	 * the report's field names have to match ReportRow getters such as getLabel and getAmount.
	 */
	private static class MyDataSource extends IteratorDataSource<ReportRow> {
		public MyDataSource(List<ReportRow> reportRows) {
			super(reportRows);
		}

		@Override
		public Object getFieldValue(JRField field) throws JRException {
			return ReflectionUtils.getValueFromGetter(getCurrentElement(), field.getName());
		}
	}

	/**
	 * Builds VatReportSummary objects directly in HQL, one per vendor, VAT-liable flag, tax type,
	 * percentage and currency, all tagged 'I'. Totals are taken on the order line's own order o2,
	 * while the vendor comes from the invoice's order o. The purchaser is a left join, so invoices
	 * without one still count and get a false flag. The date column follows reportDateType, and
	 * the orgUnits clause is added only when units are given, matching setQueryParameters, which
	 * binds that parameter only then.
	 */
	private static Query generateSalesQuery(Collection<Party> orgUnits, ReportDateType reportDateType, Session session) {
		// True only when both the purchaser is VAT liable and the invoice is a VAT invoice; a
		// missing purchaser also yields false.
		String vatLiableValue = "(CASE WHEN pps.vatLiable = true AND i.vatInvoice = true THEN true ELSE false END)";
		Query query = session.createQuery(
			"SELECT new si.quasara.blagajna.sale.gui.VatReport$VatReportSummary(p.id, ol.taxOnLine.taxType,\n"
				+ Order.Hql.netTotalWithBothDiscounts("o2", "ol") + ",\n" + Order.Hql.taxTotal("o2", "ol")
				+ ", \nol.grossUnitPrice.currency,\n" + vatLiableValue + ", 'I')\n"
				+ "FROM Invoice i\n"
				+ "JOIN i.order o\n"
				+ "JOIN i.orderLines ol\n"
				+ "JOIN ol.order o2 \n"
				+ "LEFT JOIN o.purchaser pps\n"
				+ "JOIN o.vendorParty p\n"
				+ "WHERE "
				+ (reportDateType == ReportDateType.ISSUED_DATE ? "i.documentTimestamp" : "i.vatTimestamp") + " BETWEEN "
					+ ":fromDate AND :toDate AND i.cancelled = false\n"
				+ (orgUnits == null ? "" : "AND p IN (:orgUnits)\n")
				+ "GROUP BY p.id, " + vatLiableValue
				+ ", ol.taxOnLine.taxType.id, ol.taxOnLine.percentage, ol.grossUnitPrice.currency");
		return query;
	}

	/**
	 * Adds the tax lines of non-cancelled advance payment documents issued in the interval into
	 * existing summaries with the same vendor, VAT-liable flag and tax type id. When no summary
	 * matches, a new positive summary is appended in the document's paid currency. Every matching
	 * summary is adjusted, not only the first.
	 */
	private void addAdvancePayments(List<VatReportSummary> list){
		Query query = getSession().createQuery("SELECT DISTINCT apd, p.id, pps.vatLiable FROM AdvancePaymentDocument apd\n" +
			"JOIN apd.order o LEFT JOIN o.purchaser pps LEFT JOIN o.vendorParty p WHERE " +
			(organizationUnits == null ? "" : "o.vendorParty IN (:orgUnits) AND ") +
			"apd.documentTimestamp BETWEEN :fromDate AND :toDate AND apd.cancelled = false");
		setQueryParameters(query);
		for (Object o : query.list()){
			Object[] row = (Object[])o;
			AdvancePaymentDocument apd = (AdvancePaymentDocument)row[0];
			Long vendorPartyId = (Long)row[1];
			// The purchaser is a left join, so this unboxing expects the query to yield a non-null
			// flag.
			boolean purchaserVatLiable = (Boolean)row[2];
			for (TaxLine taxLine : apd.getTaxLines()){
				boolean done = false;
				for (VatReportSummary reportSummary : list){
					if (compareLongs(reportSummary.orgUnitId, vendorPartyId) == 0
							&& reportSummary.vatLiable == purchaserVatLiable &&
									compareLongs(reportSummary.taxType.getId(), taxLine.getType().getId()) == 0){
						reportSummary.netAmount = reportSummary.netAmount.add(taxLine.getNetTotal().getAmount());
						reportSummary.taxAmount = reportSummary.taxAmount.add(taxLine.getTaxTotal().getAmount());
						done = true;
					}
				}
				if (!done){
					list.add(new VatReportSummary(vendorPartyId, taxLine.getType(), taxLine.getNetTotal().getAmount(),
							taxLine.getTaxTotal().getAmount(), apd.getMoneyPaid().getCurrency(), purchaserVatLiable, "I"));
				}
			}
		}
	}

	/**
	 * Finds advance payments on the orders of invoices counted in the period, issued up to the
	 * interval's end and not cancelled, and subtracts their tax lines from summaries with the same
	 * org unit, VAT-liable flag and tax type id. Unmatched lines are appended as negated
	 * summaries, so the reduction still reaches the rows. The invoice date column follows
	 * reportDateType, as in generateSalesQuery.
	 */
	private void subtractAdvancePayments(List<VatReportSummary> list){
		Query query = getSession().createQuery("SELECT DISTINCT p.id, i.id, apd, pps.vatLiable FROM Invoice i\n" +
				"JOIN i.order o\nLEFT JOIN o.purchaser pps\nJOIN o.vendorParty p,\nAdvancePaymentDocument apd\n" +
				"WHERE apd.order = i.order AND\n" +
				(reportDateType == ReportDateType.ISSUED_DATE ? "i.documentTimestamp" : "i.vatTimestamp")
					+ " BETWEEN :fromDate AND :toDate AND\n" +
				"i.cancelled = false AND apd.cancelled = false AND \n" +
				(organizationUnits == null ? "" : "p IN (:orgUnits) AND\n") +
				"apd.documentTimestamp <= :toDate");
		setQueryParameters(query);
		for (Object o : query.list()){
			Object[] row = (Object[])o;
			Long orgUnitId = (Long)row[0];
			Long invoiceId = (Long)row[1];
			AdvancePaymentDocument apd = (AdvancePaymentDocument)row[2];
			boolean purchaserVatLiable = (Boolean)row[3];
			for (TaxLine taxLine : apd.getTaxLines()){
				boolean done = false;
				for (VatReportSummary reportSummary : list){
					if (compareLongs(reportSummary.orgUnitId, orgUnitId) == 0 && reportSummary.vatLiable == purchaserVatLiable &&
							compareLongs(reportSummary.taxType.getId(), taxLine.getType().getId()) == 0){
						reportSummary.netAmount = reportSummary.netAmount.subtract(taxLine.getNetTotal().getAmount());
						reportSummary.taxAmount = reportSummary.taxAmount.subtract(taxLine.getTaxTotal().getAmount());
						done = true;
					}
				}
				if (!done){
					list.add(new VatReportSummary(orgUnitId, taxLine.getType(),
							taxLine.getNetTotal().getAmount().negate(), taxLine.getTaxTotal().getAmount().negate(),
							apd.getMoneyPaid().getCurrency(), purchaserVatLiable, "I"));
				}
			}
		}
	}

	/**
	 * Binds the parameters shared by the sales and advance-payment queries; orgUnits is bound only
	 * when the HQL includes that clause, i.e. when organizationUnits is non-null.
	 */
	private void setQueryParameters(Query query){
		if (organizationUnits != null){
			query.setParameterList("orgUnits", organizationUnits);
		}
		query.setTimestamp("fromDate", dateInterval.getFromDate());
		query.setTimestamp("toDate", dateInterval.getToDate());
	}

	/**
	 * Mutable aggregate of one sales group; the advance-payment methods change netAmount and
	 * taxAmount in place before calculateSums reads them.
	 */
	private static class VatReportSummary {
		/**
		 * First character of the type string given to the constructor: 'I' for the sales and
		 * advance-payment summaries, a space for those built through the document-number
		 * constructor.
		 */
		char type;
		Long orgUnitId;
		TaxType taxType;
		BigDecimal netAmount;
		BigDecimal taxAmount;
		Currency currency;
		boolean vatLiable;
		DocumentNumber documentNumber;
		Date issuedDate;
		Date vatDate;
		Long invoiceId;
		private boolean vatDeductible;

		/**
		 * Main constructor that the others delegate to; it sets vatDeductible to true, which only
		 * the document-number constructor overrides.
		 */
		public VatReportSummary(Long orgUnitId, TaxType taxType, BigDecimal netAmount, BigDecimal taxAmount,
			Currency currency, boolean vatLiable, String type, DocumentNumber invoiceNumber, Date issuedDate,
			Date vatDate, Long invoiceId) {
			this.orgUnitId = orgUnitId;
			this.taxType = taxType;
			this.netAmount = netAmount;
			this.taxAmount = taxAmount;
			this.currency = currency;
			this.vatLiable = vatLiable;
			this.type = type.charAt(0);
			this.documentNumber = invoiceNumber;
			this.issuedDate = issuedDate;
			this.vatDate = vatDate;
			this.invoiceId = invoiceId;
			vatDeductible = true;
		}

		/**
		 * Always stores vatLiable false, type ' ' and no invoice id, then replaces the default
		 * vatDeductible with the given flag.
		 */
		public VatReportSummary(Long orgUnitId, TaxType taxType, BigDecimal netAmount, BigDecimal taxAmount,
				Currency currency, boolean vatDeductible, DocumentNumber documentNumber, Date issuedDate, Date vatDate) {
			this(orgUnitId, taxType, netAmount, taxAmount, currency, false, " ", documentNumber, issuedDate, vatDate, null);
			this.vatDeductible = vatDeductible;
		}

		public VatReportSummary(Long orgUnitId, TaxType taxType, BigDecimal netAmount, BigDecimal taxAmount, Currency currency, boolean vatLiable, String type) {
			this(orgUnitId, taxType, netAmount, taxAmount, currency, vatLiable, type, null, null, null, null);
		}

		public VatReportSummary(Long orgUnitId, TaxType taxType, BigDecimal netAmount, BigDecimal taxAmount, Currency currency, boolean vatDeductible) {
			this(orgUnitId, taxType, netAmount, taxAmount, currency, vatDeductible, null, null, null);
		}

		public Long getOrgUnitId() {
			return orgUnitId;
		}

		public void setOrgUnitId(Long orgUnitId) {
			this.orgUnitId = orgUnitId;
		}

		public TaxType getTaxType() {
			return taxType;
		}

		public void setTaxType(TaxType taxType) {
			this.taxType = taxType;
		}

		public BigDecimal getNetAmount() {
			return netAmount;
		}

		public void setNetAmount(BigDecimal netAmount) {
			this.netAmount = netAmount;
		}

		public BigDecimal getTaxAmount() {
			return taxAmount;
		}

		public void setTaxAmount(BigDecimal taxAmount) {
			this.taxAmount = taxAmount;
		}

		public boolean getVatLiable() {
			return vatLiable;
		}

		public void setVatLiable(boolean vatLiable) {
			this.vatLiable = vatLiable;
		}

		public DocumentNumber getDocumentNumber() {
			return documentNumber;
		}

		public void setDocumentNumber(DocumentNumber documentNumber) {
			this.documentNumber = documentNumber;
		}

		public Date getIssuedDate() {
			return issuedDate;
		}

		public void setIssuedDate(Date issuedDate) {
			this.issuedDate = issuedDate;
		}

		public Date getVatDate() {
			return vatDate;
		}

		public void setVatDate(Date vatDate) {
			this.vatDate = vatDate;
		}

		public Currency getCurrency() {
			return currency;
		}

		public void setCurrency(Currency currency) {
			this.currency = currency;
		}

		public char getType() {
			return type;
		}

		public void setType(char type) {
			this.type = type;
		}

		public Long getInvoiceId() {
			return invoiceId;
		}

		public boolean isVatDeductible() {
			return vatDeductible;
		}
	}

	/**
	 * Orders null before any value and treats two nulls as equal, so entries with no org unit or
	 * id still match each other. Example: (null, 5) gives -1, and (5, 5) gives 0.
	 */
	private static int compareLongs(Long long1, Long long2){
		if (long1 == null && long2 == null){
			return 0;
		} else if (long1 == null){
			return -1;
		} else if (long2 == null){
			return 1;
		} else {
			return long1.compareTo(long2);
		}
	}

	/**
	 * Drops the fraction with intValue, then spaces out the digits. Example: 1234.56 gives "1   2
	 * 3   4". A null amount, as for a row that never received an amount, stays null.
	 */
	private static String formatMoney(Money amount) {
		return amount == null ? null : insertSpaces(String.valueOf(amount.getAmount().intValue()));
	}

	/**
	 * Puts three spaces after each character, then trims the trailing ones. Example: "123" gives
	 * "1   2   3", and an empty string stays empty.
	 */
	private static String insertSpaces(String str) {
		StringBuilder sbuf = new StringBuilder();
		for (int i = 0; i < str.length(); i++) {
			sbuf.append(str.charAt(i)).append("   ");
		}
		return sbuf.toString().trim();
	}

	/**
	 * One printed form line; its getters are the fields the report reads through MyDataSource.
	 */
	private static class ReportRow{

		private String group;
		private String label;
		private String number;
		/**
		 * Null until the first addAmount, so rows with no matching data print no amount.
		 */
		private Money amount;

		private ReportRow(String group, String label, String number) {
			this.group = group;
			this.label = label;
			this.number = number;
		}

		public String getGroup() {
			return group;
		}

		public String getLabel() {
			return label;
		}

		public String getNumber() {
			return number;
		}

		public String getAmount() {
			return formatMoney(amount);
		}

		/**
		 * The first amount is stored as given; each later one is added to the running total with
		 * Money.add.
		 */
		public void addAmount(Money amount){
			this.amount = this.amount == null ? amount : this.amount.add(amount);
		}
	}
}
