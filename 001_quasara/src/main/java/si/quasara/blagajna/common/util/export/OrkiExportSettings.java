/*
 * Configures the Orki bookkeeping export, which supports only invoices. The constructor fills the
 * inherited supported-type and basic-settings lists and its own list of invoice kontos, and
 * getSettingsPages arranges these lists into titled pages for a data type. The remaining overrides
 * fix the output form as a required CSV file, and export builds a new OrkiExporter for each call
 * and feeds it an invoice data source.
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
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.data.DateTimeInterval;

public class OrkiExportSettings extends BookKeepingExportSettings {

	/**
	 * The six invoice konto settings shown together on the invoice kontos page.
	 */
	private ArrayList<ExportSettingKey> invoiceKontoTypesSettings = new ArrayList<ExportSettingKey>();


	public OrkiExportSettings() {
		exportSupportedDataTypes.add(ExportDataType.INVOICES);

		exportBasicSettings.add(ExportSetting.COST_CENTER);
		exportBasicSettings.add(ExportSetting.COST_HOLDER);
		exportBasicSettings.add(ExportSetting.ADAPT_TIMESTAMPS_TO_SALE_INTERVALS);
		exportBasicSettings.add(ExportSetting.Z_PURCHASER_CODE_VALUE);
		exportBasicSettings.add(ExportSetting.NULL_PURCHASER_CODE_VALUE);
		exportBasicSettings.add(ExportSetting.PARTY_CODING_TYPE);

		invoiceKontoTypesSettings.add(ExportSetting.KONTO_DOMESTIC_INVOICE_TOTAL);
		invoiceKontoTypesSettings.add(ExportSetting.KONTO_DOMESTIC_NON_VAT_INVOICE_TOTAL);
		invoiceKontoTypesSettings.add(ExportSetting.KONTO_DOMESTIC_NET_AMOUNT);
		invoiceKontoTypesSettings.add(ExportSetting.KONTO_FOREIGN_INVOICE_TOTAL);
		invoiceKontoTypesSettings.add(ExportSetting.KONTO_FOREIGN_NON_VAT_INVOICE_TOTAL);
		invoiceKontoTypesSettings.add(ExportSetting.KONTO_FOREIGN_NET_AMOUNT);
	}

	@Override
	public SortedMap<String, List<ExportSettingKey>> getSettingsPages(ExportDataType dataType) {
		// The TreeMap sorts pages by title, and the leading space in the basic title sorts it
		// before titles that start with a letter, so it comes first.
		SortedMap<String, List<ExportSettingKey>> settingsPages = new TreeMap<String, List<ExportSettingKey>>();

		settingsPages.put(" " + I18n.i18n("ExportSettings.BasicSettingsTabTitle", "Export settings"), exportBasicSettings);
		// The konto pages appear only for INVOICES; the payment, tax-type and product-group lists
		// are fetched from inherited methods on each call.
		if (dataType.equals(ExportDataType.INVOICES)) {
			settingsPages.put(I18n.i18n("OrkiExportSettings.InvoiceKontoTypesSettings", "Invoice kontos"), invoiceKontoTypesSettings);
			settingsPages.put(I18n.i18n("OrkiExportSettings.PaymentsKontoTypesSettings", "Payments kontos"), getPaymentMethodKontoSettings());
			settingsPages.put(I18n.i18n("OrkiExportSettings.TaxTypesKontoTypesSettings", "Tax types kontos"), getTaxTypesKontoSettings());
			settingsPages.put(I18n.i18n("OrkiExportSettings.ProductTypeGroupsKontoTypesSettings", "Product type groups kontos"), getProductTypeGroupKontoSettings());
		}
		return settingsPages;
	}

	public String getSettingsPrefix() {
		return "OrkiExport";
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

	/**
	 * The export writes to a single required output file with a csv extension, so no output
	 * directory is needed.
	 */
	@Override
	public boolean isOutputFileFieldRequired() {
		return true;
	}

	@Override
	public String getOutputFileExtension() {
		return "csv";
	}

	@Override
	public boolean isOutputDirectoryRequired() {
		return false;
	}

	@Override
	public String getProgressDescription() {
		return null;
	}

	/**
	 * This settings object is passed to the exporter, and exportInvoices reads from a new invoice
	 * data source opened on the given session.
	 */
	@Override
	public void export(Session session, File outputFile, ExportDataType dataType, DateTimeInterval dateInterval, Set<Party> orgUnits, ProgressCallBack progressCallBack, ExportDataSourceMessageHandler messageHandler, ProcessedDocumentsCallback processedInvoicesCallback) throws FileNotFoundException, UnsupportedEncodingException {
		OrkiExporter exporter = new OrkiExporter(session, dataType, this, outputFile, dateInterval, orgUnits, processedInvoicesCallback);
		exporter.exportInvoices(new ExportAdvantikInvoiceDataSource(session), messageHandler);
	}
}
