/*
 * Turns issued or received invoices for a date interval and a set of organization units into a
 * double-entry bookkeeping XML file written to outputFile. export picks the path by dataType: a
 * data source lists invoice summaries, and each summary becomes debit and credit records in an XML
 * builder. The lookup maps, the tax mapper and the builder are instance state, set at the start of
 * each export path, so the add* helpers must run only after that setup. Ids of processed invoices
 * go back through the callback so the caller can mark them as exported.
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
import java.util.stream.Collectors;

import org.dom4j.Document;
import org.hibernate.Session;

import si.quasara.blagajna.accounting.data.BookKeepingAccountSide;
import si.quasara.blagajna.common.util.XmlUtils;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.data.PaymentReference;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.data.ProductTypeGroup;
import si.quasara.blagajna.product.data.ProductTypeType;
import si.quasara.blagajna.product.data.TaxTypeMapper;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.common.UserException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.util.StringUtils;

/**
 * @noinspection Duplicates
 */
class VascoExporter extends AbstractExporter {

	/**
	 * Shared yyyy-MM-dd format for the dates in the daily-income description and in the fallback
	 * document id.
	 */
	private final static DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Set from the active data source before any tax records are built; it maps a tax type id to
	 * the setting key that holds that tax's konto.
	 */
	private TaxTypeMapper taxTypeMapper;
	/**
	 * Only filled on the issued-invoice path; addInvoicePayments reads it to find each payment
	 * method's konto setting.
	 */
	private Map<Long, PaymentMethod> idToPaymentMethodMap;
	/**
	 * Only filled on the issued-invoice path; getProductTypeGroupsRows reads it to find each
	 * product group's konto setting.
	 */
	private Map<Long, ProductTypeGroup> idToProductTypeGroupMap;
	/**
	 * Created fresh for each export call, so records from one run never carry into the next build.
	 */
	private VascoPrenosXmlBuilder xmlBuilder;
	/**
	 * Read once at construction; when false, addInvoiceSummary writes no payment records at all.
	 */
	private boolean includePayments;

	public VascoExporter(VascoExportSettings vascoExportSettings, Session session, File outputFile, ExportDataType dataType,
	                     DateTimeInterval dateInterval, Set<Party> orgUnits, ProcessedDocumentsCallback processedInvoicesCallback) {
		// The costCenter, exportSettings, session, dataType and orgUnits used below are not
		// declared in this class and come from this base constructor's class.
		super(vascoExportSettings, dataType, session, outputFile, dateInterval, orgUnits, processedInvoicesCallback);
		// The setting is phrased as a skip flag, so it is inverted here to give the include flag.
		includePayments = !getBooleanSettingValue(ExportSetting.SKIP_PAYMENTS);
	}

	/**
	 * Only issued and received invoices are supported; the document is built fully in memory and
	 * then written to outputFile in one step.
	 */
	public void export(ExportDataSourceMessageHandler messageHandler) throws FileNotFoundException,
			UnsupportedEncodingException {
		if (dataType.equals(ExportDataType.INVOICES)) {
			Document document = exportInvoices(messageHandler);
			XmlUtils.writeXml(document, outputFile);
		} else if (dataType.equals(ExportDataType.RECEIVED_INVOICES)) {
			Document document = exportReceivedInvoices();
			XmlUtils.writeXml(document, outputFile);
		} else {
			// Rejecting other types here means no file is written for them.
			throw new IllegalArgumentException("Export type " + dataType + "is not supported in Vasco export.");
		}
	}

	/**
	 * Both fallback total kontos are checked before any query runs, so a missing setting stops the
	 * export with a user-facing message and the database is never touched.
	 */
	private Document exportInvoices(ExportDataSourceMessageHandler messageHandler) {
		if (StringUtils.emptyIfNull(getSetting(ExportSetting.KONTO_DOMESTIC_NON_VAT_INVOICE_TOTAL)).isEmpty()) {
			throw new UserException("Prosimo nastavite konto za račune izdane v Sloveniji (nezavezanci).");
		}
		if (StringUtils.emptyIfNull(getSetting(ExportSetting.KONTO_FOREIGN_NON_VAT_INVOICE_TOTAL)).isEmpty()) {
			throw new UserException("Prosimo nastavite konto za račune izdane tujim kupcem (nezavezanci).");
		}

		ExportAdvantikInvoiceDataSource dataSource = new ExportAdvantikInvoiceDataSource(session);
		// Cash-paid VAT invoices stay separate from POS income, so they get their own "Izdan
		// račun" records.
		dataSource.setIncludeVatInvoicesPaidWithCashInPosIncome(false);
		// This keeps group amounts out of the product and service totals, so addInvoiceSummary can
		// add group rows, service rows and product rows without counting the same net amount
		// twice.
		dataSource.setExcludeProductGroupsSummariesFromProductTypeTypeSummaries(true);
		dataSource.addRestriction(ExportDataSourceRestriction.ORGANIZATION_UNIT, orgUnits);
		dataSource.setAdaptTimestampsToSaleIntervals(exportSettings
				.getBooleanSettingValue(ExportSetting.ADAPT_TIMESTAMPS_TO_SALE_INTERVALS, dataType));
		dataSource.setSeparateInvoicesWithKnownPurchaser(exportSettings
				.getBooleanSettingValue(ExportSetting.SEPARATE_INVOICES_WITH_KNOWN_PURCHASER, dataType));
		dataSource.setGroupDailyPOSIncome(exportSettings.groupDailyPOSIncome());
		dataSource.setExcludeAlreadyExported(exportSettings
				.getBooleanSettingValue(ExportSetting.EXCLUDE_ALREADY_EXPORTED_INVOICES, dataType));

		// The method reference hands processed invoice ids to the caller's callback while the
		// listing runs, not after the XML is written.
		List<ExportInvoiceSummary> invoiceSummaries = dataSource.list(dateInterval, messageHandler,
				processedInvoicesCallback::addProcessedDocumentIds);
		// The mappers are read only after list, which suggests the data source fills them while it
		// loads summaries.
		taxTypeMapper = dataSource.getTaxTypeMapper();
		idToPaymentMethodMap = dataSource.getIdToPaymentMethodMap();
		idToProductTypeGroupMap = dataSource.getIdToProductTypeGroupMap();
		xmlBuilder = new VascoPrenosXmlBuilder(dataType);
		for (ExportInvoiceSummary invoiceSummary : invoiceSummaries) {
			// The separation flag is read back from the data source so that record descriptions
			// and party coding match how the invoices were grouped.
			addInvoiceSummary(invoiceSummary, dataSource.isSeparateInvoicesWithKnownPurchaser());
		}
		return xmlBuilder.build();
	}

	/**
	 * Received invoices with no account assigned fall back to the KONTO_NOT_DEFINED setting, so
	 * the export refuses to start while that setting is blank.
	 */
	private Document exportReceivedInvoices() {
		if (StringUtils.emptyIfNull(getSetting(ExportSetting.KONTO_NOT_DEFINED)).isEmpty()) {
			throw new UserException("Prosim nastavite konto za račune, ki nimajo nastavljenega konta.");
		}
		ExportReceivedInvoiceDataSource dataSource = new ExportReceivedInvoiceDataSource(session);
		dataSource.addRestriction(ExportDataSourceRestriction.ORGANIZATION_UNIT, orgUnits);
		// Unlike the issued path, the exclusion is expressed as a restriction and not as a setter.
		if (exportSettings.getBooleanSettingValue(ExportSetting.EXCLUDE_ALREADY_EXPORTED_INVOICES, dataType)) {
			dataSource.addRestriction(ExportDataSourceRestriction.EXCLUDE_EXPORTED);
		}
		// Here the tax mapper is taken before listing, unlike the issued path.
		taxTypeMapper = dataSource.getTaxTypeMapper();
		List<ExportReceivedInvoiceSummary> invoiceSummaries = dataSource.list(dateInterval);
		xmlBuilder = new VascoPrenosXmlBuilder(dataType);
		for (ExportReceivedInvoiceSummary receivedInvoiceSummary : invoiceSummaries) {
			addReceivedInvoiceSummary(receivedInvoiceSummary);
		}
		// Ids are reported only after every record is built, so a failure while building reports
		// none of them.
		notifyProcessedReceivedInvoicesIds(invoiceSummaries);
		return xmlBuilder.build();
	}

	/**
	 * Collects the ids into a set, so a summary that appears twice is reported once.
	 */
	private void notifyProcessedReceivedInvoicesIds(List<ExportReceivedInvoiceSummary> invoiceSummaries) {
		Set<Long> ids = new HashSet<Long>();
		for (ExportReceivedInvoiceSummary invoiceSummary : invoiceSummaries) {
			ids.add(invoiceSummary.getId());
		}
		processedInvoicesCallback.addProcessedDocumentIds(ids);
	}

	/**
	 * Writes one balanced entry: the gross amount as debit, then the net rows and the taxes as
	 * credits, then optional payment records. The net rows are built in a fixed order: product
	 * groups, then services, then products.
	 */
	private void addInvoiceSummary(ExportInvoiceSummary invoiceSummary, boolean separateInvoicesWithKnownPurchaser) {
		addTotals(invoiceSummary, separateInvoicesWithKnownPurchaser);

		List<ProductElementRow> productElementRows = new ArrayList<ProductElementRow>();
		productElementRows.addAll(getProductTypeGroupsRows(invoiceSummary));
		productElementRows.addAll(getServicesRows(invoiceSummary));
		productElementRows.addAll(getProductsRows(invoiceSummary));
		BigDecimal netAmount = productElementRows.stream()
				.map(ProductElementRow::getAmount)
				.reduce(BigDecimal.ZERO, BigDecimal::add);

		// Rounding can leave the summed rows off from the invoice's net amount, and the first row
		// absorbs the gap. Example: net 100.00, rows 60.01 and 40.00 give a diff of -0.01, so the
		// first row becomes 60.00 and the credits again match the debit.
		BigDecimal netDiff = invoiceSummary.getNetAmount().subtract(netAmount);
		if (netDiff.compareTo(BigDecimal.ZERO) != 0) {
			productElementRows.get(0).setAmount(productElementRows.get(0).getAmount().add(netDiff));
		}

		productElementRows.forEach(row -> addXmlExportElements3(invoiceSummary, row.getKonto(), row.getAmount(),
				false, row.getCostCenter(), BookKeepingAccountSide.CREDIT, separateInvoicesWithKnownPurchaser));

		addTaxes(invoiceSummary, separateInvoicesWithKnownPurchaser);
		if (includePayments) {
			addInvoicePayments(invoiceSummary, separateInvoicesWithKnownPurchaser);
		}
	}

	/**
	 * Mirrors the issued entry with the sides swapped: gross is credited to the vendor as the
	 * header record, while taxes and the net amount per account are debited.
	 */
	private void addReceivedInvoiceSummary(ExportReceivedInvoiceSummary invoiceSummary) {
		// Total
		xmlBuilder.addRecord(invoiceSummary.getDocumentTimestamp(), invoiceSummary.getBookKeepingDocumentTimestamp(),
				invoiceSummary.getNumber().getFullNumber(), invoiceSummary.getVendorName(),
				getReceivedInvoiceKontoForGross(invoiceSummary), BookKeepingAccountSide.CREDIT,
				invoiceSummary.getGrossAmount(), costCenter, invoiceSummary.getReference(),
				invoiceSummary.getPaymentDueDate(), invoiceSummary.getTaxesSummaries(),
				invoiceSummary.getVendorSummary(), false, true,
				getPartyCodingTypeAccordingToPartyType(invoiceSummary.getVendorSummary()),
				getDefaultPartyCodeFor(invoiceSummary), getSymbol(), invoiceSummary.getMarketRegion(),
				invoiceSummary.getOriginalInvoiceNumber());

		//Special rules for parties registered within VAT system of community countries
		if (invoiceSummary.getMarketRegion() == MarketRegion.EU) {
			// For EU vendors a matched credit and debit pair is added on the two
			// KONTO_EU_IMPORT_VAT22 kontos, each for gross times 0.22. A gross of 100.00 gives
			// 22.00 on both sides, so the pair leaves the balance unchanged. An empty tax list is
			// passed so these records carry no tax detail.
			xmlBuilder.addRecord(invoiceSummary.getDocumentTimestamp(), invoiceSummary.getBookKeepingDocumentTimestamp(),
				invoiceSummary.getNumber().getFullNumber(), invoiceSummary.getVendorName(),
				getSetting(ExportSetting.KONTO_EU_IMPORT_VAT22_TOTAL_CREDIT),
				BookKeepingAccountSide.CREDIT, invoiceSummary.getGrossAmount().multiply(new BigDecimal("0.22")), costCenter,
					invoiceSummary.getReference(), invoiceSummary.getPaymentDueDate(), new ArrayList<>(),
					invoiceSummary.getVendorSummary(), false, true,
					getPartyCodingTypeAccordingToPartyType(invoiceSummary.getVendorSummary()),
					getDefaultPartyCodeFor(invoiceSummary), getSymbol(), invoiceSummary.getMarketRegion(),
					invoiceSummary.getOriginalInvoiceNumber());
				// Same amount as the credit record above, so the pair cancels.
				xmlBuilder.addRecord(invoiceSummary.getDocumentTimestamp(), invoiceSummary.getBookKeepingDocumentTimestamp(),
					invoiceSummary.getNumber().getFullNumber(), invoiceSummary.getVendorName(),
					getSetting(ExportSetting.KONTO_EU_IMPORT_VAT22_TOTAL_DEBET),
					BookKeepingAccountSide.DEBIT, invoiceSummary.getGrossAmount().multiply(new BigDecimal("0.22")), costCenter,
						invoiceSummary.getReference(), invoiceSummary.getPaymentDueDate(), new ArrayList<>(),
						invoiceSummary.getVendorSummary(), false, true,
						getPartyCodingTypeAccordingToPartyType(invoiceSummary.getVendorSummary()),
						getDefaultPartyCodeFor(invoiceSummary), getSymbol(), invoiceSummary.getMarketRegion(),
						invoiceSummary.getOriginalInvoiceNumber());
		}

		// Taxes
		for (ExportTaxSummary taxSummary : invoiceSummary.getTaxesSummaries()) {
			// Each tax line gets its konto from the setting that the tax type maps to; the
			// reference argument is null for the tax and account rows.
			String taxKonto = exportSettings
					.getStringSettingValue(taxTypeMapper.get(taxSummary.getTaxTypeId()), dataType);
			xmlBuilder.addRecord(invoiceSummary.getDocumentTimestamp(), invoiceSummary.getBookKeepingDocumentTimestamp(),
					invoiceSummary.getNumber().getFullNumber(), invoiceSummary.getVendorName(), taxKonto,
					BookKeepingAccountSide.DEBIT, taxSummary.getTaxAmount(), costCenter, null,
					invoiceSummary.getPaymentDueDate(), new ArrayList(), invoiceSummary.getVendorSummary(), false, true,
					getPartyCodingTypeAccordingToPartyType(invoiceSummary.getVendorSummary()),
					getDefaultPartyCodeFor(invoiceSummary), getSymbol(), invoiceSummary.getMarketRegion(),
					invoiceSummary.getOriginalInvoiceNumber());
		}

		// Accounts
		for (ExportBookKeepingAccountSummary summary : invoiceSummary.getBookKeepingAccountTypeSummaries().values()) {
			// One debit for each bookkeeping account summary, in the account's amount in invoice
			// currency; getReceivedInvoiceKontoForNet chooses the konto for each.
			xmlBuilder.addRecord(invoiceSummary.getDocumentTimestamp(), invoiceSummary.getBookKeepingDocumentTimestamp(),
					invoiceSummary.getNumber().getFullNumber(), invoiceSummary.getVendorName(),
					getReceivedInvoiceKontoForNet(summary), BookKeepingAccountSide.DEBIT,
					summary.getAmountInInvoiceCurrency(), costCenter, null, invoiceSummary.getPaymentDueDate(),
					new ArrayList(), invoiceSummary.getVendorSummary(), false, true,
					getPartyCodingTypeAccordingToPartyType(invoiceSummary.getVendorSummary()),
					getDefaultPartyCodeFor(invoiceSummary), getSymbol(), invoiceSummary.getMarketRegion(),
					invoiceSummary.getOriginalInvoiceNumber());
		}
	}

	/**
	 * The gross amount is the only record written with header set to true on the issued path.
	 */
	private void addTotals(ExportInvoiceSummary invoiceSummary, boolean separateInvoicesWithKnownPurchaser) {
		// With the org-unit setting on, the vendor code is used as cost center, falling back to
		// the base costCenter when that code is blank.
		String replacedCostCenter = useOrgUnitCodeAsCostCenter() ? getOrgUnitCode(invoiceSummary) : costCenter;
		addXmlExportElements3(invoiceSummary, getKontoForTotal(invoiceSummary), invoiceSummary.getGrossAmount(),
				true, replacedCostCenter, BookKeepingAccountSide.DEBIT, separateInvoicesWithKnownPurchaser);
	}

	/**
	 * A null or empty SYMBOL setting falls back to "1", so every record always carries a symbol.
	 */
	private String getSymbol() {
		String symbol = getSetting(ExportSetting.SYMBOL);
		return symbol != null && !symbol.isEmpty() ? symbol : "1";
	}

	/**
	 * Any type other than PRODUCT takes the services konto; whether the invoice is domestic picks
	 * between the domestic and foreign setting.
	 */
	private String getKonto(ExportInvoiceSummary invoiceSummary, ProductTypeType productTypeType) {
		if (productTypeType == ProductTypeType.PRODUCT) {
			return getSetting(invoiceSummary.isDomestic() ? ExportSetting.KONTO_DOMESTIC_PRODUCTS_NET_AMOUNT
					: ExportSetting.KONTO_FOREIGN_PRODUCTS_NET_AMOUNT);
		}

		return getSetting(invoiceSummary.isDomestic() ? ExportSetting.KONTO_DOMESTIC_SERVICES_NET_AMOUNT
				: ExportSetting.KONTO_FOREIGN_SERVICES_NET_AMOUNT);
	}

	/**
	 * Builds one net row per konto and cost center pair that MergedProductTypeGroups returns,
	 * after each group's konto and cost center have been resolved.
	 */
	private List<ProductElementRow> getProductTypeGroupsRows(ExportInvoiceSummary invoiceSummary) {
		MergedProductTypeGroups merged = new MergedProductTypeGroups();
		for (Map.Entry<Long, ExportProductTypeGroupSummary> productTypeGroupSummaryEntry : invoiceSummary
				.getProductTypeGroupsSummaries().entrySet()) {
			String productTypeGroupKonto = exportSettings
					.getStringSettingValue(idToProductTypeGroupMap.get(productTypeGroupSummaryEntry.getKey()),
							dataType);
			// Groups with no konto of their own fall back to the domestic products or services
			// konto, depending on what the organization unit sells. This happens even on foreign
			// invoices.
			if (productTypeGroupKonto == null || productTypeGroupKonto.isEmpty()) {
				if (OrganizationUnitSettings.getInstance().sellsProducts()) {
					productTypeGroupKonto = getSetting(ExportSetting.KONTO_DOMESTIC_PRODUCTS_NET_AMOUNT);
				} else {
					productTypeGroupKonto = getSetting(ExportSetting.KONTO_DOMESTIC_SERVICES_NET_AMOUNT);
				}
			}

			Boolean useProductTypeGroupCodesAsCostCenter = exportSettings.getBooleanSettingValue(
					ExportSetting.USE_PRODUCT_TYPE_GROUP_CODES_AS_COST_CENTER, dataType);
			ExportProductTypeGroupSummary summary = productTypeGroupSummaryEntry.getValue();
			String productTypeGroupCode = summary.getProductTypeGroupCode();
			// A blank group code falls back to the base costCenter even when group codes are
			// enabled.
			String productTypeGroupCostCenter =  useProductTypeGroupCodesAsCostCenter
					&& productTypeGroupCode != null && !productTypeGroupCode.isEmpty()
					? productTypeGroupCode : costCenter;
			String orgUnitCode = invoiceSummary.getVendorCode();
			// The org-unit code overrides the group code, but only when it is non-blank. Otherwise
			// the group or base cost center stays, unlike getOrgUnitCode, which falls back to
			// costCenter.
			if (useOrgUnitCodeAsCostCenter() && orgUnitCode != null && !orgUnitCode.isEmpty()) {
				productTypeGroupCostCenter = orgUnitCode;
			}
			merged.add(productTypeGroupKonto, productTypeGroupCostCenter,
					summary.getNetAmountInInvoiceCurrency());
		}

		return merged.getRows().stream()
				.map(r -> new ProductElementRow(r.getKonto(), r.getAmount(), r.getCostCenter()))
				.collect(Collectors.toList());
	}

	private Boolean useOrgUnitCodeAsCostCenter() {
		return exportSettings.getBooleanSettingValue(ExportSetting.USE_ORGANIZATION_UNIT_CODE_AS_COST_CENTER, dataType);
	}

	/**
	 * Each tax summary becomes one credit on the konto that its tax type's setting names.
	 */
	private void addTaxes(ExportInvoiceSummary invoiceSummary, boolean separateInvoicesWithKnownPurchaser) {
		for (ExportTaxSummary taxSummary : invoiceSummary.getTaxesSummaries()) {
			String taxKonto = exportSettings
					.getStringSettingValue(taxTypeMapper.get(taxSummary.getTaxTypeId()), dataType);
			String replacedCostCenter = useOrgUnitCodeAsCostCenter() ? getOrgUnitCode(invoiceSummary) : costCenter;
			addXmlExportElements3(invoiceSummary, taxKonto, taxSummary.getTaxAmount(), false, replacedCostCenter,
					BookKeepingAccountSide.CREDIT, separateInvoicesWithKnownPurchaser);
		}
	}

	/**
	 * On issued invoices the vendor is the organization unit, so its code serves as the cost
	 * center, with a blank code falling back to costCenter.
	 */
	private String getOrgUnitCode(ExportInvoiceSummary invoiceSummary) {
		String orgUnitCode = invoiceSummary.getVendorCode();
		if (orgUnitCode != null && !orgUnitCode.isEmpty()) {
			return orgUnitCode;
		}

		return costCenter;
	}

	/**
	 * Each payment is debited to its method's konto setting, and a row is written whatever that
	 * konto is. Only payments whose konto is non-empty add to the sum credited back. Example: 30
	 * cash with a konto and 70 card without one give debits of 30 and 70 and one credit of 30 on
	 * the total konto.
	 */
	private void addInvoicePayments(ExportInvoiceSummary invoiceSummary, boolean separateInvoicesWithKnownPurchaser) {
		BigDecimal paymentsWithAssignedKonto = BigDecimal.ZERO;
		String replacedCostCenter = useOrgUnitCodeAsCostCenter() ? getOrgUnitCode(invoiceSummary) : costCenter;
		for (ExportPaymentSummary paymentSummary : invoiceSummary.getPayments().getSummaries()) {
			String paymentKonto = exportSettings.getStringSettingValue(
					idToPaymentMethodMap.get(paymentSummary.getPaymentMethodId()), dataType);
			BigDecimal paidAmount = paymentSummary.getPaidAmount();
			if (!StringUtils.isEmptyOrNull(paymentKonto)) {
				paymentsWithAssignedKonto = paymentsWithAssignedKonto.add(paidAmount);
			}
			addXmlExportElements3(invoiceSummary, paymentKonto, paidAmount, false, replacedCostCenter,
					BookKeepingAccountSide.DEBIT, separateInvoicesWithKnownPurchaser);
		}
		// Payments with an assigned konto are credited back against the total konto
		if (paymentsWithAssignedKonto.compareTo(BigDecimal.ZERO) != 0) {
			addXmlExportElements3(invoiceSummary, getKontoForTotal(invoiceSummary), paymentsWithAssignedKonto, false,
					replacedCostCenter, BookKeepingAccountSide.CREDIT, separateInvoicesWithKnownPurchaser);
		}
	}

	/**
	 * Common writer for every issued-invoice record. It derives the document id, the description,
	 * the reference and the party coding from the summary and the separation flag. The caller
	 * supplies konto, amount, side, cost center and the header flag.
	 */
	private void addXmlExportElements3(ExportInvoiceSummary invoiceSummary, String konto,
	                                   BigDecimal paidAmount, boolean header, String costCenter,
	                                   BookKeepingAccountSide accountSide, boolean separateInvoicesWithKnownPurchaser) {
		Date documentTimestamp = invoiceSummary.getDocumentTimestamp();
		Date vatTimestamp = invoiceSummary.getBookKeepingDocumentTimestamp();
		String dokument = getDocumentId(invoiceSummary, documentTimestamp);
		String opisDokumenta;
		// VAT invoices, and invoices with a purchaser when separation is on, are described by
		// their number. Other summaries are daily income, described by a yyyy-MM-dd date and the
		// range of invoice numbers.
		if (invoiceSummary.isVatInvoice()
				|| (separateInvoicesWithKnownPurchaser && invoiceSummary.hasPurchaser())) {
			opisDokumenta = "Izdan račun " + invoiceSummary.getNumber().getFullNumber();
		} else {
			opisDokumenta = "Izkupiček " + DATE_FORMAT.format(documentTimestamp) + " ("
					+ invoiceSummary.getSalesIntervalInvoiceNumbersRange().toLocalizedString() + ")";
		}
		Date paymentDueDate = invoiceSummary.getPaymentDueDate();
		Collection<? extends BasicTaxSummary> taxesSummaries = invoiceSummary.getTaxesSummaries();
		// Only the party code is sent unless the invoice has a purchaser and is either a VAT
		// invoice or separated. A VAT invoice with a purchaser gives false, and any invoice
		// without a purchaser gives true.
		boolean addOnlyCode = (!invoiceSummary.isVatInvoice() && !separateInvoicesWithKnownPurchaser) || !invoiceSummary.hasPurchaser();
		ExportPartySummary purchaserSummary = invoiceSummary.getPurchaserSummary();

		xmlBuilder.addRecord(documentTimestamp, vatTimestamp, dokument, opisDokumenta, konto, accountSide, paidAmount,
				costCenter, getReference(invoiceSummary), paymentDueDate, taxesSummaries, purchaserSummary, addOnlyCode, header,
				getPartyCodingTypeAccordingToPartyType(purchaserSummary), getDefaultPartyCodeFor(invoiceSummary),
				getSymbol(), invoiceSummary.getMarketRegion(),
				invoiceSummary.getNumber() != null ? invoiceSummary.getNumber().getFullNumber() : null);
	}

	/**
	 * Uses the invoice number first. With no number, the sales-interval number range is used if
	 * USE_INVOICE_NUMBER_RANGE_AS_SALES_INTERVAL_DATA_ID is set, and the formatted date otherwise.
	 */
	private String getDocumentId(ExportInvoiceSummary invoiceSummary, Date documentTimestamp) {
		if (invoiceSummary.getNumber() != null) {
			return invoiceSummary.getNumber().getFullNumber();
		} else if (getBooleanSettingValue(ExportSetting.USE_INVOICE_NUMBER_RANGE_AS_SALES_INTERVAL_DATA_ID)) {
			return invoiceSummary.getSalesIntervalInvoiceNumbersRange().toLocalizedString();
		} else {
			return DATE_FORMAT.format(documentTimestamp);
		}
	}

	/**
	 * Summaries without a number take the number range. A non-empty stored reference is reparsed
	 * through PaymentReference, and otherwise the invoice number is used.
	 */
	private String getReference(ExportInvoiceSummary invoiceSummary) {
		if (invoiceSummary.getNumber() == null) {
			return invoiceSummary.getSalesIntervalInvoiceNumbersRange().toLocalizedString();
		}
		String reference = invoiceSummary.getReference();
		if (reference != null && !reference.isEmpty()) {
			return new PaymentReference(reference).getReference();
		}
		return invoiceSummary.getNumber().getFullNumber();
	}

	private List<ProductElementRow> getProductsRows(ExportInvoiceSummary invoiceSummary) {
		return getProductsOrServicesRows(invoiceSummary, ProductTypeType.PRODUCT);
	}

	private List<ProductElementRow> getServicesRows(ExportInvoiceSummary invoiceSummary) {
		return getProductsOrServicesRows(invoiceSummary, ProductTypeType.SERVICE);
	}

	/**
	 * Returns an empty list when the invoice has no summary for this type, so only types that
	 * occur produce a row.
	 */
	private List<ProductElementRow> getProductsOrServicesRows(ExportInvoiceSummary invoiceSummary, ProductTypeType productTypeType) {
		List<ProductElementRow> productElementRows = new ArrayList<ProductElementRow>();
		ExportProductTypeTypeSummary summary = invoiceSummary.getProductTypeTypeSummaries().get(productTypeType);
		if (summary != null) {
			String replacedCostCenter = useOrgUnitCodeAsCostCenter() ? getOrgUnitCode(invoiceSummary) : costCenter;
			productElementRows.add(new ProductElementRow(getKonto(invoiceSummary, productTypeType),
					summary.getNetAmountInInvoiceCurrency(),
					replacedCostCenter));
		}

		return productElementRows;
	}

	/**
	 * Mutable net row: only amount can change, so the rounding difference can be added to the
	 * first row before records are written.
	 */
	private class ProductElementRow {
		private final String konto;
		private BigDecimal amount;
		private final String costCenter;

		public ProductElementRow(String konto, BigDecimal amount, String costCenter) {
			this.konto = konto;
			this.amount = amount;
			this.costCenter = costCenter;
		}

		public String getKonto() {
			return konto;
		}

		public BigDecimal getAmount() {
			return amount;
		}

		public void setAmount(BigDecimal amount) {
			this.amount = amount;
		}

		public String getCostCenter() {
			return costCenter;
		}
	}
}
