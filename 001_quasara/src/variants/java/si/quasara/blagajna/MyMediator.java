/*
 * Implements the Mediator by delegating each query to application singletons, configuration
 * properties, plugin factories and device helpers, with little logic of its own. Most methods read
 * the current global state on every call instead of caching it, so their results follow changes to
 * configuration or settings. The few decisions made here are prefix or exact matches on the
 * configured database name, property defaults, and null checks on workstation data.
 */
package si.quasara.blagajna;

import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Locale;

import org.hibernate.Session;

import si.quasara.analytics.payment.PaymentEventsHandler;
import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.Branding;
import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.ReplicationUtils;
import si.quasara.blagajna.common.cashregister.externalinvoicing.ExternalInvoicingPluginFactory;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.exception.AdvantikExceptionReportSubmitter;
import si.quasara.blagajna.common.exception.UserExceptionDialog;
import si.quasara.blagajna.common.util.dbfixes.FixSequences;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.VendingMachineSettingsHelper;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.device.vending.drinkomatic.Drinkomatic;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.blagajna.order.data.PreparationLine;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.DummyProgressCallBack;
import si.quasara.common.data.Language;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.FileUtils;
import si.quasara.common.util.StringUtils;
import si.quasara.processmanager.ProcessManagerUpgrader;

/**
 * Implementacija mediatorja, ki povezuje model z nastavitvami in storitvami aplikacije
 */
public class MyMediator extends Mediator {

    public PaymentMethod getDefaultPaymentMethod() {
        return GlobalSettings.getInstance().getDefaultPaymentMethod();
    }

    public Language getDefaultLanguage() {
        return GlobalSettings.getInstance().getDefaultLanguage();
    }

    /**
     * Currency comes from the organization-unit settings, while the payment method and language
     * above come from the global settings.
     */
    public Currency getDefaultCurrency() {
        return OrganizationUnitSettings.getInstance().getCurrency();
    }

    public Session createSession() {
        return HibernateUtils.createSession();
    }

    public User getUser() {
        return User.currentUser();
    }

    /**
     * Metoda vrne defaultno lokalizacijo
     */
    @Override
    public Locale getDefaultLocale() {
        // The first entry of AVAILABLE_LOCALES is the default, so reordering that array changes
        // the result.
        return AdvantikModelConstants.AVAILABLE_LOCALES[0];
    }

    public GlobalSettings getGlobalSettings() {
        return GlobalSettings.getInstance();
    }

    public boolean isDevelopmentMode() {
        return Application.isDevelopmentMode();
    }

    public void refreshUser() {
        Globals.getInstance().refreshUser();
    }

    public void handleInvalidCatalogProductCount(IllegalStateException ex) {
        // The report is always submitted in the background first. The exception is rethrown only
        // when the ThrowExceptionOnSharedProducts property is true; otherwise the caller
        // continues.
        new AdvantikExceptionReportSubmitter().submitInBackground(ex, null, null, null);
        if (Configuration.getBooleanProperty("ThrowExceptionOnSharedProducts")) {
            throw ex;
        }
    }

    public boolean isApplicationInitialized() {
        return Application.isInitialized();
    }

    public String getWorkstationCode() {
        return Configuration.getProperty("workstation.code");
    }

    public Frame findVisibleFrame() {
        return MgWidgetUtils.findVisibleFrame();
    }

    @Override
    public File getUserDir() {
        return FileUtils.getAdvantikUserDir();
    }

    public String getDatabaseName() {
        return Configuration.getProperty("database.name");
    }

    @Override
    public boolean isReplicationMaster() {
        return ReplicationUtils.isReplicationMaster();
    }

    @Override
    public boolean isReplicationSlave() {
        return ReplicationUtils.isReplicationSlave();
    }

    @Override
    public boolean isReplicationSet() {
        return isReplicationMaster() || isReplicationSlave();
    }

    @Override
    public boolean isQuasara() {
        String databaseName = Configuration.getProperty("database.name");
        // With no database name configured this returns true; otherwise the name must begin with
        // one of the two listed prefixes.
        return (databaseName == null) ||
               databaseName.startsWith("advantik_quasara") || databaseName.startsWith("advantik_mcg");
    }

    public void startHost() {
        ProcessManagerUpgrader.startHost();
    }

    public boolean isApplicationRunning() {
        return Application.isRunning();
    }

    public void loadApplicationProperties() throws IOException {
        Application.loadProperties();
    }

    public void fixSequences(Connection conn) throws SQLException {
        FixSequences fixSequences = new FixSequences();
        // A dummy callback is passed, so no progress is reported, and an SQLException from the
        // update reaches the caller.
        fixSequences.updateNumberSequences(conn, new DummyProgressCallBack());
    }

    public String getBackgroundImage() {
        // The bundled image path is used when the BackgroundImage property is unset.
        return Configuration.getProperty("BackgroundImage", "/background_1920x1200.jpg");
    }

    public void prepareDrinkomatic(Collection<PreparationLine> pendingLines) {
        // Pending lines go to the vending machine only when the settings helper reports it in use;
        // otherwise the call does nothing.
        if (VendingMachineSettingsHelper.isDrinkomaticInUse()) {
            Drinkomatic.getInstance().prepare(pendingLines);
        }
    }

    public String modifyInvoiceDispatchTitle(String s) {
        return s;
    }

    public String getDocumentNumberFormatClassName() {
        // A day-of-year number format class is named only for two exact database names; any other
        // name, or none, gives null. Each getDatabaseName call reads the property again.
        if ("advantik_komunika-marof_2015".equals(getDatabaseName()) || "advantik_komunika_do_dec_2015".equals(getDatabaseName())) {
            return "si.quasara.blagajna.order.gui.DayOfYearDocumentNumberFormat";
        } else {
            return null;
        }
    }

    public boolean areInternalUserPropertiesSharedBetweenAllUsers() {
        // Defaults to false when the property is absent.
        return Configuration.getBooleanProperty("InternalUserPropertiesSharedBetweenAllUsers", false);
    }

    @Override
    public boolean isProtelInvoicingEnabled() {
        return ExternalInvoicingPluginFactory.isProtelPluginEnabled();
    }

    @Override
    public boolean isFidelityInvoicingEnabled() {
        return ExternalInvoicingPluginFactory.isFidelityPluginEnabled();
    }

    public boolean isGastrodatInvoicingEnabled() {
        return ExternalInvoicingPluginFactory.isGastrodatPluginEnabled();
    }

    public boolean isDocumentMirroringServiceEnabled() {
        // Read from the organization-unit settings, not from the plugin factory used by the
        // invoicing checks above.
        return OrganizationUnitSettings.getInstance().isPmsServiceMirrorService();
    }

    public void showWarning(String message) {
        // Warnings are shown through the same dialog call used for errors.
        UserExceptionDialog.showError(message);
    }

    public boolean isPerformFullInventoryRestoreOnUpgrade() {
        // Defaults to true, so this reports true unless the property is set to false.
        return Configuration.getBooleanProperty("PerformFullInventoryRestoreDuringUpgrade", true);
    }

    @Override
    public boolean isMicropos() {
        return Branding.isMicroPos();
    }

    public boolean isFerlinc() {
        return Party.defaultParty().isFerlinc();
    }

    public boolean isWeightScaleInUse() {
        // The workstation type must be set and the scale port must be non-empty.
        // currentWorkstation is looked up twice, once for each check.
        return (Workstation.currentWorkstation().getWorkstationType() != null) &&
               !StringUtils.isEmptyOrNull(Workstation.currentWorkstation().getWeightscalePort());
    }

    public boolean isMenzaADK() {
        String databaseName = Configuration.getProperty("database.name");
        // A missing database name counts as ADK too. So with no name configured, both this and
        // isQuasara return true.
        return (databaseName == null) || databaseName.startsWith("advantik_adk");
    }

    public void onPaymentAdded(Payment payment) {
        // Payment additions and removals are forwarded to the singleton events handler in the
        // order these methods are called.
        PaymentEventsHandler.getInstance().onPaymentAdded(payment);
    }

    public void onPaymentRemoved(Payment payment) {
        PaymentEventsHandler.getInstance().onPaymentRemoved(payment);
    }
}
