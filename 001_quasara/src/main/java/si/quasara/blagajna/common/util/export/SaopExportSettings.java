/*
 * Builds a fixed-width text export of sales invoices in one of two layouts: ledger posting lines
 * for INVOICES, or one VAT record per invoice for VATS. The settings pages collect the account
 * codes (kontos) and options the rows use. export configures an ExportAdvantikInvoiceDataSource
 * from those settings, lists invoice summaries, and passes them to exportInvoices or exportVATs.
 * Those methods build TextExporter rows through prepareBookKeepingLine or prepareVATLine and write
 * them to one cp1250 file, each row ended by CR LF. Shared helpers turn amounts, signs, dates and
 * references into field text.
 */
package si.quasara.blagajna.common.util.export;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.util.ComponentKey;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.data.ProductTypeGroup;
import si.quasara.blagajna.product.data.ProductTypeType;
import si.quasara.blagajna.product.data.TaxTypeMapper;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.blagajna.vatchanger.SlovenianJul2013VatChanger;
import si.quasara.blagajna.vatchanger.VatChangeManager;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.StringUtils;
import si.quasara.common.util.TextExporter;

/**
 * Export settings for this bookkeeping layout. The inherited lists exportBasicSettings and
 * exportSupportedDataTypes are filled in the constructor and read by the settings UI and by
 * export.
 */
public class SaopExportSettings extends BookKeepingExportSettings {
	
	/**
	 * Konto keys shown on the "Invoice kontos" page. They are filled once in the constructor, so
	 * later changes to what the organization unit sells are not reflected in an existing instance.
	 */
	private ArrayList<ExportSettingKey> invoiceKontoTypesSettings = new ArrayList<ExportSettingKey> ();
	
	/**
	 * Windows Central European code page used for the output file. Characters it cannot encode are
	 * replaced by the writer's default replacement rather than causing a failure.
	 */
	private static final String OUTPUT_FILE_ENCODING = "cp1250";

    @Override
	public SortedMap<String,List<ExportSettingKey>> getSettingsPages(ExportDataType dataType) {
		// A TreeMap orders the pages by title. The leading space on the basic tab title sorts it
		// ahead of titles that start with a letter or digit, so it comes first.
		SortedMap<String,List<ExportSettingKey>> settingsPages = new TreeMap<String,List<ExportSettingKey>> ();
		settingsPages.put(" " + I18n.i18n("ExportSettings.BasicSettingsTabTitle", "Export settings"), exportBasicSettings);
		if (dataType.equals(ExportDataType.INVOICES)) {
			// This modifies the shared exportBasicSettings list itself, so the added key also
			// stays for later calls with other data types. The contains check keeps the key from
			// being added twice on repeated calls.
			if (!exportBasicSettings.contains(ExportSetting.WRITE_CUSTOMER_CODE_WHEN_KONTO_STARTS_WITH_12)) {
				exportBasicSettings.add(ExportSetting.WRITE_CUSTOMER_CODE_WHEN_KONTO_STARTS_WITH_12);
			}
			settingsPages.put(I18n.i18n("SaopExportSettings.InvoiceKontoTypesSettings", "Invoice kontos"), invoiceKontoTypesSettings);
			// The payment, tax type and product type group pages come from inherited builders.
			// Their keys are the same objects that exportInvoices later looks up as ComponentKeys.
			settingsPages.put(I18n.i18n("SaopExportSettings.PaymentsKontoTypesSettings", "Payments kontos"), getPaymentMethodKontoSettings());
			settingsPages.put(I18n.i18n("SaopExportSettings.TaxTypesKontoTypesSettings", "Tax types kontos"), getTaxTypesKontoSettings());
			settingsPages.put(I18n.i18n("SaopExportSettings.ProductTypeGroupsKontoTypesSettings", "Product type groups kontos"),
					getProductTypeGroupKontoSettings());
		}
		return settingsPages;
	}
    
    public String getSettingsPrefix() {
    	return "SaopExport";
    }
    
    public SaopExportSettings() {
		super();
		exportSupportedDataTypes.add(ExportDataType.INVOICES);
		exportSupportedDataTypes.add(ExportDataType.VATS);
		
		exportBasicSettings.add(ExportSetting.COST_HOLDER);
		exportBasicSettings.add(ExportSetting.COST_CENTER);
		exportBasicSettings.add(ExportSetting.REFEREE);
		exportBasicSettings.add(ExportSetting.ADAPT_TIMESTAMPS_TO_SALE_INTERVALS);
		exportBasicSettings.add(ExportSetting.WRITE_CUSTOMER_CODE_WHEN_KONTO_STARTS_WITH_12);
		exportBasicSettings.add(ExportSetting.SEPARATE_INVOICES_WITH_KNOWN_PURCHASER);
		exportBasicSettings.add(ExportSetting.USE_PRODUCT_TYPE_GROUP_CODES_AS_COST_CENTER);
		exportBasicSettings.add(ExportSetting.PARTY_CODING_TYPE);
		
		invoiceKontoTypesSettings.add(ExportSetting.KONTO_DOMESTIC_INVOICE_TOTAL);
		// Net amount kontos are offered only for what the organization unit sells, as reported by
		// OrganizationUnitSettings at construction time. If a konto is not offered, its setting is
		// probably left empty, and exportInvoices then writes no line for that product type.
		if (OrganizationUnitSettings.getInstance().sellsProducts()) {
			invoiceKontoTypesSettings.add(ExportSetting.KONTO_DOMESTIC_PRODUCTS_NET_AMOUNT);			
		}
		if (OrganizationUnitSettings.getInstance().sellsServices()) {
			invoiceKontoTypesSettings.add(ExportSetting.KONTO_DOMESTIC_SERVICES_NET_AMOUNT);			
		}
		invoiceKontoTypesSettings.add(ExportSetting.KONTO_FOREIGN_INVOICE_TOTAL);
		if (OrganizationUnitSettings.getInstance().sellsProducts()) {
			invoiceKontoTypesSettings.add(ExportSetting.KONTO_FOREIGN_PRODUCTS_NET_AMOUNT);			
		}
		if (OrganizationUnitSettings.getInstance().sellsServices()) {
			invoiceKontoTypesSettings.add(ExportSetting.KONTO_FOREIGN_SERVICES_NET_AMOUNT);			
		}
	}

    @Override
	public List<ExportDataType> getSupportedExportDataTypes() {
		return exportSupportedDataTypes;	
	}
	
    @Override
	public boolean showDateIntervalAndOrgUnitFilter(ExportDataType dataType) {
		return true;
	}
	
    @Override
	public boolean groupDailyPOSIncome() {
		return true;
	}

    @Override
	public boolean isOutputFileFieldRequired() {
		return true;
	}

    @Override
	public String getOutputFileExtension() {
		return null;
	}

    @Override
	public boolean isOutputDirectoryRequired() {
		return false;
	}

    @Override
	public String getProgressDescription() {
		return null;
	}

    @Override
    public void export(Session session, File outputFile, ExportDataType dataType, DateTimeInterval dateInterval, Set<Party> orgUnits, ProgressCallBack progressCallBack,
    		ExportDataSourceMessageHandler messageHandler,
    		ProcessedDocumentsCallback processedInvoicesCallback) throws FileNotFoundException, UnsupportedEncodingException {
    	// Every data source option must be set before list() is called, because list() is the call
    	// that collects the summaries.
    	ExportAdvantikInvoiceDataSource dataSource = new ExportAdvantikInvoiceDataSource(session);
    	dataSource.setAdaptTimestampsToSaleIntervals(
    			getBooleanSettingValue(ExportSetting.ADAPT_TIMESTAMPS_TO_SALE_INTERVALS, dataType));
    	dataSource.setGroupDailyPOSIncome(groupDailyPOSIncome());
        	dataSource.setSeparateInvoicesWithKnownPurchaser(
    			getBooleanSettingValue(ExportSetting.SEPARATE_INVOICES_WITH_KNOWN_PURCHASER, dataType));
    	dataSource.addRestriction(ExportDataSourceRestriction.ORGANIZATION_UNIT, orgUnits);
		dataSource.setExcludeAlreadyExported(getBooleanSettingValue(ExportSetting.EXCLUDE_ALREADY_EXPORTED_INVOICES, dataType));
    	// Invoices listed here are reported to processedInvoicesCallback through the method
    	// reference. This happens during list(), before any row is written.
    	List<ExportInvoiceSummary> invoiceSummaries = dataSource.list(dateInterval, messageHandler, processedInvoicesCallback::addProcessedDocumentIds);
    	
    	TaxTypeMapper taxTypeMapper = dataSource.getTaxTypeMapper();
    	
    	// Cost center, cost holder and referee are read once and reused for every row of this
    	// export.
    	String costCenter = getStringSettingValue(ExportSetting.COST_CENTER, dataType);
    	String costHolder = getStringSettingValue(ExportSetting.COST_HOLDER, dataType);
    	String referee = getStringSettingValue(ExportSetting.REFEREE, dataType);
    	
    	// Opening the writer creates or truncates the output file. An unsupported data type
    	// therefore still leaves an empty file behind, and the finally block closes the writer on
    	// both success and failure.
    	PrintWriter writer = new PrintWriter(outputFile, OUTPUT_FILE_ENCODING);
    	try {
	    	if (dataType.equals(ExportDataType.INVOICES)) {
	    		exportInvoices(dataType, dataSource, invoiceSummaries, taxTypeMapper, costCenter, costHolder, referee, writer);
	    	} else if (dataType.equals(ExportDataType.VATS)) {
	    		exportVATs(invoiceSummaries, taxTypeMapper, costCenter, costHolder, referee, writer);
	    	} else {
	    		throw new IllegalArgumentException("Export type " + dataType + "is not supported in SAOP export.");
	    	}
    	} finally {
			writer.close();
    	}
    }
    
    /**
     * Writes one VAT row per invoice. Each tax summary is matched by exact numeric comparison
     * (compareTo, so scale is ignored) against the low and high VAT rates valid on the invoice's
     * dispatch-to date. A summary with any other rate goes to neither column. If two summaries
     * match the same rate, the later one replaces the earlier. An invoice with no matching summary
     * still gets a row, with zero bases and taxes.
     */
    private void exportVATs(List<ExportInvoiceSummary> invoiceSummaries, TaxTypeMapper idToTaxTypeMap, String costCenter, String costHolder, String referee, PrintWriter writer) {
    	for (ExportInvoiceSummary invoiceSummary : invoiceSummaries) {
    		ExportTaxSummary hiTaxSummary = null;
    		ExportTaxSummary lowTaxSummary = null;
    		for (ExportTaxSummary taxSummary : invoiceSummary.getTaxesSummaries()) {
    			if (taxSummary.getPercentage().compareTo(VatChangeManager.getInstance()
    								.getLoVatPercentage(invoiceSummary.getDispatchToDate())) == 0) {
    				lowTaxSummary = taxSummary;
    			} else if (taxSummary.getPercentage().compareTo(VatChangeManager.getInstance()
    								.getHiVatPercentage(invoiceSummary.getDispatchToDate())) == 0) {
    				hiTaxSummary = taxSummary;
    			}
    		}
    		TextExporter taxExporter = prepareVATLine(
    				getCodingTypeDependantPurchaserCode(invoiceSummary, ExportDataType.VATS), 
    				invoiceSummary.getPurchaserName(),
    				invoiceSummary.getPurchaserVATId(),
    				costCenter,
    				costHolder,
    				referee,
    				invoiceSummary.getNumber(),
    				invoiceSummary.getDocumentTimestamp(),
    				invoiceSummary.getGrossAmount(),
    				lowTaxSummary != null ? lowTaxSummary.getNetAmount() : null,
    				lowTaxSummary != null ? lowTaxSummary.getTaxAmount() : null,
    				hiTaxSummary != null ? hiTaxSummary.getNetAmount() : null,
    				hiTaxSummary != null ? hiTaxSummary.getTaxAmount() : null,
					invoiceSummary.getDispatchFromDate(),
					invoiceSummary.getDispatchToDate()
    				);
    		// Rows end with an explicit "\r\n" rather than println, so the line ending does not
    		// depend on the platform running the export.
    		writer.print(taxExporter.getRowAsFixedLength(StringUtils.TextAlign.LEFT) + "\r\n");
    	}
    }

    /**
     * For each invoice, writes in this order: an optional total line, net lines per product type
     * type, tax lines, payment lines, and product type group lines. Each invoice's domestic flag
     * selects the domestic or foreign kontos.
     */
    private void exportInvoices(ExportDataType dataType, ExportAdvantikInvoiceDataSource dataSource, List<ExportInvoiceSummary> invoiceSummaries, TaxTypeMapper idToTaxTypeMap, String costCenter, String costHolder, String referee, PrintWriter writer) {

    	Map<Long, PaymentMethod> idToPaymentMethodMap = dataSource.getIdToPaymentMethodMap();
    	Map<Long, ProductTypeGroup> idToProductTypeGroupMap = dataSource.getIdToProductTypeGroupMap();
		
		for (ExportInvoiceSummary invoiceSummary : invoiceSummaries) {
    		String konto = invoiceSummary.isDomestic() ?
    				getStringSettingValue(ExportSetting.KONTO_DOMESTIC_INVOICE_TOTAL, dataType) :
    				getStringSettingValue(ExportSetting.KONTO_FOREIGN_INVOICE_TOTAL, dataType);
    		String kontoForServices = invoiceSummary.isDomestic() ?
    				getStringSettingValue(ExportSetting.KONTO_DOMESTIC_SERVICES_NET_AMOUNT, dataType) :
    				getStringSettingValue(ExportSetting.KONTO_FOREIGN_SERVICES_NET_AMOUNT, dataType);
    		String kontoForProducts = invoiceSummary.isDomestic() ?
    				getStringSettingValue(ExportSetting.KONTO_DOMESTIC_PRODUCTS_NET_AMOUNT, dataType) :
    				getStringSettingValue(ExportSetting.KONTO_FOREIGN_PRODUCTS_NET_AMOUNT, dataType);
    		
    		// The result is null when the invoice has no purchaser. prepareBookKeepingLine turns
    		// null into an empty field.
    		String purchaserCode = getCodingTypeDependantPurchaserCode(invoiceSummary, dataType);
    		
    		DocumentNumber documentNumber = invoiceSummary.getNumber();
    		Date invoiceTimestamp = invoiceSummary.getDocumentTimestamp();
    		Date bookKeepingDocumentTimestamp = invoiceSummary.getBookKeepingDocumentTimestamp();
    		Currency currency = invoiceSummary.getCurrency();
    		String reference = invoiceSummary.getReference();
    		
    		// A total line is written only when the gross amount differs from the total paid. Its
    		// creditAmount is the whole gross, not the difference. A fully paid invoice (gross
    		// 100.00, paid 100.00) gets no total line, only its payment lines.
    		if (invoiceSummary.getGrossAmount().compareTo(invoiceSummary.getPayments().getTotalPaidAmount()) != 0) {
    			TextExporter exporter = prepareBookKeepingLine(
    	    			konto,
    	    			purchaserCode,
    	    			costCenter,
    	    			costHolder,
    	    			referee,
    	    			documentNumber,
    	    			invoiceTimestamp,
    	    			invoiceSummary.getPaymentDueDate(),
		    			invoiceSummary.getGrossAmount(),
		    			null,
	    			currency,
    	    			reference,
    	    			dataType,
    	    			bookKeepingDocumentTimestamp
    					);
        		writer.print(exporter.getRowAsFixedLength(StringUtils.TextAlign.LEFT) + "\r\n");
    		}
    		
    		for (ExportProductTypeTypeSummary summary : invoiceSummary.getProductTypeTypeSummaries().values()) {
    			// Summaries with a zero net amount produce no line.
    			if (summary.getNetAmountInInvoiceCurrency().compareTo(BigDecimal.ZERO) != 0) {
    				// The summary konto stays null when the matching konto setting is null or
    				// empty, or when the type is neither PRODUCT nor SERVICE. In that case the
    				// summary is skipped.
    				String summaryKonto = null;
    				if (summary.getProductTypeType().equals(ProductTypeType.PRODUCT) && 
    						kontoForProducts != null && !"".equals(kontoForProducts)) {
    					summaryKonto = kontoForProducts;
    				} else if (summary.getProductTypeType().equals(ProductTypeType.SERVICE) &&
    						kontoForServices != null && !"".equals(kontoForServices)) {
    					summaryKonto = kontoForServices;
    				}
    				if (summaryKonto != null) {
    	    			TextExporter productsExporter  = prepareBookKeepingLine(
    	        				summaryKonto,
    	        				purchaserCode,
    	        				costCenter,
    	        				costHolder,
    	        				referee,
    	        				documentNumber,
    	        				invoiceTimestamp,
    	        				invoiceSummary.getPaymentDueDate(),
    	    	    			null,
    	    	    			summary.getNetAmountInInvoiceCurrency(),
    	        				currency,
    	        				reference,
    	        				dataType,
    	        				bookKeepingDocumentTimestamp
    	        				);
    	        		writer.print(productsExporter.getRowAsFixedLength(StringUtils.TextAlign.LEFT) + "\r\n");    					
    				}
    			}
    		}
    		
    		for (ExportTaxSummary taxSummary : invoiceSummary.getTaxesSummaries()) {
    			// The tax konto is the setting stored under the key that the tax type mapper
    			// returns for this tax type id. Tax lines have no purchaser code or due date, and
    			// they carry the tax in debitAmount.
    			String taxKonto = getStringSettingValue(idToTaxTypeMap.get(taxSummary.getTaxTypeId()), dataType);
    			TextExporter textExporter = prepareBookKeepingLine(
    					taxKonto,
    					null,
    					costCenter,
    					costHolder,
    					referee,
    					documentNumber,
    					invoiceTimestamp,
    					null,
    					null,
    					taxSummary.getTaxAmount(),
    					currency,
        				reference,
        				dataType,
        				bookKeepingDocumentTimestamp
    					);
        		writer.print(textExporter.getRowAsFixedLength(StringUtils.TextAlign.LEFT) + "\r\n");    			
    		}
    		for (ExportPaymentSummary paymentSummary : invoiceSummary.getPayments().getSummaries()) {
    			// The PaymentMethod itself serves as the setting key, via the ComponentKey cast.
    			// Payment lines carry the paid amount in creditAmount together with the purchaser
    			// code.
    			String paymentKonto = getStringSettingValue((ComponentKey) idToPaymentMethodMap.get(paymentSummary.getPaymentMethodId()), dataType);
    			TextExporter textExporter = prepareBookKeepingLine(
    					paymentKonto,
    					purchaserCode,
    					costCenter,
    					costHolder,
    					referee,
    					documentNumber,
    					invoiceTimestamp,
    					null,
    					paymentSummary.getPaidAmount(),
    					null,
    					currency,
        				reference,
        				dataType,
        				bookKeepingDocumentTimestamp
    					);
        		writer.print(textExporter.getRowAsFixedLength(StringUtils.TextAlign.LEFT) + "\r\n");    			
    		}
    		for (Map.Entry<Long, ExportProductTypeGroupSummary> productTypeGroupSummaryEntry : 
    			invoiceSummary.getProductTypeGroupsSummaries().entrySet()) {
    			String productTypeGroupKonto = 
    					getStringSettingValue((ComponentKey) idToProductTypeGroupMap.get(productTypeGroupSummaryEntry.getKey()), dataType);
    			// Groups without a configured konto produce no line.
    			if (productTypeGroupKonto != null && !productTypeGroupKonto.isEmpty()) {
    				Boolean useProductTypeGroupCodesAsCostCenter = 
    						getBooleanSettingValue(ExportSetting.USE_PRODUCT_TYPE_GROUP_CODES_AS_COST_CENTER, dataType);
    				
    				ExportProductTypeGroupSummary summary = productTypeGroupSummaryEntry.getValue();
    				
    				String productTypeGroupCode = summary.getProductTypeGroupCode();
    				// The group's own code replaces the export-wide cost center only when the
    				// option is on and the code is non-empty. With cost center "5" and group code
    				// "G1", the line gets "G1" when the option is on and "5" when it is off or the
    				// code is empty.
    				String productTypeGroupCostCenter = (useProductTypeGroupCodesAsCostCenter &&
    						productTypeGroupCode != null && !productTypeGroupCode.isEmpty()) ? 
    								productTypeGroupCode : costCenter;
       				
    				TextExporter textExporter = prepareBookKeepingLine(
    						productTypeGroupKonto,
        					null,
        					productTypeGroupCostCenter,
        					costHolder,
        					referee,
        					documentNumber,
        					invoiceTimestamp,
        					null,
        					null,
        					summary.getNetAmountInInvoiceCurrency(),
        					currency,
            				reference,
            				dataType,
            				bookKeepingDocumentTimestamp
    						);
            		writer.print(textExporter.getRowAsFixedLength(StringUtils.TextAlign.LEFT) + "\r\n");    		    				
    			}
    		}
    	}		
    }
	
	/**
	 * The PARTY_CODING_TYPE setting string must name a PartyCodingType constant exactly.
	 * Enum.valueOf throws IllegalArgumentException for any other text and NullPointerException for
	 * null. The check for a missing purchaser runs first, so invoices without a purchaser never
	 * reach valueOf.
	 */
	private String getCodingTypeDependantPurchaserCode(ExportInvoiceSummary invoiceSummary, ExportDataType dataType) {
		if (!invoiceSummary.hasPurchaser()) {
			return null;
		}
		return invoiceSummary.getPurchaserSummary().getIdentByType(
				PartyCodingType.valueOf(getStringSettingValue(ExportSetting.PARTY_CODING_TYPE, dataType)), 
				null);
	}
    
	/**
	 * Builds one fixed-width posting row. Its declared field widths add up to 385 characters, and
	 * the empty-string fields keep later columns at fixed offsets. The document number is written
	 * twice (widths 20 and 30), and so is the payment due date (the third date field and the last
	 * field). Each amount is followed by a one-character sign field.
	 */
	private TextExporter prepareBookKeepingLine(String konto, String purchaserCode, String costCenter, String costHolder, 
			String referee, DocumentNumber documentNumber, Date documentTimestamp, Date paymentDueDate, 
			BigDecimal creditAmount, BigDecimal debitAmount, Currency currency,
			String reference, ExportDataType dataType, Date bookKeepingDocumentTimestamp) {
		TextExporter exporter = new TextExporter();
		exporter.add(konto, 20);
		// With the setting on, the purchaser code is written only on kontos starting with "12",
		// and the field is left empty on all others. With the setting off, every line carries the
		// code, or an empty padded value when there is no purchaser.
		if (getBooleanSettingValue(ExportSetting.WRITE_CUSTOMER_CODE_WHEN_KONTO_STARTS_WITH_12, dataType)) {
			exporter.add(konto.startsWith("12") ? StringUtils.leftPad(StringUtils.emptyIfNull(purchaserCode), 7, '0') : "", 20);
		} else {
			exporter.add(StringUtils.leftPad(StringUtils.emptyIfNull(purchaserCode), 7, '0'), 20);
		}
		exporter.add(StringUtils.leftPad(StringUtils.emptyIfNull(costCenter), 7, '0'), 20);
		exporter.add(StringUtils.leftPad(StringUtils.emptyIfNull(costHolder), 7, '0'), 20);
		exporter.add("", 20);
		exporter.add("", 20);
		exporter.add(StringUtils.emptyIfNull(documentNumber), 20);
		exporter.add("", 20);
		exporter.add(StringUtils.emptyIfNull(documentNumber), 30);
		exporter.add(StringUtils.emptyIfNull(formatDate(documentTimestamp)), 8);
		exporter.add(StringUtils.emptyIfNull(formatDate(bookKeepingDocumentTimestamp)), 8);
		exporter.add(StringUtils.emptyIfNull(formatDate(paymentDueDate)), 8);
		// A null amount still produces a zero-filled field with a "+" sign. Amount and sign
		// together cover 17 characters.
		exporter.add(StringUtils.emptyIfNull(formatNumber(creditAmount, 16, 2)), 16);
		exporter.add(getAmountPrefix(creditAmount), 1);
		exporter.add(StringUtils.emptyIfNull(formatNumber(debitAmount, 16, 2)), 16);
		exporter.add(getAmountPrefix(debitAmount), 1);
		exporter.add("", 20);
		exporter.add("", 1);
		exporter.add("", 20);
		exporter.add("", 16);
		exporter.add("", 1);
		exporter.add("", 16);
		exporter.add("", 1);
		exporter.add("", 20);
		exporter.add("", 10);
		exporter.add("", 2);
		// Only the part of the reference after its first space is written, through
		// formatReferenceNumber.
		exporter.add(StringUtils.emptyIfNull(formatReferenceNumber(reference)), 22);
		exporter.add(StringUtils.emptyIfNull(formatDate(paymentDueDate)), 8);
		
		return exporter;
	}
	
	/**
	 * Returns null and empty input unchanged. Otherwise it drops everything up to and including
	 * the first space, and the split limit of 2 keeps any later spaces. "AB 12-34" becomes
	 * "12-34", "A B C" becomes "B C", and a reference with no space is returned whole.
	 */
	private String formatReferenceNumber(String reference) {
		if (reference == null || reference.isEmpty()) {
			return reference;
		}
		if (reference.contains(" ")) {
			return reference.split(" ", 2)[1];
		}
		return reference;
	}
	
	/**
	 * Builds one fixed-width VAT record. Columns that this export never fills are written as zero
	 * amounts with an empty sign, which keeps the positions of the low and high base and tax
	 * columns fixed.
	 */
	private TextExporter prepareVATLine(String purchaserCode, String purchaserName, String purchaserVATId, String costCenter, 
			String costHolder, String referee, DocumentNumber documentNumber, Date documentTimestamp, 
			BigDecimal grossAmount, BigDecimal lowTaxBase, BigDecimal loTaxAmount, BigDecimal hiTaxBase,
			BigDecimal hiTaxAmount, Date dispatchFromDate, Date dispatchToDate) {
		
		// Newlines would break the one-row-per-invoice layout, so they become spaces. A null name
		// becomes empty, which lets the length checks below run safely.
		purchaserName = StringUtils.emptyIfNull(purchaserName).replaceAll("\\n", " ");
		
		TextExporter exporter = new TextExporter();
		exporter.add(StringUtils.leftPad("0", 8, '0'), 8);
		exporter.add(StringUtils.leftPad("0", 8, '0'), 8);
		exporter.add(StringUtils.emptyIfNull(formatDate(documentTimestamp)), 8);
		exporter.add(StringUtils.emptyIfNull(documentNumber), 20);
		exporter.add(StringUtils.leftPad(StringUtils.emptyIfNull(purchaserCode), 7, '0'), 20);
		// The name is spread over two 30-wide fields. A 45-character name gives its first 30
		// characters here and the remaining 15 in the next field. A name of 30 characters or fewer
		// leaves the second field empty.
		exporter.add(StringUtils.emptyIfNull(purchaserName.length() > 30 ? purchaserName.substring(0, 30) : purchaserName), 30);
		exporter.add(StringUtils.emptyIfNull(purchaserName.length() > 30 ? purchaserName.substring(30) : ""), 30);
		// This 8-wide field receives only the extracted digits of the VAT id. The unmodified id is
		// written again in the 20-wide field further on.
		exporter.add(StringUtils.extractDigits(StringUtils.emptyIfNull(purchaserVATId)), 8);
		exporter.add(StringUtils.leftPad("0", 20, '0'), 20);
		exporter.add(StringUtils.emptyIfNull(formatNumber(grossAmount, 14, 2)), 14);
		exporter.add(getAmountPrefix(grossAmount), 1);
		exporter.add(StringUtils.emptyIfNull(formatNumber(new BigDecimal(0), 14, 2)), 14);	//TRNS_A2
		exporter.add("", 1);
		exporter.add(StringUtils.emptyIfNull(formatNumber(new BigDecimal(0), 14, 2)), 14);	//NAB_OPRO_8_RO_10_NV
		exporter.add("", 1);
		exporter.add(StringUtils.emptyIfNull(formatNumber(new BigDecimal(0), 14, 2)), 14);	//NAB_OPRO_8_RO_10_NO
		exporter.add("", 1);
		// When an invoice has no low or high rate summary, these arguments are null. formatNumber
		// then writes zeros and getAmountPrefix writes "+".
		exporter.add(StringUtils.emptyIfNull(formatNumber(lowTaxBase, 14, 2)), 14);
		exporter.add(getAmountPrefix(lowTaxBase), 1);
		exporter.add(StringUtils.emptyIfNull(formatNumber(loTaxAmount, 14, 2)), 14);
		exporter.add(getAmountPrefix(loTaxAmount), 1);
		exporter.add(StringUtils.emptyIfNull(formatNumber(hiTaxBase, 14, 2)), 14);
		exporter.add(getAmountPrefix(hiTaxBase), 1);
		exporter.add(StringUtils.emptyIfNull(formatNumber(hiTaxAmount, 14, 2)), 14);
		exporter.add(getAmountPrefix(hiTaxAmount), 1);
		exporter.add(StringUtils.emptyIfNull(formatNumber(new BigDecimal(0), 14, 2)), 14);	//NVR_A8
		exporter.add("", 1);
		exporter.add(StringUtils.emptyIfNull(formatNumber(new BigDecimal(0), 14, 2)), 14);	//TRNS_A9
		exporter.add("", 1);
		exporter.add(StringUtils.emptyIfNull(formatNumber(new BigDecimal(0), 14, 2)), 14);	//TRNS_A10
		exporter.add("", 1);
		exporter.add(StringUtils.emptyIfNull(formatNumber(new BigDecimal(0), 14, 2)), 14);	//TRNS_A2A
		exporter.add("", 1);
		exporter.add(StringUtils.emptyIfNull(formatNumber(new BigDecimal(0), 14, 2)), 14);	//NABAVA_PROG_ZA_MAL_DAVCNIKA
		exporter.add("", 1);
		exporter.add(StringUtils.emptyIfNull(formatNumber(new BigDecimal(0), 14, 2)), 14);	//OPROSCENA_MALI
		exporter.add("", 1);
		
		exporter.add(documentTimestamp.after(SlovenianJul2013VatChanger.APPLY_DATE) ? "2013" : "2012", 4);	//YEAR
		exporter.add("", 1);
		
		exporter.add(StringUtils.emptyIfNull(purchaserVATId), 20);	//OB_DA
		exporter.add(StringUtils.emptyIfNull(formatDate(dispatchFromDate)), 8);
		exporter.add(StringUtils.emptyIfNull(formatDate(dispatchToDate)), 8);
		// Cost center and cost holder are written the same way as in posting rows, but here they
		// come after the dispatch dates.
		exporter.add(StringUtils.leftPad(StringUtils.emptyIfNull(costCenter), 7, '0'), 20);
		exporter.add(StringUtils.leftPad(StringUtils.emptyIfNull(costHolder), 7, '0'), 20);
		exporter.add("", 20);	//REFER_D
		exporter.add("", 20);	//ODGOVORNA_OSEBA_D
		exporter.add("", 4);	//SIFRA_VRSTE_REZ
		exporter.add("", 2);	//ZNAK_VRSTE_REZ

		exporter.add("", 1);	//ZNAK_RAZLIK_POS
		exporter.add(StringUtils.emptyIfNull(formatNumber(new BigDecimal(0), 14, 2)), 14);	//RAZLIK_DS_POS
		
		exporter.add("", 1);	//ZNAK_RAZLIK_NEG
		exporter.add(StringUtils.emptyIfNull(formatNumber(new BigDecimal(0), 14, 2)), 14);	//RAZLIK_DS_NEG
		
		exporter.add("", 1);	//ZNAK_IZVZ_POS
		exporter.add(StringUtils.emptyIfNull(formatNumber(new BigDecimal(0), 14, 2)), 14);	//IZVZ_NAB_DS_POS
		
		exporter.add("", 1);	//ZNAK_IZVZ_NEG
		exporter.add(StringUtils.emptyIfNull(formatNumber(new BigDecimal(0), 14, 2)), 14);	//IZVZ_NAB_DS_NEG
		
		exporter.add("", 1);	//ZNAK_BREZ_DDV_POS
		exporter.add(StringUtils.emptyIfNull(formatNumber(new BigDecimal(0), 14, 2)), 14);	//IZVZ_DDV_POS
		
		exporter.add("", 1);	//ZNAK_BREZ_DDV_NEG
		exporter.add(StringUtils.emptyIfNull(formatNumber(new BigDecimal(0), 14, 2)), 14);	//IZVZ_DDV_NEG
		
		return exporter;
	}
	
	/**
	 * Returns "-" only for a negative amount. Zero and null both give "+", so -3.50 yields "-"
	 * while 0 yields "+".
	 */
	private String getAmountPrefix(BigDecimal amount) {
		return (amount != null && amount.compareTo(BigDecimal.ZERO) < 0) ? "-" : "+";
	}
	
	/**
	 * The amount is scaled with RoundingMode.DOWN, which truncates toward zero, so 123.456 becomes
	 * "123.45". The trunc length is the index of the point plus the decimals plus one: 3+2+1=6,
	 * exactly the length of "123.45". For null, the text is "0" with no point, so the length is
	 * -1+2+1=2. The sign is not encoded here; callers write it separately with getAmountPrefix.
	 */
	private String formatNumber(BigDecimal amount, int length, int numberOfDecimals) {
		String numberAsString = amount == null ? "0" : amount.setScale(numberOfDecimals, RoundingMode.DOWN).toPlainString();
		String truncatedNumber = StringUtils.trunc(numberAsString, numberAsString.indexOf(".") + numberOfDecimals + 1);
		String numberWithoutDecimalPoint = StringUtils.extractDigits(truncatedNumber);
		return StringUtils.leftPad(numberWithoutDecimalPoint, length, '0');
	}

	/**
	 * Produces day, month and year with no separators, padding day and month to two digits.
	 * getMonth is treated as zero-based, hence the +1. Day 7 with getMonth 10 yields "0711"
	 * followed by the year. Null gives null, which callers turn into an empty field.
	 */
	private String formatDate(Date date) {
		if (date != null) {
			int day = DateUtils.getDayOfMonth(date);
			int month = DateUtils.getMonth(date) + 1;
			return (day < 10 ? "0" : "") + String.valueOf(day) + (month < 10 ? "0" : "") + 
					String.valueOf(month) + String.valueOf(DateUtils.getYear(date));
		}
		return null;
	}
}
