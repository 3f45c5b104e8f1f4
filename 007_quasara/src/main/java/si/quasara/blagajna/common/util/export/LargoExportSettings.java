/*
 * Describes the Largo bookkeeping export: it adds invoices as a supported data type, decides which
 * setting keys appear on which settings pages, and runs the export itself. The constructor fills
 * the setting-key lists once. It reads the organization unit's customer sells option to decide
 * which product and service net-amount kontos are offered. getSettingsPages groups those lists
 * under translated page titles, together with payment, tax type and product type group lists
 * obtained on each call, and records a note for the payments page that getPageNote later returns.
 * export hands this object and its inputs to LargoExporter.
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
import si.quasara.blagajna.common.util.export.largo.LargoExporter;
import si.quasara.blagajna.common.workstation.data.CustomerSellsOption;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.data.DateTimeInterval;

public class LargoExportSettings extends BookKeepingExportSettings {

  /**
   * Konto keys for the invoice kontos page. Domestic entries are added before foreign ones, and
   * the net-amount entries present depend on the sells option read in the constructor.
   */
  private ArrayList<ExportSettingKey> invoiceKontoTypesSettings = new ArrayList<ExportSettingKey>();
  /**
   * Holds the basic keys plus two invoice-only switches. It is filled by copying
   * exportBasicSettings at construction, so keys added to exportBasicSettings afterwards do not
   * appear here.
   */
  private ArrayList<ExportSettingKey> invoiceExportBasicSettings = new ArrayList<ExportSettingKey>();
  private ArrayList<ExportSettingKey> representationAndStockKontoSettings = new ArrayList<ExportSettingKey>();
  /**
   * Maps a translated page title to its note text. It is filled only inside getSettingsPages, so
   * it stays empty until that method has run.
   */
  private Map<String, String> pageNotes = new HashMap<String, String>();

  public LargoExportSettings() {
    exportSupportedDataTypes.add(ExportDataType.INVOICES);

    exportBasicSettings.add(ExportSetting.COST_CENTER);
    exportBasicSettings.add(ExportSetting.USE_ORGANIZATION_UNIT_CODE_AS_COST_CENTER);
    exportBasicSettings.add(ExportSetting.PARTY_CODING_TYPE);
    exportBasicSettings.add(ExportSetting.USER);

    invoiceExportBasicSettings.addAll(exportBasicSettings);
    invoiceExportBasicSettings.add(ExportSetting.ADAPT_TIMESTAMPS_TO_SALE_INTERVALS);
    invoiceExportBasicSettings.add(ExportSetting.SEPARATE_INVOICES_WITH_KNOWN_PURCHASER);

    invoiceKontoTypesSettings.add(ExportSetting.KONTO_DOMESTIC_INVOICE_TOTAL);
    invoiceKontoTypesSettings.add(ExportSetting.KONTO_DOMESTIC_NON_VAT_INVOICE_TOTAL);
    // PRODUCT or BOTH offers the products net-amount konto, and SERVICE or BOTH offers the
    // services one. With BOTH the domestic group ends up with four keys. The option is read once
    // here, so a change only shows in a newly built instance.
    if (OrganizationUnitSettings.getInstance().getCustomerSellsOption().equals(CustomerSellsOption.PRODUCT) ||
        OrganizationUnitSettings.getInstance().getCustomerSellsOption().equals(CustomerSellsOption.BOTH)) {
      invoiceKontoTypesSettings.add(ExportSetting.KONTO_DOMESTIC_PRODUCTS_NET_AMOUNT);
    }
    if (OrganizationUnitSettings.getInstance().getCustomerSellsOption().equals(CustomerSellsOption.SERVICE) ||
        OrganizationUnitSettings.getInstance().getCustomerSellsOption().equals(CustomerSellsOption.BOTH)) {
      invoiceKontoTypesSettings.add(ExportSetting.KONTO_DOMESTIC_SERVICES_NET_AMOUNT);
    }

    // The foreign group follows the same sells-option rules as the domestic group above.
    invoiceKontoTypesSettings.add(ExportSetting.KONTO_FOREIGN_INVOICE_TOTAL);
    invoiceKontoTypesSettings.add(ExportSetting.KONTO_FOREIGN_NON_VAT_INVOICE_TOTAL);
    if (OrganizationUnitSettings.getInstance().getCustomerSellsOption().equals(CustomerSellsOption.PRODUCT) ||
        OrganizationUnitSettings.getInstance().getCustomerSellsOption().equals(CustomerSellsOption.BOTH)) {
      invoiceKontoTypesSettings.add(ExportSetting.KONTO_FOREIGN_PRODUCTS_NET_AMOUNT);
    }
    if (OrganizationUnitSettings.getInstance().getCustomerSellsOption().equals(CustomerSellsOption.SERVICE) ||
        OrganizationUnitSettings.getInstance().getCustomerSellsOption().equals(CustomerSellsOption.BOTH)) {
      invoiceKontoTypesSettings.add(ExportSetting.KONTO_FOREIGN_SERVICES_NET_AMOUNT);
    }

    representationAndStockKontoSettings.add(ExportSetting.REPRESENTATION_KONTO);
    representationAndStockKontoSettings.add(ExportSetting.STOCK_KONTO);
    representationAndStockKontoSettings.add(ExportSetting.PURCHASE_VALUE_OF_SOLD_GOODS_KONTO);
  }

  @Override
  public SortedMap<String, List<ExportSettingKey>> getSettingsPages(ExportDataType dataType) {
    // TreeMap orders pages by their translated titles, so tab order is alphabetical in the current
    // language rather than the order of the put calls.
    SortedMap<String, List<ExportSettingKey>> settingsPages = new TreeMap<String, List<ExportSettingKey>>();
    if (dataType.equals(ExportDataType.INVOICES)) {
      settingsPages.put(I18n.i18n("ExportSettings.BasicSettingsTabTitle", "Export settings"), invoiceExportBasicSettings);
      settingsPages.put(I18n.i18n("LargoExportSettings.InvoiceKontoTypesSettings", "Invoice kontos"), invoiceKontoTypesSettings);
      // These three lists come from method calls on every invocation instead of being kept in
      // fields.
      settingsPages.put(I18n.i18n("LargoExportSettings.PaymentsKontoTypesSettings", "Payments kontos"), getPaymentMethodKontoSettings());
      settingsPages.put(I18n.i18n("LargoExportSettings.TaxTypesKontoTypesSettings", "Tax types kontos"), getTaxTypesKontoSettings());
      settingsPages.put(I18n.i18n("LargoExportSettings.ProductTypeGroupsKontoTypesSettings", "Product type groups kontos"), getProductTypeGroupKontoSettings());
      settingsPages.put(I18n.i18n("LargoExportSettings.RepresentationAndStockKontoTypesSettings", "Representation and stock kontos"), this.representationAndStockKontoSettings);
    }
    // The note is stored for any data type. It is keyed by the same translated title as the
    // payments page, so getPageNote finds it with that page's title.
    pageNotes.put(I18n.i18n("LargoExportSettings.PaymentsKontoTypesSettings", "Payments kontos"),
        I18n.i18n("LargoExportSettings.PaymentsKonteTypesSettingsNote", "*If konto is not set payment will not be exported."));

    return settingsPages;
  }

  public String getSettingsPrefix() {
    return "LargoExport";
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
   * A single output file must be chosen rather than a directory, and no file extension is supplied
   * by these settings.
   */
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
      ProcessedDocumentsCallback processedInvoicesCallback) throws FileNotFoundException,
      UnsupportedEncodingException {
    // The exporter receives this settings object along with the session, file, interval, org units
    // and processed-documents callback; messages are reported through messageHandler during
    // export.
    LargoExporter exporter = new LargoExporter(this, session, outputFile, dataType, dateInterval, orgUnits,
        processedInvoicesCallback);
    exporter.export(messageHandler);
  }

  @Override
  public String getPageNote(String key) {
    // Returns null for any title without a note, and for every title before getSettingsPages has
    // been called.
    return pageNotes.get(key);
  }

}
