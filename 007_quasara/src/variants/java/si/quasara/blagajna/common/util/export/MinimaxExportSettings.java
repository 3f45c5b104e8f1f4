/*
 * Configures a bookkeeping export that supports only invoices, and hands the actual work to a new
 * MinimaxExporter on each export call. The constructor registers the basic settings and fills two
 * lists of konto setting keys. Which net-amount keys go into the invoice list depends on the
 * organization unit's customer-sells option at construction time. getSettingsPages groups the
 * basic list, the invoice list and the inherited payment, tax and product-type-group konto lists
 * into pages keyed by localized title. The remaining overrides tell the export dialog to show the
 * date and unit filter, require an output file rather than a directory, and group daily POS
 * income.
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
import si.quasara.blagajna.common.workstation.data.CustomerSellsOption;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.data.DateTimeInterval;

public class MinimaxExportSettings extends BookKeepingExportSettings {
    /**
     * Keys shown on the invoice konto page. The two total keys per region are always present,
     * while the net-amount keys depend on the sells option.
     */
    private ArrayList<ExportSettingKey> invoiceKontoTypesSettings = new ArrayList<>();
    private ArrayList<ExportSettingKey> receivedInvoiceKontoTypesSettings = new ArrayList<>();
    
    public MinimaxExportSettings() {
        exportSupportedDataTypes.add(ExportDataType.INVOICES);
        exportBasicSettings.add(ExportSetting.COST_CENTER);
        exportBasicSettings.add(ExportSetting.USE_PRODUCT_TYPE_GROUP_CODES_AS_COST_CENTER);
        exportBasicSettings.add(ExportSetting.ADAPT_TIMESTAMPS_TO_SALE_INTERVALS);
        exportBasicSettings.add(ExportSetting.SEPARATE_INVOICES_WITH_KNOWN_PURCHASER);
        exportBasicSettings.add(ExportSetting.NULL_PURCHASER_CODE_VALUE);
        exportBasicSettings.add(ExportSetting.NON_VAT_PURCHASER_CODE_VALUE);
        exportBasicSettings.add(ExportSetting.Z_PURCHASER_CODE_VALUE);
        exportBasicSettings.add(ExportSetting.PARTY_CODING_TYPE);
        exportBasicSettings.add(ExportSetting.SYMBOL);
        exportBasicSettings.add(ExportSetting.SKIP_PAYMENTS);
        
        invoiceKontoTypesSettings.add(ExportSetting.KONTO_DOMESTIC_INVOICE_TOTAL);
        invoiceKontoTypesSettings.add(ExportSetting.KONTO_DOMESTIC_NON_VAT_INVOICE_TOTAL);
        // The sells option is read from the singleton here, so a change made later does not alter
        // this instance's list. PRODUCT adds only product keys, SERVICE only service keys, and
        // BOTH adds both. With BOTH the list holds eight keys: the domestic total, domestic
        // non-VAT total, domestic products and domestic services, then the same four for foreign.
        // With PRODUCT it holds six.
        if (OrganizationUnitSettings.getInstance().getCustomerSellsOption().equals(CustomerSellsOption.PRODUCT)
                || OrganizationUnitSettings.getInstance().getCustomerSellsOption().equals(CustomerSellsOption.BOTH)) {
            invoiceKontoTypesSettings.add(ExportSetting.KONTO_DOMESTIC_PRODUCTS_NET_AMOUNT);
        }
        if (OrganizationUnitSettings.getInstance().getCustomerSellsOption().equals(CustomerSellsOption.SERVICE)
                || OrganizationUnitSettings.getInstance().getCustomerSellsOption().equals(CustomerSellsOption.BOTH)) {
            invoiceKontoTypesSettings.add(ExportSetting.KONTO_DOMESTIC_SERVICES_NET_AMOUNT);
        }
        invoiceKontoTypesSettings.add(ExportSetting.KONTO_FOREIGN_INVOICE_TOTAL);
        invoiceKontoTypesSettings.add(ExportSetting.KONTO_FOREIGN_NON_VAT_INVOICE_TOTAL);
        if (OrganizationUnitSettings.getInstance().getCustomerSellsOption().equals(CustomerSellsOption.PRODUCT)
                || OrganizationUnitSettings.getInstance().getCustomerSellsOption().equals(CustomerSellsOption.BOTH)) {
            invoiceKontoTypesSettings.add(ExportSetting.KONTO_FOREIGN_PRODUCTS_NET_AMOUNT);
        }
        if (OrganizationUnitSettings.getInstance().getCustomerSellsOption().equals(CustomerSellsOption.SERVICE)
                || OrganizationUnitSettings.getInstance().getCustomerSellsOption().equals(CustomerSellsOption.BOTH)) {
            invoiceKontoTypesSettings.add(ExportSetting.KONTO_FOREIGN_SERVICES_NET_AMOUNT);
        }

        receivedInvoiceKontoTypesSettings.add(ExportSetting.KONTO_DOMESTIC_RECEIVED_INVOICE_TOTAL);
        receivedInvoiceKontoTypesSettings.add(ExportSetting.KONTO_FOREIGN_RECEIVED_INVOICE_TOTAL);
        receivedInvoiceKontoTypesSettings.add(ExportSetting.KONTO_NOT_DEFINED);
    }
    
    @Override
    public SortedMap<String, List<ExportSettingKey>> getSettingsPages(ExportDataType dataType) {
        // TreeMap orders the pages by their translated titles, so tab order follows the
        // alphabetical order of those strings, not the order of the put calls.
        SortedMap<String, List<ExportSettingKey>> settingsPages = new TreeMap<>();
        settingsPages.put(I18n.i18n("ExportSettings.BasicSettingsTabTitle", "Export settings"), exportBasicSettings);
        // Only INVOICES gets konto pages. Any other type returns just the basic settings page.
        if (dataType.equals(ExportDataType.INVOICES)) {
            settingsPages.put(I18n.i18n("MinimaxExportSettings.InvoiceKontoTypesSettings", "Invoice kontos"), invoiceKontoTypesSettings);
            // The payment, tax and product-type-group lists come from inherited helpers and are
            // fetched again on every call.
            settingsPages.put(I18n.i18n("MinimaxExportSettings.PaymentsKontoTypesSettings", "Payments kontos"), getPaymentMethodKontoSettings());
            settingsPages.put(I18n.i18n("MinimaxExportSettings.TaxTypesKontoTypesSettings", "Tax types kontos"), getTaxTypesKontoSettings());
            settingsPages.put(I18n.i18n("MinimaxExportSettings.ProductTypeGroupsKontoTypesSettings", "Product type groups kontos"), getProductTypeGroupKontoSettings());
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
        // The date interval and organization unit filter is shown for every data type.
        return true;
    }

    @Override
    public boolean groupDailyPOSIncome() {
        // The exporter passes this flag directly to its data source.
        return true;
    }

    @Override
    public boolean isOutputFileFieldRequired() {
        // The export writes a single XML file, so a file path is required and a directory is not.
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
    public void export(Session session, File outputFile, ExportDataType dataType, DateTimeInterval dateInterval, Set<Party> orgUnits, ProgressCallBack progressCallBack, ExportDataSourceMessageHandler messageHandler, ExportProcessedInvoicesCallback processedInvoicesCallback) throws FileNotFoundException, UnsupportedEncodingException{
        // A fresh exporter is built per call, and it reads SKIP_PAYMENTS in its constructor, so
        // settings must be stored before export runs.
        MinimaxExporter exporter = new MinimaxExporter(this, session, outputFile, dataType, dateInterval, orgUnits, processedInvoicesCallback);
        exporter.export(messageHandler);
    }

    @Override
    public String getInstructions() {
        // The default symbol named here matches the fallback of "1" that the exporter's getSymbol
        // uses when SYMBOL is null or empty.
        return I18n.i18n("MinimaxExportSettings.Instructions", "Default symbol value is 1.");
    }

}
