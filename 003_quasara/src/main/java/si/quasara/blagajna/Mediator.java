/*
 * Acts as the single process-wide hook for installation-specific behaviour, reached through a
 * static accessor. The first getInstance call creates the implementation by reflection. It uses
 * the class named in the system property advantik.mediator.class, or
 * si.quasara.blagajna.MyMediator when that property is unset. setInstance can install or replace
 * the object directly. Subclasses supply defaults, database sessions, the current user, settings,
 * installation flags, UI helpers and payment callbacks.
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
import si.quasara.blagajna.order.data.Payment;
import si.quasara.blagajna.order.data.PreparationLine;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.data.Language;
import si.quasara.common.hibernate.SessionProvider;

/**
 * Customer specific behavior can be implemented through this class.
 */
public abstract class Mediator implements SessionProvider {

	/**
	 * Shared by all callers; once non-null, getInstance returns it without reading the system
	 * property again.
	 */
	private static Mediator instance;
	
	public static Mediator getInstance() {
		if (instance == null) {
			try {
				// Reflection needs a public no-argument constructor. A class that is not a
				// Mediator fails with ClassCastException here rather than later.
				instance = (Mediator) Class.forName(System.getProperty("advantik.mediator.class", "si.quasara.blagajna.MyMediator")).newInstance();
			} catch (InstantiationException e) {
				// Each reflective failure is rethrown unchecked, so the first caller of
				// getInstance fails and instance stays null for the next attempt.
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
	 * Replaces whatever instance exists. Setting null makes the next getInstance recreate one from
	 * the system property.
	 */
	public static void setInstance(Mediator instance) {
		Mediator.instance = instance;
	}

	public abstract PaymentMethod getDefaultPaymentMethod();
	public abstract Language getDefaultLanguage();

	public abstract Currency getDefaultCurrency();
	
	@Override
	public abstract Session createSession();

	public abstract User getUser();
	public abstract Locale getDefaultLocale();

	public abstract GlobalSettings getGlobalSettings();

	public abstract boolean isDevelopmentMode();

	public abstract void refreshUser();
	
	public abstract void handleInvalidCatalogProductCount(IllegalStateException e);

	public abstract boolean isApplicationInitialized();

	/**
	 * Dodatne znake, ki se jih doda v XML id, da se zagotovi unikatnost ID-jev.
	 */
	public abstract String getIdSuffix();

	public abstract String getWorkstationCode();
	
	public abstract Frame findVisibleFrame();

	public abstract File getUserDir();

	public abstract String getDatabaseName();

	public abstract String getAdditionalVatInvoiceTitle();

	public abstract int getCategoryRows();

	public abstract boolean isBiljardnicaDirekt();

	public abstract boolean isReplicationMaster();
	public abstract boolean isReplicationSet();
	public abstract boolean isQuasara();

	public abstract boolean isMicrogramHrvatska();
	public abstract boolean isReplicationSlave();
	public abstract void startHost();

	public abstract boolean isApplicationRunning();
	/**
	 * Declared to throw IOException, so callers must handle a failure while loading properties.
	 */
	public abstract void loadApplicationProperties() throws IOException;
	public abstract void fixSequences(Connection conn) throws SQLException;
	public abstract String getBackgroundImage();
	public abstract void prepareDrinkomatic(Collection<PreparationLine> preparationLines);
	public abstract String modifyInvoiceDispatchTitle(String title);
	public abstract String getDocumentNumberFormatClassName();
	public abstract boolean areInternalUserPropertiesSharedBetweenAllUsers();
	public abstract boolean isProtelInvoicingEnabled();
	public abstract boolean isFidelityInvoicingEnabled();
	public abstract boolean isGastrodatInvoicingEnabled();
	public abstract boolean isDocumentMirroringServiceEnabled();
	public abstract void showWarning(String message);
	public abstract boolean isPerformFullInventoryRestoreOnUpgrade();
	public abstract boolean isMicropos();
	public abstract boolean isFerlinc();
	public abstract boolean isWeightScaleInUse();
	public abstract boolean isMenzaADK();
	/**
	 * These two hooks pass the affected Payment to the subclass when a payment is added or
	 * removed.
	 */
	public abstract void onPaymentAdded(Payment payment);
	public abstract void onPaymentRemoved(Payment payment);

}
