/*
 * Builds the rows and parameters for a VAT return report. Sales and purchase totals are queried
 * through Hibernate and added into a fixed set of numbered form rows, and header values plus the
 * net VAT balance go into a parameter map. The constructor does all the work in a fixed order: it
 * reads the high and low VAT rates for the interval's start, finds the matching tax types, creates
 * the rows, fills sales and then purchases, fills the parameters, and wraps the rows in a data
 * source. Amounts reach a row through reportRowMap, keyed by row number, so the rows must exist
 * before any amount is added.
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
	 * A deductible purchase whose tax percentage equals 8 is posted to row 43, but only after it
	 * has failed to match both the high and the low rate.
	 */
	private static final BigDecimal PERCENTAGE_8 = new BigDecimal("8");

	/**
	 * Filled once by fillParameters and handed to the report as-is by getParameters.
	 */
	private Map<String, Object> parameters = new HashMap<>();
	/**
	 * The list keeps creation order, which is the print order, and the map indexes the same
	 * ReportRow objects by number. Adding through the map therefore changes the printed row.
	 */
	private List<ReportRow> reportRows = new ArrayList<>();
	private Map<String, ReportRow> reportRowMap = new HashMap<>();
	private JRDataSource dataSource;
	/**
	 * VAT tax types found for the current high and low percentages. calculateSums compares sales
	 * summaries against them with equals to choose row 21 or 22.
	 */
	private TaxType taxHi;
	private TaxType taxLo;
	private List<Party> organizationUnits;
	private DateTimeInterval dateInterval;
	private ReportDateType reportDateType;
	/**
	 * Both rates are read for the interval's from date, and every rate comparison in the report
	 * uses this one pair.
	 */
	private BigDecimal vatHiPercentage;
	private BigDecimal vatLoPercentage;

	/**
	 * createRows must run before either fill method because addAmountToRow looks rows up in the
	 * map. fillParameters must run after both fills because it sums the tax rows. The data source
	 * is built last, over the finished list. The title key depends on whether the default party
	 * has any sub units.
	 */
	public VatReport(List<Party> organizationUnits, DateTimeInterval dateInterval, ReportDateType reportDateType, 
				boolean calculateDeduction, boolean requestReturn, String signee) {
		super("/si/quasara/blagajna/sale/report/obrazecDdv-o.jasper",
				PartyUtils.findSubUnits(Party.defaultParty()).size() > 0 ? I18n.i18n("VatReport.ReportTitle", "VAT Report")
						: I18n.i18n("VatReport.ReportTitleSIngleOrgUnit", "VAT Report"), dateInterval);

		VatChangeManager vatChangeManager = VatChangeManager.getInstance();
		vatChangeManager.validateDateIntervalForStatisticsConsistency(dateInterval);
		this.vatHiPercentage = vatChangeManager.getHiVatPercentage(dateInterval.getFromDate());
		this.vatLoPercentage = vatChangeManager.getLoVatPercentage(dateInterval.getFromDate());

		// Tax types are looked up by percentage within the VAT group. The resulting entities are
		// later compared by equals, not by percentage.
		TaxTypeDAO taxTypeDAO = TaxTypeDAO.getInstance(getSession());
		this.taxHi = taxTypeDAO.findByPercentage(vatHiPercentage, TaxTypeGroup.VAT);
		this.taxLo = taxTypeDAO.findByPercentage(vatLoPercentage, TaxTypeGroup.VAT);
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
	 * Creates every form row with no amount. A row that never receives an amount keeps a null
	 * amount, which formatMoney turns into null, so it prints empty. The row number strings here
	 * are the keys that addAmountToRow and sum rely on.
	 */
	private void createRows() {
		String group = "I. Dobave blaga in storitev (vrednosti so brez DDV)";

		addReportRow(group, "Dobave blaga in storitev", "11");
		addReportRow(group, "Dobave blaga in storitev, od katerih obračuna DDV prejemnik", "11a");
		addReportRow(group, "Dobave blaga v druge države članice EU", "12");
		addReportRow(group, "Prodaja blaga na daljavo", "13");
		addReportRow(group, "Montaža in instaliranje blaga v drugi državi članici", "14");
		addReportRow(group, "Oproščene dobave brez pravice do odbitka DDV", "15");

		group = "II. Obračunani DDV";

		addReportRow(group, "po stopnji " + I18n.i18n(vatHiPercentage) + " %", "21");
		addReportRow(group, "po stopnji " + I18n.i18n(vatLoPercentage) + " %", "22");
		addReportRow(group, "od pridobitev blaga iz drugih držav članic EU po stopnji " + I18n.i18n(vatHiPercentage) + "%", "23");
		addReportRow(group, "od prejetih storitev iz drugih držav članic EU po stopnji " + I18n.i18n(vatHiPercentage) + "%", "23a");
		addReportRow(group, "od pridobitev blaga iz drugih držav članic EU po stopnji " + I18n.i18n(vatLoPercentage) + "%", "24");
		addReportRow(group, "od prejetih storitev iz drugih držav članic EU po stopnji " + I18n.i18n(vatLoPercentage) + "%", "24a");
		addReportRow(group, "na podlagi samoobdavčitve kot prejemnik blaga in storitev po stopnji " + I18n.i18n(vatHiPercentage) + "%", "25");
		addReportRow(group, "na podlagi samoobdavčitve kot prejemnik blaga in storitev po stopnji 8,5%", "25a");
		addReportRow(group, "na podlagi samoobdavčitve od uvoza", "26");

		group = "III. Nabave blaga in storitev (vrednosti so brez DDV)";

		addReportRow(group, "Nabave blaga in storitev", "31");
		addReportRow(group, "Nabave blaga in storitev v Sloveniji, od katerih obračuna DDV prejemnik", "31a");
		addReportRow(group, "Pridobitve blaga iz drugih držav članic EU", "32");
		addReportRow(group, "Prejete storitve iz drugih držav članic EU", "32a");
		addReportRow(group, "Oproščene nabave blaga in storitev in oproščene pridobitve blaga", "33");
		addReportRow(group, "Nabavna vrednost nepremičnin", "34");
		addReportRow(group, "Nabavna vrednost drugih osnovnih sredstev", "35");

		group = "IV. Odbitek DDV";

		addReportRow(group, "od nabav blaga in storitev, pridobitev iz drugih držav članic EU in od uvoza po stopnji "
				+ I18n.i18n(vatHiPercentage) + "%", "41");
		addReportRow(group, "od nabav blaga in storitev, pridobitev iz drugih držav članic EU in od uvoza po stopnji "
				+ I18n.i18n(vatLoPercentage) + "%", "42");
		addReportRow(group, "od paušalnega nadomestila po stopnji 8%", "43");
	}

	/**
	 * Sums received invoice lines that are not cancelled and whose received date falls in the
	 * interval. Lines are grouped by turnover type, item type, product type kind, line tax
	 * percentage, deductibility and currency, and the totals apply only order line discounts. Each
	 * group is handed on as one Money pair in that group's currency.
	 */
	private void fillPurchaseRows() {
		org.hibernate.Query query = getSession().createQuery(new StringBuilder()
				.append("SELECT o.purchaseOrderTurnoverType, ol.purchaseItemType, pt.type, ol.taxOnLine.percentage, ol.vatDeductible, ol.grossUnitPrice.currency, ")
				.append(Order.Hql.netTotalWithOnlyOrderLineDiscount("o","ol")).append(", ")
				.append(Order.Hql.taxTotalWithOnlyOrderLineDiscount("o", "ol")).append(" ")
				.append("FROM ReceivedInvoice ri ")
				.append("JOIN ri.orderLines ol ")
				.append("JOIN ol.order o ")
				.append("JOIN ol.productType pt ")
				.append("JOIN o.vendorParty vp ")
				.append("WHERE ri.cancelled = false ")
				.append(DateTimeInterval.Hql.createDateIntervalCondition("AND", dateInterval, " ri.invoiceReceivedDate")).append(" ")
				.append("GROUP BY o.purchaseOrderTurnoverType, ol.purchaseItemType, pt.type, ol.taxOnLine.percentage, ol.vatDeductible, ol.grossUnitPrice.currency")
				.toString());

		// Binds the parameters that the date interval condition added to the query text.
		DateTimeInterval.Hql.setQueryParameters(query, dateInterval);

		for (Object object : query.list()) {
			Object[] row = (Object[]) object;

			PurchaseOrderTurnoverType turnoverType = (PurchaseOrderTurnoverType) row[0];
			PurchaseItemType itemType = (PurchaseItemType) row[1];
			ProductTypeType productTypeType = (ProductTypeType) row[2];
			BigDecimal taxPercentage = (BigDecimal) row[3];
			boolean vatDeductible = (boolean) row[4];
			Currency currency = (Currency) row[5];
			Money netTotal = new Money((BigDecimal) row[6], currency);
			Money taxTotal = new Money((BigDecimal) row[7], currency);

			processPurchaseQueryRow(turnoverType, itemType, productTypeType, taxPercentage, vatDeductible, netTotal, taxTotal);
		}

	}

	/**
	 * A null or zero tax percentage sends the net amount only to row 33. Otherwise the net goes by
	 * turnover type to 31, 31a, 32 (goods) or 32a (services), and other turnover types add no net.
	 * A deductible tax amount then goes by rate to 41, 42 or 43. Example with a high rate of 22: a
	 * LOCAL goods group, deductible, net 100 and tax 22 puts 100 in row 31 and 22 in row 41.
	 */
	private void processPurchaseQueryRow(PurchaseOrderTurnoverType turnoverType, PurchaseItemType itemType, ProductTypeType productTypeType,
			BigDecimal taxPercentage, boolean vatDeductible, Money netTotal, Money taxTotal) {
		if (taxPercentage == null || (taxPercentage.compareTo(BigDecimal.ZERO) == 0)) {
			addAmountToRow("33", netTotal);
		}
		else {
			switch (turnoverType) {
				case LOCAL:
					addAmountToRow("31", netTotal);
					break;
				case LOCAL_WITH_REVERSE_VAT:
					addAmountToRow("31a", netTotal);
					break;
				case INTRA_COMMUNITY_ACQUISITION:
					if (productTypeType.isService()) {
						addAmountToRow("32a", netTotal);
					}
					else {
						addAmountToRow("32", netTotal);
					}
					break;
				default:
					break;
			}

			// Non-deductible groups still count toward the net rows above but add nothing to rows
			// 41–43.
			if (vatDeductible) {
				if (taxPercentage.compareTo(vatHiPercentage) == 0) {
					addAmountToRow("41", taxTotal);
				}
				else if (taxPercentage.compareTo(vatLoPercentage) == 0) {
					addAmountToRow("42", taxTotal);
				}
				else if (taxPercentage.compareTo(PERCENTAGE_8) == 0) {
					addAmountToRow("43", taxTotal);
				}

			}
		}
		// This check runs whatever the tax percentage is. A fixed asset bought at the high rate
		// therefore adds its net both to a row from 31 to 32a and to row 35.
		if (itemType == PurchaseItemType.REAL_ESTATE) {
			addAmountToRow("34", netTotal);
		}
		else if (itemType == PurchaseItemType.FIXED_ASSET) {
			addAmountToRow("35", netTotal);
		}

	}

	/**
	 * rowNumber must be one of the numbers registered in createRows.
	 */
	private void addAmountToRow(String rowNumber, Money amount) {
		ReportRow reportRow = getRow(rowNumber);
		reportRow.addAmount(amount);
	}

	private ReportRow getRow(String rowNumber) {
		return this.reportRowMap.get(rowNumber);
	}

	/**
	 * Starts from zero euro and adds the amount of each listed row in turn.
	 */
	private Money sum(String ... rowNumbers) {
		Money sum = Money.eur("0");
		for (String rowNumber : rowNumbers) {
			sum = sum.add(getRowAmount(rowNumber));
		}
		return sum;
	}

	/**
	 * An unknown row number yields zero euro instead of a lookup failure.
	 */
	private Money getRowAmount(String rowNumber) {
		ReportRow row = getRow(rowNumber);
		return row == null ? Money.eur(BigDecimal.ZERO) : row.amount;
	}

	/**
	 * Registers the row in both collections. A duplicate number would leave both rows in the list
	 * but only the later one in the map.
	 */
	private ReportRow addReportRow(String group, String label, String rowNumber) {
		ReportRow row = new ReportRow(group, label, rowNumber);
		reportRows.add(row);
		reportRowMap.put(rowNumber, row);
		return row;
	}

	/**
	 * The grouped invoice summaries first have advance payments already covered by invoices
	 * subtracted. Then advance payments issued in the interval are added. Both steps change or
	 * extend the same list, so the adding step can merge into entries the subtracting step
	 * appended. Only then are the summaries posted to rows.
	 */
	private void fillSalesRows() {
		Query query = generateSalesQuery(organizationUnits, reportDateType, getSession());
		setQueryParameters(query);

		List<VatReportSummary> resList = query.list();
		subtractAdvancePayments(resList);
		addAdvancePayments(resList);
		calculateSums(resList);
	}

	/**
	 * The net of every summary goes to row 11 whatever its tax type. The tax goes to 21 or 22 only
	 * when the tax type equals taxHi or taxLo, so other tax types add net but no tax.
	 */
	private void calculateSums(List<VatReportSummary> resList) {

		for (VatReportSummary salesSummary : resList) {
			addAmountToRow("11", new Money(salesSummary.getNetAmount()));
			if (salesSummary.getTaxType() == null) { continue; }

			if (salesSummary.getTaxType().equals(taxHi)) {
				addAmountToRow("21", new Money(salesSummary.getTaxAmount()));
			}
			else if (salesSummary.getTaxType().equals(taxLo)) {
				addAmountToRow("22", new Money(salesSummary.getTaxAmount()));
			}
		}
	}

	/**
	 * Header values come from the default party, and a missing main address gives empty strings
	 * for the address, zip and city. In the VAT number every character is followed by three spaces
	 * before each "I" gets one more. For example "SI12" becomes "S   I    1   2".
	 */
	private void fillParameters(boolean calculateDeduction, boolean requestReturn, String signee) {
		parameters.put("dateInterval", dateInterval.toLocalizedString());
		parameters.put("printDate", I18n.i18n(new Date(), DateFormatKey.SHORT_DATE));

		Party defaultParty = Party.defaultParty();
		parameters.put("defaultPartyName", defaultParty.getName());
		GeographicAddress address = defaultParty.getMainGeographicAddress();
		parameters.put("defaultPartyAddress", address == null ? "" : address.getAddressLine());
		parameters.put("defaultPartyAddressZip", address == null ? "" : address.getPost().getZipCode());
		parameters.put("defaultPartyAddressCity", address == null ? "" : address.getPost().getCity());
		parameters.put("defaultPartyVatNumber",
				insertSpaces(StringUtils.emptyIfNull(defaultParty.getVatNumber())).replace("I", "I "));
		parameters.put("signee", signee);
		parameters.put("calculateDeduction", calculateDeduction);
		parameters.put("requestReturn", requestReturn);
		parameters.put("reportDateTypeLabel", reportDateType.equals(ReportDateType.ISSUED_DATE) ? 
				I18n.i18n("VatReportForm.ByIssedDateLabel", "By issued date") 
				: I18n.i18n("VatReportForm.ByVATDateLabel", "By vat date"));

		// Only one of the two balance keys is set. If tax rows 21–26 exceed rows 41–43, the
		// difference goes under obveznostDdv; otherwise, equality included, it goes under
		// presezekDdv. Example: outgoing 500 and incoming 200 put "3   0   0" under obveznostDdv.
		Money incomingVat = sum("41", "42", "43");
		Money outgoingVat = sum("21", "22", "23", "23a", "24", "24a", "25", "25a", "26");

		if (outgoingVat.greaterThan(incomingVat)) {
			parameters.put("obveznostDdv", formatMoney(outgoingVat.subtract(incomingVat)));
		}
		else {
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
	 * Each report field value is read through ReflectionUtils from a getter on the current
	 * ReportRow, chosen by the field's name. Report field names therefore have to correspond to
	 * the ReportRow getters.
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
	 * The constructor expression builds one VatReportSummary per group. Each holds the vendor
	 * party id, the line tax type, the net total with both discounts, the tax total, the currency,
	 * a VAT-liable flag and type 'I'. reportDateType chooses between the document timestamp and
	 * the VAT timestamp. A null orgUnits drops the party filter, which matches setQueryParameters
	 * binding orgUnits only when the list is non-null.
	 */
	private static Query generateSalesQuery(Collection<Party> orgUnits, ReportDateType reportDateType, Session session) {

		// The flag is true only when the purchaser is VAT liable and the invoice is a VAT invoice.
		// Because the purchaser is left-joined, a missing purchaser falls to the ELSE branch. The
		// same expression is repeated in GROUP BY, so the flag splits groups.
		String vatLiableValue = "(CASE WHEN pps.vatLiable = true AND i.vatInvoice = true THEN true ELSE false END)";

		Query query = session.createQuery(new StringBuilder()
				.append("SELECT new si.quasara.blagajna.sale.gui.VatReport$VatReportSummary(p.id, ol.taxOnLine.taxType,\n")
				.append(Order.Hql.netTotalWithBothDiscounts("o2", "ol")).append(",\n")
				.append(Order.Hql.taxTotal("o2", "ol")).append(", \n")
				.append("ol.grossUnitPrice.currency,\n").append(vatLiableValue).append(", 'I')\n")
				.append("FROM Invoice i\n").append("JOIN i.order o\n").append("JOIN i.orderLines ol\n")
				.append("JOIN ol.order o2 \n")
				.append("LEFT JOIN o.purchaser pps\n").append("JOIN o.vendorParty p\n").append("WHERE ")
				.append(reportDateType == ReportDateType.ISSUED_DATE ? "i.documentTimestamp" : "i.vatTimestamp").append(" BETWEEN :fromDate AND :toDate ")
				.append("AND i.cancelled = false\n")
				.append(orgUnits == null ? "" : "AND p IN (:orgUnits)\n").append("GROUP BY p.id, ")
				.append(vatLiableValue).append(", ").append("ol.taxOnLine.taxType.id, ol.taxOnLine.percentage, ")
				.append("ol.grossUnitPrice.currency").toString());

		return query;
	}

	/**
	 * Loads advance payment documents that are not cancelled and whose document timestamp is in
	 * the interval, whatever reportDateType is. Each tax line's net and tax are added to every
	 * summary with the same vendor party id, VAT-liable flag and tax type id. A tax line that
	 * matches no summary becomes a new summary in the document's paid currency.
	 */
	private void addAdvancePayments(List<VatReportSummary> list) {
		String request = "SELECT DISTINCT apd, p.id, pps.vatLiable FROM AdvancePaymentDocument apd\n"
				+ "JOIN apd.order o LEFT JOIN o.purchaser pps LEFT JOIN o.vendorParty p WHERE "
				+ (organizationUnits == null ? "" : "o.vendorParty IN (:orgUnits) AND ")
				+ "apd.documentTimestamp BETWEEN :fromDate AND :toDate AND apd.cancelled = false";
		org.hibernate.Query query = getSession().createQuery(request);
		setQueryParameters(query);

		for (Object o : query.list()) {
			Object[] row = (Object[]) o;
			AdvancePaymentDocument apd = (AdvancePaymentDocument) row[0];
			Long vendorPartyId = (Long) row[1];
			// This flag is the purchaser's own vatLiable column, and it is compared directly with
			// each summary's flag.
			boolean purchaserVatLiable = (boolean) row[2];

			for (TaxLine taxLine : apd.getTaxLines()) {
				boolean done = false;
				for (VatReportSummary reportSummary : list) {
					// compareLongs treats two null ids as equal, so a summary without an org unit
					// matches a document without a vendor party.
					if (compareLongs(reportSummary.getOrgUnitId(), vendorPartyId) == 0
							&& reportSummary.getVatLiable() == purchaserVatLiable
							&& compareLongs(reportSummary.getTaxType().getId(), taxLine.getType().getId()) == 0) {
						reportSummary.setNetAmount(reportSummary.getNetAmount().add(taxLine.getNetTotal().getAmount()));
						reportSummary.setTaxAmount(reportSummary.getTaxAmount().add(taxLine.getTaxTotal().getAmount()));
						done = true;
					}
				}

				if (!done) {
					list.add(new VatReportSummary(vendorPartyId, taxLine.getType(), taxLine.getNetTotal().getAmount(),
							taxLine.getTaxTotal().getAmount(), apd.getMoneyPaid().getCurrency(), purchaserVatLiable,
							"I"));
				}
			}
		}
	}

	/**
	 * Pairs each invoice whose chosen date is in the interval with every advance payment document
	 * on the same order that was issued on or before the interval's end. Neither document may be
	 * cancelled. Each advance tax line is subtracted from the matching summaries. Example: a
	 * summary with net 1000 and tax 220, less a line with net 200 and tax 44, becomes 800 and 176.
	 * If nothing matches, a summary with -200 and -44 is appended instead.
	 */
	private void subtractAdvancePayments(List<VatReportSummary> list) {

		// The invoice id is in the DISTINCT select list, so an advance payment document appears
		// once for each selected invoice on its order.
		org.hibernate.Query query = getSession().createQuery(new StringBuilder()
				.append("SELECT DISTINCT p.id, i.id, apd, pps.vatLiable FROM Invoice i\n")
				.append("JOIN i.order o\n")
				.append("LEFT JOIN o.purchaser pps\n")
				.append("JOIN o.vendorParty p,\n")
				.append("AdvancePaymentDocument apd\n")
				.append("WHERE apd.order = i.order AND\n")
				.append(reportDateType == ReportDateType.ISSUED_DATE ? "i.documentTimestamp" : "i.vatTimestamp").append(" BETWEEN :fromDate AND :toDate AND\n")
				.append("i.cancelled = false AND apd.cancelled = false AND \n")
				.append(organizationUnits == null ? "" : "p IN (:orgUnits) AND\n")
				.append("apd.documentTimestamp <= :toDate").toString());

		setQueryParameters(query);

		for (Object o : query.list()) {
			Object[] row = (Object[]) o;
			Long orgUnitId = (Long) row[0];
			Long invoiceId = (Long) row[1];
			AdvancePaymentDocument apd = (AdvancePaymentDocument) row[2];
			boolean purchaserVatLiable = (boolean) row[3];

			for (TaxLine taxLine : apd.getTaxLines()) {
				boolean done = false;

				for (VatReportSummary reportSummary : list) {
					if (compareLongs(reportSummary.getOrgUnitId(), orgUnitId) == 0
							&& reportSummary.getVatLiable() == purchaserVatLiable
							&& compareLongs(reportSummary.getTaxType().getId(), taxLine.getType().getId()) == 0) {
						reportSummary.setNetAmount(reportSummary.getNetAmount().subtract(taxLine.getNetTotal().getAmount()));
						reportSummary.setTaxAmount(reportSummary.getTaxAmount().subtract(taxLine.getTaxTotal().getAmount()));
						done = true;
					}
				}

				if (!done) {
					list.add(new VatReportSummary(orgUnitId, taxLine.getType(), taxLine.getNetTotal().getAmount().negate(),
							taxLine.getTaxTotal().getAmount().negate(), apd.getMoneyPaid().getCurrency(),
							purchaserVatLiable, "I"));
				}
			}
		}
	}

	/**
	 * Binds orgUnits only when the list is non-null, as every query here adds the :orgUnits
	 * condition only in that case. Both interval ends are bound as timestamps.
	 */
	private void setQueryParameters(org.hibernate.Query query) {

		if (organizationUnits != null) {
			query.setParameterList("orgUnits", organizationUnits);
		}
		query.setTimestamp("fromDate", dateInterval.getFromDate());
		query.setTimestamp("toDate", dateInterval.getToDate());
	}

	/**
	 * One grouped sales total. The advance payment steps change it in place through its setters.
	 * The HQL constructor expression needs the seven-argument public constructor that takes a
	 * String type.
	 */
	private static class VatReportSummary {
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

		public VatReportSummary(Long orgUnitId, TaxType taxType, BigDecimal netAmount, BigDecimal taxAmount,
				Currency currency, boolean vatLiable, String type, DocumentNumber invoiceNumber, Date issuedDate,
				Date vatDate, Long invoiceId) {
			super();
			this.orgUnitId = orgUnitId;
			this.taxType = taxType;
			this.netAmount = netAmount;
			this.taxAmount = taxAmount;
			this.currency = currency;
			this.vatLiable = vatLiable;
			// Only the first character of type is kept, so type must not be empty.
			this.type = type.charAt(0);
			this.documentNumber = invoiceNumber;
			this.issuedDate = issuedDate;
			this.vatDate = vatDate;
			this.invoiceId = invoiceId;
			// The main constructor always sets vatDeductible to true. Only the constructor that
			// takes a deductibility flag overrides it afterwards.
			this.vatDeductible = true;
		}

		public VatReportSummary(Long orgUnitId, TaxType taxType, BigDecimal netAmount, BigDecimal taxAmount,
				Currency currency, boolean vatDeductible, DocumentNumber documentNumber, Date issuedDate, Date vatDate) {

			// Delegates with a false VAT-liable flag, a blank type and no invoice id.
			this(orgUnitId, taxType, netAmount, taxAmount, currency, false, " ", documentNumber, issuedDate, vatDate,
					null);

			this.vatDeductible = vatDeductible;
		}

		public VatReportSummary(Long orgUnitId, TaxType taxType, BigDecimal netAmount, BigDecimal taxAmount,
				Currency currency, boolean vatLiable, String type) {
			this(orgUnitId, taxType, netAmount, taxAmount, currency, vatLiable, type, null, null, null, null);
		}

		public VatReportSummary(Long orgUnitId, TaxType taxType, BigDecimal netAmount, BigDecimal taxAmount,
				Currency currency, boolean vatDeductible) {
			// The boolean here is passed on as the deductibility flag, not as the VAT-liable flag.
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
	 * Null-safe ordering in which null sorts before any value and two nulls compare equal. Callers
	 * only test the result for zero.
	 */
	private static int compareLongs(Long id1, Long id2) {
		if (id1 == null && id2 == null)
			return 0;
		if (id1 == null)
			return -1;
		if (id2 == null)
			return 1;
		return id1.compareTo(id2);
	}

	/**
	 * One printed form row. Its amount stays null until the first addAmount call.
	 */
	private static class ReportRow {
		private String group;
		private String label;
		private String number;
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
			return formatMoney(this.amount);
		}

		/**
		 * The first call keeps the given Money object itself, and later calls combine amounts with
		 * Money.add.
		 */
		public void addAmount(Money amount) {
			this.amount = this.amount == null ? amount : this.amount.add(amount);
		}

	}

	/**
	 * intValue drops the fractional part, so 1234.99 prints as "1   2   3   4". A negative amount
	 * keeps its sign as a separate character, for example "-   5".
	 */
	private static String formatMoney(Money amount) {
		return amount == null ? null : insertSpaces(String.valueOf(amount.getAmount().intValue()));
	}

	/**
	 * Appends three spaces after every character, and trim removes the trailing ones. An empty
	 * text gives an empty string.
	 */
	private static String insertSpaces(String text) {
		StringBuilder sbuf = new StringBuilder();
		for (int i = 0; i < text.length(); i++)
			sbuf.append(text.charAt(i)).append("   ");

		return sbuf.toString().trim();
	}

}
