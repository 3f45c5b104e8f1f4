/*
 * Configures an export to an external system that handles invoices and dispatch documents. The
 * constructor registers those data types and a basic setting for the code used when a document has
 * no purchaser. getSettingsPages lays out two settings tabs, and export hands the work to a new
 * OpPISExporter. No output file, output directory or file extension is asked for.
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
        SortedMap<String, List<ExportSettingKey>> settingsPages = new TreeMap<>();
        // The leading space makes this title sort in the TreeMap ahead of titles that begin with a
        // letter or digit, so the basic settings tab comes first.
        settingsPages.put(" " + I18n.i18n("ExportSettings.BasicSettingsTabTitle", "Export settings"), exportBasicSettings);
        settingsPages.put(I18n.i18n("OpPISExportSettings.TaxTypesProductCodesSettings", "Tax types products codes"),
                getTaxTypesKontoSettings());

        return settingsPages;
    }

    @Override
    public void export(Session session, File outputFile, ExportDataType dataType, DateTimeInterval dateInterval, Set<Party> orgUnits, ProgressCallBack progressCallBack, ExportDataSourceMessageHandler messageHandler, ProcessedDocumentsCallback processedInvoicesCallback) {
        // A new exporter is made for each call. outputFile and progressCallBack are not passed on,
        // processedInvoicesCallback goes to the constructor and messageHandler goes to export.
        OpPISExporter exporter = new OpPISExporter(this, session, dataType, dateInterval, orgUnits, processedInvoicesCallback);
        exporter.export(messageHandler);
    }

    @Override
    public boolean groupDailyPOSIncome() {
        return true;
    }

    @Override
    public boolean isOutputFileFieldRequired() {
        return false;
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
}
