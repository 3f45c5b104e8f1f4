/*
 * Turns invoice summaries into an XML posting file for a bookkeeping import, and declares which
 * settings the export dialog shows for it. The constructor fills the supported data types and
 * setting lists, and getSettingsPages groups those lists into titled pages. export picks an
 * invoice data source for the data type and lists the invoice summaries for the interval.
 * exportInvoices then builds one Prenos document in which each invoice becomes several Knjizba
 * entries made by createXmlExportElements. Only an invoice's header entry gets a tax block from
 * exportTaxes, amounts pass through formatDecimal, and the finished document is written
 * pretty-printed in UTF-8.
 */
package si.quasara.blagajna.common.util.export;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.hibernate.Session;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.accounting.data.BookKeepingAccountSide;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.util.export.vasco.data.VascoTaxType;
import si.quasara.blagajna.common.util.gastrodat.ExportGastrodatInvoiceDataSource;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.data.ProductTypeType;
import si.quasara.blagajna.product.data.TaxTypeMapper;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.UserException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.StringUtils;

public class BirokratViaVascoExportSettings extends BookKeepingExportSettings {
	/**
	 * Setting keys for the invoice konto page; getSettingsPages hands this list over as that page,
	 * so its order is the order of the page's keys.
	 */
	private ArrayList<ExportSettingKey> invoiceKontoTypesSettings = 
			new ArrayList<ExportSettingKey>();
	
	/**
	 * Used for every date written into the XML: four-digit year, two-digit month and two-digit day
	 * joined by hyphens.
	 */
	private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
	private static final String OUTPUT_FILE_ENCODING = "UTF-8";
	/**
	 * Maps an account side to the name of the element that carries the amount in a Knjizba entry;
	 * createXmlExportElements adds an element with this name, and only CREDIT and DEBIT are
	 * mapped.
	 */
	private static Map<BookKeepingAccountSide,String> bookKeepingAccountSideXmlFieldMap = 
			new HashMap<BookKeepingAccountSide,String>();
	
	static {
		bookKeepingAccountSideXmlFieldMap.put(BookKeepingAccountSide.CREDIT, "Kredit");
		bookKeepingAccountSideXmlFieldMap.put(BookKeepingAccountSide.DEBIT, "Debet");
	}
	
	/**
	 * The superclass constructor runs first, so exportBasicSettings ends up ordered as exclude
	 * already exported invoices, cost center, adapt timestamps, separate invoices with known
	 * purchaser.
	 */
	public BirokratViaVascoExportSettings() {
		exportSupportedDataTypes.add(ExportDataType.INVOICES);
		// The module is checked once, when the instance is built, so enabling it later only
		// affects settings objects created afterwards.
		if (GlobalSettings.getInstance().isModuleEnabled(
				AdvantikModule.EXPORT_GASTRODAT_INVOICES))
			exportSupportedDataTypes.add(ExportDataType.GASTRODAT_INVOICES);
		
		exportBasicSettings.add(ExportSetting.COST_CENTER);
		exportBasicSettings.add(ExportSetting.ADAPT_TIMESTAMPS_TO_SALE_INTERVALS);
		exportBasicSettings.add(ExportSetting.SEPARATE_INVOICES_WITH_KNOWN_PURCHASER);
		
		invoiceKontoTypesSettings.add(ExportSetting.KONTO_DOMESTIC_INVOICE_TOTAL);
		invoiceKontoTypesSettings.add(ExportSetting.KONTO_DOMESTIC_PRODUCTS_NET_AMOUNT);
		invoiceKontoTypesSettings.add(ExportSetting.KONTO_DOMESTIC_SERVICES_NET_AMOUNT);
		invoiceKontoTypesSettings.add(ExportSetting.KONTO_FOREIGN_INVOICE_TOTAL);
		invoiceKontoTypesSettings.add(ExportSetting.KONTO_FOREIGN_PRODUCTS_NET_AMOUNT);
		invoiceKontoTypesSettings.add(ExportSetting.KONTO_FOREIGN_SERVICES_NET_AMOUNT);
	}
	
	@Override
	public SortedMap<String, List<ExportSettingKey>> getSettingsPages(
			ExportDataType dataType) {
		// A TreeMap orders pages by their translated titles, so tab order follows the alphabetical
		// order of the titles in the current language, not the order of the put calls.
		SortedMap<String, List<ExportSettingKey>> settingsPages = 
				new TreeMap<String, List<ExportSettingKey>>();
		settingsPages.put(I18n.i18n("ExportSettings.BasicSettingsTabTitle", "Export settings"), exportBasicSettings);
		// Only the two invoice types get the konto pages; any other type gets just the basic page.
		if (dataType.equals(ExportDataType.INVOICES) ||
				dataType.equals(ExportDataType.GASTRODAT_INVOICES)){
			settingsPages.put(I18n.i18n("OpalExportSettings.InvoiceKontoTypesSettings", "Invoice kontos"), 
					invoiceKontoTypesSettings);
			settingsPages.put(I18n.i18n("OpalExportSettings.PaymentsKontoTypesSettings", "Payments kontos"), 
					getPaymentMethodKontoSettings());
			settingsPages.put(I18n.i18n("OpalExportSettings.TaxTypesKontoTypesSettings", "Tax types kontos"), 
					getTaxTypesKontoSettings());
		}
		return settingsPages;	
	}

	public String getSettingsPrefix() {
		return "BirokratViaVascoExport";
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
	public void export(Session session, File outputFile, ExportDataType dataType,
			DateTimeInterval dateInterval, Set<Party> orgUnits,
			ProgressCallBack progressCallBack,
			ExportDataSourceMessageHandler messageHandler,
			ProcessedDocumentsCallback processedInvoicesCallback)
			throws FileNotFoundException, UnsupportedEncodingException {
		ExportInvoiceDataSource dataSource;
		Map<Long, PaymentMethod> idToPaymentMethodMap;
		// Both branches also yield the payment-method map that ExportPaymentSummary.getKonto needs
		// later; restrictions and flags are set on the data source before list runs.
		if (dataType.equals(ExportDataType.INVOICES)){
			dataSource = new ExportAdvantikInvoiceDataSource(session);
			dataSource.addRestriction(ExportDataSourceRestriction.ORGANIZATION_UNIT, orgUnits);
			dataSource.setAdaptTimestampsToSaleIntervals(getBooleanSettingValue(
					ExportSetting.ADAPT_TIMESTAMPS_TO_SALE_INTERVALS, dataType));
			dataSource.setSeparateInvoicesWithKnownPurchaser(getBooleanSettingValue(
					ExportSetting.SEPARATE_INVOICES_WITH_KNOWN_PURCHASER, dataType));
			dataSource.setGroupDailyPOSIncome(groupDailyPOSIncome());
			// This flag reads the option that the base class adds to exportBasicSettings.
			dataSource.setExcludeAlreadyExported(getBooleanSettingValue(
					ExportSetting.EXCLUDE_ALREADY_EXPORTED_INVOICES, dataType));
			idToPaymentMethodMap = 
					((ExportAdvantikInvoiceDataSource)dataSource).getIdToPaymentMethodMap();
		} else if (dataType.equals(ExportDataType.GASTRODAT_INVOICES)){
			// None of the restrictions or flags set in the branch above are applied here; the
			// payment map is built from this settings object and the data type instead.
			dataSource = new ExportGastrodatInvoiceDataSource(session);
			idToPaymentMethodMap = 
					((ExportGastrodatInvoiceDataSource)dataSource).getIdToPaymentMethodMap(
							this, dataType);
		} else {
			throw new UnsupportedOperationException("Unsupported dataType for this export.");
		}
		// The method reference is bound at this point, so a null processedInvoicesCallback throws
		// NullPointerException before anything is listed.
		List<ExportInvoiceSummary> invoiceSummaries = 
				(List<ExportInvoiceSummary>) dataSource.list(dateInterval, messageHandler, processedInvoicesCallback::addProcessedDocumentIds);
		
		Document document;
		if (dataType.equals(ExportDataType.INVOICES) || 
				dataType.equals(ExportDataType.GASTRODAT_INVOICES)){
			document = exportInvoices(dataType, idToPaymentMethodMap, invoiceSummaries, 
					dataSource.getTaxTypeMapper());
		} else {
			throw new IllegalArgumentException("Export type "+dataType+" is not supported "+
			"in Birokrat via Vasco export.");
		}
		// The document is fully built before this line, so a UserException for a missing cost
		// center or an unsupported tax leaves the output file untouched; constructing the
		// PrintWriter creates or truncates the file.
		PrintWriter writer = new PrintWriter(outputFile, OUTPUT_FILE_ENCODING);
		try {
			XMLWriter xmlWriter = new XMLWriter(writer, OutputFormat.createPrettyPrint());
			xmlWriter.write(document);
			xmlWriter.close();
		} catch (UnsupportedEncodingException e1) {
			writer.print(document.asXML());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		finally {
			writer.close();
		}
	}

	private Document exportInvoices(ExportDataType dataType,
			Map<Long, PaymentMethod> idToPaymentMethodMap,
			List<ExportInvoiceSummary> invoiceSummaries, 
			TaxTypeMapper idToTaxTypeMap) {
		// A null cost center stops the whole export here; an empty one passes and is replaced per
		// entry by the vendor code in createXmlExportElements.
		String costCenter = getStringSettingValue(ExportSetting.COST_CENTER, dataType);
		if (costCenter == null)
			throw new UserException(I18n.i18n("BirokratViaVascoExportSettings.CostCenterNullException", 
					"Please enter cost center."));
		Document document = DocumentHelper.createDocument();
        Element invoicesExport = document.addElement("Prenos");
        invoicesExport.addAttribute("xsi:noNamespaceSchemaLocation", 
        		"http://www.vasco.si/xml/vasco-kn-21.xsd");
        invoicesExport.addAttribute("xmlns:xsi", 
        		"http://www.w3.org/2001/XMLSchema-instance");

        // Each invoice yields, in order: a header debit on the total konto with the gross amount,
        // a credit on the same konto with the gross amount, credits for service and product net
        // amounts if present, a debit per payment and a credit per tax. Example: one product
        // summary, one payment and one tax, all with kontos set, give five Knjizba entries.
        for (ExportInvoiceSummary invoiceSummary : invoiceSummaries){
        	// A purchaser without a country counts as domestic; otherwise the country must equal
        	// that of the default party's default address, and the result picks domestic or
        	// foreign kontos for total, services and products.
        	boolean isDomestic = 
        			invoiceSummary.getPurchaserCountry() == null ||
        			invoiceSummary.getPurchaserCountry().
        				equals(Party.defaultParty().getDefaultAddress().getCountry());
			String kontoForTotal = 
					isDomestic ? 
							getStringSettingValue(
									ExportSetting.KONTO_DOMESTIC_INVOICE_TOTAL, 
											dataType) :
							getStringSettingValue(
									ExportSetting.KONTO_FOREIGN_INVOICE_TOTAL, 
											dataType);
			String kontoForServices =
					isDomestic ? 
							getStringSettingValue(
									ExportSetting.KONTO_DOMESTIC_SERVICES_NET_AMOUNT, 
											dataType) :
							getStringSettingValue(
									ExportSetting.KONTO_FOREIGN_SERVICES_NET_AMOUNT, 
											dataType);
			String kontoForProducts = 
					isDomestic ? 
							getStringSettingValue(
									ExportSetting.KONTO_DOMESTIC_PRODUCTS_NET_AMOUNT, 
											dataType) :
							getStringSettingValue(
									ExportSetting.KONTO_FOREIGN_PRODUCTS_NET_AMOUNT, 
											dataType);
			invoicesExport.add(createXmlExportElements(invoiceSummary, costCenter, kontoForTotal, true, 
					bookKeepingAccountSideXmlFieldMap.get(BookKeepingAccountSide.DEBIT), 
					invoiceSummary.getGrossAmount()));
			invoicesExport.add(createXmlExportElements(invoiceSummary, costCenter, kontoForTotal, false, 
					bookKeepingAccountSideXmlFieldMap.get(BookKeepingAccountSide.CREDIT), 
					invoiceSummary.getGrossAmount()));
			// A missing product-type summary produces no entry rather than a zero-amount one.
			ExportProductTypeTypeSummary exportServicesSummary = invoiceSummary.getProductTypeTypeSummaries().get(
					ProductTypeType.SERVICE);
			if (exportServicesSummary != null)
				invoicesExport.add(createXmlExportElements(invoiceSummary, costCenter, kontoForServices, false,
						bookKeepingAccountSideXmlFieldMap.get(BookKeepingAccountSide.CREDIT), 
						exportServicesSummary.getNetAmountInInvoiceCurrency()));
			ExportProductTypeTypeSummary exportProductsSummary = invoiceSummary.getProductTypeTypeSummaries().get(
					ProductTypeType.PRODUCT);
			if (exportProductsSummary != null){
				invoicesExport.add(createXmlExportElements(invoiceSummary, costCenter, kontoForProducts, false,
						bookKeepingAccountSideXmlFieldMap.get(BookKeepingAccountSide.CREDIT), 
						exportProductsSummary.getNetAmountInInvoiceCurrency()));
			}
			for (ExportPaymentSummary paymentSummary : invoiceSummary.getPayments().getSummaries()){
				// A payment whose konto resolves to null or empty is skipped, so its amount
				// appears in no debit entry.
				String paymentKonto = paymentSummary.getKonto(
						this, dataType, idToPaymentMethodMap, paymentSummary);
				if (paymentKonto != null && !paymentKonto.isEmpty())
					invoicesExport.add(createXmlExportElements(invoiceSummary, costCenter, paymentKonto, false,
							bookKeepingAccountSideXmlFieldMap.get(BookKeepingAccountSide.DEBIT), 
							paymentSummary.getPaidAmount()));
			}
			// Every tax summary gives one credit line on the konto configured for its tax type;
			// those whose konto is null or empty are left out.
			for (ExportTaxSummary taxSummary : invoiceSummary.getTaxesSummaries()){
				// The tax type id is mapped to a setting key, and that key's configured value is
				// the konto.
				String taxKonto = getStringSettingValue(
						idToTaxTypeMap.get(taxSummary.getTaxTypeId()), dataType);
				if (taxKonto != null && !taxKonto.isEmpty())
					invoicesExport.add(createXmlExportElements(invoiceSummary, costCenter, taxKonto, false,
							bookKeepingAccountSideXmlFieldMap.get(BookKeepingAccountSide.CREDIT), 
							taxSummary.getTaxAmount()));
			}
        }
		return document;
	}

	private Element createXmlExportElements(ExportInvoiceSummary summary,
			String costCenter, String konto, boolean header, String accountSideXmlElement,
			BigDecimal moneyAmount) {
		Date documentTimestamp = summary.getDocumentTimestamp();
		
		// exportInvoices, the only caller, has already rejected null, so in practice this fallback
		// to the vendor code covers an empty cost center.
		if (costCenter == null || costCenter.isEmpty())
			costCenter = summary.getVendorCode();
		
		Element element = DocumentHelper.createElement("Knjizba");
		element.addElement("Simbol").addText("1");
		// Without an invoice number the formatted document date is used as Dokument, and Veza is
		// left out further down.
		element.addElement("Dokument").addText(summary.getNumber() == null ? 
				DATE_FORMAT.format(documentTimestamp) : summary.getNumber().getFullNumber());
		// Datum_knjizenja is the current date at export time, not the invoice date, so the same
		// data exported on different days differs here.
		element.addElement("Datum_knjizenja").addText(DATE_FORMAT.format(new Date()));
		Element invoiceIntervalElement = element.addElement("Obracunsko_obdobje");
		invoiceIntervalElement.addElement("Mesec").addText(""+(DateUtils.getMonth(documentTimestamp)+1));
		invoiceIntervalElement.addElement("Leto").addText(""+DateUtils.getYear(documentTimestamp));
		element.addElement("Datum_dokumenta").addText(DATE_FORMAT.format(documentTimestamp));
		// VAT invoices are described by their number, so such a summary must have one; others are
		// described by the document date and the localized range from
		// getSalesIntervalInvoiceNumbersRange.
		if (summary.isVatInvoice()){
			element.addElement("Opis_dokumenta").addText(
					"Izdan račun "+summary.getNumber().getFullNumber());
		} else {
			element.addElement("Opis_dokumenta").addText(
					"Izkupiček "+DATE_FORMAT.format(documentTimestamp)+" ("+
					summary.getSalesIntervalInvoiceNumbersRange().toLocalizedString() + ")");
		}
		element.addElement("Konto").addText(konto);
		
		// A VAT id made only of spaces counts as missing and gives partner code 0000; a defined id
		// is written unchanged, spaces included.
		boolean isVatDefined = 
				summary.getPurchaserVATId() != null && 
				!StringUtils.removeSpaces(summary.getPurchaserVATId()).isEmpty(); 
		
		String partyCode = isVatDefined ?
				summary.getPurchaserVATId() : "0000";
		Element partnerElement = element.addElement("Partner");
		partnerElement.addElement("Sifra").addText(partyCode);
		// Partner details need both a usable VAT id and a purchaser id; otherwise Partner holds
		// only Sifra.
		if (isVatDefined && summary.getPurchaserId() != null){
			String partyName = summary.getPurchaserName();
			// The first name line fills Naziv1 up to 40 characters, and only a longer first line
			// produces Naziv2, holding the rest plus the second line. Example: a 50-character
			// first line and second line X give characters 0 to 39 in Naziv1 and characters 40 to
			// 49, a space and X in Naziv2; a 30-character first line drops any second line.
			String [] partyNames = partyName.split("\n");
			String partyName1 = partyNames.length > 0 ? partyNames[0] : "";
			partnerElement.addElement("Naziv1").addText(
					(partyName1.length() > 40) ?   partyName1.substring(0, 40) : partyName1);
			if (partyName1.length() > 40) {
				if (partyNames.length > 1)
					partnerElement.addElement("Naziv2").addText(
							partyName1.substring(40) + 
							" " + partyNames[1]);
				else
					partnerElement.addElement("Naziv2").addText(
							partyName1.substring(40));
			}
			if (summary.getPurchaserAddressLine() != null)
				partnerElement.addElement("Naslov").addText(summary.getPurchaserAddressLine());
			// Posta is written when either part exists, and a missing part becomes empty: zip 1000
			// with no city gives "1000 " with a trailing space.
			if (summary.getPurchaserZipCode() != null || summary.getPurchaserCity() != null)
				partnerElement.addElement("Posta").addText(
						StringUtils.emptyIfNull(summary.getPurchaserZipCode()) 
						+" "+StringUtils.emptyIfNull(summary.getPurchaserCity()));
			if (summary.getPurchaserCountry() != null)
				partnerElement.addElement("Drzava").addText(summary.getPurchaserCountry().toLocalizedString());
			partnerElement.addElement("Davcna_stevilka").addText(summary.getPurchaserVATId());
			if (summary.getPurchaserEMSO() != null && !summary.getPurchaserEMSO().isEmpty())
				partnerElement.addElement("Maticna_stevilka").addText(summary.getPurchaserEMSO());
		}
		element.addElement("Sm").addText(costCenter);
		// The element name comes from bookKeepingAccountSideXmlFieldMap, so the amount lands under
		// Debet or Kredit, right-aligned in 18 characters.
		element.addElement(accountSideXmlElement).addText(
				formatDecimal(moneyAmount, 18));
		element.addElement("Otvoritev").addText("0");
		// Only the header entry carries the empty Proti_konto, the due date and the Ir tax block;
		// every entry of one invoice shares the same Dokument and Veza.
		if (header){
			element.addElement("Proti_konto");
			if (summary.getPaymentDueDate() != null)
				element.addElement("Rok_placila").addText(DATE_FORMAT.format(summary.getPaymentDueDate()));
			
			// Ir is added only when taxes exist, and Datum_za_ddv follows all of its Ddv elements.
			if (!summary.getTaxesSummaries().isEmpty()){
				Element invoiceExportElement = element.addElement("Ir");
				exportTaxes(summary.getTaxesSummaries(),
						invoiceExportElement, false);
				invoiceExportElement.addElement("Datum_za_ddv").addText(
						DATE_FORMAT.format(documentTimestamp));
			}
		}
		if (summary.getNumber() != null)
			element.addElement("Veza").addText(
					summary.getNumber().getFullNumber());
		return element;
	}
	
	/**
	 * Adds one Ddv element per tax summary, in collection order, with the tax kind chosen from the
	 * percentage by VascoTaxType.getVascoTaxType; the only call here passes isPurchase false.
	 */
	private void exportTaxes(Collection<ExportTaxSummary> taxSummaries,
			Element exportElement, boolean isPurchase) {
		for (ExportTaxSummary taxSummary : taxSummaries){
			String vascoTaxTag = 
					VascoTaxType.getVascoTaxType(taxSummary.getPercentage(), isPurchase);
			// An unmapped percentage ends the whole export with this UserException before the file
			// is opened; no lines are left out while the rest goes through.
			if (vascoTaxTag == null){
				throw new UserException(I18n.i18n("ExportToVasco.UnsupportedTaxType", 
						"Unsupported tax {0}%! Order lines with this tax type "+
						"will not be exported.", new Object[]{taxSummary.getPercentage()}));
			}
			Element invoiceVatElement = exportElement.addElement("Ddv");
			invoiceVatElement.addElement("Vrsta_ddv").addText(vascoTaxTag);
			// Base and tax amounts are right-aligned in 10-character fields.
			invoiceVatElement.addElement("Osnova").addText(
					formatDecimal(taxSummary.getNetAmount(), 10));
			invoiceVatElement.addElement("Znesek").addText(
					formatDecimal(taxSummary.getTaxAmount(), 10));
		}
	}

	/**
	 * Formats with two decimals, rounding half up as Formatter does for BigDecimal, and left-pads
	 * with spaces to numberOfPlaces characters; null counts as zero and a locale's decimal comma
	 * becomes a point. Example: 1234.567 with width 10 gives "   1234.57".
	 */
	private static String formatDecimal(BigDecimal value, int numberOfPlaces) {
		return String.format("%"+numberOfPlaces+".2f", value == null ? BigDecimal.ZERO : value).
				replace(',', '.');
	}
}
