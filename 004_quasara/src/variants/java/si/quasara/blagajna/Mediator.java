/*
 * Declares the application-wide hooks that a concrete mediator supplies: defaults such as
 * language, currency, locale and payment method, the current user, Hibernate sessions, workstation
 * and database identity, replication role, UI helpers and many feature flags. A single instance is
 * held statically. getInstance creates it by reflection on first use unless setInstance has
 * already installed one, and callers then read settings from it. AdvantikConstants calls
 * getBackgroundImage while its static fields initialize, so loading that class also creates the
 * mediator.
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

import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.order.data.PreparationLine;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.data.Language;
import si.quasara.common.hibernate.SessionProvider;

public abstract class Mediator implements SessionProvider {
	
	private static Mediator instance;
	
	public static Mediator getInstance() {
		if (instance == null) {
			try {
				// The class name comes from the system property advantik.mediator.class and
				// defaults to si.quasara.blagajna.MyMediator. That class needs an accessible
				// no-argument constructor and must extend Mediator, or the cast throws
				// ClassCastException.
				instance = (Mediator) Class.forName(
					System.getProperty("advantik.mediator.class",
					"si.quasara.blagajna.MyMediator")).newInstance();
			} catch (InstantiationException e) {
				// Reflection failures are rethrown unchecked, so getInstance declares no
				// exceptions; the field stays null and the next call tries again.
				throw new RuntimeException(e);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}

		}
		return instance;
	}

	/**
	 * Replaces the current instance, including one already created by getInstance; passing null
	 * makes the next getInstance call create a new one by reflection.
	 */
	public static void setInstance(Mediator mediator) {
		instance = mediator;
	}

	public abstract PaymentMethod getDefaultPaymentMethod();

	public abstract Language getDefaultLanguage();

	public abstract Currency getDefaultCurrency();

	/**
	 * Redeclared abstract so that every mediator must provide the sessions handed out to
	 * SessionProvider users.
	 */
	@Override
	public abstract Session createSession();

	public abstract User getUser();

	public abstract Locale getDefaultLocale();

	public abstract GlobalSettings getGlobalSettings();

	public abstract boolean isDevelopmentMode();

	public abstract void refreshUser();

	public abstract void handleInvalidCatalogProductCount(
			IllegalStateException e);

	public abstract boolean isApplicationInitialized();

	public abstract String getIdSuffix();

	public abstract String getWorkstationCode();

	public abstract Frame findVisibleFrame();

	public abstract File getUserDir();

	public abstract String getDatabaseName();

	public abstract String getAdditionalVatInvoiceTitle();

	public abstract boolean isReplicationMaster();

	public abstract int getCategoryRows();

	public abstract boolean isQuasara();

	public abstract boolean isMicrogramHrvatska();

	public abstract boolean isReplicationSlave();

	public abstract void startOtherHosts(boolean replicationMaster);

	public abstract boolean isApplicationRunning();

	public abstract void loadApplicationProperties() throws IOException;

	/**
	 * Works on a plain JDBC Connection passed in by the caller rather than on a session from
	 * createSession, and reports database failures as SQLException.
	 */
	public abstract void fixSequences(Connection connection) throws SQLException;

	public abstract String getBackgroundImage();

	public abstract void prepareDrinkomatic(Collection<PreparationLine> list);

	public abstract String modifyInvoiceDispatchTitle(String invoiceDispatchTitle);

	/**
	 * Whether order lines in the Z-report are rounded.
	 */
	public abstract boolean isZReportOrderLineRoundingMode();

	public abstract String getDocumentNumberFormatClassName();

	public abstract boolean areInternalUserPropertiesSharedBetweenAllUsers();

	public abstract boolean areA4ReceiptTextsLoadedFromFile();

	public abstract boolean isProtelInvoicingEnabled();

	public abstract boolean isFidelityInvoicingEnabled();

	public abstract boolean isGastrodatInvoicingEnabled();

	public abstract boolean isDocumentMirroringServiceEnabled();

	public abstract void showWarning(String message);

	public abstract boolean isPerformFullInventoryRestoreOnUpgrade();

	public abstract boolean isMicropos();

	public abstract boolean isFerlinc();

	public abstract boolean isBiljardnicaDirekt();
	
}
