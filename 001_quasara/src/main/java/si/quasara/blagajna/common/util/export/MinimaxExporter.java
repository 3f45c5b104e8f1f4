/*
 * Builds the Minimax XML document from invoice summaries and writes it to the output file.
 * exportInvoices checks the required kontos, configures an export data source from the settings,
 * lists the summaries, and only then fills the shared lookup maps, cost center and XML builder.
 * The per-invoice methods depend on that state being set first. For each invoice a header
 * (temeljnica) is added, followed by balanced records: the gross total on the debit side; net rows
 * for product groups, services and products on the credit side; then taxes on the credit side.
 * When payments are included, each payment is debited and the paid sum is credited back to the
 * total konto.
 */
package si.quasara.blagajna.common.util.export;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.hibernate.Session;

import si.quasara.blagajna.accounting.data.BookKeepingAccountSide;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.util.ComponentKey;
import si.quasara.blagajna.common.util.XmlUtils;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.data.ProductTypeGroup;
import si.quasara.blagajna.product.data.ProductTypeType;
import si.quasara.blagajna.product.data.TaxTypeMapper;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.common.BusinessException;
import si.quasara.common.UserException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.StringUtils;

public class MinimaxExporter extends AbstractExporter {

	/**
	 * Year-month-day with dashes. It describes an invoice that has no number.
	 */
	private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * These three lookups and the fields below are null until exportInvoices copies them from the
	 * data source.
	 */
	private TaxTypeMapper taxTypeMapper;
	private Map<Long, PaymentMethod> idToPaymentMethodMap;
	private Map<Long, ProductTypeGroup> idToProductTypeGroupMap;

	private String costCenter;
	private MinimaxPrenosXmlBuilder xmlBuilder;
	/**
	 * This is the negation of the SKIP_PAYMENTS setting and is read once per exporter.
	 */
	private boolean includePayments;

	public MinimaxExporter(MinimaxExportSettings minimaxExportSettings, Session session, File outputFile, ExportDataType dataType,
						   DateTimeInterval dateInterval, Set<Party> orgUnits, ProcessedDocumentsCallback processedInvoicesCallback) {
		super(minimaxExportSettings, dataType, session, outputFile, dateInterval, orgUnits, processedInvoicesCallback);
		includePayments = !minimaxExportSettings.getBooleanSettingValue(ExportSetting.SKIP_PAYMENTS, dataType.toString());
	}

	public void export(ExportDataSourceMessageHandler messageHandler) throws FileNotFoundException, UnsupportedEncodingException {
		// Any other data type throws before anything is written to the output file.
		if (dataType.equals(ExportDataType.INVOICES)) {
			Document document = exportInvoices(messageHandler);
			XmlUtils.writeXml(document, outputFile);
		} else {
			throw new IllegalArgumentException("Export type " + dataType + "is not supported in Minimax export.");
		}
	}

	private Document exportInvoices(ExportDataSourceMessageHandler messageHandler) {

		// Both non-VAT total kontos are required before any data is queried. If either is missing,
		// a UserException stops the export with a message asking for that konto.
		if (StringUtils.emptyIfNull(getSetting(ExportSetting.KONTO_DOMESTIC_NON_VAT_INVOICE_TOTAL)).isEmpty()) {
			throw new UserException("Prosimo nastavite konto za račune izdane v Sloveniji (nezavezanci).");
		}
		if (StringUtils.emptyIfNull(getSetting(ExportSetting.KONTO_FOREIGN_NON_VAT_INVOICE_TOTAL)).isEmpty()) {
			throw new UserException("Prosimo nastaviteve konto za račune izdane tujim kupcem (nezavezancem).");
		}

		ExportAdvantikInvoiceDataSource dataSource = new ExportAdvantikInvoiceDataSource(session);
		// Set to true because addInvoiceSummary adds product-group rows and product/service rows
		// together, and the same net amount should not be counted in both.
		dataSource.setExcludeProductGroupsSummariesFromProductTypeTypeSummaries(true);
		dataSource.addRestriction(ExportDataSourceRestriction.ORGANIZATION_UNIT, orgUnits);
		dataSource.setAdaptTimestampsToSaleIntervals(exportSettings.getBooleanSettingValue(ExportSetting.ADAPT_TIMESTAMPS_TO_SALE_INTERVALS, dataType));
		dataSource.setSeparateInvoicesWithKnownPurchaser(exportSettings.getBooleanSettingValue(ExportSetting.SEPARATE_INVOICES_WITH_KNOWN_PURCHASER, dataType));
		dataSource.setGroupDailyPOSIncome(exportSettings.groupDailyPOSIncome());
		dataSource.setExcludeAlreadyExported(exportSettings.getBooleanSettingValue(ExportSetting.EXCLUDE_ALREADY_EXPORTED_INVOICES, dataType));

		// The callback receives the IDs of processed documents while the list is built.
		List<ExportInvoiceSummary> invoiceSummaries = dataSource.list(dateInterval, messageHandler, processedInvoicesCallback::addProcessedDocumentIds);
		// No invoices in the interval ends the export with a UserException, so no file is written.
		if (invoiceSummaries.isEmpty()) {
			throw new UserException("V tem obdobju ni bil izdan noben račun.");
		}
		taxTypeMapper = dataSource.getTaxTypeMapper();
		idToPaymentMethodMap = dataSource.getIdToPaymentMethodMap();
		idToProductTypeGroupMap = dataSource.getIdToProductTypeGroupMap();
		costCenter = getSetting(ExportSetting.COST_CENTER);
		xmlBuilder = new MinimaxPrenosXmlBuilder(dataType);

		// The default party code is taken from the first summary; the emptiness check above
		// guarantees that one exists.
		xmlBuilder.addPartners(invoiceSummaries, getDefaultPartyCodeFor(invoiceSummaries.iterator().next()), partyCodingType);
		// The container element is added before the loop, which appends one temeljnica per
		// invoice.
		xmlBuilder.addTemeljniceElement();

		for (ExportInvoiceSummary invoiceSummary : invoiceSummaries) {
			addInvoiceSummary(invoiceSummary, dataSource.isSeparateInvoicesWithKnownPurchaser());
		}

		return xmlBuilder.build();
	}


	private void addInvoiceSummary(ExportInvoiceSummary invoiceSummary, boolean separateInvoicesWithKnownPurchaser) {

		Date documentTimestamp = invoiceSummary.getDocumentTimestamp();
		Date vatTimestamp = invoiceSummary.getBookKeepingDocumentTimestamp();
		// An invoice with a number is described as its number, a slash and the document's year:
		// number 15 gives "15/" followed by the year. An invoice without a number falls back to
		// its formatted date.
		String opisGlaveTemeljnice = invoiceSummary.getNumber() == null
                ? DATE_FORMAT.format(documentTimestamp)
                : invoiceSummary.getNumber().getNumber() + "/" + DateUtils.getYear(documentTimestamp);

		String sifraGlaveTemeljnice;
		// Code "IR" is used for VAT invoices. It is also used when separation is enabled and the
		// invoice has a purchaser. Everything else gets "DI".
		if (invoiceSummary.isVatInvoice() || (separateInvoicesWithKnownPurchaser && invoiceSummary.hasPurchaser())) {
			sifraGlaveTemeljnice = "IR";
		} else {
			sifraGlaveTemeljnice = "DI";
		}

		xmlBuilder.addTemeljnicaElement(documentTimestamp, vatTimestamp,
				sifraGlaveTemeljnice,
				opisGlaveTemeljnice, invoiceSummary.getTaxesSummaries(),
                invoiceSummary.getPurchaserSummary(),
                getDefaultPartyCodeFor(invoiceSummary), costCenter, partyCodingType);

		addTotals(invoiceSummary, separateInvoicesWithKnownPurchaser);

		List<ProductElementRow> productElementRows = new ArrayList<>();
		productElementRows.addAll(getProductTypeGroupRows(invoiceSummary));
		productElementRows.addAll(getServicesRows(invoiceSummary));
		productElementRows.addAll(getProductsRows(invoiceSummary));
		// The sum of all net rows is compared with the invoice's own net amount.
		BigDecimal netAmount = productElementRows.stream().map(ProductElementRow::getAmount)
				.reduce(BigDecimal.ZERO, BigDecimal::add);
		// Any difference is added to the first row so that credits match. Example: a net amount of
		// 100.00 with rows of 60.00 and 39.99 gives a difference of 0.01, and the first row
		// becomes 60.01.
		BigDecimal netDiff = invoiceSummary.getNetAmount().subtract(netAmount);
		if (netDiff.compareTo(BigDecimal.ZERO) != 0) {
			productElementRows.get(0).setAmount(productElementRows.get(0).getAmount().add(netDiff));
		}
		productElementRows.forEach(row ->
				addXmlExportElements3(invoiceSummary, row.getKonto(), row.getAmount(), BookKeepingAccountSide.CREDIT));

		addTaxes(invoiceSummary, separateInvoicesWithKnownPurchaser);
		// Payments come last, after taxes, and only when SKIP_PAYMENTS is off.
		if (includePayments) {
			addInvoicePayments(invoiceSummary, separateInvoicesWithKnownPurchaser);
		}
	}

	private void addTotals(ExportInvoiceSummary invoiceSummary, boolean separateInvoicesWithKnownPurchaser) {
		// The gross amount is debited to the domestic or foreign total konto chosen by
		// getKontoForTotal.
		addXmlExportElements3(invoiceSummary, getKontoForTotal(invoiceSummary),
				invoiceSummary.getGrossAmount(), BookKeepingAccountSide.DEBIT);
	}

	/**
	 * Returns the symbol setting, or "1" when it is null or empty.
	 */
	private String getSymbol() {
		String symbol = getSetting(ExportSetting.SYMBOL);
		if (symbol == null || symbol.isEmpty()) {
			return "1";
		}
		return symbol;
	}


	/**
	 * Makes one row per product type group, using the konto stored under that group as a
	 * ComponentKey. A group without a konto aborts the whole export with a BusinessException.
	 */
	private List<ProductElementRow> getProductTypeGroupRows(ExportInvoiceSummary invoiceSummary) {
		List<ProductElementRow> productElementRows = new ArrayList<>();
		for (Map.Entry<Long, ExportProductTypeGroupSummary> productTypeGroupSummaryEntry :
				invoiceSummary.getProductTypeGroupsSummaries().entrySet()) {

			String productTypeGroupKonto = exportSettings.getStringSettingValue(
					(ComponentKey) idToProductTypeGroupMap.get(productTypeGroupSummaryEntry.getKey()), dataType);
			if (productTypeGroupKonto == null || productTypeGroupKonto.isEmpty()) {
				throw new BusinessException(I18n.i18n("VascoExporter.ProductTypeGroupKontoMustBeSet",
						"Please set konto for product type groups."));
			}
			ExportProductTypeGroupSummary summary = productTypeGroupSummaryEntry.getValue();
			productElementRows.add(new ProductElementRow(
					productTypeGroupKonto, summary.getNetAmountInInvoiceCurrency()));

		}
		return productElementRows;
	}


	/**
	 * Each tax summary is credited to the konto set for its tax type, found through the tax type
	 * mapper.
	 */
	private void addTaxes(ExportInvoiceSummary invoiceSummary, boolean separateInvoicesWithKnownPurchaser) {
		for (ExportTaxSummary taxSummary : invoiceSummary.getTaxesSummaries()) {
			String taxKonto = exportSettings.getStringSettingValue(taxTypeMapper.get(taxSummary.getTaxTypeId()), dataType);
			addXmlExportElements3(invoiceSummary, taxKonto, taxSummary.getTaxAmount(), BookKeepingAccountSide.CREDIT);
		}
	}


	/**
	 * Example: cash of 30 has a konto and another method's 70 has none. Both are debited, the
	 * second one with its empty konto. Only the 30 counts toward the closing credit, so the credit
	 * to the total konto is 30.
	 */
	private void addInvoicePayments(ExportInvoiceSummary invoiceSummary, boolean separateInvoicesWithKnownPurchaser) {
		BigDecimal paymentsWithAssignedKonto = BigDecimal.ZERO;
		for (ExportPaymentSummary paymentSummary : invoiceSummary.getPayments().getSummaries()) {
			String paymentKonto = exportSettings.getStringSettingValue(
					(ComponentKey) idToPaymentMethodMap.get(paymentSummary.getPaymentMethodId()), dataType);
			BigDecimal paidAmount = paymentSummary.getPaidAmount();
			if (paymentKonto != null && !paymentKonto.isEmpty()) {
				paymentsWithAssignedKonto = paymentsWithAssignedKonto.add(paidAmount);
			}
			addXmlExportElements3(invoiceSummary, paymentKonto, paidAmount, BookKeepingAccountSide.DEBIT);
		}
		// if any payment was booked to a konto, close that paid sum against the total konto on the credit side
		if (paymentsWithAssignedKonto.compareTo(BigDecimal.ZERO) != 0) {
			addXmlExportElements3(invoiceSummary, getKontoForTotal(invoiceSummary),
					paymentsWithAssignedKonto, BookKeepingAccountSide.CREDIT);
		}
	}



	/**
	 * Adds one record under the current temeljnica. The description is recomputed the same way as
	 * the header's, so each record carries its invoice's label. The amount parameter is used for
	 * every kind of record: totals, net rows, taxes and payments.
	 */
	private void addXmlExportElements3(ExportInvoiceSummary invoiceSummary, String konto, BigDecimal
			paidAmount, BookKeepingAccountSide side) {
		Date documentTimestamp = invoiceSummary.getDocumentTimestamp();
		String opisGlaveTemeljnice = invoiceSummary.getNumber() == null
                ? DATE_FORMAT.format(documentTimestamp)
                : invoiceSummary.getNumber().getNumber() + "/" + DateUtils.getYear(documentTimestamp);
		ExportPartySummary purchaserSummary = invoiceSummary.getPurchaserSummary();

		xmlBuilder.addRecord(documentTimestamp, invoiceSummary.getDispatchToDate(),
				invoiceSummary.getPaymentDueDate(), opisGlaveTemeljnice, konto,
				paidAmount, side, purchaserSummary, getDefaultPartyCodeFor(invoiceSummary),
                costCenter, partyCodingType);

	}

	private List<ProductElementRow> getProductsRows(ExportInvoiceSummary invoiceSummary) {
		return getProductsOrServicesRows(invoiceSummary, ProductTypeType.PRODUCT);
	}

	private List<ProductElementRow> getServicesRows(ExportInvoiceSummary invoiceSummary) {
		return getProductsOrServicesRows(invoiceSummary, ProductTypeType.SERVICE);
	}


	private List<ProductElementRow> getProductsOrServicesRows(ExportInvoiceSummary invoiceSummary, ProductTypeType productTypeType) {
		List<ProductElementRow> productElementRows = new ArrayList<>();
		// Gives at most one row per type. If the invoice has no summary for that type, the list is
		// empty.
		ExportProductTypeTypeSummary summary =invoiceSummary.getProductTypeTypeSummaries().get(productTypeType);
		if (summary != null) {
			productElementRows.add(new ProductElementRow(
					getKonto(invoiceSummary, productTypeType), summary.getNetAmountInInvoiceCurrency()));
		}
		return productElementRows;
	}

	/**
	 * Any type other than PRODUCT uses the services kontos. The domestic or foreign choice follows
	 * invoiceSummary.isDomestic().
	 */
	private String getKonto(ExportInvoiceSummary invoiceSummary, ProductTypeType productTypeType) {
		if (productTypeType == ProductTypeType.PRODUCT) {
			return getSetting(invoiceSummary.isDomestic() ? ExportSetting.KONTO_DOMESTIC_PRODUCTS_NET_AMOUNT : ExportSetting.KONTO_FOREIGN_PRODUCTS_NET_AMOUNT);
		} else {
			return getSetting(invoiceSummary.isDomestic() ? ExportSetting.KONTO_DOMESTIC_SERVICES_NET_AMOUNT : ExportSetting.KONTO_FOREIGN_SERVICES_NET_AMOUNT);
		}
	}

	/**
	 * A mutable konto and amount pair, so that the rounding difference can be added to the first
	 * row after all rows are collected.
	 */
	private class ProductElementRow {

		private String konto;
		private BigDecimal amount;

		public ProductElementRow(String konto, BigDecimal amount) {
			this.konto = konto;
			this.amount = amount;
		}

		public String getKonto() {
			return konto;
		}

		public void setKonto(String konto) {
			this.konto = konto;
		}

		public BigDecimal getAmount() {
			return amount;
		}

		public void setAmount(BigDecimal amount) {
			this.amount = amount;
		}
	}
}
