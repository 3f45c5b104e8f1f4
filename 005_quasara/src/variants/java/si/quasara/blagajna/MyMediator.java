/*
 * Implements the Mediator callbacks for the POS application by forwarding each one to the matching
 * global: GlobalSettings, OrganizationUnitSettings, Configuration properties, Application, Party,
 * ReplicationUtils or the invoicing plugin factory. It keeps no state of its own, so every call
 * reads the current global value. Several checks depend on the configured database name or on the
 * default party's country, and those decide invoice title text and the document number format.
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


    public Locale getDefaultLocale() {
        // The default locale is whichever locale comes first in AVAILABLE_LOCALES, so reordering
        // that array changes it.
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
        // The exception is always reported in the background. It is rethrown only when
        // ThrowExceptionOnSharedProducts is true; otherwise the caller continues as if nothing
        // happened.
        new AdvantikExceptionReportSubmitter().submitInBackground(e, null, null, null);
        if (Configuration.getBooleanProperty("ThrowExceptionOnSharedProducts")) {
            throw e;
        }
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
        // The prefix comes first and the configured title follows it. For a default party in
        // Croatia with R2 enabled and the property set to "X", the result is " R2X". Outside
        // Croatia it is just the property, or "" when unset.
        String title = Party.isDefaultPartyInCroatia() ? getCroatianInvoicePrefix() : "";
        title += Configuration.getProperty("AdditionalVatInvoiceTitle", "");
        return title;
    }


    private String getCroatianInvoicePrefix() {
        boolean useR2 = Globals.getInstance().getOrganizationUnitSettings2().isUseR2InsteadR1();
        return useR2 ? " R2" : " R1";
    }


    @Override
    public boolean isReplicationMaster() {
        return ReplicationUtils.isReplicationMaster();
    }


    @Override
    public boolean isReplicationSlave() {
        return ReplicationUtils.isReplicationSlave();
    }


    public int getCategoryRows() {
        // An unset Catalog.CategoryRows yields 0.
        return Configuration.getIntProperty("Catalog.CategoryRows", 0);
    }


    @Override
    public boolean isQuasara() {
        // A missing database.name counts as Quasara. Otherwise this is a prefix match, which
        // also includes the "advantik_quasara_hrvatska" databases.
        String databaseName = Configuration.getProperty("database.name");
        return databaseName == null || databaseName.startsWith("advantik_quasara");
    }


    public boolean isMicrogramHrvatska() {
        // database.name must be set here, because there is no null branch as in isQuasara.
        return Configuration.getProperty("database.name").startsWith("advantik_quasara_hrvatska");
    }


    public void startOtherHosts(boolean evenLocalHost) {
        ProcessManagerUpgrader.startOtherHosts(evenLocalHost);
    }


    public boolean isApplicationRunning() {
        return Application.isRunning();
    }


    public void loadApplicationProperties() throws IOException {
        Application.loadProperties();
    }


    public void fixSequences(Connection conn) throws SQLException {
        FixSequences fixSequences = new FixSequences();
        // Sequences are updated on the given connection with a callback that reports no progress,
        // and any SQLException goes to the caller.
        fixSequences.updateNumberSequences(conn, new DummyProgressCallBack());
    }


    public String getBackgroundImage() {
        // When BackgroundImage is not configured, the bundled default resource path is returned.
        return Configuration.getProperty("BackgroundImage", "/background_1920x1200.jpg");
    }


    public void prepareDrinkomatic(Collection<PreparationLine> lines) {
        // When the device is not in use, the preparation lines are ignored and nothing else
        // happens.
        if (Drinkomatic.inUse()) {
            Drinkomatic drinkomatic = Drinkomatic.getInstance();
            drinkomatic.prepare(lines);
        }

    }


    public String modifyInvoiceDispatchTitle(String title) {
        // Unlike getAdditionalVatInvoiceTitle, this checks the current organization unit rather
        // than the default party. It replaces every "R1" in the title, so "Invoice R1" becomes
        // "Invoice R2".
        if (Party.isCurrentOrganizationUnitInCroatia() && OrganizationUnitSettings.getInstance().isUseR2InsteadR1()) {
            return title.replace("R1", "R2");
        }
        return title;
    }


    public boolean isZReportOrderLineRoundingMode() {
        return Configuration.getBooleanProperty("ZReportOrderLineRoundingMode", false);
    }


    public String getDocumentNumberFormatClassName() {
        // These two database names always select the day-of-year format class, whatever the
        // property says. Every other database uses DocumentNumberFormatClass, which may be unset.
        if ("advantik_komunika-marof_2015".equals(getDatabaseName()) || "advantik_komunika_2015".equals(getDatabaseName())) {
            return "si.quasara.blagajna.order.gui.DayOfYearDocumentNumberFormat";
        }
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
        UserExceptionDialog.showError(message);
    }


    public boolean isPerformFullInventoryRestoreOnUpgrade() {
        // This flag defaults to true, unlike the other boolean properties here, so a full restore
        // happens unless it is switched off.
        return Configuration.getBooleanProperty("PerformFullInventoryRestoreDuringUpgrade", true);
    }


    public boolean isMicropos() {
        return Branding.isMicroPos();
    }


    @Override
    public boolean isFerlinc() {
        return Party.defaultParty().isFerlinc();
    }


    @Override
    public boolean isBiljardnicaDirekt() {
        return Party.defaultParty().isBiljardnicaDirekt();
    }

}
