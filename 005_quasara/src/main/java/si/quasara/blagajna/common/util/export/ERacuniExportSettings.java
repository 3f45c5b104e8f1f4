/*
 * Exports organization parties to a semicolon-delimited text file in the Cp1250 encoding, one row
 * per party whose VAT id yields a non-empty code. The constructor registers ORGANIZATIONS as the
 * only supported data type, and export rejects any other type before it touches the file. For
 * ORGANIZATIONS it opens the output file and hands the writer to exportOrganizations, closing the
 * writer in a finally block. The other overrides set up the export dialog: an output file is
 * required, no directory, no date or organization-unit filter, and no settings pages.
 */
package si.quasara.blagajna.common.util.export;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.hibernate.Session;

import si.quasara.blagajna.party.data.common.HardcodedPartyRoleType;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.util.StringUtils;
import si.quasara.common.util.TextExporter;

public class ERacuniExportSettings extends ExportSettings {

    private ArrayList<ExportSettingKey> exportBasicSettings = new ArrayList<ExportSettingKey>();

    /**
     * Passed to PrintWriter as a charset name; if the runtime does not know it, export fails with
     * the declared UnsupportedEncodingException.
     */
    private static final String OUTPUT_FILE_ENCODING = "Cp1250";

    public ERacuniExportSettings() {
        exportSupportedDataTypes.add(ExportDataType.ORGANIZATIONS);
    }

    @Override
    public SortedMap<String, List<ExportSettingKey>> getSettingsPages(ExportDataType dataType) {
        // The map is returned empty, so this export offers no settings pages for any data type.
        SortedMap<String, List<ExportSettingKey>> settingsPages = new TreeMap<String, List<ExportSettingKey>>();

        return settingsPages;
    }

    public String getSettingsPrefix() {
        return "ERacuniExport";
    }

    @Override
    public List<ExportDataType> getSupportedExportDataTypes() {
        return exportSupportedDataTypes;
    }

    @Override
    public boolean showDateIntervalAndOrgUnitFilter(ExportDataType dataType) {
        return false;
    }

    @Override
    public boolean groupDailyPOSIncome() {
        return true;
    }

    @Override
    public boolean isOutputFileFieldRequired(){
        return true;
    }

    @Override
    public String getOutputFileExtension() {
        return null;
    }

    @Override
    public boolean isOutputDirectoryRequired(){
        return false;
    }

    @Override
    public String getProgressDescription() {
        return null;
    }

    @Override
    public void export(Session session, 
            File outputFile, 
            ExportDataType dataType, 
            DateTimeInterval dateInterval, 
            Set<Party> orgUnits, 
            ProgressCallBack progressCallBack, 
            ExportDataSourceMessageHandler messageHandler, 
            ProcessedDocumentsCallback processedInvoicesCallback) throws FileNotFoundException, UnsupportedEncodingException {
        // The check runs before the PrintWriter is built, so an unsupported type fails without
        // creating or truncating the output file.
        if (!exportSupportedDataTypes.contains(dataType))
            throw new UnsupportedOperationException("Not supported yet.");


        // PrintWriter(File, String) creates the file or truncates an existing one.
        PrintWriter writer = new PrintWriter(outputFile, OUTPUT_FILE_ENCODING);
        try {
            if (dataType.equals(ExportDataType.ORGANIZATIONS)) {
                exportOrganizations(session, writer);
            }
        } finally {
            // Closing in finally releases the file even when reading the parties throws.
            writer.close();
        }
    }

    private void exportOrganizations(Session session, PrintWriter writer) {
        TextExporter exporter = new TextExporter();

        // list() returns an untyped list, so it is cast through the raw List; an element of
        // another class would fail with ClassCastException inside the loop.
        for (ExportPartySummary data : (List<ExportPartySummary>) (List) new ExportOrganizationsDataSource(session).list()) {
            // The party code is whatever StringUtils.extractDigits keeps of the VAT id, with a
            // null id turned into an empty string first; an empty code makes the loop skip the
            // party.
            String exportPartyCode = StringUtils.extractDigits(StringUtils.emptyIfNull(data.getVatId()));
            // parties without a VAT number are skipped
            if (exportPartyCode.isEmpty())
                continue;
            // Every row has 18 fields in fixed positions; the blank fields hold their places so
            // later columns stay aligned.
            exporter.add(StringUtils.emptyIfNull(exportPartyCode));
            exporter.add(data.getName());
            exporter.add("");
            exporter.add("");
            exporter.add(StringUtils.emptyIfNull(data.getAddressLine()));
            exporter.add(StringUtils.emptyIfNull(data.getZipCode()));
            exporter.add(StringUtils.emptyIfNull(data.getCity()));
            exporter.add(StringUtils.emptyIfNull(data.getPhoneNumberString()));
            exporter.add(StringUtils.emptyIfNull(data.getFaxNumberString()));
            exporter.add(StringUtils.emptyIfNull(data.getVatId()));
            exporter.add("");
            // The code goes in the supplier column only when the party has the SUPPLIER role, and
            // in the customer column only with CUSTOMER; a party with both roles gets it in both.
            exporter.add( data.hasRole(HardcodedPartyRoleType.HardcodedPartyRoleTypeType.SUPPLIER) ? exportPartyCode : "");
            exporter.add("");
            exporter.add(data.hasRole(HardcodedPartyRoleType.HardcodedPartyRoleTypeType.CUSTOMER) ? exportPartyCode : "");
            exporter.add("");
            exporter.add(StringUtils.emptyIfNull(data.getBankAccountNumberString()));
            exporter.add(StringUtils.emptyIfNull(data.getEmailString()));
            exporter.add(StringUtils.emptyIfNull(data.getWebPageUrlString()));

            writer.println(exporter.getRowAsSemicolonDelimited());
            // The exporter is reused across parties, so clearing it keeps the previous row's
            // fields out of the next row.
            exporter.clear();
        }
    }

}
