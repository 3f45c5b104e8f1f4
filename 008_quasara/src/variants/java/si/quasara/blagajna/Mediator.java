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

/**
 * Vmesni posrednik med aplikacijami. Implementacija se nalozi po imenu razreda iz
 * sistemske lastnosti advantik.mediator.class.
 * <p/>
 * Mediator je singleton !
 */
public abstract class Mediator implements SessionProvider {
	/**
	 * This is set lazily by getInstance() or replaced by setInstance().
	 */
	private static Mediator instance;

	/**
	 * The first call loads the class named by the system property advantik.mediator.class,
	 * defaulting to si.quasara.blagajna.MyMediator. That class needs an accessible no-argument
	 * constructor. AdvantikConstants calls this during its static initialization, so the property
	 * must be set before that class is first used.
	 */
	public static Mediator getInstance() {
		if (instance == null) {
			try {
				instance = (Mediator)Class.forName(System.getProperty("advantik.mediator.class", "si.quasara.blagajna.MyMediator")).newInstance();
			} catch (InstantiationException e) {
				// Load failures are rethrown unchecked. The instance stays null, so a later call
				// tries again.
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
     * This replaces any instance, including one already created, and later getInstance() calls
     * return it. Passing null makes the next getInstance() load from the system property again.
     */
    public static void setInstance(Mediator mediator) {
        Mediator.instance = mediator;
    }

    /**
	 * Vrni privzeti nacin placila
	 *
	 * @return privzeti nacin placila
	 */
	public abstract PaymentMethod getDefaultPaymentMethod();

	/**
	 * Vrni privzeti jezik posrednika
	 */
	public abstract Language getDefaultLanguage();

	/**
	 * Vrni privzeto valuto
	 */
	public abstract Currency getDefaultCurrency();

	/**
	 * Ustvari seanso Hibernate
	 *
	 * @return ustvarjena seansa Hibernate
	 */
	@Override
	public abstract Session createSession();

	/**
	 * Vrni trenutno aktivnega uporabnika
	 *
	 * @return trenutno aktivni uporabnik
	 */
	public abstract User getUser();

	/**
	 * Vrni privzeti Locale posrednika
	 *
	 * @return privzeti Locale posrednika
	 */
	public abstract Locale getDefaultLocale();

	/**
	 * Vrni globalne nastavitve delovne postaje
	 *
	 * @return globalne nastavitve delovne postaje
	 */
	public abstract GlobalSettings getGlobalSettings();

	public abstract boolean isDevelopmentMode();

	public abstract void refreshUser();


	public abstract void handleInvalidCatalogProductCount(IllegalStateException ise);


	/**
	 * Ali je aplikacija ze inicializirana?
	 */
	public abstract boolean isApplicationInitialized();

	/**
	 * Dodatne znake, ki se jih doda v XML id, da se zagotovi unikatnost ID-jev.
	 */
	public abstract String getIdSuffix();

	/**
	 * Koda delovne postaje.
	 */
	public abstract String getWorkstationCode();

	/**
	 * Vrne najvisje frame okno, ki je trenutno vidno (tako notranje okno kot
	 * zunanje okno).
	 */
	public abstract Frame findVisibleFrame();

	/**
	 * Vrne imenik za shranjevanje uporabniskih nastavitev
	 */
	public abstract File getUserDir();

	public abstract String getDatabaseName();

	public abstract String getAdditionalVatInvoiceTitle();

	public abstract boolean isReplicationMaster();

	public abstract int getCategoryRows();
	
	public abstract boolean isQuasara();

	public abstract boolean isMicrogramHrvatska();

	public abstract boolean isReplicationSlave();

	public abstract void startOtherHosts(boolean isProbablyAdvantik12);

	public abstract boolean isApplicationRunning();

	public abstract void loadApplicationProperties() throws IOException;
	
	public abstract void fixSequences(Connection con) throws SQLException;

	/**
	 * The result is used as a classpath resource path when AdvantikConstants initializes. It is
	 * read only once, so later changes do not affect BACKGROUND_IMAGE.
	 */
	public abstract String getBackgroundImage();

    public abstract void prepareDrinkomatic(Collection<PreparationLine> preparationLines);
    
    public abstract String modifyInvoiceDispatchTitle(String title);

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
	
	public abstract boolean isWeightScaleInUse();
}
