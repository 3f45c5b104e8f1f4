/*
 * Describes a bookkeeping export that writes invoices to a single XML file and builds the settings
 * pages a user fills in before exporting. The constructor fills the inherited supported-type and
 * basic-setting lists and this class's konto key lists, and getSettingsPages groups them into
 * titled tabs. The product and service net-amount kontos are offered only when
 * OrganizationUnitSettings reports that the unit sells products or services. export hands this
 * object to a new MinimaxExporter, which reads the entered values back through the settings
 * getters.
 */
package si.quasara.blagajna.common.util.export;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.data.DateTimeInterval;

public class MinimaxExportSettings extends BookKeepingExportSettings {

	/**
	 * Keys shown on the "Invoice kontos" page. The list is built once in the constructor, so later
	 * changes to what the organization unit sells are not reflected until a new instance is made.
	 */
	private ArrayList<ExportSettingKey> invoiceKontoTypesSettings = new ArrayList<>();
	private ArrayList<ExportSettingKey> receivedInvoiceKontoTypesSettings = new ArrayList<>();

	public MinimaxExportSettings() {
		exportSupportedDataTypes.add(ExportDataType.INVOICES);
		exportBasicSettings.add(ExportSetting.COST_CENTER);
		exportBasicSettings.add(ExportSetting.PARTY_CODING_TYPE);
		exportBasicSettings.add(ExportSetting.ADAPT_TIMESTAMPS_TO_SALE_INTERVALS);
		exportBasicSettings.add(ExportSetting.SEPARATE_INVOICES_WITH_KNOWN_PURCHASER);
		exportBasicSettings.add(ExportSetting.NULL_PURCHASER_CODE_VALUE);
		exportBasicSettings.add(ExportSetting.NON_VAT_PURCHASER_CODE_VALUE);
		exportBasicSettings.add(ExportSetting.Z_PURCHASER_CODE_VALUE);
		exportBasicSettings.add(ExportSetting.SYMBOL);
		exportBasicSettings.add(ExportSetting.SKIP_PAYMENTS);
		// The domestic block and the foreign block follow the same order: total, non-VAT total,
		// then products and services as enabled.
		invoiceKontoTypesSettings.add(ExportSetting.KONTO_DOMESTIC_INVOICE_TOTAL);
		invoiceKontoTypesSettings.add(ExportSetting.KONTO_DOMESTIC_NON_VAT_INVOICE_TOTAL);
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
		receivedInvoiceKontoTypesSettings.add(ExportSetting.KONTO_DOMESTIC_RECEIVED_INVOICE_TOTAL);
		receivedInvoiceKontoTypesSettings.add(ExportSetting.KONTO_FOREIGN_RECEIVED_INVOICE_TOTAL);
		receivedInvoiceKontoTypesSettings.add(ExportSetting.KONTO_NOT_DEFINED);
	}

	@Override
	public SortedMap<String, List<ExportSettingKey>> getSettingsPages(ExportDataType dataType) {
		SortedMap<String, List<ExportSettingKey>> settingsPages = new TreeMap<>();
		// Pages are keyed by their translated title in a TreeMap, so tabs come out in title order.
		// The leading space sorts before any letter, which keeps the basic settings tab first.
		settingsPages.put(" " + I18n.i18n("ExportSettings.BasicSettingsTabTitle", "Export settings"),
				exportBasicSettings);
		// Only INVOICES gets konto pages; any other data type shows just the basic tab.
		if (dataType.equals(ExportDataType.INVOICES)) {
			settingsPages.put(I18n.i18n("MinimaxExportSettings.InvoiceKontoTypesSettings",
					"Invoice kontos"), invoiceKontoTypesSettings);
			// The payment, tax-type and product-group pages are built by inherited methods on each
			// call, so they follow the current data.
			settingsPages.put(I18n.i18n("MinimaxExportSettings.PaymentsKontoTypesSettings",
					"Payments kontos"), getPaymentMethodKontoSettings());
			settingsPages.put(I18n.i18n("MinimaxExportSettings.TaxTypesKontoTypesSettings",
					"Tax types kontos"), getTaxTypesKontoSettings());
			settingsPages.put(I18n.i18n("MinimaxExportSettings.ProductTypeGroupsKontoTypesSettings",
					"Product type groups kontos"), getProductTypeGroupKontoSettings());
		}
		return settingsPages;
	}

	public String getSettingsPrefix() {
		return "MinimaxExport";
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
		return "xml";
	}

	/**
	 * Output goes to the one file named in the output file field, so no directory is asked for.
	 */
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
			ProgressCallBack progressCallBack, ExportDataSourceMessageHandler messageHandler,
			ProcessedDocumentsCallback processedInvoicesCallback) throws FileNotFoundException, UnsupportedEncodingException {
		// A new exporter is made for each call, and it keeps this settings object as its source of
		// konto values.
		MinimaxExporter exporter = new MinimaxExporter(this, session, outputFile, dataType, dateInterval, orgUnits, processedInvoicesCallback);
		exporter.export(messageHandler);
	}

	@Override
	public String getInstructions() {
		// The default of 1 matches the fallback in MinimaxExporter.getSymbol when the symbol
		// setting is null or empty.
		return I18n.i18n("MinimaxExportSettings.Instructions", "Default symbol value is 1.");
	}
}
