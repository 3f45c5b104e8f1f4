/*
 * Configures the VOD bookkeeping export for invoices and received invoices. The constructor fills
 * the inherited lists of supported data types and settings keys. It also fills two local konto-key
 * lists. getSettingsPages uses these lists to build the settings tabs for a chosen data type.
 * export hands the actual work to a new VodExporter, passing this object as its settings. The
 * remaining overrides return fixed answers: always show the date and org-unit filter, require an
 * xml output file but no directory, group daily POS income, and give no progress description.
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

public class VodExportSettings extends BookKeepingExportSettings {

    /**
     * These lists are returned directly inside the settings pages, so a caller changing a page's
     * list also changes it for later calls.
     */
    private ArrayList<ExportSettingKey> invoiceKontoTypesSettings = new ArrayList<ExportSettingKey>();
    private ArrayList<ExportSettingKey> receivedInvoiceKontoTypesSettings = new ArrayList<ExportSettingKey>();

    public VodExportSettings() {
        exportSupportedDataTypes.add(ExportDataType.INVOICES);
        exportSupportedDataTypes.add(ExportDataType.RECEIVED_INVOICES);

        exportBasicSettings.add(ExportSetting.COST_CENTER);
        exportBasicSettings.add(ExportSetting.PARTY_CODING_TYPE);

        exportInvoiceSettings.add(ExportSetting.ADAPT_TIMESTAMPS_TO_SALE_INTERVALS);

        exportInvoiceSettings.add(ExportSetting.Z_PURCHASER_CODE_VALUE);
        exportInvoiceSettings.add(ExportSetting.NON_VAT_PURCHASER_CODE_VALUE);
        exportInvoiceSettings.add(ExportSetting.NULL_PURCHASER_CODE_VALUE);

        invoiceKontoTypesSettings.add(ExportSetting.KONTO_DOMESTIC_INVOICE_TOTAL);
        invoiceKontoTypesSettings.add(ExportSetting.KONTO_DOMESTIC_NON_VAT_INVOICE_TOTAL);
        invoiceKontoTypesSettings.add(ExportSetting.KONTO_DOMESTIC_NET_AMOUNT);
        invoiceKontoTypesSettings.add(ExportSetting.KONTO_FOREIGN_INVOICE_TOTAL);
        invoiceKontoTypesSettings.add(ExportSetting.KONTO_FOREIGN_NON_VAT_INVOICE_TOTAL);
        invoiceKontoTypesSettings.add(ExportSetting.KONTO_FOREIGN_NET_AMOUNT);

        receivedInvoiceKontoTypesSettings.add(ExportSetting.KONTO_DOMESTIC_RECEIVED_INVOICE_TOTAL);
        receivedInvoiceKontoTypesSettings.add(ExportSetting.KONTO_FOREIGN_RECEIVED_INVOICE_TOTAL);
        // Received invoices also expose a konto key for entries with no defined konto type.
        receivedInvoiceKontoTypesSettings.add(ExportSetting.KONTO_NOT_DEFINED);
    }

    public String getSettingsPrefix() {
        return "VodExport";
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
    public SortedMap<String, List<ExportSettingKey>> getSettingsPages(ExportDataType dataType) {
        // A TreeMap orders the tabs by title. The leading space on the basic tab's title sorts it
        // before any title starting with a letter, so that tab comes first.
        SortedMap<String, List<ExportSettingKey>> settingsPages = new TreeMap<>();

        settingsPages.put(" " + I18n.i18n("ExportSettings.BasicSettingsTabTitle", "Export settings"), getExportSettings(dataType));

        // Any data type other than these two gets only the basic settings tab.
        if (dataType.equals(ExportDataType.INVOICES)) {
            settingsPages.put(I18n.i18n("VodExportSettings.InvoiceKontoTypesSettings", "Invoice kontos"), invoiceKontoTypesSettings);
            // The payment-method and tax-type konto keys come from inherited methods, and both
            // invoice types reuse the tax-type page.
            settingsPages.put(I18n.i18n("VodExportSettings.PaymentsKontoTypesSettings", "Payments kontos"), getPaymentMethodKontoSettings());
            settingsPages.put(I18n.i18n("VodExportSettings.TaxTypesKontoTypesSettings", "Tax types kontos"), getTaxTypesKontoSettings());
        } else if (dataType.equals(ExportDataType.RECEIVED_INVOICES)) {
            settingsPages.put(I18n.i18n("VodExportSettings.ReceivedInvoiceKontoTypesSettings", "Received invoice kontos"), receivedInvoiceKontoTypesSettings);
            settingsPages.put(I18n.i18n("VodExportSettings.TaxTypesKontoTypesSettings", "Tax types kontos"), getTaxTypesKontoSettings());
        }

        return settingsPages;
    }

    /**
     * Copies the inherited basic list, so appending data-type-specific keys never changes the
     * shared exportBasicSettings.
     */
    private ArrayList<ExportSettingKey> getExportSettings(ExportDataType dataType) {
        ArrayList<ExportSettingKey> exportSetting = new ArrayList<>(exportBasicSettings);

        if (dataType.equals(ExportDataType.INVOICES)) {
            exportSetting.addAll(exportInvoiceSettings);
            // FORCE_DOMESTIC_REGION is offered only for issued invoices, after the other invoice
            // settings.
            exportSetting.add(ExportSetting.FORCE_DOMESTIC_REGION);
        } else if (dataType.equals(ExportDataType.RECEIVED_INVOICES)) {
            exportSetting.addAll(exportReceivedInvoiceSettings);
        }

        return exportSetting;
    }

    @Override
    public boolean groupDailyPOSIncome() {
        return true;
    }

    @Override
    public void export(Session session,
                       File outputFile,
                       ExportDataType dataType,
                       DateTimeInterval dateInterval,
                       Set<Party> orgUnits,
                       ProgressCallBack progressCallBack,
                       ExportDataSourceMessageHandler messageHandler,
                       ProcessedDocumentsCallback processedInvoicesCallback)
            throws FileNotFoundException, UnsupportedEncodingException {
        // A new exporter is created on every call. The file and encoding exceptions declared here
        // reach the caller unchanged.
        VodExporter exporter = new VodExporter(session, dataType, this, outputFile, dateInterval, orgUnits, processedInvoicesCallback);
        exporter.export(messageHandler);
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

    
}
