/*
 * Gathers sales figures for a Jasper sales report over one or more date intervals, selected
 * organization units and selected document types. The constructor stores the filters.
 * getParameters loads the subreports and labels and, when payments are specified, reads grouped
 * payment sums into paymentData, paymentByDateData and paymentsTotalList. getDataSource builds
 * MyDataSource, whose constructor queries each selected document type and folds the result rows
 * into Row objects keyed by RowKey; as side effects it fills additionalTaxData, vatInvoicesList
 * and the two TaxType fields. The show flags decide which columns a RowKey keeps, so they set how
 * finely sums are grouped.
 */
package si.quasara.blagajna.sale.gui;

import java.math.BigDecimal;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRRewindableDataSource;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRLoader;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.report.AbstractReportData;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderStatus;
import si.quasara.blagajna.order.data.TaxLine;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.party.PartyUtils;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.dao.TaxTypeDAO;
import si.quasara.blagajna.product.data.ProductTypeType;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.product.data.TaxTypeGroup;
import si.quasara.blagajna.sale.DocumentType;
import si.quasara.blagajna.statistics.UsernameForPartyProvider;
import si.quasara.blagajna.vatchanger.VatChangeManager;
import si.quasara.common.Pair;
import si.quasara.common.UserException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.ObjectUtils;
import si.quasara.common.util.ReflectionUtils;
import si.quasara.common.util.StringUtils;

/**
 * Every query in this class reads the same dateIntervals and organizationUnits, so one instance
 * serves exactly one set of report filters.
 */
public class SaleReport extends AbstractReportData {
	/**
	 * Sorted from the constructor on. The first interval's from date and the last interval's to
	 * date bound the printed period, and each HQL query adds one date condition built from the
	 * whole list.
	 */
	private List<DateTimeInterval> dateIntervals;
	private Set<Party> organizationUnits;
	private Set<DocumentType> includedDocumentTypes;
	private boolean showSalesAgents;
	private boolean showProductGroups;
	private boolean showDays;
	private boolean showPoints;
	private boolean showWorkstations;
	private boolean specifyPayments;
	private boolean showWorkstationGroups;
	private boolean specifyAdditionalTaxInformation;
	private boolean showVATInvoices;
	/**
	 * ISSUED_DATE filters invoices and payments on the document timestamp. Any other value, null
	 * included, makes getInvoiceDateFieldName pick the VAT timestamp instead.
	 */
	private ReportDateType invoiceDateType;
	private List<PaymentRow> paymentsTotalList = new ArrayList<PaymentRow>();
	/**
	 * Filled by processPaymentRow with keys whose product group is null. That is why
	 * getPaymentRowList clears the product group before it looks a row up.
	 */
	private Map<RowKey, List<PaymentRow>> paymentData = new HashMap<RowKey, List<PaymentRow>>();
	/**
	 * Payment rows per day, covering the selected organization units only; filled only when
	 * showDays is set.
	 */
	private Map<Date, List<PaymentRow>> paymentByDateData = new HashMap<Date, List<PaymentRow>>();
	/**
	 * Tax lines per document type and RowKey. Filled while rows are grouped when detailed tax
	 * information is requested, and read back per report row.
	 */
	private Map<Pair<DocumentType, RowKey>, Map<TaxType, TaxLine>> additionalTaxData = new HashMap<Pair<DocumentType, RowKey>, Map<TaxType, TaxLine>>();
	/**
	 * One entry per VAT invoice, in invoice id order. readInvoices fills it when showVATInvoices
	 * is set, and VatInvoicesDataSource iterates it.
	 */
	private List<VATInvoiceRow> vatInvoicesList = new ArrayList<VATInvoiceRow>();
	/**
	 * Looked up in readInvoices from loVatPercentage and hiVatPercentage. VATInvoiceRow reads them
	 * to split each invoice into base and tax per rate.
	 */
	private TaxType loTaxType;
	private TaxType hiTaxType;
	/**
	 * Set in the constructor only when VAT invoices or detailed tax information are requested;
	 * otherwise they stay null.
	 */
	private BigDecimal hiVatPercentage;
	private BigDecimal loVatPercentage;

	/**
	 * Wraps the single interval in a one-element set and delegates, so both constructors share the
	 * same validation and sorting.
	 */
	public SaleReport(DateTimeInterval dateInterval, Set<Party> organizationUnits, Set<DocumentType> includedDocumentTypes,
					  boolean showSalesAgents, boolean showDays, boolean showPoints, boolean showWorkstations, boolean showWorkstationGroups,
					  boolean specifyPayments, boolean showVATInvoices, boolean specifyDetailedTaxInformation,
					  ReportDateType invoiceDateType, boolean showProductGroups, String title) {
		this(Collections.singleton(dateInterval), organizationUnits, includedDocumentTypes, showSalesAgents, showDays, showPoints,
				showWorkstations, showWorkstationGroups, specifyPayments, showVATInvoices, specifyDetailedTaxInformation, invoiceDateType, showProductGroups, title);
	}

	public SaleReport(Collection<DateTimeInterval> dateIntervals, Set<Party> organizationUnits,
					  Set<DocumentType> includedDocumentTypes, boolean showSalesAgents, boolean showDays,
					  boolean showPoints, boolean showWorkstations, boolean showWorkstationGroups,
					  boolean specifyPayments, boolean showVATInvoices,
					  boolean specifyDetailedTaxInformation, ReportDateType invoiceDateType, boolean showProductGroups, String title) {
		super("/si/quasara/blagajna/sale/gui/sales_report.jasper", title);
		// Copies the intervals into a new list before sorting, so the caller's collection keeps
		// its order. An empty collection makes get(0) throw once tax details or VAT invoices are
		// requested.
		this.dateIntervals = new ArrayList<>(dateIntervals);
		Collections.sort(this.dateIntervals);
		// Each interval first goes through VatChangeManager's consistency check. The two
		// percentages are then read once, at the from date of the earliest interval, and used for
		// the whole report.
		if (showVATInvoices || specifyDetailedTaxInformation) {
			for (DateTimeInterval dateInterval : dateIntervals) {
				VatChangeManager.getInstance().validateDateIntervalForStatisticsConsistency(dateInterval);
			}
			hiVatPercentage = VatChangeManager.getInstance().getHiVatPercentage(this.dateIntervals.get(0).getFromDate());
			loVatPercentage = VatChangeManager.getInstance().getLoVatPercentage(this.dateIntervals.get(0).getFromDate());
		}
		this.invoiceDateType = invoiceDateType;
		this.organizationUnits = organizationUnits;
		this.includedDocumentTypes = includedDocumentTypes;
		this.showSalesAgents = showSalesAgents;
		this.showProductGroups = showProductGroups;
		this.showDays = showDays;
		this.showPoints = showPoints;
		this.showWorkstations = showWorkstations;
		this.showWorkstationGroups = showWorkstationGroups;
		this.specifyPayments = specifyPayments;
		this.showVATInvoices = showVATInvoices;
		specifyAdditionalTaxInformation = specifyDetailedTaxInformation;
	}

	/**
	 * Loads the five compiled subreports from the classpath and localizes each with I18n before
	 * storing it; a JRException while loading is rethrown as a RuntimeException. The remaining
	 * entries are labels, filter flags and nested data sources for the main template.
	 */
	public Map<String, Object> getParameters() {
		Map<String, Object> parameters = new HashMap<String, Object>();
		try {
			JasperReport paymentsSubReport = (JasperReport) net.sf.jasperreports.engine.util.JRLoader.loadObject(getClass().
					getResourceAsStream("/si/quasara/blagajna/sale/gui/payments_subreport.jasper"));
			I18n.i18n(paymentsSubReport);
			parameters.put("paymentsSubReport", paymentsSubReport);
			JasperReport paymentsTotalSubReport = (JasperReport) net.sf.jasperreports.engine.util.JRLoader.loadObject(getClass().
					getResourceAsStream("/si/quasara/blagajna/sale/gui/payments_total_subreport.jasper"));
			I18n.i18n(paymentsTotalSubReport);
			parameters.put("paymentsTotalSubReport", paymentsTotalSubReport);
			JasperReport paymentsByDateSubReport = (JasperReport) net.sf.jasperreports.engine.util.JRLoader.loadObject(getClass().
					getResourceAsStream("/si/quasara/blagajna/sale/gui/daily_payments_subreport.jasper"));
			I18n.i18n(paymentsByDateSubReport);
			parameters.put("paymentsByDateSubReport", paymentsByDateSubReport);
			JasperReport additionalTaxInformationSubReport = (JasperReport) net.sf.jasperreports.engine.util.JRLoader.loadObject(getClass().
					getResourceAsStream("/si/quasara/blagajna/sale/gui/sales_report_additional_tax_information_subreport.jasper"));
			I18n.i18n(additionalTaxInformationSubReport);
			parameters.put("additionalTaxInformationSubReport", additionalTaxInformationSubReport);
			JasperReport vatInvoicesSubReport = (JasperReport) net.sf.jasperreports.engine.util.JRLoader.loadObject(getClass().
					getResourceAsStream("/si/quasara/blagajna/sale/gui/vat_invoices_subreport.jasper"));
			I18n.i18n(vatInvoicesSubReport);
			parameters.put("vatInvoicesSubReport", vatInvoicesSubReport);

		} catch (JRException e) {
			throw new RuntimeException(e);
		}
		parameters.put("organization", Party.currentOrganizationUnit().getName());
		parameters.put("printDate", I18n.i18n(new Date(), DateFormatKey.SHORT_DATETIME));
		parameters.put("allOrgUnits", StringUtils.build(organizationUnits, "\n", "\n", "name"));
		parameters.put("includedDateIntervals", StringUtils.build(dateIntervals, "\n", "\n", "localizedString"));
		parameters.put("showSalesAgents", showSalesAgents);
		parameters.put("showProductGroups", showProductGroups);
		parameters.put("showDays", showDays);
		parameters.put("showPoints", showPoints);
		parameters.put("showWorkstations", showWorkstations);
		parameters.put("showWorkstationGroups", showWorkstationGroups);
		parameters.put("specifyByProductTypeType", true);
		parameters.put("specifyPayments", specifyPayments);
		parameters.put("specifyAdditionalTaxInformation", specifyAdditionalTaxInformation);
		parameters.put("showVATInvoices", showVATInvoices);
		// Sorts again before reading the ends. fromDate is the earliest interval's start and
		// toDate is the last interval's end, so intervals from the 1st to the 5th and from the
		// 10th to the 12th print as the 1st to the 12th.
		Collections.sort(dateIntervals);
		parameters.put("fromDate", I18n.i18n(dateIntervals.get(0).getFromDate(), DateFormatKey.SHORT_DATE));
		parameters.put("toDate", I18n.i18n(dateIntervals.get(dateIntervals.size() - 1).getToDate(), DateFormatKey.SHORT_DATE));
		// Set when the default party has more than one sub-unit, however many units were selected
		// for this report.
		boolean hasMultipleOrgUnits = PartyUtils.findSubUnits(Party.defaultParty()).size() > 1;
		parameters.put("hasMultipleOrgUnits", hasMultipleOrgUnits);
		parameters.put("reportTitle", getTitle());
		// When the default party is VAT liable, the three column titles switch to their "with VAT"
		// variants.
		boolean ownerIsVatLiable = Party.defaultParty().isVatLiable();
		parameters.put("ownerIsVatLiable", ownerIsVatLiable);
		parameters.put("servicesTitle", ownerIsVatLiable ? I18n.i18n("SaleReport.ServicesWithVatTitle", "Services with VAT") : I18n.i18n("SaleReport.ServicesTitle", "Services") );
		parameters.put("productsTitle", ownerIsVatLiable ? I18n.i18n("SaleReport.ProductsWithVatTitle", "Products with VAT") : I18n.i18n("SaleReport.ProductsTitle", "Products") );
		parameters.put("amountTitle", ownerIsVatLiable ? I18n.i18n("SaleReport.AmountWithVatTitle", "Amount with VAT") : I18n.i18n("SaleReport.AmountTitle", "Amount") );
		parameters.put("organizationUnitLabel", I18n.i18n("SaleReport.organizationUnitLabel", "Organization unit:"));
		parameters.put("workstationLabel", I18n.i18n("SaleReport.workstationLabel", "Workstation:"));
		parameters.put("totalDayLabel", I18n.i18n("SaleReport.totalDayLabel", "Day total:"));
		parameters.put("totalFromLabel", I18n.i18n("SaleReport.totalFromLabel", "Total from"));
		parameters.put("toLabel", I18n.i18n("SaleReport.toLabel", "to"));
		parameters.put("dateIntervalLabel", getVatDateTypeLabel());
		// Counted with getSession() and filtered on the dispatch document's own timestamp,
		// whatever invoiceDateType is.
		parameters.put("numberOfDispatchDocumentsWithoutInvoice", getNumberOfDispatchDocumetsWithoutInvoice(getSession()).intValue());
		// With specifyPayments off the payment maps stay empty, and getPaymentsDataSource returns
		// null for every row anyway.
		if (specifyPayments) {
			readPaymentData();
		}

		// The totals subreport gets its own data source over the same session, intervals, units
		// and date type. VatInvoicesDataSource reads vatInvoicesList only on its first next(), so
		// invoices that MyDataSource adds later are still seen.
		parameters.put("paymentsTotalDataSource", new PaymentsTotalWithTaxesDataSource(getSession(), dateIntervals, organizationUnits, invoiceDateType));
		parameters.put("vatInvoicesDataSource", new VatInvoicesDataSource());
		// Both labels use the percentages fixed in the constructor.
		parameters.put("hiVatLabel", I18n.i18n(hiVatPercentage) + "%");
		parameters.put("loVatLabel", I18n.i18n(loVatPercentage) + "%");
		// Document types are listed by their localized names in alphabetical order, not by enum
		// order.
		List<String> list = prepareSortedIncludedDocumentTypes();
		parameters.put("includedDocumentTypes", StringUtils.build(list, "\n"));
		List<String> includedOptions = addSelectedOptions();
		parameters.put("includedOptions", StringUtils.build(includedOptions, "\n"));
		return parameters;
	}

	/**
	 * Appends the date basis to the period label: VAT_DATE gives the VAT-date text, and any other
	 * value gives the issued-date text.
	 */
	private String getVatDateTypeLabel() {
		String label = I18n.i18n("PaymentsFilterForm.DateInterval.Text", "Period: ");
		label += " " + (invoiceDateType == ReportDateType.VAT_DATE ?
				I18n.i18n("VatReportByOrgUnitsForm.ByVATDateLabel.Text", "by VAT date") : I18n.i18n("VatReportByOrgUnitsForm.ByIssedDateLabel.Text", "by issued date"));
		return label;
	}

	/**
	 * Collects the localized names of the enabled grouping options. The sales agent option is
	 * worded as waiters when the organization unit settings mark a restaurant.
	 */
	private List<String> addSelectedOptions() {
		List<String> selectedOptions = new ArrayList<>();
		if (showSalesAgents) {
			selectedOptions.add(OrganizationUnitSettings.getInstance().isRestaurant() ? I18n.i18n("SaleReportForm.ShowWaitersLabel", "Show waiters") :
					I18n.i18n("SaleReportForm.ShowSalesAgentsLabel", "Show sales agents"));
		}
		if (showWorkstations) {
			selectedOptions.add(I18n.i18n("SaleReportForm.ShowWorkstations.Text", "Show workstations"));
		}
		if (showWorkstationGroups) {
			selectedOptions.add(I18n.i18n("SaleReportByDateIntervalForm.ShowWorkstationGroups", "By workstation groups"));
		}
		if (showDays) {
			selectedOptions.add(I18n.i18n("SaleReportForm.ShowDaysLabel", "Show days"));
		}
		if (specifyAdditionalTaxInformation) {
			selectedOptions.add(I18n.i18n("SaleReportForm.SpecifyDetailedTaxInformation", "Specify detailed tax information"));
		}
		return selectedOptions;
	}

	private List<String> prepareSortedIncludedDocumentTypes() {
		List<String> list = new ArrayList<>();
		for (DocumentType docType : includedDocumentTypes) {
			list.add(I18n.i18n("SaleReportForm.DocumentTypes." + docType.name()));
		}
		Collections.sort(list);
		return list;
	}

	/**
	 * Reads grouped payment sums through a session of its own, closed in finally even when a row
	 * fails. It then rebuilds paymentsTotalList from the per-method totals, sorted by PaymentRow's
	 * natural order. The ids of the selected units are collected first so processPaymentRow can
	 * test membership by id.
	 */
	private void readPaymentData() {
		Map<Long, PaymentRow> paymentTotalsData = new HashMap<>();
		Set<Long> organizationUnitsId = new HashSet<>();
		for (Party p : organizationUnits) {
			organizationUnitsId.add(p.getId());
		}
		Session session = HibernateUtils.createSession();
		try {
			Iterator paymentsIterator = selectPayments(session);
			while (paymentsIterator.hasNext()) {
				Object[] row = (Object[]) paymentsIterator.next();
				processPaymentRow(paymentTotalsData, organizationUnitsId, row);
			}
		} finally {
			session.close();
		}
		paymentsTotalList = new ArrayList(paymentTotalsData.values());
		Collections.sort(paymentsTotalList);
	}

	/**
	 * Returns one row per sales agent, payment method, unit, workstation, workstation group, day,
	 * currency and VAT flag, summing amounts in the order currency over non-cancelled invoices.
	 * The query does not restrict units. Column 12 holds the VAT flag only when showVATInvoices is
	 * set; otherwise it holds an empty string literal. The date parameters must be bound before
	 * iterate.
	 */
	private Iterator selectPayments(Session session) {
		Query paymentsQuery = session.createQuery("SELECT sap.id, sap.name, SUM(ape.moneyPaidInOrderCurrency.amount), pm.id, pm.name, ou.id, ou.name, " +
				"w.id, w.name, cast(i.documentTimestamp as date), w.workstationGroup, ape.moneyPaidInOrderCurrency.currency, " + (showVATInvoices ? " i.vatInvoice " : "''") +
				"FROM AcceptedPayment ape JOIN ape.order o JOIN ape.invoice i JOIN ape.paymentMethod pm JOIN i.workstation w JOIN o.salesAgentParty sap " +
				"JOIN o.vendorParty ou WHERE i.cancelled = false " +
				DateTimeInterval.Hql.createDateIntervalsCondition("AND", dateIntervals, getInvoiceDateFieldName()) +
				" GROUP BY sap.name, pm.id, pm.name, sap.id, ou.id, ou.name, w.workstationGroup, w.id, w.name, cast(i.documentTimestamp as date), ape.moneyPaidInOrderCurrency.currency, i.vatInvoice " +
				"ORDER BY ou.name, w.name, sap.name, pm.name, ape.moneyPaidInOrderCurrency.currency");
		DateTimeInterval.Hql.setQueryParameters(paymentsQuery, dateIntervals);
		return paymentsQuery.iterate();
	}

	/**
	 * Counts non-cancelled dispatch documents of the selected units whose order is not CLOSED and
	 * for which the database function has_valid_invoice returns false; uniqueResult yields the
	 * single COUNT value.
	 */
	private Long getNumberOfDispatchDocumetsWithoutInvoice(Session session) {
		Query query = session.createQuery("SELECT COUNT(d.id) FROM DispatchDocument d JOIN d.order o JOIN o.vendorParty ou " +
				"WHERE ou IN (:orgUnits) AND d.cancelled = false AND o.status != 'CLOSED' " +
				DateTimeInterval.Hql.createDateIntervalsCondition("AND", dateIntervals, "d.documentTimestamp") +
				" AND has_valid_invoice(o.id) = false");
		DateTimeInterval.Hql.setQueryParameters(query, dateIntervals);
		query.setParameterList("orgUnits", organizationUnits);
		return (Long) query.uniqueResult();
	}

	private String getInvoiceDateFieldName() {
		return invoiceDateType == ReportDateType.ISSUED_DATE ?  "i.documentTimestamp" : "i.vatTimestamp";
	}

	/**
	 * Unpacks one payment row by column position, following the SELECT in selectPayments. Within a
	 * key, a payment method that was already seen is passed to setPaymentTypeAmount on its
	 * existing PaymentRow instead of adding a second PaymentRow.
	 */
	private void processPaymentRow(Map<Long, PaymentRow> paymentTotalsData, Set<Long> organizationUnitsId, Object[] row) {
		Long userId = (Long) row[0];
		BigDecimal amount = (BigDecimal) row[2];
		Long paymentMethodId = (Long) row[3];
		String paymentMethodName = (String) row[4];
		Long organizationUnitId = (Long) row[5];
		Long workstationId = (Long) row[7];
		Date date = (Date) row[9];
		String workstationGroup = (String) row[10];
		Currency orderCurrency = (Currency) row[11];
		// The RowKey constructor drops each dimension whose show flag is off. Example: with
		// showDays off, cash rows of 20 on day 3 and 30 on day 4 for the same agent share one key,
		// because the date is null, so the second row goes to the existing cash PaymentRow.
		RowKey keyId = new RowKey(date, organizationUnitId, workstationGroup, workstationId, userId, orderCurrency, null);
		// Set after construction because the seven-argument constructor always passes false for
		// the VAT flag.
		if (showVATInvoices) {
			keyId.setVatInvoice((Boolean) row[12]);
		}
		boolean added = false;
		if (paymentData.containsKey(keyId)) {
			for (PaymentRow paymentRow : paymentData.get(keyId)) {
				if (paymentRow.getPaymentMethodId().equals(paymentMethodId)) {
					paymentRow.setPaymentTypeAmount(amount);
					added = true;
				}
			}
		} else {
			paymentData.put(keyId, new ArrayList<PaymentRow>());
		}
		if (!added) {
			paymentData.get(keyId).add(new PaymentRow(paymentMethodId, paymentMethodName, amount, orderCurrency));
		}
		// Units outside the selection still reach paymentData, but they are kept out of the totals
		// and the per-day lists.
		if (organizationUnitsId.contains(organizationUnitId)) {
			// Totals are kept per payment method id only, across all keys and currencies.
			if (paymentTotalsData.containsKey(paymentMethodId)) {
				paymentTotalsData.get(paymentMethodId).setPaymentTypeAmount(amount);
			} else {
				paymentTotalsData.put(paymentMethodId, new PaymentRow(paymentMethodId, paymentMethodName, amount, orderCurrency));
			}
			// Per-day lists are kept only when showDays is set and are keyed by the date in column
			// 9.
			if (showDays) {
				if (paymentByDateData.containsKey(date)) {
					for (PaymentRow paymentRow : paymentByDateData.get(date)) {
						if (paymentRow.getPaymentMethodId().equals(paymentMethodId)) {
							paymentRow.setPaymentTypeAmount(amount);
							added = true;
						}
					}
				} else {
					paymentByDateData.put(date, new ArrayList<PaymentRow>());
				}
				if (!added) {
					paymentByDateData.get(date).add(new PaymentRow(paymentMethodId, paymentMethodName, amount, orderCurrency));
				}
			}
		}
	}

	/**
	 * Each call builds a fresh MyDataSource, which runs all the queries again and adds to
	 * additionalTaxData and vatInvoicesList as it goes.
	 */
	public JRDataSource getDataSource() {
		return new MyDataSource(getSession());
	}

	/**
	 * Walks paymentsTotalList through an iterator created when the instance is made.
	 * readPaymentData assigns a new list, so only moveFirst picks up a list replaced after
	 * construction. Field values are resolved by getter name through reflection.
	 */
	private class PaymentsTotalDataSource implements JRRewindableDataSource {
		private Iterator<PaymentRow> myiterator = paymentsTotalList.iterator();
		private PaymentRow subrow;

		public boolean next() throws JRException {
			if (!myiterator.hasNext()) {
				return false;
			}
			subrow = myiterator.next();
			return true;
		}

		public Object getFieldValue(JRField jrField) throws JRException {
			return ReflectionUtils.getValueFromGetter(subrow, jrField.getName());
		}

		public void moveFirst() throws JRException {
			myiterator = paymentsTotalList.iterator();
		}
	}

	/**
	 * Creates its iterator lazily on the first next(), so entries added to vatInvoicesList after
	 * construction are included. moveFirst restarts from the list's current contents.
	 */
	private class VatInvoicesDataSource implements JRRewindableDataSource {
		private Iterator<VATInvoiceRow> iter;
		private VATInvoiceRow row;

		@Override
		public boolean next() throws JRException {
			if (iter == null) {
				iter = vatInvoicesList.iterator();
			}
			if (iter.hasNext()) {
				row = iter.next();
				return true;
			} else {
				return false;
			}
		}

		@Override
		public Object getFieldValue(JRField field) throws JRException {
			return ReflectionUtils.getValueFromGetter(row, field.getName());
		}

		public void moveFirst() throws JRException {
			iter = vatInvoicesList.iterator();
		}
	}

	/**
	 * Main data source. The constructor reads, groups and sorts every row and needs an open
	 * session; after that, next and getFieldValue only walk the sorted list.
	 */
	private class MyDataSource implements JRDataSource {
		private Iterator<Row> iterator;
		private Row row;
		private List<Row> data = new ArrayList<Row>();
		private UsernameForPartyProvider usernameProvider;

		public MyDataSource(Session session) {
			// Username lookups reuse the report session through UsernameForPartyProvider.
			usernameProvider = new UsernameForPartyProvider(session);
			// Each selected document type adds its own grouped rows. Rows of different types are
			// never merged, because each call groups them in its own map.
			if (includedDocumentTypes.contains(DocumentType.INVOICE)) {
				readInvoices(session);
			}
			if (includedDocumentTypes.contains(DocumentType.DISPATCH_DOCUMENT)) {
				readDispatchDocuments(session);
			}
			if (includedDocumentTypes.contains(DocumentType.INTERNAL_CONSUMPTION)) {
				readOrders(session, DocumentType.INTERNAL_CONSUMPTION);
			}
			if (includedDocumentTypes.contains(DocumentType.REPRESENTATION)) {
				readOrders(session, DocumentType.REPRESENTATION);
			}
			if (includedDocumentTypes.contains(DocumentType.WRITE_OFF)) {
				readOrders(session, DocumentType.WRITE_OFF);
			}
			// Orders rows by date, then by their concatenated names; see Row.compareTo.
			Collections.sort(data, new Comparator<Row>() {
				public int compare(Row o1, Row o2) {
					return o1.compareTo(o2);
				}
			});
			// An empty result stops the report with a UserException that carries a localized
			// message.
			if (data.size() == 0) {
				throw new UserException(I18n.i18n("SaleReportForm.DocumentHasNoRows", "No sale for chosen dateCreated interval and selected document types."));
			}
			iterator = data.iterator();
		}

		/**
		 * Selects columns in the fixed order processRow reads: unit, agent, gross amount after
		 * both discounts, product type kind, currency, points, workstation, day, workstation
		 * group, tax type and product group. A VAT flag follows in column 15 only when
		 * showVATInvoices is set. Left joins keep lines that lack a workstation, product group,
		 * tax type or agent, so those columns can be null.
		 */
		private void readInvoices(Session session) {
			Query invoicesQuery = session.createQuery(
					"SELECT ou.id, ou.name, p.id, p.name, " + Order.Hql.grossTotalWithBothDiscounts("o2", "ol") + ", " +
							"pt.type, ol.grossUnitPrice.currency, " + Order.Hql.documentTotalPoints("o2", "ol", "pt") + ", " +
							"w.id, w.name, cast(i.documentTimestamp as date), w.workstationGroup, tt, ptg.id, ptg.name " + (showVATInvoices ? ", i.vatInvoice" : ", ''") +
							" FROM Invoice i " +
							"JOIN i.order o JOIN i.orderLines ol JOIN ol.productType pt " +
							"LEFT JOIN i.workstation w " +
							"LEFT JOIN pt.productTypeGroup ptg " +
							"LEFT OUTER JOIN ol.taxOnLine.taxType tt " +
							"LEFT JOIN ol.order o2 " +
							"LEFT JOIN o.salesAgentParty p " +
							"LEFT JOIN o.vendorParty ou " +
							"WHERE i.cancelled = false " +
							DateTimeInterval.Hql.createDateIntervalsCondition("AND", dateIntervals, getInvoiceDateFieldName()) +
							"AND ou IN (:orgUnits) GROUP BY ou.id, ou.name, w.workstationGroup, w.id, w.name, p.id, p.name, " +
							"pt.type, ol.grossUnitPrice.currency, cast(i.documentTimestamp as date), tt, ptg.id, ptg.name " +
							(showVATInvoices ? ", i.vatInvoice " : "") +
							"ORDER BY cast(i.documentTimestamp as date), ou.name, w.name, p.name, ptg.name, pt.type");
			// All named parameters, including those added by the points and date helpers, must be
			// bound before iterate.
			invoicesQuery.setParameterList("orgUnits", organizationUnits);
			Order.Hql.setDocumentTotalPointsParameters(invoicesQuery);
			DateTimeInterval.Hql.setQueryParameters(invoicesQuery, dateIntervals);
			Iterator invoicesIterator = invoicesQuery.iterate();
			data.addAll(summarizeAndPrepareData(invoicesIterator, DocumentType.INVOICE));

			// VAT invoices are read in a second query only when requested. The two tax types are
			// resolved first so VATInvoiceRow can split bases and taxes.
			if (showVATInvoices) {
				loTaxType = TaxTypeDAO.getInstance(session).findByPercentage(loVatPercentage, TaxTypeGroup.VAT);
				hiTaxType = TaxTypeDAO.getInstance(session).findByPercentage(hiVatPercentage, TaxTypeGroup.VAT);
				// Groups by invoice and tax type, so each invoice yields one row per tax type,
				// ordered by invoice id. The payment method names come from a subquery through
				// aggr_concat.
				Query vatInvoicesQuery = session.createQuery("SELECT i.id, i.number, pp.name, pp.vatNumber, tt, i.paidTotalAmount, i.grossTotal.currency, " +
						Order.Hql.grossTotalWithBothDiscounts("o2", "ol") + ", " +
						"(SELECT aggr_concat(pm.name) FROM AcceptedPayment ape JOIN ape.paymentMethod pm WHERE ape.invoice = i), i.documentTimestamp, i.paymentDueDate FROM Invoice i \n" +
						"JOIN i.order o JOIN i.orderLines ol\n" +
						"LEFT OUTER JOIN ol.taxOnLine.taxType tt\n" +
						"LEFT JOIN ol.order o2 LEFT JOIN o.vendorParty ou\n" +
						"LEFT JOIN o.purchaserParty pp\n" +
						"WHERE i.cancelled = false\n" +
						"AND i.vatInvoice = true \n" +
						"AND ou IN (:orgUnits) AND o.status <> :cancelledStatus \n" +
						DateTimeInterval.Hql.createDateIntervalsCondition("AND", dateIntervals, getInvoiceDateFieldName()) + " \n" +
						"GROUP BY i.id, i.number, i.cancelled, i.order, pp.id, pp.name, pp.vatNumber, tt, i.grossTotal.currency, i.documentTimestamp, i.paymentDueDate \n" +
						"ORDER BY i.id");
				vatInvoicesQuery.setParameter("cancelledStatus", OrderStatus.CANCELLED);
				vatInvoicesQuery.setParameterList("orgUnits", organizationUnits);
				DateTimeInterval.Hql.setQueryParameters(vatInvoicesQuery, dateIntervals);
				VATInvoiceRow vatInvoiceRow = null;
				long currentInvoiceId = 0;
				for (Iterator iter = vatInvoicesQuery.iterate(); iter.hasNext(); ) {
					Object[] row = (Object[]) iter.next();
					Long invoiceId = (Long) row[0];
					String documentNumber = ((DocumentNumber) row[1]).getFullNumber();
					String purchaserName = (String) row[2];
					String vatPayerNumber = (String) row[3];
					TaxType taxType = (TaxType) row[4];
					Currency currency = (Currency) row[6];
					Money paidTotalAmount = new Money((BigDecimal) row[5], currency);
					Money grossTotal = new Money((BigDecimal) row[7], currency);
					String paymentMethods = (String) row[8];
					Date issueDate = (Date) row[9];
					Date dueDate = (Date) row[10];
					// Consecutive rows with the same invoice id extend the current VATInvoiceRow.
					// Example: invoice 7 with rows (7, A, 100) and (7, B, 50); the first row
					// creates an entry with map {A:100}, and the second adds B:50. The null check
					// makes the very first row always start a new entry, even for id 0.
					if (currentInvoiceId == invoiceId && vatInvoiceRow != null) {
						vatInvoiceRow.getGrossTotalsMap().put(taxType, grossTotal);
					} else {
						Map<TaxType, Money> taxMoneyMap = new HashMap<TaxType, Money>(2);
						taxMoneyMap.put(taxType, grossTotal);
						// Purchaser, dates, paid total and payment methods come from the first row
						// of each invoice; later rows only add tax-type totals.
						vatInvoiceRow = new VATInvoiceRow(documentNumber, issueDate, dueDate, purchaserName, vatPayerNumber, taxMoneyMap, paidTotalAmount, paymentMethods);
						vatInvoicesList.add(vatInvoiceRow);
						currentInvoiceId = invoiceId;
					}
				}
			}
		}

		/**
		 * Uses the same column layout as readInvoices without the VAT flag, filtered on the
		 * dispatch document's timestamp whatever invoiceDateType is. Inner joins on agent,
		 * workstation and vendor drop lines whose order lacks any of them.
		 */
		private void readDispatchDocuments(Session session) {
			Query dispatchDocumentsQuery = session.createQuery(
					"SELECT ou.id, ou.name, p.id, p.name, " + Order.Hql.grossTotalWithBothDiscounts("o", "ol") + ", " +
							"pt.type, ol.grossUnitPrice.currency, " + Order.Hql.documentTotalPoints("o", "ol", "pt") + ", " +
							"w.id, w.name, cast(dd.documentTimestamp as date), w.workstationGroup, tt, ptg.id, ptg.name FROM DispatchDocument dd " +
							"JOIN dd.orderLines ol " +
							"JOIN ol.order o " +
							"JOIN o.salesAgentParty p " +
							"JOIN o.workstation w " +
							"JOIN o.vendorParty ou " +
							"JOIN ol.productType pt " +
							"LEFT JOIN pt.productTypeGroup ptg " +
							"LEFT OUTER JOIN ol.taxOnLine.taxType tt " +
							"WHERE ou IN (:orgUnits) AND dd.cancelled = false " +
							DateTimeInterval.Hql.createDateIntervalsCondition("AND", dateIntervals, "dd.documentTimestamp") +
							"\nGROUP BY ou.id, ou.name, w.workstationGroup, w.id, w.name, p.id, p.name, pt.type, ol.grossUnitPrice.currency, " +
							"cast(dd.documentTimestamp as date), tt, ptg.id, ptg.name ORDER BY cast(dd.documentTimestamp as date), ou.name, w.name, p.name, ptg.name, pt.type");
			dispatchDocumentsQuery.setParameterList("orgUnits", organizationUnits);
			Order.Hql.setDocumentTotalPointsParameters(dispatchDocumentsQuery);
			DateTimeInterval.Hql.setQueryParameters(dispatchDocumentsQuery, dateIntervals);
			Iterator dispatchDocumentsIterator = dispatchDocumentsQuery.iterate();
			data.addAll(summarizeAndPrepareData(dispatchDocumentsIterator, DocumentType.DISPATCH_DOCUMENT));
		}

		/**
		 * Reads order lines whose order's salesOrderType equals the enum's toString, dated by the
		 * order's creation time and excluding CANCELLED orders. The type is concatenated into the
		 * HQL text, not bound as a parameter.
		 */
		private void readOrders(Session session, DocumentType documentType) {
			Query query = session.createQuery("SELECT ou.id, ou.name, p.id, p.name, " + Order.Hql.grossTotalWithBothDiscounts("o", "ol") + ", " +
					"pt.type, ol.grossUnitPrice.currency, " + Order.Hql.documentTotalPoints("o", "ol", "pt") + ", w.id, w.name, " +
					"cast(o.createdTimestamp as date), w.workstationGroup, tt, ptg.id, ptg.name FROM OrderLine ol " +
					"JOIN ol.order o " +
					"JOIN o.salesAgentParty p " +
					"JOIN o.workstation w " +
					"JOIN o.vendorParty ou " +
					"JOIN ol.productType pt " +
					"LEFT JOIN pt.productTypeGroup ptg " +
					"LEFT OUTER JOIN ol.taxOnLine.taxType tt\n" + "WHERE o.salesOrderType = '" + documentType.toString() + "' " +
					DateTimeInterval.Hql.createDateIntervalsCondition("AND", dateIntervals, "o.createdTimestamp") +
					"AND ou IN (:orgUnits) AND o.status <> 'CANCELLED' GROUP BY ou.id, ou.name, w.workstationGroup, w.id, w.name, p.id, p.name, " +
					"pt.type, ol.grossUnitPrice.currency, cast(o.createdTimestamp as date), tt, ptg.id, ptg.name ORDER BY cast(o.createdTimestamp as date), ou.name, w.name, p.name, ptg.name, pt.type");
			DateTimeInterval.Hql.setQueryParameters(query, dateIntervals);
			Order.Hql.setDocumentTotalPointsParameters(query);
			query.setParameterList("orgUnits", organizationUnits);

			data.addAll(summarizeAndPrepareData(query.iterate(), documentType));
		}

		/**
		 * Walks the list sorted in the constructor and returns false once it is used up.
		 */
		public boolean next() throws JRException {
			if (!iterator.hasNext()) {
				return false;
			}
			row = iterator.next();
			return true;
		}

		/**
		 * Rebuilds the row's RowKey from values that createRow copied only for enabled dimensions.
		 * Because the RowKey constructor drops the same dimensions, the rebuilt key carries the
		 * same parts as the one used while grouping. A few field names yield nested data sources
		 * or computed text; any other name is read through a getter by reflection.
		 */
		public Object getFieldValue(JRField field) throws JRException {
			RowKey rowKey = new RowKey(row.getDateCreated(), row.getOrgUnitId(), row.getWorkstationGroup(), row.getWorkstationId(), row.getPartyId(),
					row.getSumAmountForDocumentType().getCurrency(), row.isVatInvoice(), row.getProductGroupId());
			if ("paymentsDataSource".equals(field.getName()) || "paymentsByDateDataSource".equals(field.getName())) {
				return getPaymentsDataSource(field, rowKey);
			} else if ("additionalTaxInformationDataSource".equals(field.getName())) {
				return getAdditionalTaxInformationDataSource(row.getDocumentType(), rowKey);
			} else if ("username".equals(field.getName())) {
				return usernameProvider.getUsername(row.getPartyId());
			} else if ("i18nDocumentType".equals(field.getName())) {
				return getI18nDocumentType();
			} else {
				return ReflectionUtils.getValueFromGetter(row, field.getName());
			}
		}

		/**
		 * Appends one fixed suffix when the row is a VAT invoice, a different one for any other
		 * invoice row, and nothing for other document types.
		 */
		private Object getI18nDocumentType() {
			return row.getI18nDocumentType() + (row.isVatInvoice() ? " dav\u010dnim zavezancem" : row.documentType == DocumentType.INVOICE ? " kon\u010dnim potro\u0161nikom" : "");
		}

		/**
		 * Returns null when detailed tax information is off or when no tax lines were stored for
		 * this document type and key.
		 */
		private Object getAdditionalTaxInformationDataSource(DocumentType documentType, RowKey rowKey) {
			Map<TaxType, TaxLine> additionalTaxInformationRowMap = additionalTaxData.get(new Pair<DocumentType, RowKey>(documentType, rowKey));
			if (specifyAdditionalTaxInformation && additionalTaxInformationRowMap != null) {
				return new AdditionalTaxInformationDataSource(additionalTaxInformationRowMap);
			}
			return null;
		}

		private Object getPaymentsDataSource(JRField field, RowKey keyId) {
			if (!specifyPayments) {
				return null;
			}
			List<PaymentRow> list = getPaymentRowList(field, keyId);
			if (list == null) {
				return null;
			}
			return new PaymentsDataSource(list);
		}

		/**
		 * Works on a copy so the caller's key keeps its product group. The copy's product group is
		 * cleared because payment keys are built with null. Example: with showProductGroups on,
		 * invoice rows for groups 5 and 6 under the same other dimensions both get the same
		 * payment list.
		 */
		private List<PaymentRow> getPaymentRowList(JRField field, RowKey keyId) {
			List<PaymentRow> list;
			keyId = keyId.createCopy();
			keyId.setProductGroupId(null);
			if ("paymentsDataSource".equals(field.getName())) {
				// Per-key payments apply only to invoice rows; every other document type gets
				// null.
				if (paymentData.containsKey(keyId) && row.getDocumentType().equals(DocumentType.INVOICE)) {
					list = paymentData.get(keyId);
				} else {
					return null;
				}
			} else {
				// Per-day payments are attached only when the report splits by more than one unit,
				// agents, workstation groups or workstations. With showDays off the map is empty,
				// so null comes back.
				if (paymentByDateData.containsKey(keyId.getDate()) && (organizationUnits.size() > 1 || showSalesAgents || showWorkstationGroups || showWorkstations)) {
					list = paymentByDateData.get(keyId.getDate());
				} else {
					return null;
				}
			}
			return list;
		}

		/**
		 * Folds every result row of one document type into one Row per RowKey, using a fresh map,
		 * so equal keys from different document types stay separate.
		 */
		private Collection<Row> summarizeAndPrepareData(
				Iterator<Object[]> iterator, DocumentType documentType) {
			Map<RowKey, Row> dataMap = new HashMap<RowKey, Row>();
			while (iterator.hasNext()) {
				Object[] row = iterator.next();
				processRow(documentType, dataMap, row);
			}
			return dataMap.values();
		}

		/**
		 * Reads the columns by position, as laid out by the three queries. A null amount becomes
		 * zero in the row's currency.
		 */
		private void processRow(DocumentType documentType,
								Map<RowKey, Row> dataMap, Object[] row) {
			Currency currency = (Currency) row[6];
			Long orgUnitId = (Long) row[0];
			String orgUnitName = (String) row[1];
			Long salesAgentId = (Long) row[2];
			String salesAgentName = (String) row[3];
			Money amountToAdd = new Money(ObjectUtils.
					coalesce((BigDecimal) row[4], BigDecimal.ZERO), currency);
			ProductTypeType productTypeType = (ProductTypeType) row[5];
			// Points are read only with showPoints on, so otherwise addPoints receives null.
			BigDecimal points = showPoints ? (BigDecimal) row[7] : null;
			Long workstationId = (Long) row[8];
			String workstationName = (String) row[9];
			Date dateCreated = (Date) row[10];
			String workstationGroup = (String) row[11];
			TaxType taxType = (TaxType) row[12];
			Long productGroupId = (Long) row[13];
			String productGroupName = (String) row[14];
			boolean vatInvoice = false;
			// Column 15 exists only in the invoice query, and only when showVATInvoices is set.
			if (documentType.equals(DocumentType.INVOICE) && showVATInvoices) {
				vatInvoice = (Boolean) row[15];
			}
			RowKey rowKey = new RowKey(dateCreated, orgUnitId, workstationGroup, workstationId, salesAgentId, currency, vatInvoice, productGroupId);
			// The first result row for a key creates the Row with its names; later rows with that
			// key only add amounts. Example: rows (PRODUCT, 10, tax A) and (SERVICE, 5, tax A)
			// with one key give products A:10, services A:5 and document total A:15.
			Row inRow = dataMap.get(rowKey);
			if (inRow == null) {
				inRow = createRow(rowKey, documentType, amountToAdd, orgUnitName, points, salesAgentName, workstationName, productTypeType, productGroupName);
				dataMap.put(rowKey, inRow);
			}
			addToRow(amountToAdd, productTypeType, points, inRow, taxType);
			// Dispatch documents and write-offs skip the payments flag, the VAT flag and the tax
			// details.
			if (isInvoiceRepresentationOrInternalConsumption(documentType)) {
				processInvoiceRepresentationOrInternalConsumption(rowKey, amountToAdd, inRow, vatInvoice, taxType);
			}
			inRow.setSumAmountForDocumentType(amountToAdd, taxType);
		}

		private boolean isInvoiceRepresentationOrInternalConsumption(DocumentType documentType) {
			return documentType.equals(DocumentType.INVOICE) ||
					documentType.equals(DocumentType.REPRESENTATION) ||
					documentType.equals(DocumentType.INTERNAL_CONSUMPTION);
		}

		/**
		 * Marks the row as having payments when payments are specified and records the VAT flag
		 * when VAT invoices are shown. With detailed tax information on, the gross amount is added
		 * to the tax line for this document type, key and tax type.
		 */
		private void processInvoiceRepresentationOrInternalConsumption(RowKey rowKey, Money grossAmount, Row row, boolean vatInvoice, TaxType taxType) {
			if (specifyPayments) {
				row.setHasPayments(true);
			}
			if (showVATInvoices) {
				row.setVatInvoice(vatInvoice);
			}
			if (specifyAdditionalTaxInformation) {
				addTaxes(getTaxRows(row.getDocumentType(), rowKey), grossAmount, taxType);
			}
		}

		/**
		 * Creates the TaxLine from the first amount and adds later amounts to it. A null tax type,
		 * from lines without tax, is a valid HashMap key.
		 */
		private void addTaxes(Map<TaxType, TaxLine> taxRows, Money amountToAdd, TaxType taxType) {
			TaxLine taxLine = taxRows.get(taxType);
			if (taxLine == null) {
				taxLine = new TaxLine(taxType, amountToAdd);
				taxRows.put(taxType, taxLine);
			} else {
				taxLine.add(amountToAdd);
			}
		}

		/**
		 * Gets or creates the map stored in additionalTaxData for this document type and key.
		 */
		private Map<TaxType, TaxLine> getTaxRows(DocumentType documentType, RowKey rowKey) {
			Pair<DocumentType, RowKey> pair = new Pair<DocumentType, RowKey>(documentType, rowKey);
			Map<TaxType, TaxLine> taxRows;
			if ((taxRows = additionalTaxData.get(pair)) == null) {
				taxRows = new HashMap<>();
				additionalTaxData.put(pair, taxRows);
			}
			return taxRows;
		}

		/**
		 * Copies only the dimensions whose show flag is on. Hidden ones stay null in the row and
		 * count as empty text in Row.compareTo.
		 */
		private Row createRow(RowKey rowKey,
							  DocumentType documentType, Money amountToAdd, String orgUnitName, BigDecimal points,
							  String salesAgentName, String workstationName, ProductTypeType productTypeType, String productGroupName) {
			Row row = new Row(rowKey.getCurrency());
			row.setOrgUnitId(rowKey.getOrganizationUnitId());
			row.setOrgUnitName(orgUnitName);
			if (showDays) {
				row.setDateCreated(rowKey.getDate());
			}
			if (showSalesAgents) {
				row.setPartyId(rowKey.getPartyId());
				row.setPartyName(salesAgentName);
			}
			if (showProductGroups) {
				row.setProductGroupId(rowKey.getProductGroupId());
				row.setProductGroupName(productGroupName);
			}
			if (showWorkstations) {
				row.setWorkstationId(rowKey.getWorkstationId());
				row.setWorkstationName(workstationName);
			}
			if (showWorkstationGroups) {
				row.setWorkstationGroup(rowKey.getWorkstationGroup());
			}
			row.setDocumentType(documentType);
			return row;
		}

		/**
		 * Sends the amount to the product or the service sums by product type kind, and adds
		 * points only when they are shown.
		 */
		private void addToRow(Money amountToAdd, ProductTypeType productTypeType,
							  BigDecimal points, Row row, TaxType taxType) {
			row.addToSumFor(productTypeType, amountToAdd, taxType);
			if (showPoints) {
				row.addPoints(points);
			}
		}

		/**
		 * Iterates the tax types of one row in NullSafeTaxTypeComparator order; the keys are
		 * copied and sorted once in the constructor, and moveFirst restarts over that same order.
		 */
		private class AdditionalTaxInformationDataSource implements JRRewindableDataSource {
			private Iterator<TaxType> myiterator;
			private TaxType currentTaxType;
			private TaxLine taxRow;
			private final List<TaxType> taxTypeKeys;
			private final Map<TaxType, TaxLine> amountsByTaxTypes;

			public AdditionalTaxInformationDataSource(Map<TaxType, TaxLine> amountsByTaxTypes) {
				taxTypeKeys = new ArrayList<>(amountsByTaxTypes.keySet());
				Collections.sort(taxTypeKeys, new NullSafeTaxTypeComparator());
				this.amountsByTaxTypes = amountsByTaxTypes;
				myiterator = taxTypeKeys.iterator();
			}

			public boolean next() throws JRException {
				if (!myiterator.hasNext()) {
					return false;
				}
				currentTaxType = myiterator.next();
				taxRow = amountsByTaxTypes.get(currentTaxType);
				return true;
			}

			/**
			 * A null tax type, from lines without tax, shows no id and the localized no-tax name.
			 * The three amount fields map to the TaxLine's net, gross and tax totals, and any
			 * other name falls back to reflection on the TaxLine.
			 */
			public Object getFieldValue(JRField jrField) throws JRException {
				if ("taxTypeId".equals(jrField.getName())) {
					return currentTaxType == null ? null : currentTaxType.getId();
				} else if ("taxTypeName".equals(jrField.getName())) {
					return currentTaxType == null? I18n.i18n("SaleReport.NoTax", "No tax") : currentTaxType.getName();
				} else if ("netAmount".equals(jrField.getName())) {
					return taxRow.getNetTotal();
				} else if ("grossAmount".equals(jrField.getName())) {
					return taxRow.getGrossTotal();
				} else if ("taxAmount".equals(jrField.getName())) {
					return taxRow.getTaxTotal();
				} else {
					return ReflectionUtils.getValueFromGetter(taxRow, jrField.getName());
				}
			}

			public void moveFirst() throws JRException {
				myiterator = taxTypeKeys.iterator();
			}
		}

		/**
		 * Sorts the given list in place. Because it is the list held in paymentData or
		 * paymentByDateData, the stored list is reordered as well.
		 */
		private class PaymentsDataSource implements JRRewindableDataSource {
			private Iterator<PaymentRow> myiterator;
			private PaymentRow subrow;
			private final List<PaymentRow> list;

			public PaymentsDataSource(List<PaymentRow> list) {
				Collections.sort(list);
				this.list = list;
				myiterator = list.iterator();
			}

			public boolean next() throws JRException {
				if (!myiterator.hasNext()) {
					return false;
				}
				subrow = myiterator.next();
				return true;
			}

			public Object getFieldValue(JRField jrField) throws JRException {
				return ReflectionUtils.getValueFromGetter(subrow, jrField.getName());
			}

			public void moveFirst() throws JRException {
				myiterator = list.iterator();
			}
		}
	}

	/**
	 * Grouping key for rows, payments and tax lines. Unit and currency are always kept. Date,
	 * workstation group, workstation, sales agent, product group and the VAT flag are stored only
	 * when their show flag is on, so a disabled dimension stays null or false and never splits
	 * groups.
	 */
	private class RowKey {
		private Date date;
		private Long organizationUnitId;
		private String workstationGroup;
		private Long workstationId;
		private Long productGroupId;
		private Long partyId;
		private Currency currency;
		private boolean isVatInvoice;

		/**
		 * Seven-argument form used for payment keys; it always passes false for the VAT flag.
		 */
		public RowKey(Date date, Long organizationUnitId, String workstationGroup, Long workstationId, Long userId, Currency currency, Long productGroupId) {
			this(date, organizationUnitId, workstationGroup, workstationId, userId, currency, false, productGroupId);
		}

		public RowKey(Date date, Long organizationUnitId, String workstationGroup, Long workstationId, Long userId, Currency currency, boolean isVatInvoice, Long productGroupId) {
			this.organizationUnitId = organizationUnitId;
			this.currency = currency;
			if (showVATInvoices) {
				this.isVatInvoice = isVatInvoice;
			}
			if (showDays) {
				this.date = date;
			}
			if (showWorkstationGroups) {
				this.workstationGroup = workstationGroup;
			}
			if (showWorkstations) {
				this.workstationId = workstationId;
			}
			if (showSalesAgents) {
				this.partyId = userId;
			}
			if (showProductGroups) {
				this.productGroupId = productGroupId;
			}
		}

		public Long getOrganizationUnitId() {
			return organizationUnitId;
		}

		public void setOrganizationUnitId(Long organizationUnitId) {
			this.organizationUnitId = organizationUnitId;
		}

		public String getWorkstationGroup() {
			return workstationGroup;
		}

		public void setWorkstationGroup(String workstationGroup) {
			this.workstationGroup = workstationGroup;
		}

		public Long getWorkstationId() {
			return workstationId;
		}

		public void setWorkstationId(Long workstationId) {
			this.workstationId = workstationId;
		}

		public Long getPartyId() {
			return partyId;
		}

		public void setPartyId(Long partyId) {
			this.partyId = partyId;
		}

		public Date getDate() {
			return date;
		}

		public void setDate(Date date) {
			this.date = date;
		}

		public Currency getCurrency() {
			return currency;
		}

		public void setCurrency(Currency currency) {
			this.currency = currency;
		}

		public boolean isVatInvoice() {
			return isVatInvoice;
		}

		public void setVatInvoice(boolean vatInvoice) {
			isVatInvoice = vatInvoice;
		}

		public Long getProductGroupId() {
			return productGroupId;
		}

		public void setProductGroupId(Long productGroupId) {
			this.productGroupId = productGroupId;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			RowKey rowKey = (RowKey) o;

			// Unit id and currency are compared without null checks, so both must be set on every
			// key; the other fields compare null-safely.
			if (!currency.equals(rowKey.currency)) return false;
			if (date != null ? !date.equals(rowKey.date) : rowKey.date != null) return false;
			if (!organizationUnitId.equals(rowKey.organizationUnitId)) return false;
			if (partyId != null ? !partyId.equals(rowKey.partyId) : rowKey.partyId != null) return false;
			if (productGroupId != null ? !productGroupId.equals(rowKey.productGroupId) : rowKey.productGroupId != null) return false;
			if (workstationGroup != null ? !workstationGroup.equals(rowKey.workstationGroup) : rowKey.workstationGroup != null)
				return false;
			if (workstationId != null ? !workstationId.equals(rowKey.workstationId) : rowKey.workstationId != null)
				return false;
			if (isVatInvoice != rowKey.isVatInvoice)
				return false;

			return true;
		}

		@Override
		public int hashCode() {
			int result = date != null ? date.hashCode() : 0;
			result = 31 * result + organizationUnitId.hashCode();
			result = 31 * result + (workstationGroup != null ? workstationGroup.hashCode() : 0);
			result = 31 * result + (workstationId != null ? workstationId.hashCode() : 0);
			result = 31 * result + (partyId != null ? partyId.hashCode() : 0);
			result = 31 * result + (productGroupId != null ? productGroupId.hashCode() : 0);
			result = 31 * result + currency.hashCode();

			return result;
		}

		/**
		 * Goes through the constructor again, which reapplies the show flags. The source fields
		 * were already filtered, so the copy equals the original and can be changed without
		 * touching it.
		 */
		public RowKey createCopy() {
			return new RowKey(date, organizationUnitId, workstationGroup, workstationId, partyId, currency, isVatInvoice, productGroupId);
		}
	}

	/**
	 * One report line per RowKey and document type. Amounts are held in TaxLine maps keyed by tax
	 * type, one each for products, services and the document total, and the getters sum them on
	 * demand.
	 */
	private class Row implements Comparable<Row> {
		private Date dateCreated;
		private Long orgUnitId;
		private String orgUnitName;
		private Long partyId;
		private String partyName;
		private String workstationGroup;
		private Long workstationId;
		private String workstationName;
		private Long productGroupId;
		private String productGroupName;
		private DocumentType documentType;
		private Map<TaxType, TaxLine> sumAmountForDocumentTypeProducts = new HashMap<>();
		private Map<TaxType, TaxLine> sumAmountForDocumentTypeServices = new HashMap<>();
		private Map<TaxType, TaxLine> sumAmountForDocumentType = new HashMap<>();
		private BigDecimal points;
		private Boolean hasPayments = false;
		private Boolean isVatInvoice = false;

		public Row(Currency defaultRowCurrency) {
		}

		public Date getDateCreated() {
			return dateCreated;
		}

		public void setDateCreated(Date dateCreated) {
			this.dateCreated = dateCreated;
		}

		public Long getOrgUnitId() {
			return orgUnitId;
		}

		public void setOrgUnitId(Long orgUnitId) {
			this.orgUnitId = orgUnitId;
		}

		public String getOrgUnitName() {
			return orgUnitName;
		}

		public void setOrgUnitName(String orgUnitName) {
			this.orgUnitName = orgUnitName;
		}

		public Long getPartyId() {
			return partyId;
		}

		public void setPartyId(Long partyId) {
			this.partyId = partyId;
		}

		public String getPartyName() {
			return partyName;
		}

		public void setPartyName(String partyName) {
			this.partyName = partyName;
		}

		public String getWorkstationGroup() {
			return workstationGroup;
		}

		public void setWorkstationGroup(String workstationGroup) {
			this.workstationGroup = workstationGroup;
		}

		public Long getWorkstationId() {
			return workstationId;
		}

		public void setWorkstationId(Long workstationId) {
			this.workstationId = workstationId;
		}

		public String getWorkstationName() {
			return workstationName;
		}

		public void setWorkstationName(String workstationName) {
			this.workstationName = workstationName;
		}

		public Long getProductGroupId() {
			return productGroupId;
		}

		public void setProductGroupId(Long productGroupId) {
			this.productGroupId = productGroupId;
		}

		public String getProductGroupName() {
			return productGroupName;
		}

		public void setProductGroupName(String productGroupName) {
			this.productGroupName = productGroupName;
		}

		public DocumentType getDocumentType() {
			return documentType;
		}

		public String getI18nDocumentType() {
			return documentType.toLocalizedString(true);
		}

		public void setDocumentType(DocumentType documentType) {
			this.documentType = documentType;
		}

		public Money getSumAmountForDocumentTypeProducts() {
			return getGrossTotalFromMap(sumAmountForDocumentTypeProducts);
		}

		public void addToProductsSum(Money amount, TaxType taxType) {
			handleAddToSumMap(amount, taxType, sumAmountForDocumentTypeProducts);
		}

		/**
		 * Creates a TaxLine from the first amount for a tax type and adds later amounts to it; the
		 * null tax type is kept as an entry of its own.
		 */
		private void handleAddToSumMap(Money amount, TaxType taxType, Map<TaxType, TaxLine> map) {
			if (!map.containsKey(taxType)) {
				map.put(taxType, new TaxLine(taxType, amount));
			} else {
				map.get(taxType).add(amount);
			}
		}

		public Money getSumAmountForDocumentTypeServices() {
			return getGrossTotalFromMap(sumAmountForDocumentTypeServices);
		}

		/**
		 * Starts from a zero Money and adds each TaxLine's gross total, so an empty map yields
		 * that zero.
		 */
		private Money getGrossTotalFromMap(Map<TaxType, TaxLine> map) {
			Money total = new Money(BigDecimal.ZERO);
			for (TaxLine amountByTaxType : map.values()) {
				total = total.add(amountByTaxType.getGrossTotal());
			}
			return total;
		}

		private Money getNetTotalFromMap(Map<TaxType, TaxLine> map) {
			Money total = new Money(BigDecimal.ZERO);
			for (TaxLine amountByTaxType : map.values()) {
				total = total.add(amountByTaxType.getNetTotal());
			}
			return total;
		}

		public void addToServicesSum(Money amount, TaxType taxType) {
			handleAddToSumMap(amount, taxType, sumAmountForDocumentTypeServices);
		}

		public Money getSumAmountForDocumentType() {
			return getGrossTotalFromMap(sumAmountForDocumentType);
		}

		/**
		 * Despite the set prefix, this accumulates: each call adds the amount to the tax line for
		 * its tax type.
		 */
		public void setSumAmountForDocumentType(Money amount, TaxType taxType) {
			handleAddToSumMap(amount, taxType, sumAmountForDocumentType);
		}

		public Money getSumNetAmountForDocumentType() {
			return getNetTotalFromMap(sumAmountForDocumentType);
		}

		public BigDecimal getPoints() {
			return points;
		}

		/**
		 * Null points are ignored, and the total stays null until the first non-null value
		 * arrives.
		 */
		public void addPoints(BigDecimal points) {
			if (points != null) {
				this.points = this.points == null ? points : this.points.add(points);
			}
		}

		public Boolean getHasPayments() {
			return hasPayments;
		}

		public void setHasPayments(Boolean hasPayments) {
			this.hasPayments = hasPayments;
		}

		public Boolean isVatInvoice() {
			return isVatInvoice;
		}

		public void setVatInvoice(Boolean vatInvoice) {
			// Null is stored as false, so isVatInvoice never returns null.
			isVatInvoice = vatInvoice == null ? false : vatInvoice;
		}

		/**
		 * Compares dates only when both rows have one. Otherwise, or when the dates are equal, it
		 * compares the concatenated unit, workstation group, workstation, agent, product group and
		 * currency code with a PRIMARY-strength Collator, which ignores case and accents. Example:
		 * on the same day, Shop plus Till1 sorts before Shop plus Till2.
		 */
		public int compareTo(Row o) {
			Collator collator = Collator.getInstance();
			collator.setStrength(Collator.PRIMARY);
			int dateCompareResult = 0;
			if (getDateCreated() != null && o.getDateCreated() != null) {
				dateCompareResult = getDateCreated().compareTo(o.getDateCreated());
			}
			if (dateCompareResult == 0) {
				return collator.compare(
						StringUtils.emptyIfNull(getOrgUnitName()) + StringUtils.emptyIfNull(getWorkstationGroup()) + StringUtils.emptyIfNull(getWorkstationName())
								+ StringUtils.emptyIfNull(getPartyName()) + StringUtils.emptyIfNull(getProductGroupName()) +
								StringUtils.emptyIfNull(getSumAmountForDocumentType().getCurrency().getCode()),
						StringUtils.emptyIfNull(o.getOrgUnitName()) + StringUtils.emptyIfNull(o.getWorkstationGroup()) + StringUtils.emptyIfNull(o.getWorkstationName())
								+ StringUtils.emptyIfNull(o.getPartyName()) + StringUtils.emptyIfNull(o.getProductGroupName()) +
								StringUtils.emptyIfNull(o.getSumAmountForDocumentType().getCurrency().getCode()));
			}
			return dateCompareResult;
		}

		/**
		 * PRODUCT goes to the product sums; every other kind goes to the service sums.
		 */
		private void addToSumFor(ProductTypeType productTypeType, Money amountToAdd, TaxType taxType) {
			if (productTypeType.equals(ProductTypeType.PRODUCT)) {
				addToProductsSum(amountToAdd, taxType);
			} else {
				addToServicesSum(amountToAdd, taxType);
			}
		}
	}

	/**
	 * One printed line per VAT invoice, holding its gross amount per tax type. Base and tax for
	 * loTaxType and hiTaxType are derived from those gross amounts on demand through TaxLine.
	 */
	private class VATInvoiceRow {
		private String documentNumber;
		private String purchaserName;
		private String vatPayerNumber;
		private String paymentMethods;
		private Map<TaxType, Money> grossTotalsMap;
		private Money paidTotalAmount;
		private Date issueDate;
		private Date dueDate;

		private VATInvoiceRow(String documentNumber, Date issueDate, Date dueDate, String purchaserName, String vatPayerNumber, Map<TaxType, Money> grossTotalsMap,
							  Money paidTotalAmount, String paymentMethods) {
			this.documentNumber = documentNumber;
			this.purchaserName = purchaserName;
			this.vatPayerNumber = vatPayerNumber;
			this.grossTotalsMap = grossTotalsMap;
			this.paidTotalAmount = paidTotalAmount;
			this.paymentMethods = paymentMethods;
			this.issueDate = issueDate;
			this.dueDate = dueDate;
		}

		public String getDocumentNumber() {
			return documentNumber;
		}

		public String getPurchaserName() {
			return purchaserName;
		}

		public String getVatPayerNumber() {
			return vatPayerNumber;
		}

		public Money getLoTaxBase() {
			return getBase(loTaxType);
		}

		public Money getLoTaxAmount() {
			return getTax(loTaxType);
		}

		public Money getHiTaxBase() {
			return getBase(hiTaxType);
		}

		public Money getHiTaxAmount() {
			return getTax(hiTaxType);
		}

		/**
		 * A tax type missing from the map yields zero; otherwise a TaxLine built from that gross
		 * amount supplies the tax part.
		 */
		private Money getTax(TaxType taxType) {
			return !grossTotalsMap.containsKey(taxType) ?
					new Money(new BigDecimal(0)) :
					new TaxLine(taxType, grossTotalsMap.get(taxType)).getTaxTotal();
		}

		/**
		 * Same lookup as getTax, but it returns the net part, the base before tax.
		 */
		private Money getBase(TaxType taxType) {
			return !grossTotalsMap.containsKey(taxType) ?
					new Money(new BigDecimal(0)) :
					new TaxLine(taxType, grossTotalsMap.get(taxType)).getNetTotal();
		}

		/**
		 * Sums the gross amounts of every tax type on the invoice, not only loTaxType and
		 * hiTaxType.
		 */
		public Money getTotalGrossAmount() {
			Money grossTotal = new Money(BigDecimal.ZERO);
			for (Money grossAmount : getGrossTotalsMap().values()) {
				grossTotal = grossTotal.add(grossAmount);
			}
			return grossTotal;
		}

		public Money getPaidTotalAmount() {
			return paidTotalAmount;
		}

		public String getPaymentMethods() {
			return paymentMethods;
		}

		public Date getIssueDate() {
			return issueDate;
		}

		public Date getDueDate() {
			return dueDate;
		}

		public Map<TaxType, Money> getGrossTotalsMap() {
			return grossTotalsMap;
		}
	}
}
