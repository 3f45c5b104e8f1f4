/*
 * Abstract base for export configurations: subclasses give a settings prefix, list the data types
 * they can export, describe settings pages and carry out the export, while this class offers
 * shared helpers. The konto helpers each open their own Hibernate session, load all tax types,
 * payment methods or product type groups, and return them as setting keys, closing the session
 * even when loading fails. The subclass prefix is handed to the inherited property storage through
 * getPropertyPrefix, and values such as the previous output file path are kept per export data
 * type.
 */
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
import si.quasara.common.util.StringUtils;

public abstract class ExportSettings extends ComponentStatesContainer {

    /**
     * Starts empty; this class itself neither fills nor reads it.
     */
    protected ArrayList<ExportDataType> exportSupportedDataTypes = new ArrayList<>();

    /**
     * When true, it indicates that data will be exported to an external system.
     */
    private boolean isExportToExternalSystem = false;

    public List<ExportSettingKey> getTaxTypesKontoSettings() {
        List<ExportSettingKey> taxTypeSettings = new ArrayList<>();

        // A new session is opened for each call and closed in finally, so the returned TaxType
        // objects are detached once this method returns and lazy associations on them cannot be
        // loaded afterwards.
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

    public List<ExportSettingKey> getPaymentMethodKontoSettings() {
        List<ExportSettingKey> paymentMethodSettings = new ArrayList<>();

        Session session = HibernateUtils.createSession();
        try {
            for (PaymentMethod paymentMethod : PaymentMethodDAO.getInstance(session).findAll()) {
                paymentMethodSettings.add(paymentMethod);
            }
            // The unpaid-invoice konto is appended after all payment methods, so the list always
            // ends with it, even when no payment method exists.
            paymentMethodSettings.add(ExportSetting.UNPAID_INVOICE_KONTO);
        } finally {
            session.close();
        }
        return paymentMethodSettings;
    }

    public List<ExportSettingKey> getProductTypeGroupKontoSettings() {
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

    @Override
    protected String getPropertyPrefix() {
        // Supplies the subclass's own settings prefix as the property prefix the base class asks
        // for.
        return getSettingsPrefix();
    }

    public abstract String getSettingsPrefix();

    public abstract List<ExportDataType> getSupportedExportDataTypes();

    public abstract boolean showDateIntervalAndOrgUnitFilter(ExportDataType exportDataType);

    public abstract SortedMap<String, List<ExportSettingKey>> getSettingsPages(ExportDataType exportDataType);

    public abstract void export(Session session, File outputFile, ExportDataType exportDataType, DateTimeInterval dateInterval,
            Set<Party> processingPartyUnits, ProgressCallBack progressCallBack, ExportDataSourceMessageHandler messageHandler,
            ProcessedDocumentsCallback processedDocumentsCallback)
            throws FileNotFoundException, UnsupportedEncodingException;

    /**
     * Whether to group Sales Orders to Daily Summaries
     */
    public abstract boolean groupDailyPOSIncome();

    /**
     * @return true if output field is required, false if user doesn't have to specify it.
     */
    public abstract boolean isOutputFileFieldRequired();

    /**
     * @return output file extension if known, null  otherwise (i.e. output is not a single file)
     */
    public abstract String getOutputFileExtension();

    public abstract boolean isOutputDirectoryRequired();

    public abstract String getProgressDescription();

    /**
     * By default there are no instructions; a subclass can override this to return text.
     */
    public String getInstructions() {
        return null;
    }

    public boolean isOutputFileExtensionKnown() {
        // True only when getOutputFileExtension returns non-empty text; null or empty means the
        // output is not a single file of known type.
        return !StringUtils.isEmptyOrNull(getOutputFileExtension());
    }

    public String getPreviousOutputFilePath(ExportDataType exportDataType) {
        // Paired with setPreviousOutputFilePath, which stores one path per export data type under
        // the PREVIOUS_OUTPUT_FILE_PATH setting.
        return getStringSettingValue(ExportSetting.PREVIOUS_OUTPUT_FILE_PATH, exportDataType);
    }

    public void setPreviousOutputFilePath(ExportDataType exportDataType, String outputFilePath) {
        setSettingValue(ExportSetting.PREVIOUS_OUTPUT_FILE_PATH, exportDataType.toString(), outputFilePath);
    }

    /**
     * By default no page has a note; a subclass can override this per page name.
     */
    public String getPageNote(String pageName) {
        return null;
    }

    /**
     * Only subclasses and this package can change it; it stays false unless set.
     */
    protected void setExportToExternalSystem(boolean isExportToExternalSystem) {
        this.isExportToExternalSystem = isExportToExternalSystem;
    }

    public boolean isExportToExternalSystem() {
        return isExportToExternalSystem;
    }
}
