package si.quasara.blagajna.common.util.export;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;

import org.hibernate.Session;

import si.quasara.blagajna.common.util.ComponentStatesContainer;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.dao.ProductTypeGroupDAO;
import si.quasara.blagajna.product.dao.TaxTypeDAO;
import si.quasara.blagajna.product.data.ProductTypeGroup;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.sale.dao.PaymentMethodDAO;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * This is the base class for implementation of different export formats.
 * Here are some general helper methods and definitions.
 *
 * Abstract methods need to be implemented:
 *   getSettingsPrefix()
 *   getSupportedExportDataTypes()
 *   showDateIntervalAndOrgUnitFilter(ExportDataType)
 *   getSettingsPages(ExportDataType)
 *   export()
 *   groupDailyPOSIncome()
 *   isOutputFileFieldRequired()
 *   isOutputDirectoryRequired()
 *   getProgressDescription()
 *
 * Non-abstract methods can be overriden:
 *   getInstructions()
 *   getPageNote(String key)
 *   getPreviousOutputFilePath(ExportDataType)
 *   setPreviousOutputFilePath(ExportDataType, String)
 *
 * Not required, but available methods which can be used in special cases:
 *   getTaxTypesKontoSettings()
 *     Returns accounting accounts for every TaxType in a list.
 *   getPaymentMethodKontoSettings()
 *     Returns accounting account for every PaymentMethod in a list.
 *   getProductTypeGroupKontoSettings()
 *     Returns accounting account for every ProductTypeGroup in a list.
 *
 * Also the implementation of this class should define a class which extends
 * ExportDataSource class, which represents a custom data source connection.
 */
public abstract class ExportSettings extends ComponentStatesContainer {

  /**
   * Starts empty in the constructor, so it is never null. Subclasses fill it with the data types
   * they support.
   */
  protected ArrayList<ExportDataType> exportSupportedDataTypes;
  /**
   * False unless a subclass calls the protected setter.
   */
  private boolean isExportToExternalSystem = false;


  /**
   * Constructor which creates an empty list of supported ExportDataTypes.
   */
  public ExportSettings() {
    exportSupportedDataTypes = new ArrayList<>();
  }

  /**
   * Each TaxType is itself an ExportSettingKey, so every tax type becomes one account setting. The
   * session is closed in finally even if findAll throws. The returned objects outlive the session
   * that loaded them.
   */
  public List<ExportSettingKey> getTaxTypesKontoSettings() {
    List<ExportSettingKey> taxTypeSettings = new ArrayList<>();
    Session session = HibernateUtils.createSession();
    try {
      for (TaxType taxType : TaxTypeDAO.getInstance(session).findAll()) {
        taxTypeSettings.add(taxType);
      }
    } finally {
      session.close();
    }

    return taxTypeSettings;
  }

  /**
   * Returns export settings for payment methods
   *
   * @return PaymentMethod settings
   */
  public List<ExportSettingKey> getPaymentMethodKontoSettings() {
    // Same pattern as getTaxTypesKontoSettings: one setting per payment method, from a session
    // closed before returning.
    List<ExportSettingKey> paymentMethodSettings = new ArrayList<>();
    Session session = HibernateUtils.createSession();
    try {
      for (PaymentMethod paymentMethod : PaymentMethodDAO.getInstance(session).findAll()) {
        paymentMethodSettings.add(paymentMethod);
      }
    } finally {
      session.close();
    }

    return paymentMethodSettings;
  }


  /**
   * Returns export settings for product type groups
   *
   * @return ProductTypeGroup settings
   */
  public List<ExportSettingKey> getProductTypeGroupKontoSettings() {
    // Same pattern again: one setting per product type group, from a session closed before
    // returning.
    List<ExportSettingKey> productTypeGroupSettings = new ArrayList<>();
    Session session = HibernateUtils.createSession();
    try {
      for (ProductTypeGroup productTypeGroup : ProductTypeGroupDAO.getInstance(session).findAll()) {
        productTypeGroupSettings.add(productTypeGroup);
      }
    } finally {
      session.close();
    }
    return productTypeGroupSettings;
  }

  /**
   * Stored values are keyed by this prefix. Two exports returning the same prefix would read and
   * overwrite each other's settings.
   */
  @Override
  protected String getPropertyPrefix() {
    return getSettingsPrefix();
  }

  /**
   * Prefix for properties which store the settings and the last file path.
   *
   * @return prefix string
   */
  public abstract String getSettingsPrefix();

  public abstract List<ExportDataType> getSupportedExportDataTypes();

  public abstract boolean showDateIntervalAndOrgUnitFilter(ExportDataType dataType);


  /**
   * Defines pages and settings which are shown in each page.
   *
   * @return tab settings - map with pages and setting keys on each page
   */
  public abstract SortedMap<String, List<ExportSettingKey>> getSettingsPages(ExportDataType dataType);


  /**
   * A null bound in dateInterval may be passed on to data sources, which treat it as open-ended.
   */
  public abstract void export(Session session, File outputPath, ExportDataType dataType, DateTimeInterval dateInterval,
      Set<Party> parties, ProgressCallBack progressCallBack, ExportDataSourceMessageHandler messageHandler,
      ExportProcessedInvoicesCallback processedInvoicesCallback)
      throws FileNotFoundException, UnsupportedEncodingException;

  /**
   * Defines whether daily POS income is grouped.
   *
   * @return true if daily POS income should be grouped
   */
  public abstract boolean groupDailyPOSIncome();

  /**
   * Defines whether this export requires an output file.
   *
   * @return true if it should choose output file
   */
  public abstract boolean isOutputFileFieldRequired();

  /**
   * Defines whether this export requires an output directory.
   *
   * @return true if it should choose output directory
   */
  public abstract boolean isOutputDirectoryRequired();

  /**
   * Description which is shown while exporting.
   *
   * @return progress description
   */
  public abstract String getProgressDescription();

  /**
   * Provide short instructions for this export.
   *
   * @return instructions
   */
  public String getInstructions() {
    // Null means this export shows no instructions.
    return null;
  }


  /**
   * Retrieve previous output file path.
   *
   * @param dataType
   * @return previous output file path
   */
  public String getPreviousOutputFilePath(ExportDataType dataType) {
    return getStringSettingValue(ExportSetting.PREVIOUS_OUTPUT_FILE_PATH, dataType);
  }

  /**
   * Store previous output file path.
   *
   * @param dataType
   * @param path
   */
  public void setPreviousOutputFilePath(ExportDataType dataType, String path) {
    // The last path is stored per data type, so each kind of export remembers its own file.
    setSettingValue(ExportSetting.PREVIOUS_OUTPUT_FILE_PATH, dataType.toString(), path);
  }

  /**
   * Text which is shown next to the key-value pair.
   *
   * @param key settings key
   * @return text which will be shown next to setting
   */
  public String getPageNote(String key) {
    // Null means no note is shown for the key.
    return null;
  }

  /**
   * Protected, so only the export implementation decides whether it targets an external system.
   */
  protected void setExportToExternalSystem(boolean isExportToExternalSystem) {
    this.isExportToExternalSystem = isExportToExternalSystem;
  }

  public boolean isExportToExternalSystem() {
    return isExportToExternalSystem;
  }
}
