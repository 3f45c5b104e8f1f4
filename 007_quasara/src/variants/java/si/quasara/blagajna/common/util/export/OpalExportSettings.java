/*
 * Writes invoice data for a bookkeeping import as a fixed-width text file in cp1250, and describes
 * which konto settings pages the export dialog shows. export configures a data source, lists
 * invoice summaries and hands them to exportInvoices. For each invoice, exportInvoices writes an
 * optional purchaser "K" record, a "G" header, "R" payment rows for non-VAT invoices, one untaxed
 * "P" row and one "P" row per tax line. Each row ends with CRLF. Konto codes come from stored
 * setting values whose keys are the ones offered on the settings pages, and the constructor reads
 * the current customer sells option to choose which net-amount keys appear.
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

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.util.ComponentKey;
import si.quasara.blagajna.common.workstation.data.CustomerSellsOption;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.organization.VatLiableType;
import si.quasara.blagajna.product.data.TaxTypeMapper;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.StringUtils;
import si.quasara.common.util.TextExporter;

public class OpalExportSettings extends BookKeepingExportSettings {

	/**
	 * Keys for the invoice kontos page. They are filled once in the constructor, so a later change
	 * to the customer sells option does not alter this instance.
	 */
	private ArrayList<ExportSettingKey> invoiceKontoTypesSettings = new ArrayList<ExportSettingKey>();
	
	/**
	 * An unsupported charset name makes export throw UnsupportedEncodingException before anything
	 * is written.
	 */
	private static final String OUTPUT_FILE_ENCODING = "cp1250";
	
	/**
	 * Key order here becomes the order on the invoice kontos page: the domestic keys come first,
	 * then the foreign ones. With option BOTH the page has six keys; with PRODUCT it has four
	 * (both totals plus both products nets).
	 */
	public OpalExportSettings() {
		exportSupportedDataTypes.add(ExportDataType.INVOICES);
		
		exportBasicSettings.add(ExportSetting.COST_HOLDER);
		exportBasicSettings.add(ExportSetting.COST_CENTER);
		exportBasicSettings.add(ExportSetting.ADAPT_TIMESTAMPS_TO_SALE_INTERVALS);
		exportBasicSettings.add(ExportSetting.PARTY_CODING_TYPE);

		invoiceKontoTypesSettings.add(ExportSetting.KONTO_DOMESTIC_INVOICE_TOTAL);
		// PRODUCT or BOTH adds the products net key; SERVICE or BOTH adds the services key below.
		if (OrganizationUnitSettings.getInstance().getCustomerSellsOption().equals(CustomerSellsOption.PRODUCT) 
				|| OrganizationUnitSettings.getInstance().getCustomerSellsOption().equals(CustomerSellsOption.BOTH)) {
			invoiceKontoTypesSettings.add(ExportSetting.KONTO_DOMESTIC_PRODUCTS_NET_AMOUNT);
		}
		if (OrganizationUnitSettings.getInstance().getCustomerSellsOption().equals(CustomerSellsOption.SERVICE) 
				|| OrganizationUnitSettings.getInstance().getCustomerSellsOption().equals(CustomerSellsOption.BOTH)) {
			invoiceKontoTypesSettings.add(ExportSetting.KONTO_DOMESTIC_SERVICES_NET_AMOUNT);
		}
		invoiceKontoTypesSettings.add(ExportSetting.KONTO_FOREIGN_INVOICE_TOTAL);
		if (OrganizationUnitSettings.getInstance().getCustomerSellsOption().equals(CustomerSellsOption.PRODUCT) 
				|| OrganizationUnitSettings.getInstance().getCustomerSellsOption().equals(CustomerSellsOption.BOTH)) {
			invoiceKontoTypesSettings.add(ExportSetting.KONTO_FOREIGN_PRODUCTS_NET_AMOUNT);
		}
		if (OrganizationUnitSettings.getInstance().getCustomerSellsOption().equals(CustomerSellsOption.SERVICE) 
				|| OrganizationUnitSettings.getInstance().getCustomerSellsOption().equals(CustomerSellsOption.BOTH)) {
			invoiceKontoTypesSettings.add(ExportSetting.KONTO_FOREIGN_SERVICES_NET_AMOUNT);
		}
	}

	@Override
	public SortedMap<String, List<ExportSettingKey>> getSettingsPages(
			ExportDataType dataType) {
		// A TreeMap orders the tabs by translated title text, not by insertion order.
		SortedMap<String, List<ExportSettingKey>> settingsPages = new TreeMap<>();
		settingsPages.put(I18n.i18n("ExportSettings.BasicSettingsTabTitle", "Export settings"), exportBasicSettings);

		// Other data types get only the basic page. The payment and tax pages are rebuilt by the
		// inherited helpers on every call.
		if (dataType.equals(ExportDataType.INVOICES)) {
			settingsPages.put(I18n.i18n("OpalExportSettings.InvoiceKontoTypesSettings", "Invoice kontos"), invoiceKontoTypesSettings);
			settingsPages.put(I18n.i18n("OpalExportSettings.PaymentsKontoTypesSettings", "Payments kontos"), getPaymentMethodKontoSettings());
			settingsPages.put(I18n.i18n("OpalExportSettings.TaxTypesKontoTypesSettings", "Tax types kontos"), getTaxTypesKontoSettings());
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
	public boolean isOutputDirectoryRequired() {
		return false;
	}

	@Override
	public String getProgressDescription() {
		return null;
	}

	@Override
	public void export(Session session, File outputFile,
			ExportDataType dataType, DateTimeInterval dateInterval,
			Set<Party> orgUnits, ProgressCallBack progressCallBack,
			ExportDataSourceMessageHandler exportDataSourceMessageHandler,
			ExportProcessedInvoicesCallback exportProcessedInvoicesCallback)
			throws FileNotFoundException, UnsupportedEncodingException {
		// The restriction and flags are set before list, because list is the call that reads them.
		ExportDocumentDataSource dataSource = new ExportAdvantikInvoiceDataSource(session);
		dataSource.addRestriction(ExportDataSourceRestriction.ORGANIZATION_UNIT, orgUnits);
		dataSource.setAdaptTimestampsToSaleIntervals(getBooleanSettingValue(
				ExportSetting.ADAPT_TIMESTAMPS_TO_SALE_INTERVALS, dataType));
		dataSource.setGroupDailyPOSIncome(groupDailyPOSIncome());
		dataSource.setExcludeAlreadyExported(getBooleanSettingValue(
				ExportSetting.EXCLUDE_ALREADY_EXPORTED_INVOICES, dataType));
		
		List<ExportInvoiceSummary> invoiceSummaries = dataSource.list(
				dateInterval, 
				exportDataSourceMessageHandler, 
				exportProcessedInvoicesCallback);

		// The tax type mapper is taken after list, from the same data source that produced the
		// summaries.
		TaxTypeMapper taxTypeMapper = dataSource.getTaxTypeMapper();
		
		// The file is opened only after listing succeeds, so a listing failure leaves any existing
		// file untouched. The finally block closes the writer even when exportInvoices throws. An
		// unsupported type throws only after the file has been created.
		PrintWriter writer = new PrintWriter(outputFile, OUTPUT_FILE_ENCODING);
		try {
			if (dataType.equals(ExportDataType.INVOICES)) {
				exportInvoices(dataType, dataSource, invoiceSummaries,
						taxTypeMapper, writer);
			} else {
				throw new IllegalArgumentException("Export type " + dataType + "is not supported in Opal export.");
			}
		} finally {
			writer.close();
		}
	}
	
	/**
	 * Builds the purchaser record with widths 1,10,35,35,30,5,25,1,15,15. The name splits at its
	 * first newline, so "Acme\nSales\nDept" becomes "Acme" and "Sales Dept". The VAT flag is D for
	 * YES, N for any other value, and K when the type is unknown.
	 */
	private TextExporter getPurchaserExporter(ExportInvoiceSummary invoiceSummary) {
		TextExporter purchaserRecord = new TextExporter();
		purchaserRecord.add("K", 1);
		purchaserRecord.add(invoiceSummary.getPurchaserCode(), 10);
		// split needs a non-null purchaser name.
		String[] nameLines = invoiceSummary.getPurchaserName().split("\n", 2);
		purchaserRecord.add(nameLines[0], 35);
		if (nameLines.length > 1) {
			purchaserRecord.add(nameLines[1].replaceAll("\n", " "), 35);
		} else {
			purchaserRecord.add(null, 35);
		}
		purchaserRecord.add(StringUtils.emptyIfNull(invoiceSummary.getPurchaserAddressLine()), 30);
		purchaserRecord.add(StringUtils.emptyIfNull(invoiceSummary.getPurchaserZipCode()), 5);
		purchaserRecord.add(StringUtils.emptyIfNull(invoiceSummary.getPurchaserCity()), 25);
		if (invoiceSummary.getPurchaserVatLiableType() != null) {
			purchaserRecord.add(
					invoiceSummary.getPurchaserVatLiableType().equals(VatLiableType.YES) 
						? "D" : "N",
					1);
		} else {
			purchaserRecord.add("K", 1);
		}
		purchaserRecord.add(StringUtils.emptyIfNull(invoiceSummary.getPurchaserVATId()), 15);
		purchaserRecord.add(StringUtils.emptyIfNull(invoiceSummary.getPurchaserEMSO()), 15);
		
		return purchaserRecord;
	}
	
	private void exportInvoices(ExportDataType dataType,
			ExportDocumentDataSource dataSource,
			List<ExportInvoiceSummary> invoiceSummaries,
			TaxTypeMapper taxTypeMapper, PrintWriter writer) {
		Map<Long, PaymentMethod> idToPaymentMethodMap = dataSource.getIdToPaymentMethodMap();
		
		for (ExportInvoiceSummary invoiceSummary : invoiceSummaries) {
			// This record depends on the purchaser id, while the header's party code checks
			// hasPurchaser.
			if (invoiceSummary.getPurchaserId() != null) {
				TextExporter purchaserRecord = getPurchaserExporter(invoiceSummary);
				writer.print(purchaserRecord.getRowAsFixedLength() + "\r\n");
			}
			
			TextExporter headerRecord = new TextExporter();
			headerRecord.add("G", 1);
			// A summary without a number is identified by its date and vendor code, as built by
			// formatDailyPosIncomeHeader.
			if (invoiceSummary.getNumber() != null) {
				headerRecord.add(invoiceSummary.getNumber().getFullNumber(), 15);
			} else {
				headerRecord.add(formatDailyPosIncomeHeader(
						invoiceSummary.getDocumentTimestamp(), 
						invoiceSummary.getVendorCode()
						), 15);
			}
			if (invoiceSummary.hasPurchaser()) {
				// The setting stores an enum constant name. A value that matches no constant makes
				// valueOf throw IllegalArgumentException.
				headerRecord.add(invoiceSummary.getPurchaserSummary().getIdentByType(
						PartyCodingType.valueOf(getStringSettingValue(
								ExportSetting.PARTY_CODING_TYPE, dataType)), ""), 10);
			} else {
				headerRecord.add("", 10);
			}
			// The dispatch date falls back to the document timestamp when no dispatch start is
			// set.
			Date dispatchDate = invoiceSummary.getDispatchFromDate() == null 
					? invoiceSummary.getDocumentTimestamp() 
					: invoiceSummary.getDispatchFromDate();
			headerRecord.add(formatDate(dispatchDate), 10);
			headerRecord.add(formatDate(invoiceSummary.getDocumentTimestamp()), 10);
			headerRecord.add(formatDate(invoiceSummary.getPaymentDueDate()), 10);
			headerRecord.add(getStringSettingValue(ExportSetting.KONTO_DOMESTIC_INVOICE_TOTAL, dataType), 8); //TODO: domace stranke!
			// No width is given here because formatNumber already pads the value to 15 characters.
			headerRecord.add(formatNumber(invoiceSummary.getGrossAmount()));
			headerRecord.add("R", 1);
			writer.print(headerRecord.getRowAsFixedLength() + "\r\n");
			// headerRecord is reused for every row of this invoice, so it must be cleared after
			// each print or the fields would pile up into the next row.
			headerRecord.clear();
			
			
			if (!invoiceSummary.isVatInvoice()) {
				//payments
				for (ExportPaymentSummary paymentSummary : invoiceSummary.getPayments().getSummaries()) {
					headerRecord.add("R", 1);
					// The payment method itself serves as the setting key. An id missing from the
					// map gives a null key.
					headerRecord.add(getStringSettingValue((ComponentKey) idToPaymentMethodMap.get(paymentSummary.getPaymentMethodId()), dataType), 8); //TODO: tuja valuta
					headerRecord.add(formatNumber(paymentSummary.getPaidAmount()), 15);
					
					writer.print(headerRecord.getRowAsFixedLength() + "\r\n");
					headerRecord.clear();
				}
			}
			
			// ddv-less entry
			headerRecord.add("P", 1);
			// A unit that sells only products is offered no services konto, so its net goes to the products konto.
			headerRecord.add(getStringSettingValue(OrganizationUnitSettings.getInstance().getCustomerSellsOption().equals(CustomerSellsOption.PRODUCT)
					? ExportSetting.KONTO_DOMESTIC_PRODUCTS_NET_AMOUNT : ExportSetting.KONTO_DOMESTIC_SERVICES_NET_AMOUNT, dataType), 8);
			// The net amount fills both the amount column and the base column of this row.
			headerRecord.add(formatNumber(invoiceSummary.getNetAmount()), 15);
			// A blank tax type and a 0.00 percent mark this as the untaxed row, unlike the DDV
			// rows below.
			headerRecord.add(null, 3); // empty tax type
			headerRecord.add(formatNumber(invoiceSummary.getNetAmount()), 15);
			headerRecord.add(formatPercent(BigDecimal.ZERO), 10);
			
			writer.print(headerRecord.getRowAsFixedLength() + "\r\n");
			headerRecord.clear();
			
			// Each tax line takes its konto from the setting keyed by its mapped tax type. The tax
			// amount goes in the amount column and the net in the base column.
			for (ExportTaxSummary taxLine : invoiceSummary.getTaxesSummaries()) {
				headerRecord.add("P", 1);
				headerRecord.add(getStringSettingValue(taxTypeMapper.get(taxLine.getTaxTypeId()), dataType), 8);
				headerRecord.add(formatNumber(taxLine.getTaxAmount()), 15);
				headerRecord.add("DDV", 3);
				headerRecord.add(formatNumber(taxLine.getNetAmount()), 15);
				headerRecord.add(formatPercent(taxLine.getPercentage()), 10);
				
				writer.print(headerRecord.getRowAsFixedLength() + "\r\n");
				headerRecord.clear();
			}
		}
	}
	
	/**
	 * Gives day.month.year, such as 05.03.YYYY. A null date returns null, for example a missing
	 * payment due date.
	 */
	private static String formatDate(Date date) {
		if (date == null) {
			return null;
		} else {
			return String.format("%1$td.%1$tm.%1$tY", date);
		}
	}
	
	/**
	 * A null or any zero value such as 0.000 becomes plain zero. Output is right-aligned in 15
	 * characters with two decimals, so 1234.5 becomes "        1234.50". The decimal separator
	 * follows the JVM default locale.
	 */
	private static String formatNumber(BigDecimal bd) {
		if (bd == null || bd.signum() == 0) {
			bd = BigDecimal.ZERO;
		}
		return String.format("%15.2f", bd);
	}
	
	/**
	 * Same rules as formatNumber but 10 characters wide, so 22 becomes "     22.00".
	 */
	private static String formatPercent(BigDecimal bd) {
		if (bd == null || bd.signum() == 0) {
			bd = BigDecimal.ZERO;
		}
		return String.format("%10.2f", bd);
	}
	
	/**
	 * Builds year, zero-padded month and zero-padded day, then "-" and the code. One is added
	 * because DateUtils.getMonth is treated as zero-based. A null date yields "-" plus the code,
	 * and a null code leaves a trailing dash.
	 */
	private static String formatDailyPosIncomeHeader(Date date, String posCode) {
		String formatedDate = "";
		if (date != null) {
			final int day = DateUtils.getDayOfMonth(date);
			final int month = DateUtils.getMonth(date) + 1;
			
			formatedDate = String.valueOf(DateUtils.getYear(date)) 
					+ (month < 10 ? "0" : "") + String.valueOf(month) 
					+ (day < 10 ? "0" : "") + String.valueOf(day);
		}
		
		return formatedDate + "-" + StringUtils.emptyIfNull(posCode);
	}

}
