/*
 * Stands in for the running program's Mediator in tests. Sessions come straight from
 * HibernateUtils, the currency is always EUR, the locale is the JVM default, and files go to the
 * system temp directory. Every feature, variant and replication flag is false. The user,
 * workstation, settings and payment-method lookups return null, so code under test that asks for
 * them gets nothing. Event hooks and startup steps do nothing.
 */
package si.quasara.blagajna;

import java.awt.Frame;
import java.io.File;
import java.sql.Connection;
import java.util.Collection;
import java.util.Locale;

import org.hibernate.Session;

import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.blagajna.order.data.PreparationLine;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.data.Language;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * The host that the desktop program hands to the model, as the tests need it: no window, no
 * application running, sessions from HibernateUtils.
 */
public class TestMediator extends Mediator {
	public PaymentMethod getDefaultPaymentMethod() { return null; }
	public Language getDefaultLanguage() { return null; }
	public Currency getDefaultCurrency() { return Currency.EUR; }
	/**
	 * Each call opens a new session, which the caller must close.
	 */
	public Session createSession() { return HibernateUtils.createSession(); }
	public User getUser() { return null; }
	public Locale getDefaultLocale() { return Locale.getDefault(); }
	public GlobalSettings getGlobalSettings() { return null; }
	public boolean isDevelopmentMode() { return false; }
	public void refreshUser() { }
	/**
	 * Rethrows the exception instead of handling it, so a wrong catalog product count fails the
	 * test that caused it.
	 */
	public void handleInvalidCatalogProductCount(IllegalStateException e) { throw e; }
	/**
	 * Reports that the application is neither initialized nor running, as for a headless test run.
	 */
	public boolean isApplicationInitialized() { return false; }
	public String getIdSuffix() { return ""; }
	public String getWorkstationCode() { return null; }
	public Frame findVisibleFrame() { return null; }
	/**
	 * Points at java.io.tmpdir so files written by code under test stay out of the user's home.
	 */
	public File getUserDir() { return new File(System.getProperty("java.io.tmpdir")); }
	public String getDatabaseName() { return null; }
	public String getAdditionalVatInvoiceTitle() { return ""; }
	public int getCategoryRows() { return 0; }
	public boolean isBiljardnicaDirekt() { return false; }
	public boolean isReplicationMaster() { return false; }
	public boolean isReplicationSet() { return false; }
	public boolean isQuasara() { return false; }
	public boolean isMicrogramHrvatska() { return false; }
	public boolean isReplicationSlave() { return false; }
	public void startHost() { }
	public boolean isApplicationRunning() { return false; }
	public void loadApplicationProperties() { }
	public void fixSequences(Connection conn) { }
	public String getBackgroundImage() { return null; }
	public void prepareDrinkomatic(Collection<PreparationLine> preparationLines) { }
	/**
	 * Leaves the dispatch title unchanged.
	 */
	public String modifyInvoiceDispatchTitle(String title) { return title; }
	public String getDocumentNumberFormatClassName() { return null; }
	public boolean areInternalUserPropertiesSharedBetweenAllUsers() { return false; }
	public boolean isProtelInvoicingEnabled() { return false; }
	public boolean isFidelityInvoicingEnabled() { return false; }
	public boolean isGastrodatInvoicingEnabled() { return false; }
	public boolean isDocumentMirroringServiceEnabled() { return false; }
	public void showWarning(String message) { }
	public boolean isPerformFullInventoryRestoreOnUpgrade() { return false; }
	public boolean isMicropos() { return false; }
	public boolean isFerlinc() { return false; }
	public boolean isWeightScaleInUse() { return false; }
	public boolean isMenzaADK() { return false; }
	public void onPaymentAdded(Payment payment) { }
	public void onPaymentRemoved(Payment payment) { }
}
