/*
 * Exports invoices to a fixed-width text file for the Opal bookkeeping program and describes the
 * settings pages the export UI shows. The constructor fills the inherited lists of supported data
 * types and basic settings, and its own list of invoice konto settings. getSettingsPages groups
 * these lists under localized titles. export chooses and configures a data source, lists invoice
 * summaries and writes them in cp1250 through exportInvoices. For each invoice, exportInvoices
 * writes an optional purchaser row, a header row, payment rows, a net-amount row and one row per
 * tax summary, each ending with CRLF.
 */
package si.quasara.blagajna.common.util.export;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.hibernate.Session;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.util.ComponentKey;
import si.quasara.blagajna.common.util.gastrodat.ExportGastrodatInvoiceDataSource;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.organization.VatLiableType;
import si.quasara.blagajna.product.data.TaxTypeMapper;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.StringUtils;
import si.quasara.common.util.TextExporter;

/**
 * Export nastavitve za knjigovodski program Opal
 */
public class OpalExportSettings extends BookKeepingExportSettings {
	/**
	 * Konto settings shown on the "Invoice kontos" page; the constructor fills them, and
	 * exportInvoices reads konto values through getStringSettingValue.
	 */
	private ArrayList<ExportSettingKey> invoiceKontoTypesSettings = new ArrayList<ExportSettingKey>();
	
	/**
	 * Passed to the PrintWriter constructor; an encoding name the JVM does not know makes it throw
	 * UnsupportedEncodingException, which export declares.
	 */
	private static final String OUTPUT_FILE_ENCODING="cp1250"; 
		
	public OpalExportSettings() {
		exportSupportedDataTypes.add(ExportDataType.INVOICES);
		// Gastrodat invoices are offered only when that module is enabled; otherwise INVOICES is
		// the only supported type.
		if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.EXPORT_GASTRODAT_INVOICES)) {
			exportSupportedDataTypes.add(ExportDataType.GASTRODAT_INVOICES);
		}
		exportBasicSettings.add(ExportSetting.COST_HOLDER);
		exportBasicSettings.add(ExportSetting.COST_CENTER);
		exportBasicSettings.add(ExportSetting.ADAPT_TIMESTAMPS_TO_SALE_INTERVALS);
		exportBasicSettings.add(ExportSetting.PARTY_CODING_TYPE);
		invoiceKontoTypesSettings.add(ExportSetting.KONTO_DOMESTIC_INVOICE_TOTAL);
		invoiceKontoTypesSettings.add(ExportSetting.KONTO_DOMESTIC_PRODUCTS_NET_AMOUNT);
		invoiceKontoTypesSettings.add(ExportSetting.KONTO_DOMESTIC_SERVICES_NET_AMOUNT);
		invoiceKontoTypesSettings.add(ExportSetting.KONTO_FOREIGN_INVOICE_TOTAL);
		invoiceKontoTypesSettings.add(ExportSetting.KONTO_FOREIGN_PRODUCTS_NET_AMOUNT);
		invoiceKontoTypesSettings.add(ExportSetting.KONTO_FOREIGN_SERVICES_NET_AMOUNT);
	}
	
	@Override
	public SortedMap<String, List<ExportSettingKey>> getSettingsPages(ExportDataType dataType) {
		// A TreeMap orders pages by their localized title, so tab order follows the alphabet of
		// the current language, not insertion order.
		SortedMap<String, List<ExportSettingKey>> settingsPages = new TreeMap<String, List<ExportSettingKey>>(); 
		settingsPages.put(I18n.i18n("ExportSettings.BasicSettingsTabTitle", "Export settings"), exportBasicSettings);
		
		// Only the two invoice types get konto pages; any other type shows just the basic settings
		// page.
		if (dataType.equals(ExportDataType.INVOICES) || dataType.equals(ExportDataType.GASTRODAT_INVOICES)) {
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
		return "OpalExport";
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
	public void export(Session session, File outputFile, ExportDataType dataType, DateTimeInterval dateInterval,
		Set<Party> orgUnits, ProgressCallBack progressCallBack, ExportDataSourceMessageHandler messageHandler,
		ProcessedDocumentsCallback processedInvoicesCallback) throws FileNotFoundException, UnsupportedEncodingException {
		
		ExportInvoiceDataSource dataSource;
		// Any type other than GASTRODAT_INVOICES, including types rejected further down, uses the
		// Advantik data source.
		if (dataType.equals(ExportDataType.GASTRODAT_INVOICES)) {
			dataSource = new ExportGastrodatInvoiceDataSource(session);
		} else {
			dataSource = new ExportAdvantikInvoiceDataSource(session);
		}
		// Organization-unit restriction and flags are set on the data source before list() runs
		// below.
		dataSource.addRestriction(ExportDataSourceRestriction.ORGANIZATION_UNIT, orgUnits);
		dataSource.setAdaptTimestampsToSaleIntervals(getBooleanSettingValue(ExportSetting.ADAPT_TIMESTAMPS_TO_SALE_INTERVALS, dataType));
		dataSource.setGroupDailyPOSIncome(groupDailyPOSIncome());
		dataSource.setExcludeAlreadyExported(getBooleanSettingValue(ExportSetting.EXCLUDE_ALREADY_EXPORTED_INVOICES, dataType));
		// The method reference lets the data source pass the ids of documents it processes to the
		// callback; the raw result is cast to invoice summaries.
		List<ExportInvoiceSummary> invoiceSummaries = (List<ExportInvoiceSummary>) dataSource.list(dateInterval, messageHandler, processedInvoicesCallback::addProcessedDocumentIds);		
		// Maps tax type ids to the setting keys whose konto values label the VAT rows.
		TaxTypeMapper taxTypeMapper = dataSource.getTaxTypeMapper();
		
		// Creates or truncates the output file, or throws FileNotFoundException; the finally block
		// closes it even if writing throws.
		PrintWriter writer = new PrintWriter(outputFile, OUTPUT_FILE_ENCODING);
		try {
			if (dataType.equals(ExportDataType.INVOICES) || dataType.equals(ExportDataType.GASTRODAT_INVOICES)) {
				exportInvoices(dataType, dataSource, invoiceSummaries, taxTypeMapper, writer);
			} else {
				throw new IllegalArgumentException("Export type "+dataType+" is not supported in Opal export.");
			}

		} finally {
			writer.close();
		}
	}
	
	/**
	 * Builds a "K" row of fixed-width fields for the purchaser. The name is split at its first
	 * newline: "A\nB\nC" gives "A" in the first 35-character field and "B C" in the second. With
	 * no newline, the second field is null.
	 */
	private TextExporter getPurchaserExporter(ExportInvoiceSummary invoiceSummary) {
		TextExporter exporter = new TextExporter();
		
		exporter.add("K", 1); // Skupina: Kupci & Dobavitelji
		exporter.add(invoiceSummary.getPurchaserCode(), 10); //NK
		String[] nameParts = invoiceSummary.getPurchaserName().split("\n", 2);
		exporter.add(nameParts[0], 35); // Ime
		if (nameParts.length > 1) {
			exporter.add(nameParts[1].replaceAll("\n", " "), 35); // Ime (dopolnilo)
		} else {
			exporter.add(null, 35);
		}
		exporter.add(StringUtils.emptyIfNull(invoiceSummary.getPurchaserAddressLine()), 30); // Ulica
		exporter.add(StringUtils.emptyIfNull(invoiceSummary.getPurchaserZipCode()), 5);
		exporter.add(StringUtils.emptyIfNull(invoiceSummary.getPurchaserCity()), 25); // Kraj
		//Davcni zavezanec D-Da, N-Ne, K-Kupec          (glede na status, ko ni DDV stranka je fizicna oseba)
		if (invoiceSummary.getPurchaserVatLiableType() != null) {
			exporter.add(invoiceSummary.getPurchaserVatLiableType().equals(VatLiableType.YES)? "D" : "N", 1);
		} else {
			exporter.add("K", 1);
		}
		exporter.add(StringUtils.emptyIfNull(invoiceSummary.getPurchaserVATId()), 15); // DDV
		exporter.add(StringUtils.emptyIfNull(invoiceSummary.getPurchaserEMSO()), 15); // EMSO
				
		return exporter;
	}
	
	private void exportInvoices(ExportDataType dataType, ExportInvoiceDataSource dataSource,
			List<ExportInvoiceSummary> invoiceSummaries, TaxTypeMapper taxTypeMapper, PrintWriter writer) {
		// Maps payment method ids to the objects used as setting keys for the konto of each
		// payment row.
		Map<Long, PaymentMethod> idToPaymentMethodMap = dataSource.getIdToPaymentMethodMap();

		// For Gastrodat, the map from the data source is emptied and replaced by one the Gastrodat
		// source builds from these settings and the data type.
		if (dataType.equals(ExportDataType.GASTRODAT_INVOICES)) {
			//gastrodat: nacini placila se pridobijo drugace kot pri standardnem datasource
			idToPaymentMethodMap.clear();
			idToPaymentMethodMap = ((ExportGastrodatInvoiceDataSource)dataSource).getIdToPaymentMethodMap(this, dataType);
		}

		for (ExportInvoiceSummary invoiceSummary : invoiceSummaries) {
			
			// A purchaser row comes before the invoice header only when the summary has a
			// purchaser id.
			if (invoiceSummary.getPurchaserId() != null) {
				writer.print(getPurchaserExporter(invoiceSummary).getRowAsFixedLength() + "\r\n");
			}

			TextExporter exporter = new TextExporter();
			exporter.add("G", 1); // Skupina: Naslov racuna
			// Numbered invoices use their full number. Summaries without a number get a code built
			// from their timestamp and vendor code.
			if (invoiceSummary.getNumber() != null) {
				exporter.add(invoiceSummary.getNumber().getFullNumber(), 15);
			} else {
				exporter.add(formatDailyPosIncomeHeader(invoiceSummary.getDocumentTimestamp(), invoiceSummary.getVendorCode()), 15);
			}
			if (invoiceSummary.hasPurchaser()) {
				// The party coding type comes from a setting; Enum.valueOf throws
				// IllegalArgumentException if the stored name matches no constant.
				exporter.add(invoiceSummary.getPurchaserSummary().getIdentByType
					(PartyCodingType.valueOf(getStringSettingValue(ExportSetting.PARTY_CODING_TYPE, dataType)), ""), 10); 
				// Šifra stranke
			} else {
				exporter.add("", 10); // Šifra stranke
			}
			// The obligation date is the dispatch start date when one exists, otherwise the
			// document timestamp.
			Date dispatchDate = (invoiceSummary.getDispatchFromDate() == null) ? invoiceSummary.getDocumentTimestamp() : invoiceSummary.getDispatchFromDate();
			exporter.add(formatDate(dispatchDate), 10); //Datum obveznosti => datum odpreme, sicer datum izdaje računa
			exporter.add(formatDate(invoiceSummary.getDocumentTimestamp()), 10); // Datum izdaje računa => v našem primeru Datum izdaje računa
			exporter.add(formatDate(invoiceSummary.getPaymentDueDate()), 10); // Valuta plačila => v našem primeru Valuta plačila 
			// The header always uses the domestic invoice-total konto, whatever the purchaser's
			// country.
			exporter.add(getStringSettingValue(ExportSetting.KONTO_DOMESTIC_INVOICE_TOTAL, dataType), 8); // Konto
			
			// TODO: now vrednost = invoiceSummary.getGrossAmount() ; support invoices with more valid taxTypes 
			exporter.add(formatNumber(invoiceSummary.getGrossAmount())); // Vrednost
			exporter.add("R", 1); //Vrednost obrazec R-račun, A-avans
			writer.print(exporter.getRowAsFixedLength() + "\r\n");
			exporter.clear();
			
			// Only invoices that are not VAT invoices get payment rows, one "R" row per payment
			// summary, with the konto found through the payment method's key.
			if (!invoiceSummary.isVatInvoice()) {
				for (ExportPaymentSummary paymentSummary : invoiceSummary.getPayments().getSummaries()) {
					exporter.add("R", 1); // Skupina: Načini plačila: Račun, ček, ...
					exporter.add(getStringSettingValue(
						(ComponentKey)idToPaymentMethodMap.get(paymentSummary.getPaymentMethodId()), dataType), 8); // Konto
					exporter.add(formatNumber(paymentSummary.getPaidAmount()), 15);
					writer.print(exporter.getRowAsFixedLength() + "\r\n");
					exporter.clear();
				}
			}
			// One "P" row carries the whole net amount on the domestic services konto, with a
			// blank VAT mark and a 0.00 rate.
			exporter.add("P", 1); // Skupina: Vrstice – stroškovna mesta
			exporter.add(getStringSettingValue(ExportSetting.KONTO_DOMESTIC_SERVICES_NET_AMOUNT, dataType), 8); // Konto
			//Vrednost
			exporter.add(formatNumber(invoiceSummary.getNetAmount()), 15);
			exporter.add(null, 3); // brez oznake DDV
			exporter.add(formatNumber(invoiceSummary.getNetAmount()), 15); // Osnova obračuna DDV
			exporter.add(formatPercent(BigDecimal.ZERO), 10); // Stopnja DDV
			writer.print(exporter.getRowAsFixedLength() + "\r\n");
			exporter.clear();
			
			// vrstica DDV za vsako stopnjo DDV
			for (ExportTaxSummary taxLine : invoiceSummary.getTaxesSummaries()) {
				exporter.add("P", 1); // Skupina: Vrstice – stroškovna mesta
				exporter.add(getStringSettingValue(taxTypeMapper.get(taxLine.getTaxTypeId()), dataType), 8); // Konto za tip DDV
				exporter.add(formatNumber(taxLine.getTaxAmount()), 15); //DDV
				exporter.add("DDV", 3); // oznaka DDV
				exporter.add(formatNumber(taxLine.getNetAmount()), 15); // Osnova obračuna DDV
				exporter.add(formatPercent(taxLine.getPercentage()), 10); // Stopnja DDV
				writer.print(exporter.getRowAsFixedLength() + "\r\n");
				exporter.clear();
			}
		}
	}
	
	
	private static String formatDate(Date date) {
		// Gives day.month.year with two-digit day and month. A null date returns null, which the
		// exporter receives as a null field.
		return (date == null) ? null : String.format("%1$td.%1$tm.%1$tY", date);
	}
	
	private static String formatNumber(BigDecimal value) {
		// Null or zero becomes BigDecimal.ZERO. The result is right-aligned to 15 characters with
		// two decimals, so 1234.5 gives "        1234.50". String.format uses the default locale,
		// so the decimal separator depends on it.
		return String.format("%15.2f",((value == null || value.signum() == 0) ? BigDecimal.ZERO : value));
	}
	
	private static String formatPercent(BigDecimal value) {
		// Same rule at width 10, so 22 gives "     22.00".
		return String.format("%10.2f",((value == null || value.signum() == 0) ? BigDecimal.ZERO : value));
	}
	
	/**
	 * Concatenates the year, zero-padded month and zero-padded day with "-" and the vendor code. A
	 * month index of 2 and day 5 give the year followed by "0305-" and the vendor code. A null
	 * date leaves only "-" and the code, and a null code becomes empty.
	 */
	private static String formatDailyPosIncomeHeader(Date date, String vendorCode) {
		String datePart = "";
		if (date != null) {
			int day = DateUtils.getDayOfMonth(date);
			int month = DateUtils.getMonth(date) + 1; //january = 0
			datePart = String.valueOf(DateUtils.getYear(date)) + (month < 10 ? "0" : "") + String.valueOf(month) +
				(day < 10 ? "0" : "") + String.valueOf(day); 
		}
		return datePart + "-" + StringUtils.emptyIfNull(vendorCode);
	}
}
