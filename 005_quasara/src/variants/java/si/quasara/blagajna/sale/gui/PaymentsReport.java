/*
 * Builds a payments report for JasperReports: it supplies header parameters and a data source of
 * payment totals summed by whichever dimensions are switched on (payment method, date, purchaser,
 * sales agent, order initiator, org unit, product type). When invoice amounts are requested, the
 * data source first runs two HQL queries and keeps their sums in maps keyed by GroupingKey. It
 * then iterates a third, payments query row by row. Each payment row rebuilds its GroupingKey from
 * fixed column positions to look up those totals and derive the paid share of the delta price.
 */
package si.quasara.blagajna.sale.gui;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.report.AbstractReportData;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.party.data.common.MaintenanceContractType;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.StringUtils;

/**
 * Holds the report options; MyDataSource, GroupingKey and InvoicesRow are inner classes that read
 * these flags directly, so the flags shape every query and every field lookup.
 */
public class PaymentsReport extends AbstractReportData {

	/**
	 * Sorted copy of the requested intervals; the same list feeds the header text and the date
	 * conditions and parameters of all three queries.
	 */
	private List<DateTimeInterval> dateIntervals;
	private Set<Party> organizationUnits;
	private boolean specifyByOrderInitiators;
	private boolean specifyBySalesAgents;
	private boolean groupByDates;
	private boolean showPurchasers;
	private boolean showInvoicesAmountsAndDeltaPrices;
	private boolean showPaymentMethods;
	private boolean showOrgUnits;
	private boolean useInvoiceDate;
	private boolean showProductTypes;
	/**
	 * Derived in the constructor and never passed in; it switches on the maintenance-contract
	 * filter and its extra join.
	 */
	private boolean filterContractTypes;

	private MaintenanceContractType contractType;

	/**
	 * Single-interval entry point; it wraps the interval in a one-element collection and delegates
	 * to the private constructor.
	 */
	public PaymentsReport(DateTimeInterval dateInterval,
					boolean specifyByOrderInitiators, boolean specifyBySalesAgents,
					boolean groupByDates, boolean showPurchasers, MaintenanceContractType contractType,
					boolean showInvoicesAmountsAndDeltaPrices, boolean showPaymentMethods,
					boolean showOrgUnits, Set<Party> orgUnits, boolean useInvoiceDate,
					boolean showProductTypes) {
		this(Collections.singleton(dateInterval), specifyByOrderInitiators, specifyBySalesAgents,
						groupByDates, showPurchasers, contractType, showInvoicesAmountsAndDeltaPrices,
						showPaymentMethods, showOrgUnits, orgUnits, useInvoiceDate, showProductTypes);
	}

	private PaymentsReport(Collection<DateTimeInterval> dateIntervals,
					boolean specifyByOrderInitiators, boolean specifyBySalesAgents,
					boolean groupByDates, boolean showPurchasers, MaintenanceContractType contractType,
					boolean showInvoicesAmountsAndDeltaPrices, boolean showPaymentMethods,
					boolean showOrgUnits, Set<Party> orgUnits, boolean useInvoiceDate,
					boolean showProductTypes) {
		super("/si/quasara/blagajna/sale/report/PaymentsReport.jasper",
			I18n.i18n("PaymentsReport.Title", "Payments report"), dateIntervals);
		// Collections.singleton gives a Set, which cannot be sorted, so the intervals are copied
		// into an ArrayList first; sorting needs DateTimeInterval to be Comparable and fixes the
		// order in which intervals are listed.
		this.dateIntervals = new ArrayList<>(dateIntervals);
		Collections.sort(this.dateIntervals);
		this.specifyByOrderInitiators = specifyByOrderInitiators;
		this.specifyBySalesAgents = specifyBySalesAgents;
		this.groupByDates = groupByDates;
		this.showPurchasers = showPurchasers;
		this.showInvoicesAmountsAndDeltaPrices = showInvoicesAmountsAndDeltaPrices;
		this.showPaymentMethods = showPaymentMethods;
		this.organizationUnits = orgUnits;
		this.showOrgUnits = showOrgUnits;
		this.useInvoiceDate = useInvoiceDate;
		this.showProductTypes = showProductTypes;
		this.contractType = contractType;
		// The contract condition refers to the purchaserp alias, which the payments query joins
		// only when showPurchasers is set, so the filter is on only when purchasers are shown and
		// a contract type is given.
		this.filterContractTypes = (showPurchasers && contractType != null);
	}

	@Override
	public Map<String, Object> getParameters() {
		Map<String, Object> parameters = new HashMap<>();
		parameters.put("printDate", I18n.i18n(new Date(), DateFormatKey.SHORT_DATETIME));
		// Joins the names of the selected org units with newlines for display in the report
		// header.
		parameters.put("allOrgUnits", StringUtils.build(organizationUnits, "\n", "\n", "name"));
		parameters.put("includedDateIntervals", StringUtils.build(dateIntervals, "\n", "\n", "localizedString"));
		parameters.put("organization", Party.currentOrganizationUnit().getName());
		parameters.put("specifyByOrderInitiators", specifyByOrderInitiators);
		parameters.put("specifyBySalesAgents", specifyBySalesAgents);
		parameters.put("groupByDates", groupByDates);
		parameters.put("showPurchasers", showPurchasers);
		parameters.put("showInvoicesAmountsAndDeltaPrices", showInvoicesAmountsAndDeltaPrices);
		parameters.put("showPaymentMethods", showPaymentMethods);
		parameters.put("showProductTypes", showProductTypes);
		// Restaurant settings pick waiter wording; otherwise sales agent wording is used, for both
		// the column label and the subtotal label.
		parameters.put("salesAgentLabel", OrganizationUnitSettings.getInstance().isRestaurant() ?
						I18n.i18n("PaymentsReport.Waiter", "Waiter") : I18n.i18n("PaymentsReport.SalesAgent", "Sales Agent"));
		parameters.put("sumForSalesAgentLabel", OrganizationUnitSettings.getInstance().isRestaurant() ?
						I18n.i18n("PaymentsReport.SumForWaiter", "Sum for waiter:") : I18n.i18n("PaymentsReport.SumForSalesAgent", "Sum for sales agent:"));
		return parameters;
	}

	@Override
	public JRDataSource getDataSource() {
		return new MyDataSource();
	}

	/**
	 * Data source handed to Jasper: the constructor fills the lookup maps, then next() walks the
	 * payment rows and getFieldValue reads from the current row and the derived money values.
	 */
	private class MyDataSource implements JRDataSource {

		/**
		 * iterator walks the payments query results; row is the current result array, with fixed
		 * positions 0 to 14 that getFieldValue and next() index into.
		 */
		private Iterator iterator;
		private Object[] row;
		/**
		 * Invoice net and gross totals and inventory-value sums, keyed by the same dimensions a
		 * payment row carries; both stay empty unless showInvoicesAmountsAndDeltaPrices is set.
		 */
		private Map<GroupingKey, InvoicesRow> invoicesMap = new HashMap<>();
		private Map<GroupingKey, Money> deltaPricesMap = new HashMap<>();
		/**
		 * Values derived for the current row in next(); the four invoice-based ones stay null when
		 * the row's key has no invoice totals.
		 */
		private Money currentInvoicesNetMoney;
		private Money currentInvoicesGrossMoney;
		private Money currentDeltaPriceMoney;
		private Money currentPaidDeltaPriceMoney;
		private Money currentPaidAmount;

		/**
		 * The maps are filled before the payments iterator is created, so they are complete before
		 * the first next() call looks anything up.
		 */
		public MyDataSource() {
			if (showInvoicesAmountsAndDeltaPrices) {
				executeInvoicesQuery(getSession());
				executeDeltaPricesQuery(getSession());
			}
			this.iterator = createPaymentsIterator(getSession());
		}

		private void executeDeltaPricesQuery(Session session) {
			// Sums the quantity and the accounting inventory value of dispatched goods on
			// non-cancelled invoices of non-cancelled orders that got a payment in the intervals;
			// each value is the unit value from the accounting inventory event for that product
			// type at the dispatch time.
			Query query = session.createQuery("SELECT SUM(ie.amount), \n" +
							"SUM(ie2.unitValue.amount * ie.amount), \n" +
							"ie2.totalInventoryValue.currency, \n" +
							(showPurchasers ? "purchaserp.id, purchaserp.name,\n" : "'', '',") +
							(specifyBySalesAgents ? "sap.id, sap.name,\n" : "'', '',") +
							(specifyByOrderInitiators ? "initiatorp.id, initiatorp.name, \n" : "'', '', \n") +
							(showOrgUnits ? "ou.id, ou.name, \n" : "'', '', \n") +
							(showProductTypes ? "pt.id, pt.name \n" : "'', '' \n") +
							"FROM InventoryEvent ie\n" +
							"JOIN ie.orderEvent pe \n" +
							"JOIN pe.order o \n" +
							"JOIN ie.productType pt \n" +
							"LEFT OUTER JOIN pt.productTypeGroup ptg, \n" +
							"Invoice i, InventoryEvent ie2 \n" +
							(showOrgUnits ? "LEFT JOIN o.vendorParty ou \n" : "") +
							(showPurchasers ? "LEFT JOIN o.purchaserParty purchaserp \n" : "") +
							(specifyBySalesAgents ? "LEFT JOIN o.salesAgentParty sap\n" : "") +
							(specifyByOrderInitiators ? "LEFT JOIN o.orderInitiatorParty initiatorp\n" : "") +
							"WHERE ie.inventoryRevision IS NULL \n" +
							"AND i IN (SELECT ape.invoice FROM AcceptedPayment ape " +
							DateTimeInterval.Hql.createDateIntervalsCondition("WHERE", dateIntervals, "ape.timestamp") + ") \n" +
							"AND pe.class = DispatchEvent\n" +
							"AND ie2.id = " + ProductType.Hql.findAccountingInventoryEventIdQuery("pt", "ie.timestamp") + "\n" +
							"AND o.status <> 'CANCELLED' \n" +
							"AND o = i.order " +
							"AND i.cancelled = false " +
							(showOrgUnits ? "AND ou IN (:orgUnits) " : "") +
							"GROUP BY \n" +
							(showOrgUnits ? "ou.id, ou.name, " : "") +
							(showProductTypes ? "pt.id, pt.name, " : "") +
							(specifyBySalesAgents ? "sap.id, sap.name,\n" : "") +
							(specifyByOrderInitiators ? "initiatorp.id, initiatorp.name,\n" : "") +
							(showPurchasers ? "purchaserp.id, purchaserp.name,\n" : "") +
							"ie2.totalInventoryValue.currency");
			setDateIntervalAndOrgUnitParameters(query);
			// Index 0 is the quantity sum and is not read; index 1 is the value sum that feeds the
			// delta price.
			Iterator deltaPricesIterator = query.iterate();
			while (deltaPricesIterator.hasNext()) {
				Object[] queryRow = (Object[])(Object[]) deltaPricesIterator.next();
				BigDecimal amount = (BigDecimal) queryRow[1];
				// A null value sum adds nothing, so no map entry is made for that key from this
				// row.
				if (amount != null) {
					Currency currency = (Currency) queryRow[2];
					Long purchaserId = (showPurchasers ? (Long)queryRow[3] : null);
					Long salesAgentId = (specifyBySalesAgents ? (Long)queryRow[5] : null);
					Long orderInitiatorId = (specifyByOrderInitiators ? (Long)queryRow[7] : null);
					Long orgUnitId = (showOrgUnits ? (Long)queryRow[9] : null);
					Long productTypeId = (showProductTypes ? (Long)queryRow[11] : null);
					GroupingKey key = new GroupingKey(purchaserId, salesAgentId, orderInitiatorId, orgUnitId, currency, productTypeId);
					Money deltaPrice = new Money(amount, currency);
					Money oldDeltaPrice = deltaPricesMap.get(key);
					// Adds to an existing entry instead of overwriting it, so several result rows
					// that map to one key are summed.
					Money newDeltaPrice = (oldDeltaPrice == null ? deltaPrice : oldDeltaPrice.add(deltaPrice));
					deltaPricesMap.put(key, newDeltaPrice);
				}
			}
		}

		/**
		 * Binds the date-interval parameters and, when org units are shown, the orgUnits list used
		 * by the "ou IN (:orgUnits)" condition; all three queries call it after building their
		 * HQL.
		 */
		private void setDateIntervalAndOrgUnitParameters(Query query) {
			DateTimeInterval.Hql.setQueryParameters(query, dateIntervals);
			if (showOrgUnits) {
				query.setParameterList("orgUnits", organizationUnits);
			}
		}

		/**
		 * Sums net and gross totals, with both discounts, of the lines of non-cancelled invoices
		 * that got a payment in the intervals. The GROUP BY always ends with pt.id, so even with
		 * product types off the query returns one row per product type, and the loop below adds
		 * these rows together under one key.
		 */
		private void executeInvoicesQuery(Session session) {
			Query query = session.createQuery("SELECT ol.grossUnitPrice.currency, \n" +
							Order.Hql.netTotalWithBothDiscounts("o", "ol") + ", \n" +
							Order.Hql.grossTotalWithBothDiscounts("o", "ol") + ", \n" +
							(showPurchasers ? "purchaserp.id, purchaserp.name,\n" : "'', '',") +
							(specifyBySalesAgents ? "sap.id, sap.name,\n" : "'', '',") +
							(specifyByOrderInitiators ? "initiatorp.id, initiatorp.name, " : "'', '', \n") +
							(showOrgUnits ? "ou.id, ou.name, \n" : "'', '', \n") +
							(showProductTypes ? "pt.id, pt.name \n" : "'', '' \n") +
							"FROM Invoice i \n" +
							"JOIN i.order o \n" +
							"JOIN i.orderLines ol \n" +
							"JOIN ol.productType pt \n" +
							(showOrgUnits ? "LEFT JOIN o.vendorParty ou \n" : "") +
							(showPurchasers ? "LEFT JOIN o.purchaserParty purchaserp \n" : "") +
							(specifyBySalesAgents ? "LEFT JOIN o.salesAgentParty sap\n" : "") +
							(specifyByOrderInitiators ? "LEFT JOIN o.orderInitiatorParty initiatorp\n" : "") +
							"WHERE i.cancelled = false \n" +
							"AND i IN (SELECT ape.invoice FROM AcceptedPayment ape " +
							DateTimeInterval.Hql.createDateIntervalsCondition("WHERE", dateIntervals, "ape.timestamp") + ") \n" +
							(showOrgUnits ? "AND ou IN (:orgUnits) " : "") +
							"GROUP BY \n" +
							(showOrgUnits ? "ou.id, ou.name, " : "") +
							(specifyBySalesAgents ? "sap.id, sap.name,\n" : "") +
							(specifyByOrderInitiators ? "initiatorp.id, initiatorp.name,\n" : "") +
							(showPurchasers ? "purchaserp.id, purchaserp.name,\n" : "") +
							(showProductTypes ? "pt.id, pt.name,\n" : "") +
							"ol.grossUnitPrice.currency, pt.id");
			setDateIntervalAndOrgUnitParameters(query);
			Iterator<Object[]> iterator = query.iterate();
			while (iterator.hasNext()) {
				Object[] queryRow = iterator.next();
				Currency currency = (Currency) queryRow[0];
				Long purchaserId = (showPurchasers ? (Long)queryRow[3] : null);
				Long salesAgentId = (specifyBySalesAgents ? (Long)queryRow[5] : null);
				Long orderInitiatorId = (specifyByOrderInitiators ? (Long)queryRow[7] : null);
				Long orgUnitId = (showOrgUnits ? (Long)queryRow[9] : null);
				Long productTypeId = (showProductTypes ? (Long)queryRow[11] : null);
				GroupingKey key = new GroupingKey(purchaserId, salesAgentId, orderInitiatorId, orgUnitId, currency, productTypeId);
				// Creates the entry on first sight of a key and then accumulates into it; this
				// merges the per-product-type rows when productTypeId is null in the key.
				InvoicesRow row = invoicesMap.get(key);
				if (row == null) {
					row = new InvoicesRow();
					invoicesMap.put(key, row);
				}
				BigDecimal netAmount = (BigDecimal) queryRow[1];
				BigDecimal grossAmount = (BigDecimal) queryRow[2];
				row.addNetAmount(new Money(netAmount, currency));
				row.addGrossAmount(new Money(grossAmount, currency));
			}
		}

		/**
		 * Main query: one row per group of accepted payments in the intervals, with the same
		 * placeholder scheme as the other queries so positions 0 to 14 stay fixed. The invoice is
		 * joined only when its document date filters the intervals or product types need its
		 * lines.
		 */
		private Iterator createPaymentsIterator(Session session) {
			// With product types on, each payment is split across invoice lines by the line's
			// share of the invoice gross total; for example a payment of 100 on an invoice of 200
			// gives 25 to a line of 50. An invoice gross of 0 uses factor 1 to avoid dividing by
			// zero, and the invoice and line columns join the GROUP BY so the factor is defined
			// per group.
			Query query = session.createQuery("SELECT SUM(ape.moneyPaidInOrderCurrency.amount) " +
							(showProductTypes ? "* (CASE WHEN i.grossTotal.amount = 0 THEN 1 ELSE (" +
							OrderLine.Hql.grossTotalWithBothDiscounts("o", "ol") + " / i.grossTotal.amount) END)" : "") +
							", ape.moneyPaidInOrderCurrency.currency,\n" +
							(showPaymentMethods ? "pm.id, pm.name,\n" : "'', '', ") +
							(groupByDates ? "cast(ape.timestamp as date),\n" : "'', ") +
							(showPurchasers ? "purchaserp.id, purchaserp.name,\n" : "'', '', ") +
							(specifyBySalesAgents ? "sap.id, sap.name,\n" : "'', '', ") +
							(specifyByOrderInitiators ? "initiatorp.id, initiatorp.name,\n" : "'', '', ") +
							(showOrgUnits ? "ou.id, ou.name, " : "'', '', ") +
							(showProductTypes ? "pt.id, pt.name " : "'', '' ") +
							"FROM AcceptedPayment ape \n" +
							"JOIN ape.order o \n" +
							(!useInvoiceDate && !showProductTypes ? "" : "JOIN ape.invoice i \n") +
							(showProductTypes ? "JOIN i.orderLines ol \n JOIN ol.productType pt \n" : "") +
							(showPaymentMethods ? "JOIN ape.paymentMethod pm \n" : "") +
							(showOrgUnits ? "LEFT JOIN o.vendorParty ou \n" : "") +
							(showPurchasers ? "LEFT JOIN o.purchaserParty purchaserp \n" : "") +
							(specifyBySalesAgents ? "LEFT JOIN o.salesAgentParty sap\n" : "") +
							(filterContractTypes ? "LEFT JOIN o.deliveryReceiverParty drp\n" : "") +
							(specifyByOrderInitiators ? "LEFT JOIN o.orderInitiatorParty initiatorp\n" : "") +
							"WHERE 1=1 " +
							DateTimeInterval.Hql.createDateIntervalsCondition("AND", dateIntervals,
											useInvoiceDate ? "i.documentTimestamp" : "ape.timestamp") +
							(showOrgUnits ? "AND ou IN (:orgUnits) " : "") +
							setContractTypeCondition() +
							"GROUP BY \n" +
							(showOrgUnits ? "ou.id, ou.name, " : "") +
							(groupByDates ? "cast(ape.timestamp as date),\n" : "") +
							(specifyBySalesAgents ? "sap.id, sap.name,\n" : "") +
							(specifyByOrderInitiators ? "initiatorp.id, initiatorp.name,\n" : "") +
							(showPurchasers ? "purchaserp.id, purchaserp.name,\n" : "") +
							(showPaymentMethods ? "pm.id, pm.name,\n" : "") +
							(showProductTypes ? "i.grossTotal.amount, ol.id, ol.grossUnitPrice.amount, ol.quantity.amount, " +
							"ol.discount.percentage, o.discount.percentage, " : "") +
							(showProductTypes && !showPaymentMethods ? "i, pt.id, pt.name, " : "") +
							"ape.moneyPaidInOrderCurrency.currency " +
							"ORDER BY " + (showOrgUnits ? "ou.id, ou.name, " : "") + (groupByDates ? "cast(ape.timestamp as date),\n" : "") +
							(specifyBySalesAgents ? "sap.name,\n" : "") +
							(specifyByOrderInitiators ? "initiatorp.name,\n" : "") +
							(showPurchasers ? "purchaserp.name,\n" : "") +
							(showPaymentMethods ? "pm.name,\n" : "") +
							"ape.moneyPaidInOrderCurrency.currency");
			// The contract parameters are bound only when the condition that names them is in the
			// HQL; binding them otherwise would refer to parameters the query does not have.
			setDateIntervalAndOrgUnitParameters(query);
			if (filterContractTypes) {
				query.setParameter("contractType", contractType);
				query.setParameter("today", DateUtils.today());
			}
			return query.iterate();
		}

		/**
		 * Returns an EXISTS clause that keeps payments whose delivery receiver or purchaser has a
		 * maintenance contract of the chosen type valid today, with a null end date meaning
		 * open-ended; it returns an empty string when the filter is off.
		 */
		private String setContractTypeCondition() {
			return filterContractTypes ? "AND EXISTS (SELECT 1 FROM QuasaraCustomer mc JOIN mc.maintenanceContracts contract WHERE (mc.party = drp OR mc.party = purchaserp) AND contract.type = :contractType AND " +
							"((:today BETWEEN contract.validityDateInterval.fromDate AND contract.validityDateInterval.toDate) OR " +
							"(:today >= contract.validityDateInterval.fromDate AND contract.validityDateInterval.toDate = null)))" : "";
		}

		@Override
		public boolean next() throws JRException {
			// Returning false ends the report; Jasper calls next() before each row.
			if (!iterator.hasNext()) {
				return false;
			}
			row = (Object[])(Object[]) iterator.next();
			// Columns 0 and 1 are the summed paid amount and its currency.
			currentPaidAmount = new Money((BigDecimal) row[0], (Currency) row[1]);
			if (showInvoicesAmountsAndDeltaPrices) {
				// Reset so a row whose key has no invoice totals shows empty cells instead of the
				// previous row's values.
				currentInvoicesNetMoney = null;
				currentInvoicesGrossMoney = null;
				currentDeltaPriceMoney = null;
				currentPaidDeltaPriceMoney = null;
				// The key is built from the payment row's positions, so it never includes payment
				// method or date; rows that differ only in those share one set of invoice totals.
				GroupingKey currentGroupingKey = new GroupingKey(
								showPurchasers ? (Long) row[5] : null,
								specifyBySalesAgents ? (Long) row[7] : null,
								specifyByOrderInitiators ? (Long) row[9] : null,
								showOrgUnits ? (Long) row[11] : null,
								(Currency) row[1],
								showProductTypes ? (Long) row[13] : null);
				if (invoicesMap.containsKey(currentGroupingKey)) {
					currentInvoicesNetMoney = invoicesMap.get(currentGroupingKey).getNetAmount();
					currentInvoicesGrossMoney = invoicesMap.get(currentGroupingKey).getGrossAmount();
					if (deltaPricesMap.containsKey(currentGroupingKey)) {
						// Delta price is the invoice net total plus the summed inventory value for
						// the key, rounded to 2 places; with no inventory entry it is the net
						// total alone.
						currentDeltaPriceMoney = invoicesMap.get(currentGroupingKey).getNetAmount().add(
										deltaPricesMap.get(currentGroupingKey)).round(2);
					}
					else {
						currentDeltaPriceMoney = invoicesMap.get(currentGroupingKey).getNetAmount();
					}
					BigDecimal paidPercent;

					// An invoice gross total of zero gives a paid share of zero, since dividing by
					// it would throw.
					if (currentInvoicesGrossMoney.getAmount().compareTo(new BigDecimal(0)) == 0) {
						paidPercent = BigDecimal.ZERO;
					}
					else {
						// Paid share to 8 decimals, half up; for example paid 60 against gross 120
						// gives 0.50000000.
						paidPercent = currentPaidAmount.getAmount().divide(currentInvoicesGrossMoney.getAmount(), 8, RoundingMode.HALF_UP);
					}
					// Scales the delta price by the paid share; with the share 0.5 and a delta
					// price of 80 this gives 40.00.
					currentPaidDeltaPriceMoney = currentDeltaPriceMoney.multiply(paidPercent).round(2);
				}
			}
			return true;
		}

		/**
		 * Money fields are returned through Money.round(), or as null when not set for this row;
		 * the dimension fields return the row column only when their flag is on, so the
		 * empty-string placeholders never reach the report.
		 */
		@Override
		public Object getFieldValue(JRField field) throws JRException {
			if ("paidMoneyAmount".equals(field.getName())) {
				return currentPaidAmount != null ? currentPaidAmount.round() : null;
			}
			if ("invoicesNetMoneyAmount".equals(field.getName())) {
				return currentInvoicesNetMoney != null ? currentInvoicesNetMoney.round() : null;
			}
			if ("invoicesGrossMoneyAmount".equals(field.getName())) {
				return currentInvoicesGrossMoney != null ? currentInvoicesGrossMoney.round() : null;
			}
			if ("deltaPriceMoneyAmount".equals(field.getName())) {
				return currentDeltaPriceMoney != null ? currentDeltaPriceMoney.round() : null;
			}
			if ("paidDeltaPriceMoneyAmount".equals(field.getName())) {
				return currentPaidDeltaPriceMoney != null ? currentPaidDeltaPriceMoney.round() : null;
			}
			if ("paymentMethodId".equals(field.getName())) {
				return row[2];
			}
			if ("paymentMethodName".equals(field.getName())) {
				return row[3];
			}
			if ("date".equals(field.getName())) {
				return (PaymentsReport.this.groupByDates ? row[4] : null);
			}
			if ("purchaserId".equals(field.getName())) {
				return showPurchasers ? row[5] : null;
			}
			if ("purchaserName".equals(field.getName())) {
				return showPurchasers ? row[6] : null;
			}
			if ("salesAgentId".equals(field.getName())) {
				return specifyBySalesAgents ? row[7] : null;
			}
			if ("salesAgentName".equals(field.getName())) {
				// A group with no sales agent gets a localized placeholder name, in waiter wording
				// for restaurants.
				return specifyBySalesAgents ? (row[8] == null ? (
								OrganizationUnitSettings.getInstance().isRestaurant() ?
								I18n.i18n("PaymentsReport.NoWaiter", "* no waiter") :
								I18n.i18n("PaymentsReport.NoSalesAgent", "* no sales agent"))
								: row[8]) : null;
			}
			if ("orderInitiatorId".equals(field.getName())) {
				return specifyByOrderInitiators ? row[9] : null;
			}
			if ("orderInitiatorName".equals(field.getName())) {
				// A group with no order initiator gets a localized placeholder name instead of
				// null.
				return specifyByOrderInitiators ? (row[10] == null ?
						I18n.i18n("PaymentsReport.NoOrderInitiator", "* no order initiator") :
								row[10]) : null;
			}
			if ("orgUnitId".equals(field.getName())) {
				return showOrgUnits ? row[11] : null;
			}
			if ("orgUnitName".equals(field.getName())) {
				return showOrgUnits ? row[12] : null;
			}
			if ("productTypeId".equals(field.getName())) {
				return showProductTypes ? row[13] : null;
			}
			if ("productTypeName".equals(field.getName())) {
				return showProductTypes ? row[14] : null;
			}
			return null;
		}

	}

	/**
	 * Map key for the invoice and delta totals. Dimensions that are switched off are null in every
	 * key, so they never split groups, while currency is always compared.
	 */
	private class GroupingKey {
		private Long purchaserId;
		private Long salesAgentId;
		private Long orderInitiatorId;
		private Long orgUnitId;
		private Long productTypeId;
		private Currency currency;

		public GroupingKey(Long purchaserId, Long salesAgentId, Long orderInitiatorId,
										 Long orgUnitId, Currency currency, Long productTypeId) {
			this.purchaserId = purchaserId;
			this.salesAgentId = salesAgentId;
			this.orderInitiatorId = orderInitiatorId;
			this.orgUnitId = orgUnitId;
			this.productTypeId = productTypeId;
			this.currency = currency;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			GroupingKey that = (GroupingKey) o;

			// currency is dereferenced without a check, so every key must be built with a non-null
			// currency.
			if (!currency.equals(that.currency)) return false;
			if (orderInitiatorId != null ? !orderInitiatorId.equals(that.orderInitiatorId) : that.orderInitiatorId != null)
				return false;
			if (orgUnitId != null ? !orgUnitId.equals(that.orgUnitId) : that.orgUnitId != null) return false;
			if (productTypeId != null ? !productTypeId.equals(that.productTypeId) : that.productTypeId != null)
				return false;
			if (purchaserId != null ? !purchaserId.equals(that.purchaserId) : that.purchaserId != null) return false;
			if (salesAgentId != null ? !salesAgentId.equals(that.salesAgentId) : that.salesAgentId != null) return false;

			return true;
		}

		@Override
		public int hashCode() {
			// Null ids hash as 0, which matches equals treating two nulls as equal.
			int result = purchaserId != null ? purchaserId.hashCode() : 0;
			result = 31 * result + (salesAgentId != null ? salesAgentId.hashCode() : 0);
			result = 31 * result + (orderInitiatorId != null ? orderInitiatorId.hashCode() : 0);
			result = 31 * result + (orgUnitId != null ? orgUnitId.hashCode() : 0);
			result = 31 * result + (productTypeId != null ? productTypeId.hashCode() : 0);
			result = 31 * result + currency.hashCode();
			return result;
		}
	}

	/**
	 * Running net and gross totals for one key; each stays null until its first amount is added.
	 */
	private class InvoicesRow {
		Money netAmount;
		Money grossAmount;

		public InvoicesRow() {
		}

		public Money getNetAmount() {
			return netAmount;
		}

		public Money getGrossAmount() {
			return grossAmount;
		}

		/**
		 * The first amount is kept as is and later ones are added to it, so no zero amount in a
		 * given currency is ever needed.
		 */
		public void addNetAmount(Money amount) {
			if (this.netAmount == null) {
				this.netAmount = amount;
			}
			else {
				this.netAmount = this.netAmount.add(amount);
			}
		}

		public void addGrossAmount(Money amount) {
			if (this.grossAmount == null) {
				this.grossAmount = amount;
			}
			else {
				this.grossAmount = this.grossAmount.add(amount);
			}
		}
	}

}
