/*
 * Base class for an export configuration. Subclasses supply the settings prefix, the supported
 * data types, the settings pages, the UI and output flags and the export itself. This class builds
 * konto setting lists from database entities and remembers the last output path per data type.
 * Each of the three konto-list helpers opens and closes its own Hibernate session, so it needs no
 * session from the caller. The export method instead works in the session it is given.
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

public abstract class ExportSettings extends ComponentStatesContainer {

    protected ArrayList<ExportDataType> exportSupportedDataTypes = new ArrayList<>();

    /**
     * Lists every tax type as a setting key. The session is closed in finally even if loading
     * fails, so the returned objects are detached, and lazy data they did not load before the
     * close cannot be fetched later.
     */
    public List<ExportSettingKey> getTaxTypesKontoSettings() {
        List<ExportSettingKey> taxTypeSettings = new ArrayList<ExportSettingKey>();
        Session session = HibernateUtils.createSession();
        try {
            for(TaxType taxType : TaxTypeDAO.getInstance(session).findAll()){
                taxTypeSettings.add(taxType);
            }
        } finally {
            session.close();
        }
        return taxTypeSettings;
    }

    /**
     * Lists every payment method as a setting key, with the same session handling as the tax
     * types.
     */
    public List<ExportSettingKey> getPaymentMethodKontoSettings() {
        List<ExportSettingKey> paymentMethodSettings = new ArrayList<ExportSettingKey>();
        Session session = HibernateUtils.createSession();
        try {
            for(PaymentMethod paymentMethod : PaymentMethodDAO.getInstance(session).findAll()){
                paymentMethodSettings.add(paymentMethod);
            }
        } finally {
            session.close();
        }
        return paymentMethodSettings;
    }

    /**
     * Lists every product type group as a setting key, with the same session handling.
     */
    public List<ExportSettingKey> getProductTypeGroupKontoSettings(){
        List<ExportSettingKey> productTypeGroupSettings = new ArrayList<ExportSettingKey>();
        Session session = HibernateUtils.createSession();
        try {
            for(ProductTypeGroup productTypeGroup : ProductTypeGroupDAO.getInstance(session).findAll()){
                productTypeGroupSettings.add(productTypeGroup);
            }
        } finally {
            session.close();
        }
        return productTypeGroupSettings;
    }



    @Override
    protected String getPropertyPrefix() {
        // The container's property prefix is whatever settings prefix the subclass returns.
        return getSettingsPrefix();
    }

    public abstract String getSettingsPrefix();
    public abstract List<ExportDataType> getSupportedExportDataTypes();
    public abstract boolean showDateIntervalAndOrgUnitFilter(ExportDataType dataType);

    public abstract SortedMap<String, List<ExportSettingKey>> getSettingsPages(ExportDataType dataType);

    /**
     * Writes the chosen data type for the date interval and organization units. Progress, messages
     * and the invoices processed are reported through the three callbacks, and file errors are
     * thrown to the caller.
     */
    public abstract void export(Session session, File outputDirectoryPath, ExportDataType dataType,
                                DateTimeInterval dateInterval, Set<Party> organizationUnits,
                                ProgressCallBack progressCallBack, ExportDataSourceMessageHandler messageHandler,
                                ExportProcessedInvoicesCallback processedInvoicesCallback)
            throws FileNotFoundException, UnsupportedEncodingException;


    public abstract boolean groupDailyPOSIncome();
    public abstract boolean isOutputFileFieldRequired();
    public abstract boolean isOutputDirectoryRequired();
    public abstract String getProgressDescription();

    public String getInstructions() {
        // By default there are no instructions; subclasses may return text.
        return null;
    }

    public String getPreviousOutputFilePath(ExportDataType dataType) {
        // The last output path is kept separately for each data type, under
        // PREVIOUS_OUTPUT_FILE_PATH.
        return getStringSettingValue(ExportSetting.PREVIOUS_OUTPUT_FILE_PATH, dataType);
    }

    public void setPreviousOutputFilePath(ExportDataType dataType, String path) {
        setSettingValue(ExportSetting.PREVIOUS_OUTPUT_FILE_PATH, dataType.toString(), path);
    }

    /**
     * Returns a note for a listed page.
     * A note could possibly contain a description of related controls (e.g. instead of a control it can bring description
     * that control is hidden when something is checked, etc.).
     */
    public String getPageNote (String key) {
        // By default no page has a note.
        return null;
    }
}
