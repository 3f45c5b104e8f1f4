/*
 * Configures the OpPIS export, which sends invoices or dispatch documents to an external service
 * instead of writing a file. The constructor fills the supported data types and the basic settings
 * list. getSettingsPages offers those basic settings together with the tax-type product code
 * settings, and export passes all the work to a new OpPISExporter.
 */
package si.quasara.blagajna.common.util.export;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.data.DateTimeInterval;

public class OpPISExportSettings extends BookKeepingExportSettings {

    @Override
    public String getProgressDescription() {
        return null;
    }


    /**
     * Marks the export as external and registers INVOICES and DISPATCH_DOCUMENTS. The only basic
     * setting is the code used when a document has no purchaser code.
     */
    public OpPISExportSettings() {
        setExportToExternalSystem(true);
        exportSupportedDataTypes.add(ExportDataType.INVOICES);
        exportSupportedDataTypes.add(ExportDataType.DISPATCH_DOCUMENTS);
        exportBasicSettings.add(ExportSetting.NULL_PURCHASER_CODE_VALUE);
    }

    public String getSettingsPrefix() {
        return "OpPISExport";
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
        // TreeMap orders the pages by their localized titles, so the tab order follows the title
        // text and can differ between languages.
        SortedMap<String, List<ExportSettingKey>> settingsPages = new TreeMap<>();
        settingsPages.put(I18n.i18n("ExportSettings.BasicSettingsTabTitle", "Export settings"), exportBasicSettings);

        settingsPages.put(I18n.i18n("OpPISExportSettings.TaxTypesProductCodesSettings", "Tax types products codes"), getTaxTypesKontoSettings());

        return settingsPages;
    }

    @Override
    public boolean isOutputFileFieldRequired() {
        return false;
    }

    @Override
    public boolean isOutputDirectoryRequired() {
        return false;
    }

    @Override
    public void export(Session session, File outputFile, ExportDataType dataType, DateTimeInterval dateInterval,
                       Set<Party> orgUnits, ProgressCallBack progressCallBack, ExportDataSourceMessageHandler messageHandler, ExportProcessedInvoicesCallback processedInvoicesCallback) {
        // A new exporter is built for each call. outputFile and progressCallBack are not passed to
        // it, which matches neither an output file nor a directory being required.
        OpPISExporter exporter = new OpPISExporter(this, session, dataType, dateInterval, orgUnits, processedInvoicesCallback);
        exporter.export(messageHandler);
    }

    @Override
    public boolean groupDailyPOSIncome() {
        return true;
    }

}
