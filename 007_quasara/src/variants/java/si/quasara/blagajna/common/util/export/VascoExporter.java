/*
 * Turns invoices for a date interval and a set of organization units into bookkeeping records in
 * an XML document and writes that document to the output file. The export method picks issued or
 * received invoices by data type. Each path first checks that the required account settings are
 * present, then configures a data source and lists invoice summaries. It then creates a new XML
 * builder in a field and adds records for each summary. The issued-invoice path also keeps the
 * data source's tax type, payment method and product type group lookups in fields, which the add
 * methods read while building records.
 */
package si.quasara.blagajna.common.util.export;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.hibernate.Session;

import si.quasara.blagajna.accounting.data.BookKeepingAccountSide;
import si.quasara.blagajna.common.util.ComponentKey;
import si.quasara.blagajna.common.util.XmlUtils;
import si.quasara.blagajna.order.data.PaymentReference;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.data.ProductTypeGroup;
import si.quasara.blagajna.product.data.ProductTypeType;
import si.quasara.blagajna.product.data.TaxTypeMapper;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.common.UserException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.util.StringUtils;

class VascoExporter extends AbstractExporter {

	/**
	 * Formats dates as year-month-day with no time part; used for the fallback document id and for
	 * the daily takings description.
	 */
	private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Set on both export paths before records are added; it maps a tax type id to the setting key
	 * whose value is that tax's account.
	 */
	private TaxTypeMapper taxTypeMapper;
	/**
	 * Filled only on the issued-invoice path; its values are cast to ComponentKey and used as
	 * setting keys that hold payment accounts.
	 */
	private Map<Long, PaymentMethod> idToPaymentMethodMap;
	/**
	 * Filled only on the issued-invoice path; its values are cast to ComponentKey and used as
	 * setting keys that hold product type group accounts.
	 */
	private Map<Long, ProductTypeGroup> idToProductTypeGroupMap;
	/**
	 * Replaced by a new builder on each export path, so the built document holds only records
	 * added in that run.
	 */
	private VascoPrenosXmlBuilder xmlBuilder;
	/**
	 * False when SKIP_PAYMENTS is set; issued invoices then get no payment debits and no balancing
	 * total credit.
	 */
	private boolean includePayments;

	public VascoExporter(VascoExportSettings vascoExportSettings, Session session, File outputFile, ExportDataType dataType, DateTimeInterval dateInterval,
			Set<Party> orgUnits, ExportProcessedInvoicesCallback processedInvoicesCallback) {
		super(vascoExportSettings, dataType, session, outputFile, dateInterval, orgUnits, processedInvoicesCallback);
		this.includePayments = !getBooleanSettingValue(ExportSetting.SKIP_PAYMENTS);
	}

	@Override
	public void export(ExportDataSourceMessageHandler messageHandler) throws FileNotFoundException, UnsupportedEncodingException {
		if (dataType.equals(ExportDataType.INVOICES)) {
			Document document = exportInvoices(messageHandler);
			XmlUtils.writeXml(document, outputFile);
		} else if (dataType.equals(ExportDataType.RECEIVED_INVOICES)) {
			Document document = exportReceivedInvoices();
			XmlUtils.writeXml(document, outputFile);
		} else {
			throw new IllegalArgumentException("Export type " + dataType + "is not supported in Vasco export.");
		}

	}

	private Document exportInvoices(ExportDataSourceMessageHandler messageHandler) {
		// emptyIfNull makes a missing setting count as blank, so both a null and an empty account
		// abort with a user-facing error before any data is read.
		if (StringUtils.emptyIfNull(getSetting(ExportSetting.KONTO_DOMESTIC_NON_VAT_INVOICE_TOTAL)).isEmpty()) {
			throw new UserException("Prosimo nastavite konto za račune izdane v Sloveniji (nezavezanci).");
		}
		if (StringUtils.emptyIfNull(getSetting(ExportSetting.KONTO_FOREIGN_NON_VAT_INVOICE_TOTAL)).isEmpty()) {
			throw new UserException("Prosimo nastavite konto za račune izdane tujim kupcem (nezavezanci).");
		}

		// These settings shape which summaries come back, for example whether daily POS income is
		// grouped and whether invoices with a known purchaser are split out.
		ExportAdvantikInvoiceDataSource dataSource = new ExportAdvantikInvoiceDataSource(session);
		dataSource.setIncludeVatInvoicesPaidWithCashInPosIncome(false);
		dataSource.setExcludeProductGroupsSummariesFromProductTypeTypeSummaries(true);
		dataSource.addRestriction(ExportDataSourceRestriction.ORGANIZATION_UNIT, orgUnits);
		dataSource.setAdaptTimestampsToSaleIntervals(exportSettings.getBooleanSettingValue(ExportSetting.ADAPT_TIMESTAMPS_TO_SALE_INTERVALS, dataType));
		dataSource.setSeparateInvoicesWithKnownPurchaser(
				exportSettings.getBooleanSettingValue(ExportSetting.SEPARATE_INVOICES_WITH_KNOWN_PURCHASER, dataType));
		dataSource.setGroupDailyPOSIncome(exportSettings.groupDailyPOSIncome());
		dataSource.setExcludeAlreadyExported(exportSettings.getBooleanSettingValue(ExportSetting.EXCLUDE_ALREADY_EXPORTED_INVOICES, dataType));

		// The processed-invoices callback goes to the data source here, so this path does not
		// notify it on its own, unlike the received-invoice path.
		List<ExportInvoiceSummary> invoiceSummaries = dataSource.list(dateInterval, messageHandler, processedInvoicesCallback);
		// Kept in fields so the add methods below can resolve tax, payment and product type group
		// ids into account settings.
		this.taxTypeMapper = dataSource.getTaxTypeMapper();
		this.idToPaymentMethodMap = dataSource.getIdToPaymentMethodMap();
		this.idToProductTypeGroupMap = dataSource.getIdToProductTypeGroupMap();

		xmlBuilder = new VascoPrenosXmlBuilder(dataType);
		for (ExportInvoiceSummary invoiceSummary : invoiceSummaries) {
			// The separation flag is read back from the data source so record descriptions and
			// party coding match how the summaries were grouped.
			addInvoiceSummary(invoiceSummary, dataSource.isSeparateInvoicesWithKnownPurchaser());
		}

		return xmlBuilder.build();
	}

	private Document exportReceivedInvoices() {
		// Received invoices need a fallback account for lines that have none, so a blank setting
		// stops the export with a user-facing error.
		if (StringUtils.emptyIfNull(getSetting(ExportSetting.KONTO_NOT_DEFINED)).isEmpty()) {
			throw new UserException("Prosim nastavite konto za račune, ki nimajo nastavljenega konta.");
		}

		ExportReceivedInvoiceDataSource dataSource = new ExportReceivedInvoiceDataSource(session);
		dataSource.addRestriction(ExportDataSourceRestriction.ORGANIZATION_UNIT, orgUnits);
		// Already exported invoices are left out only when the setting is on; otherwise every
		// invoice in the interval is listed again.
		if (exportSettings.getBooleanSettingValue(ExportSetting.EXCLUDE_ALREADY_EXPORTED_INVOICES, dataType)) {
			dataSource.addRestriction(ExportDataSourceRestriction.EXCLUDE_EXPORTED);
		}

		this.taxTypeMapper = dataSource.getTaxTypeMapper();
		List<ExportReceivedInvoiceSummary> invoiceSummaries = dataSource.list(dateInterval);

		xmlBuilder = new VascoPrenosXmlBuilder(dataType);
		for (ExportReceivedInvoiceSummary receivedInvoiceSummary : invoiceSummaries) {
			addReceivedInvoiceSummary(receivedInvoiceSummary);
		}

		// Runs after all records are added and before the document is built, so the callback
		// receives every listed id whether or not the file is later written.
		notifyProcessedReceivedInvoicesIds(invoiceSummaries);
		return xmlBuilder.build();
	}

	private void notifyProcessedReceivedInvoicesIds(List<ExportReceivedInvoiceSummary> invoiceSummaries) {
		// A set, so an id listed twice is reported once; an empty list still calls the callback
		// with an empty set.
		Set<Long> ids = new HashSet<>();
		for (ExportReceivedInvoiceSummary invoiceSummary : invoiceSummaries) {
			ids.add(invoiceSummary.getId());
		}
		processedInvoicesCallback.processedInvoices(ids);
	}

	private void addInvoiceSummary(ExportInvoiceSummary invoiceSummary, boolean separateInvoicesWithKnownPurchaser) {
		// Record order in the output follows these calls: gross total, services, products,
		// optional payments, taxes, then product type groups.
		addTotals(invoiceSummary, separateInvoicesWithKnownPurchaser);
		addServices(invoiceSummary, separateInvoicesWithKnownPurchaser);
		addProducts(invoiceSummary, separateInvoicesWithKnownPurchaser);
		if (includePayments) {
			addInvoicePayments(invoiceSummary, separateInvoicesWithKnownPurchaser);
		}
		addTaxes(invoiceSummary, separateInvoicesWithKnownPurchaser);
		addProductTypeGroups(invoiceSummary, separateInvoicesWithKnownPurchaser);
	}

	private void addReceivedInvoiceSummary(ExportReceivedInvoiceSummary invoiceSummary) {
		// The gross amount goes on the credit side and is the only received-invoice record that
		// carries the real tax summaries; the records below pass empty lists. Party details come
		// from the vendor summary.
		xmlBuilder.addRecord(invoiceSummary.getDocumentTimestamp(), invoiceSummary.getBookKeepingDocumentTimestamp(), invoiceSummary.getNumber().getFullNumber(), invoiceSummary.getVendorName(),
				getReceivedInvoiceKontoForGross(invoiceSummary), BookKeepingAccountSide.CREDIT, invoiceSummary.getGrossAmount(), costCenter, invoiceSummary.getOriginalInvoiceNumber(),
				invoiceSummary.getPaymentDueDate(), invoiceSummary.getTaxesSummaries(), invoiceSummary.getVendorSummary(), false, true,
				getPartyCodingTypeAccordingToPartyType(invoiceSummary.getVendorSummary()), getDefaultPartyCodeFor(invoiceSummary), getSymbol(), invoiceSummary.getMarketRegion());

		// Vasco EU Import Tax
		if (invoiceSummary.getMarketRegion() == MarketRegion.EU) {
			// EU invoices get two equal records, credit then debit, each 22% of gross; a gross of
			// 100 gives 22.00 on both sides, so the pair cancels out.
			xmlBuilder.addRecord(invoiceSummary.getDocumentTimestamp(), invoiceSummary.getBookKeepingDocumentTimestamp(), invoiceSummary.getNumber().getFullNumber(),
					invoiceSummary.getVendorName(), getSetting(ExportSetting.KONTO_EU_IMPORT_VAT22_TOTAL_CREDIT), BookKeepingAccountSide.CREDIT,
					invoiceSummary.getGrossAmount().multiply(new BigDecimal("0.22")), costCenter,
					invoiceSummary.getOriginalInvoiceNumber(), invoiceSummary.getPaymentDueDate(), new ArrayList(), invoiceSummary.getVendorSummary(),
					false, true, getPartyCodingTypeAccordingToPartyType(invoiceSummary.getVendorSummary()), getDefaultPartyCodeFor(invoiceSummary), getSymbol(),
					invoiceSummary.getMarketRegion());
			xmlBuilder.addRecord(invoiceSummary.getDocumentTimestamp(), invoiceSummary.getBookKeepingDocumentTimestamp(), invoiceSummary.getNumber().getFullNumber(),
					invoiceSummary.getVendorName(), getSetting(ExportSetting.KONTO_EU_IMPORT_VAT22_TOTAL_DEBET), BookKeepingAccountSide.DEBIT,
					invoiceSummary.getGrossAmount().multiply(new BigDecimal("0.22")), costCenter,
					invoiceSummary.getOriginalInvoiceNumber(), invoiceSummary.getPaymentDueDate(), new ArrayList(), invoiceSummary.getVendorSummary(),
					false, true, getPartyCodingTypeAccordingToPartyType(invoiceSummary.getVendorSummary()), getDefaultPartyCodeFor(invoiceSummary), getSymbol(),
					invoiceSummary.getMarketRegion());
		}

		// Each tax summary becomes a debit on the account stored under the setting key that the
		// tax type maps to.
		for (ExportTaxSummary taxSummary : invoiceSummary.getTaxesSummaries()) {
			String taxKonto = exportSettings.getStringSettingValue(taxTypeMapper.get(taxSummary.getTaxTypeId()), dataType);
			xmlBuilder.addRecord(invoiceSummary.getDocumentTimestamp(), invoiceSummary.getBookKeepingDocumentTimestamp(), invoiceSummary.getNumber().getFullNumber(),
					invoiceSummary.getVendorName(), taxKonto, BookKeepingAccountSide.DEBIT, taxSummary.getTaxAmount(), costCenter,
					invoiceSummary.getOriginalInvoiceNumber(), invoiceSummary.getPaymentDueDate(), new ArrayList(), invoiceSummary.getVendorSummary(), false, true,
					getPartyCodingTypeAccordingToPartyType(invoiceSummary.getVendorSummary()), getDefaultPartyCodeFor(invoiceSummary), getSymbol(), invoiceSummary.getMarketRegion());
		}
		// Net amounts are debited per bookkeeping account summary in invoice currency, with the
		// account chosen by getReceivedInvoiceKontoForNet.
		for (ExportBookKeepingAccountSummary summary : invoiceSummary.getBookKeepingAccountTypeSummaries().values()) {
			xmlBuilder.addRecord(invoiceSummary.getDocumentTimestamp(), invoiceSummary.getBookKeepingDocumentTimestamp(), invoiceSummary.getNumber().getFullNumber(),
					invoiceSummary.getVendorName(), getReceivedInvoiceKontoForNet(summary), BookKeepingAccountSide.DEBIT, summary.getAmountInInvoiceCurrency(), costCenter,
					invoiceSummary.getOriginalInvoiceNumber(), invoiceSummary.getPaymentDueDate(), new ArrayList(), invoiceSummary.getVendorSummary(), false, true,
					getPartyCodingTypeAccordingToPartyType(invoiceSummary.getVendorSummary()), getDefaultPartyCodeFor(invoiceSummary), getSymbol(), invoiceSummary.getMarketRegion());
		}
	}

	private void addTotals(ExportInvoiceSummary invoiceSummary, boolean separateInvoicesWithKnownPurchaser) {
		// When the organization unit option is on, getOrgUnitCode still falls back to the default
		// cost center if the vendor code is blank.
		String replacedCostCenter = useOrgUnitCodeAsCostCenter() ? getOrgUnitCode(invoiceSummary) : costCenter;
		// The only issued-invoice record flagged as header: the gross amount on the debit side of
		// the total account.
		addXmlExportElements3(invoiceSummary, getKontoForTotal(invoiceSummary), invoiceSummary.getGrossAmount(), true, replacedCostCenter,
				BookKeepingAccountSide.DEBIT, separateInvoicesWithKnownPurchaser);
	}

	private String getSymbol() {
		String symbol = getSetting(ExportSetting.SYMBOL);
		// Falls back to "1" when no symbol is configured or it is empty.
		return (symbol == null || symbol.isEmpty()) ? "1" : symbol;
	}

	private String getKonto(ExportInvoiceSummary invoiceSummary, ProductTypeType productTypeType) {
		// Only PRODUCT uses the product accounts; any other type uses the service accounts, and
		// isDomestic chooses between the domestic and foreign setting.
		if (productTypeType == ProductTypeType.PRODUCT) {
			return getSetting(invoiceSummary.isDomestic() ? ExportSetting.KONTO_DOMESTIC_PRODUCTS_NET_AMOUNT : ExportSetting.KONTO_FOREIGN_PRODUCTS_NET_AMOUNT);
		} else {
			return getSetting(invoiceSummary.isDomestic() ? ExportSetting.KONTO_DOMESTIC_SERVICES_NET_AMOUNT : ExportSetting.KONTO_FOREIGN_SERVICES_NET_AMOUNT);
		}
	}

	private void addProductTypeGroups(ExportInvoiceSummary invoiceSummary, boolean separateInvoicesWithKnownPurchaser) {
		// Make sure we append each account (vascos konto) only once with the full sum.
		MergedProductTypeGroups merged = new MergedProductTypeGroups();
		for (Map.Entry<Long, ExportProductTypeGroupSummary> productTypeGroupSummaryEntry : invoiceSummary.getProductTypeGroupsSummaries().entrySet()) {
			// A group with no account setting falls back to the domestic products net account
			// below.
			String productTypeGroupKonto = exportSettings.getStringSettingValue((ComponentKey) idToProductTypeGroupMap.get(productTypeGroupSummaryEntry.getKey()), dataType);
			if (productTypeGroupKonto == null || productTypeGroupKonto.isEmpty()) {
				productTypeGroupKonto = getSetting(ExportSetting.KONTO_DOMESTIC_PRODUCTS_NET_AMOUNT);
			}
			Boolean useProductTypeGroupCodesAsCostCenter = exportSettings.getBooleanSettingValue(ExportSetting.USE_PRODUCT_TYPE_GROUP_CODES_AS_COST_CENTER, dataType);
			ExportProductTypeGroupSummary summary = productTypeGroupSummaryEntry.getValue();
			String productTypeGroupCode = summary.getProductTypeGroupCode();
			// The cost center is picked in this order: a non-empty vendor code when the
			// organization unit option is on, then the group code when that option is on, then the
			// default. With both options on and vendor code "A", group "G" gets cost center "A".
			String productTypeGroupCostCenter = (useProductTypeGroupCodesAsCostCenter && productTypeGroupCode != null
					&& !productTypeGroupCode.isEmpty()) ? productTypeGroupCode : costCenter;
			String orgUnitCode = invoiceSummary.getVendorCode();
			if (useOrgUnitCodeAsCostCenter() && orgUnitCode != null && !orgUnitCode.isEmpty()) {
				productTypeGroupCostCenter = orgUnitCode;
			}
			// Two groups with the same account and cost center, with 10 and 5, end up as one row
			// of 15.
			merged.add(productTypeGroupKonto, productTypeGroupCostCenter, summary.getNetAmountInInvoiceCurrency());
		}
		addMergedToXmlElements3(merged, invoiceSummary, separateInvoicesWithKnownPurchaser);
	}

	private Boolean useOrgUnitCodeAsCostCenter() {
		return exportSettings.getBooleanSettingValue(ExportSetting.USE_ORGANIZATION_UNIT_CODE_AS_COST_CENTER, dataType);
	}

	/**
	 * Each merged row becomes one non-header credit record.
	 */
	private void addMergedToXmlElements3(MergedProductTypeGroups merged, ExportInvoiceSummary invoiceSummary, boolean separateInvoicesWithKnownPurchaser) {
		List<MergedProductTypeGroups.Row> data = merged.getRows();
		for (MergedProductTypeGroups.Row row : data) {
			addXmlExportElements3(invoiceSummary, row.getKonto(), row.getAmount(), false, row.getCostCenter(), BookKeepingAccountSide.CREDIT, separateInvoicesWithKnownPurchaser);
		}
	}

	private void addTaxes(ExportInvoiceSummary invoiceSummary, boolean separateInvoicesWithKnownPurchaser) {
		// Tax amounts are credited on the issued-invoice side, mirroring the debits used for
		// received invoices.
		for (ExportTaxSummary taxSummary : invoiceSummary.getTaxesSummaries()) {
			String taxKonto = exportSettings.getStringSettingValue(taxTypeMapper.get(taxSummary.getTaxTypeId()), dataType);
			String replacedCostCenter = useOrgUnitCodeAsCostCenter() ? getOrgUnitCode(invoiceSummary) : costCenter;
			addXmlExportElements3(invoiceSummary, taxKonto, taxSummary.getTaxAmount(), false, replacedCostCenter, BookKeepingAccountSide.CREDIT,
					separateInvoicesWithKnownPurchaser);
		}
	}

	private String getOrgUnitCode(ExportInvoiceSummary invoiceSummary) {
		String orgUnitCode = invoiceSummary.getVendorCode();
		// Blank or null vendor codes fall back to the default cost center, so the result is never
		// an empty code unless costCenter itself is.
		return (orgUnitCode != null && !orgUnitCode.isEmpty()) ? orgUnitCode : costCenter;
	}

	private void addInvoicePayments(ExportInvoiceSummary invoiceSummary, boolean separateInvoicesWithKnownPurchaser) {
		BigDecimal paymentsWithAssignedKonto = BigDecimal.ZERO;
		String replacedCostCenter = useOrgUnitCodeAsCostCenter() ? getOrgUnitCode(invoiceSummary) : costCenter;
		// Every payment is written as a debit, even when its method has no account, in which case
		// the record gets a null or empty account.
		for (ExportPaymentSummary paymentSummary : invoiceSummary.getPayments().getSummaries()) {
			String paymentKonto = exportSettings.getStringSettingValue((ComponentKey) idToPaymentMethodMap.get(paymentSummary.getPaymentMethodId()), dataType);
			BigDecimal paidAmount = paymentSummary.getPaidAmount();

			if (paymentKonto != null && !paymentKonto.isEmpty()) {
				// Only payments whose method has an account count toward the balancing credit.
				paymentsWithAssignedKonto = paymentsWithAssignedKonto.add(paidAmount);
			}
			addXmlExportElements3(invoiceSummary, paymentKonto, paidAmount, false, replacedCostCenter, BookKeepingAccountSide.DEBIT, separateInvoicesWithKnownPurchaser);
		}
		// compareTo ignores scale, so 0.00 counts as zero. With gross 50, cash 30 with an account
		// and card 20 without one, the sum is 30, so the full 50 is credited back to the total
		// account.
		if (paymentsWithAssignedKonto.compareTo(BigDecimal.ZERO) != 0) {
			addXmlExportElements3(invoiceSummary, getKontoForTotal(invoiceSummary), invoiceSummary.getGrossAmount(), false, replacedCostCenter, BookKeepingAccountSide.CREDIT,
					separateInvoicesWithKnownPurchaser);
		}
	}

	/**
	 * Builds one record; the paidAmount parameter holds whatever amount the caller passes, not
	 * only payments, and this costCenter parameter shadows the field.
	 */
	private void addXmlExportElements3(ExportInvoiceSummary invoiceSummary, String konto, BigDecimal paidAmount, boolean header, String costCenter, BookKeepingAccountSide accountSide,
			boolean separateInvoicesWithKnownPurchaser) {
		Date documentTimestamp = invoiceSummary.getDocumentTimestamp();
		Date vatTimestamp = invoiceSummary.getBookKeepingDocumentTimestamp();
		String dokument = getDocumentId(invoiceSummary, documentTimestamp);
		String opisDokumenta;
		// Non-VAT invoices are treated as daily takings unless purchaser separation is on and the
		// invoice has a purchaser; those are described by date and invoice number range, and all
		// others by their full number.
		if (!invoiceSummary.isVatInvoice() && (!separateInvoicesWithKnownPurchaser || !invoiceSummary.hasPurchaser())) {
			opisDokumenta = "Izkupiček " + DATE_FORMAT.format(documentTimestamp) + " (" + invoiceSummary.getSalesIntervalInvoiceNumbersRange().toLocalizedString() + ")";
		} else {
			opisDokumenta = "Izdan račun " + invoiceSummary.getNumber().getFullNumber();
		}
		Date paymentDueDate = invoiceSummary.getPaymentDueDate();
		Collection<? extends BasicTaxSummary> taxesSummaries = invoiceSummary.getTaxesSummaries();
		// Only the party code is written when a non-VAT invoice is not separated by purchaser, or
		// whenever there is no purchaser at all.
		boolean addOnlyCode = (!invoiceSummary.isVatInvoice() && !separateInvoicesWithKnownPurchaser)
				|| (invoiceSummary.hasPurchaser() == false);
		ExportPartySummary purchaserSummary = invoiceSummary.getPurchaserSummary();
		xmlBuilder.addRecord(documentTimestamp, vatTimestamp, dokument, opisDokumenta, konto, accountSide, paidAmount, costCenter, getReference(invoiceSummary),
				paymentDueDate, taxesSummaries, purchaserSummary, addOnlyCode, header, getPartyCodingTypeAccordingToPartyType(purchaserSummary),
				getDefaultPartyCodeFor(invoiceSummary), getSymbol(), invoiceSummary.getMarketRegion());
	}

	private String getDocumentId(ExportInvoiceSummary invoiceSummary, Date documentTimestamp) {
		// The document id is the invoice number when there is one, else the sales interval number
		// range if that setting is on, else the formatted date.
		if (invoiceSummary.getNumber() != null) {
			return invoiceSummary.getNumber().getFullNumber();
		} else if (getBooleanSettingValue(ExportSetting.USE_INVOICE_NUMBER_RANGE_AS_SALES_INTERVAL_DATA_ID)) {
			return invoiceSummary.getSalesIntervalInvoiceNumbersRange().toLocalizedString();
		} else {
			return DATE_FORMAT.format(documentTimestamp);
		}
	}

	private String getReference(ExportInvoiceSummary invoiceSummary) {
		// Summaries without a number use their number range as reference; numbered ones prefer the
		// stored reference, parsed through PaymentReference, and otherwise the full number.
		if (invoiceSummary.getNumber() == null) {
			return invoiceSummary.getSalesIntervalInvoiceNumbersRange().toLocalizedString();
		} else {
			String reference = invoiceSummary.getReference();
			if (reference != null && !reference.isEmpty()) {
				return new PaymentReference(reference).getReference();
			} else {
				return invoiceSummary.getNumber().getFullNumber();
			}
		}
	}

	private void addProducts(ExportInvoiceSummary invoiceSummary, boolean separateInvoicesWithKnownPurchaser) {
		addProductsOrServices(invoiceSummary, ProductTypeType.PRODUCT, separateInvoicesWithKnownPurchaser);
	}

	private void addServices(ExportInvoiceSummary invoiceSummary, boolean separateInvoicesWithKnownPurchaser) {
		addProductsOrServices(invoiceSummary, ProductTypeType.SERVICE, separateInvoicesWithKnownPurchaser);
	}

	private void addProductsOrServices(ExportInvoiceSummary invoiceSummary, ProductTypeType productTypeType, boolean separateInvoicesWithKnownPurchaser) {
		// A missing summary for this type adds no record; otherwise the net amount is credited to
		// the product or service account.
		ExportProductTypeTypeSummary summary = (ExportProductTypeTypeSummary) invoiceSummary.getProductTypeTypeSummaries().get(productTypeType);
		if (summary != null) {
			String replacedCostCenter = useOrgUnitCodeAsCostCenter() ? getOrgUnitCode(invoiceSummary) : costCenter;
			addXmlExportElements3(invoiceSummary, getKonto(invoiceSummary, productTypeType), summary.getNetAmountInInvoiceCurrency(), false, replacedCostCenter,
					BookKeepingAccountSide.CREDIT, separateInvoicesWithKnownPurchaser);
		}
	}
}
