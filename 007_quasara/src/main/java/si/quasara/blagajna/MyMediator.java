/*
 * Answers the shared code's questions about the running installation. It passes each one to
 * application-wide singletons and static helpers: global and organization-unit settings,
 * configuration properties, replication state, branding, the default party and the invoicing
 * plugin factories. Most methods are one-line lookups with no state of their own, and several
 * derive a flag from the configured database name or from a property with a fallback default.
 * Payment add and remove events go to the analytics payment events handler. A few methods have
 * side effects, such as starting process hosts, updating database number sequences or sending
 * preparation lines to the Drinkomatic.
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
import si.quasara.processmanager.ProcessManagerUpgrader;

public class MyMediator extends Mediator {

    public PaymentMethod getDefaultPaymentMethod() {
        return GlobalSettings.getInstance().getDefaultPaymentMethod();
    }

    public Language getDefaultLanguage() {
        return GlobalSettings.getInstance().getDefaultLanguage();
    }

    public Currency getDefaultCurrency() {
        return OrganizationUnitSettings.getInstance().getCurrency();
    }

    public Session createSession() {
        return HibernateUtils.createSession();
    }

    public User getUser() {
        return User.currentUser();
    }

    @Override
    public Locale getDefaultLocale() {
        // The first entry of the available locales array is the default, so the order of that
        // array decides it.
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

    public void handleInvalidCatalogProductCount(IllegalStateException e) {
        // The exception is always reported in the background first. It is rethrown only when
        // ThrowExceptionOnSharedProducts is true; otherwise the caller carries on after the
        // report.
        new AdvantikExceptionReportSubmitter().submitInBackground(e, null, null, null);
        if (Configuration.getBooleanProperty("ThrowExceptionOnSharedProducts"))
            throw e;
    }

    public boolean isApplicationInitialized() {
        return Application.isInitialized();
    }

    public String getIdSuffix() {
        return Configuration.getProperty("idSuffix");
    }

    public String getWorkstationCode() {
        return Configuration.getProperty("workstation.code");
    }

    public Frame findVisibleFrame() {
        return MgWidgetUtils.findVisibleFrame();
    }

    public File getUserDir() {
        return FileUtils.getAdvantikUserDir();
    }

    public String getDatabaseName() {
        return Configuration.getProperty("database.name");
    }

    public String getAdditionalVatInvoiceTitle() {
        // Example: for a default party in Croatia with R2 enabled and AdditionalVatInvoiceTitle
        // set to "X", this returns " R2X". Outside Croatia with the property unset, it returns the
        // empty string.
        return (Party.isDefaultPartyInCroatia() ? getCroatianInvoicePrefix() : "") +
                Configuration.getProperty("AdditionalVatInvoiceTitle", "");
    }

    private String getCroatianInvoicePrefix() {
        // The leading space separates the R1 or R2 prefix from the configured title that follows
        // it.
        return Globals.getInstance().getOrganizationUnitSettings2().isUseR2InsteadR1() ? " R2" : " R1";
    }

    @Override
    public boolean isReplicationMaster() {
        return ReplicationUtils.isReplicationMaster();
    }

    @Override
    public boolean isReplicationSlave() {
        return ReplicationUtils.isReplicationSlave();
    }

    public boolean isReplicationSet() {
        // True when this workstation is either replication master or replication slave.
        return isReplicationMaster() || isReplicationSlave();
    }

    public int getCategoryRows() {
        // Zero is returned when Catalog.CategoryRows is not configured.
        return Configuration.getIntProperty("Catalog.CategoryRows", 0);
    }

    @Override
    public boolean isQuasara() {
        String dbName = Configuration.getProperty("database.name");
        // An unset database.name gives true; otherwise only the advantik_quasara prefix is
        // checked.
        return dbName == null ? true : dbName.startsWith("advantik_quasara");
    }

    /**
     * Any name with this prefix also starts with advantik_quasara, so isQuasara returns true for
     * it as well.
     */
    public boolean isMicrogramHrvatska() {
        String dbName = Configuration.getProperty("database.name");
        // Unlike isQuasara, this expects database.name to be set.
        return dbName.startsWith("advantik_quasara_hrvatska");
    }

    public void startHost() {
        ProcessManagerUpgrader.startHost();
    }

    public void startOtherHosts(boolean includeLocal) {
        ProcessManagerUpgrader.startOtherHosts(includeLocal);
    }

    public boolean isApplicationRunning() {
        return Application.isRunning();
    }

    public void loadApplicationProperties() throws IOException {
        Application.loadProperties();
    }

    public void fixSequences(Connection connection) throws SQLException {
        FixSequences fixer = new FixSequences();
        // Number sequences are updated through the given connection with a DummyProgressCallBack,
        // and any SQLException propagates to the caller.
        fixer.updateNumberSequences(connection, new DummyProgressCallBack());
    }

    public String getBackgroundImage() {
        // Falls back to /background_1920x1200.jpg when BackgroundImage is not configured.
        return Configuration.getProperty("BackgroundImage", "/background_1920x1200.jpg");
    }

    public void prepareDrinkomatic(Collection<PreparationLine> data) {
        // Nothing happens unless the Drinkomatic is in use, so callers can pass lines
        // unconditionally.
        if (Drinkomatic.inUse())
            Drinkomatic.getInstance().prepare(data);
    }

    public String modifyInvoiceDispatchTitle(String title) {
        // Example: "Invoice R1" becomes "Invoice R2" only when the current organization unit is in
        // Croatia and R2 is enabled. Every R1 occurrence is replaced, and title must be non-null
        // when that condition holds.
        return Party.isCurrentOrganizationUnitInCroatia() && OrganizationUnitSettings.getInstance().isUseR2InsteadR1()
                ? title.replace("R1", "R2")
                : title;
    }

    public boolean isZReportOrderLineRoundingMode() {
        return Configuration.getBooleanProperty("ZReportOrderLineRoundingMode", false);
    }

    public String getDocumentNumberFormatClassName() {
        // These two specific database names are pinned to the day-of-year number format class; any
        // other name reads DocumentNumberFormatClass from configuration.
        if ("advantik_komunika-marof_2015".equals(getDatabaseName()) || "advantik_komunika_2015".equals(getDatabaseName()))
            return "si.quasara.blagajna.order.gui.DayOfYearDocumentNumberFormat";
        return Configuration.getProperty("DocumentNumberFormatClass");
    }

    public boolean areInternalUserPropertiesSharedBetweenAllUsers() {
        return Configuration.getBooleanProperty("InternalUserPropertiesSharedBetweenAllUsers", false);
    }

    public boolean areA4ReceiptTextsLoadedFromFile() {
        return Configuration.getBooleanProperty("A4ReceiptTextsLoadedFromFile", false);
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
        return Configuration.getBooleanProperty("EnableMirroringService", false);
    }

    public void showWarning(String message) {
        // The message is displayed through UserExceptionDialog.showError.
        UserExceptionDialog.showError(message);
    }

    public boolean isPerformFullInventoryRestoreOnUpgrade() {
        // Unlike the other boolean properties read here, this one defaults to true when unset.
        return Configuration.getBooleanProperty("PerformFullInventoryRestoreDuringUpgrade", true);
    }

    public boolean isMicropos() {
        return Branding.isMicroPos();
    }

    public boolean isFerlinc() {
        // The answer follows whichever party Party.defaultParty() returns.
        return Party.defaultParty().isFerlinc();
    }

    @Override
    public boolean isBiljardnicaDirekt() {
        return Party.defaultParty().isBiljardnicaDirekt();
    }

    public boolean isWeightScaleInUse() {
        // Both weightscale.device and weightscale.type must be configured; either one alone means
        // no scale is in use.
        return Configuration.getProperty("weightscale.device") != null
                && Configuration.getProperty("weightscale.type") != null;
    }

    public boolean isMenzaADK() {
        String databaseName = Configuration.getProperty("database.name");
        // A missing database name counts as ADK too. So with no name configured, both this and
        // isQuasara return true.
        return (databaseName == null) || databaseName.startsWith("advantik_adk");
    }

    public void onPaymentAdded(Payment payment) {
        // Only forwards to the handler singleton; this class keeps no payment state.
        PaymentEventsHandler.getInstance().onPaymentAdded(payment);
    }

    public void onPaymentRemoved(Payment payment) {
        PaymentEventsHandler.getInstance().onPaymentRemoved(payment);
    }
}
