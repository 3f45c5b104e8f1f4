/*
 * Defines the settings for an XML bookkeeping export of issued and received invoices, and hands
 * the export itself to VascoExporter. The constructor builds the setting-key lists once.
 * getSettingsPages then groups those lists, plus lists from the superclass, into titled pages for
 * the requested data type. The same call also fills the page notes, so getPageNote only finds a
 * note after getSettingsPages has run at least once.
 */
package si.quasara.blagajna.common.util.export;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.data.DateTimeInterval;

public class VascoExportSettings extends BookKeepingExportSettings {
	
	/**
	 * Holds the konto keys for issued invoices. Whether the product and service net-amount keys
	 * appear depends on the organization unit settings read in the constructor.
	 */
	private ArrayList<ExportSettingKey> invoiceKontoTypesSettings = new ArrayList<>();
	private ArrayList<ExportSettingKey> receivedInvoiceKontoTypesSettings = new ArrayList<>();
	private ArrayList<ExportSettingKey> invoiceExportBasicSettings = new ArrayList<>();
	/**
	 * Maps localized page titles to note text, and is written only by getSettingsPages.
	 */
	private Map<String, String> pageNotes = new HashMap<>();
	
	public VascoExportSettings() {
		this.exportSupportedDataTypes.add(ExportDataType.INVOICES);
		this.exportSupportedDataTypes.add(ExportDataType.RECEIVED_INVOICES);
		
		exportBasicSettings.add(ExportSetting.COST_CENTER);
		exportBasicSettings.add(ExportSetting.USE_ORGANIZATION_UNIT_CODE_AS_COST_CENTER);
		exportBasicSettings.add(ExportSetting.PARTY_CODING_TYPE);
		exportBasicSettings.add(ExportSetting.SYMBOL);
		exportBasicSettings.add(ExportSetting.SKIP_PAYMENTS);
		
		// This copies the basic keys added so far, and the invoice-only keys are appended after
		// them. The invoices page therefore shows both groups, while received invoices use
		// exportBasicSettings alone. A key added to exportBasicSettings after this line would not
		// reach the invoice list.
		invoiceExportBasicSettings.addAll(exportBasicSettings);
		invoiceExportBasicSettings.add(ExportSetting.USE_PRODUCT_TYPE_GROUP_CODES_AS_COST_CENTER);
		invoiceExportBasicSettings.add(ExportSetting.ADAPT_TIMESTAMPS_TO_SALE_INTERVALS);
		invoiceExportBasicSettings.add(ExportSetting.SEPARATE_INVOICES_WITH_KNOWN_PURCHASER);
		invoiceExportBasicSettings.add(ExportSetting.NULL_PURCHASER_CODE_VALUE);
		invoiceExportBasicSettings.add(ExportSetting.NON_VAT_PURCHASER_CODE_VALUE);
		invoiceExportBasicSettings.add(ExportSetting.Z_PURCHASER_CODE_VALUE);
		invoiceExportBasicSettings.add(ExportSetting.USE_INVOICE_NUMBER_RANGE_AS_SALES_INTERVAL_DATA_ID);
		
		invoiceKontoTypesSettings.add(ExportSetting.KONTO_DOMESTIC_INVOICE_TOTAL);
		invoiceKontoTypesSettings.add(ExportSetting.KONTO_DOMESTIC_NON_VAT_INVOICE_TOTAL);
		// The unit settings are read only when the object is built. If what the unit sells changes
		// later, this instance's list stays as it was.
		if (OrganizationUnitSettings.getInstance().sellsProducts()) {
			invoiceKontoTypesSettings.add(ExportSetting.KONTO_DOMESTIC_PRODUCTS_NET_AMOUNT);
		}
		if (OrganizationUnitSettings.getInstance().sellsServices()) {
			invoiceKontoTypesSettings.add(ExportSetting.KONTO_DOMESTIC_SERVICES_NET_AMOUNT);
		}
		invoiceKontoTypesSettings.add(ExportSetting.KONTO_FOREIGN_INVOICE_TOTAL);
		invoiceKontoTypesSettings.add(ExportSetting.KONTO_FOREIGN_NON_VAT_INVOICE_TOTAL);
		if (OrganizationUnitSettings.getInstance().sellsProducts()) {
			invoiceKontoTypesSettings.add(ExportSetting.KONTO_FOREIGN_PRODUCTS_NET_AMOUNT);
		}
		if (OrganizationUnitSettings.getInstance().sellsServices()) {
			invoiceKontoTypesSettings.add(ExportSetting.KONTO_FOREIGN_SERVICES_NET_AMOUNT);
		}
		
		// Received invoices use a fixed list that has no product or service conditions.
		receivedInvoiceKontoTypesSettings.add(ExportSetting.KONTO_DOMESTIC_RECEIVED_INVOICE_TOTAL);
		receivedInvoiceKontoTypesSettings.add(ExportSetting.KONTO_FOREIGN_RECEIVED_INVOICE_TOTAL);
		receivedInvoiceKontoTypesSettings.add(ExportSetting.KONTO_NOT_DEFINED);
		receivedInvoiceKontoTypesSettings.add(ExportSetting.KONTO_EU_IMPORT_VAT22_TOTAL_DEBET);
		receivedInvoiceKontoTypesSettings.add(ExportSetting.KONTO_EU_IMPORT_VAT22_TOTAL_CREDIT);
	}

	@Override
	public SortedMap<String, List<ExportSettingKey>> getSettingsPages(ExportDataType dataType) {
		// The TreeMap orders pages by title string. The leading space on the basic settings title
		// sorts it before any title starting with a letter, so " Export settings" comes ahead of
		// "Invoice kontos".
		SortedMap<String, List<ExportSettingKey>> settingsPages = new TreeMap<>();
		
		// Any data type other than these two produces an empty page map.
		if (dataType.equals(ExportDataType.INVOICES)) {
			settingsPages.put(" " + I18n.i18n("ExportSettings.BasicSettingsTabTitle", "Export settings"), invoiceExportBasicSettings);
			settingsPages.put(I18n.i18n("VascoExportSettings.InvoiceKontoTypesSettings", "Invoice kontos"), invoiceKontoTypesSettings);
			settingsPages.put(I18n.i18n("VascoExportSettings.PaymentsKontoTypesSettings", "Payments kontos"), getPaymentMethodKontoSettings());
			settingsPages.put(I18n.i18n("VascoExportSettings.TaxTypesKontoTypesSettings", "Tax types kontos"), getTaxTypesKontoSettings());
			settingsPages.put(I18n.i18n("VascoExportSettings.ProductTypeGroupsKontoTypesSettings", "Product type groups kontos"), getProductTypeGroupKontoSettings());
		} else if (dataType.equals(ExportDataType.RECEIVED_INVOICES)) {
			settingsPages.put(" " + I18n.i18n("ExportSettings.BasicSettingsTabTitle", "Export settings"), exportBasicSettings);
			settingsPages.put(I18n.i18n("VascoExportSettings.ReceivedInvoiceKontoTypesSettings", "Received invoice kontos"), receivedInvoiceKontoTypesSettings);
			List<ExportSettingKey> taxTypesKontoSettings = getTaxTypesKontoSettings();
			settingsPages.put(I18n.i18n("VascoExportSettings.TaxTypesKontoTypesSettings", "Tax types kontos"), taxTypesKontoSettings);
		}
		// This note is stored whatever the data type, even for received invoices, which have no
		// payments page. It is keyed by the same localized title as the payments page, so a lookup
		// with that page title finds it.
		pageNotes.put(I18n.i18n("VascoExportSettings.PaymentsKontoTypesSettings", "Payments kontos"), 
				I18n.i18n("VascoExportSettings.PaymentsKonteTypesSettingsNote", "*If konto is not set payment will not be exported."));

		return settingsPages;
	}

	public String getSettingsPrefix() {
		return "VascoExport";
	}

	@Override
	public List<ExportDataType> getSupportedExportDataTypes() {
		// This returns the instance's own list, so a caller that changes it changes these
		// settings.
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
		return "xml";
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
	public void export(Session session, File outputFile, ExportDataType dataType, DateTimeInterval dateInterval, Set<Party> orgUnits,
			ProgressCallBack progressCallBack, ExportDataSourceMessageHandler messageHandler, ProcessedDocumentsCallback processedInvoicesCallback)
			throws FileNotFoundException, UnsupportedEncodingException {
		// A new exporter is created on each call, and this instance is passed so the exporter
		// reads its setting keys from here.
		VascoExporter exporter = new VascoExporter(this, session, outputFile, dataType, dateInterval, orgUnits, processedInvoicesCallback);	
		exporter.export(messageHandler);
	}
	
	@Override
	public String getPageNote(String key) {
		// Returns null for any page without a note, and for every page before getSettingsPages has
		// been called.
		return pageNotes.get(key);
	}

}
