/*
 * Starts a desktop Swing client and holds process-wide state plus static helper queries used
 * elsewhere. Static initializers run first: they set the user directory property, read the build
 * version and date, enable assertions and install the user provider. main parses command-line
 * pairs into Configuration and constructs the application, which marks itself running and
 * delegates to its single-instance base class. The start override then finds and loads the
 * configuration file and prepares the event queue, look and feel and startup data. On the event
 * thread it opens the main window, schedules daily certificate refreshes and starts the background
 * services that the workstation and organization settings enable. The static queries read
 * Configuration, the current Workstation and global settings on every call rather than caching
 * them.
 */
package si.quasara.blagajna.common;

import java.awt.AWTKeyStroke;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.swing.BorderFactory;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.plaf.BorderUIResource;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;
import javax.ws.rs.RedirectionException;
import javax.xml.ws.Endpoint;

import net.sf.jasperreports.engine.util.JRProperties;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.advantik.cloud.certificate.CertPack;
import si.quasara.android.AndroidServiceImpl;
import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.MyMediator;
import si.quasara.blagajna.card.plugin.CardPluginFactory;
import si.quasara.blagajna.card.plugin.vecer.VecerBackgroundService;
import si.quasara.blagajna.card.plugin.vecer.VecerCardPlugin;
import si.quasara.blagajna.common.cashregister.externalinvoicing.ExternalInvoicingPluginFactory;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.mais.FidelityPlugin;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.mais.service.FidelityBackgroundMirroringService;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.msdynamics.MSDynamicsPlugin;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.msdynamics.service.MSDynamicsMirroringService;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.protel.ProtelPlugin;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.protel.service.ProtelBackgroundMirroringService;
import si.quasara.blagajna.common.cashregister.inframanagement.InfraManagementBroadcastListener;
import si.quasara.blagajna.common.cashregister.inframanagement.InfraManagementEventsManager;
import si.quasara.blagajna.common.cashregister.paymentplugin.PaymentPlugin;
import si.quasara.blagajna.common.cashregister.paymentplugin.PaymentPluginsHelper;
import si.quasara.blagajna.common.cashregister.paymentplugin.adyen.paymentplatform.FundTransferNotificationConsumer;
import si.quasara.blagajna.common.cashregister.slorder.SlorderBroadcastListener;
import si.quasara.blagajna.common.cashregister.slorder.SlorderDraftsCleanup;
import si.quasara.blagajna.common.cashregister.slorder.notifications.SlorderOrdersConsumer;
import si.quasara.blagajna.common.cashregister.slorder.notifications.SlorderUserRequestsConsumer;
import si.quasara.blagajna.common.cashregister.wolt.MineWoltOrderBroadcastListener;
import si.quasara.blagajna.common.cashregister.wolt.WoltNotificationConsumer;
import si.quasara.blagajna.common.exception.DefaultExceptionHandler;
import si.quasara.blagajna.common.exception.UserExceptionDialog;
import si.quasara.blagajna.common.mainwindow.MainWindow;
import si.quasara.blagajna.common.mainwindow.MicroPosProtectionDataUpdater;
import si.quasara.blagajna.common.startup.SplashScreen;
import si.quasara.blagajna.common.startup.SystemNativeLibrariesDeployer;
import si.quasara.blagajna.common.upgrade.UpgradeManager;
import si.quasara.blagajna.common.util.broadcast.BroadcastingSystem;
import si.quasara.blagajna.common.util.csvimport.service.ImportTask;
import si.quasara.blagajna.common.util.csvimport.service.ImportTaskFactory;
import si.quasara.blagajna.common.util.csvimport.service.ImporterService;
import si.quasara.blagajna.common.util.schema.AdvantikDatabaseUtils;
import si.quasara.blagajna.common.workstation.dao.WorkstationDAO;
import si.quasara.blagajna.common.workstation.data.CertData;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.PosDisplayType;
import si.quasara.blagajna.common.workstation.data.VendingMachineSettingsHelper;
import si.quasara.blagajna.common.workstation.data.VersionUpgradeOption;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.common.workstation.data.WorkstationType;
import si.quasara.blagajna.device.posdisplay.DummyPosDisplay;
import si.quasara.blagajna.device.posdisplay.PosDisplay;
import si.quasara.blagajna.device.posdisplay.PosDisplayFactory;
import si.quasara.blagajna.device.vending.drinkomatic.DrinkomaticDaemon;
import si.quasara.blagajna.device.vending.favero.FaveroPoolController;
import si.quasara.blagajna.externalservices.ExternalWebStoreFactory;
import si.quasara.blagajna.externalservices.WebStoreDaemon;
import si.quasara.blagajna.managerreport.ManagerReportService;
import si.quasara.blagajna.mealregistration.service.generator.DailyOffersGeneratorService;
import si.quasara.blagajna.order.OrderPreparationPrintUtils;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.proxy.WorkstationDataReporter;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.JavaVersion;
import si.quasara.common.UserException;
import si.quasara.common.Version;
import si.quasara.common.data.ComPortParameters;
import si.quasara.common.data.DbInfo;
import si.quasara.common.data.UserProvider;
import si.quasara.common.gui.ExceptionCatchingEventQueue;
import si.quasara.common.gui.MessageDisplay;
import si.quasara.common.gui.MgButtonBorder;
import si.quasara.common.gui.MultiLineButtonUI;
import si.quasara.common.gui.MultiLineToggleButtonUI;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.ui.MultiLineLabelUI;
import si.quasara.common.hibernate.HibernateSessionManager;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.i18n.LocaleManager;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.FileUtils;
import si.quasara.common.util.StringUtils;
import si.quasara.common.util.TouchScreenAwareScrollBarUI;
import si.quasara.common.util.TouchableSizeProvider;
import si.quasara.fiscalisation.BackgroundTaxReferenceAcquirerProvider;
import si.quasara.fiscalisation.slo.CertificateHelper;
import si.quasara.fiscalisation.slo.camanager.CertificateStorageService;
import si.quasara.timeandattendance.TimeAndAttendanceResource;
import si.quasara.timeandattendance.WorkstationProvider;
import si.quasara.timeandattendance.pairing.PairingManagerBroadcastsHandler;

@SuppressWarnings("serial")
public class Application extends SingleInstanceApplication {

	static {
		// Runs before every other static initializer here, including the logger field below, so
		// the user directory property is already set when Logger.getLogger and the build-info
		// loading run.
		FileUtils.addAdvantikUserDirToSystemProperties();
	}

	private static final Logger LOG = Logger.getLogger(Application.class);

	private static final boolean ALLOW_MULTIPLE_INSTANCES = false;

	/**
	 * Not final; while it is true, registerSwingUIClasses installs the multi-line button UIs and
	 * never reaches the gradient and border branch.
	 */
	private static boolean USE_MG_BUTTON_UI = true;

	/**
	 * Filled once by loadBuildInfo during class initialization; if that method throws, the class
	 * itself fails to initialize.
	 */
	public static Version VERSION;
	public static Date BUILD_DATE;

	static {
		// Must follow the LOG field, because loadBuildInfo logs the version and static
		// initializers run in source order.
		loadBuildInfo();
	}

	/**
	 * Assigned on the event dispatch thread inside start; getMainWindow returns null until then.
	 */
	private static MainWindow mainWindow;

	/**
	 * initialized turns true only after ApplicationStartup.run returns normally; running is raised
	 * by checkAndStart.
	 */
	private static boolean initialized;
	private static boolean running;

	/**
	 * Both are fixed when the class is initialized, so the ID differs on every JVM run but is the
	 * same for all callers within one run.
	 */
	public static final Date START_TIME = new Date();
	public static final String RUNTIME_INSTANCE_ID = UUID.randomUUID().toString();

	/**
	 * Set only by the -title argument; null otherwise, and passed as it is to the MainWindow
	 * constructor.
	 */
	private static String title;

	static {
		// Turns on assertions for si.quasara and all its subpackages, but only for classes this
		// loader has not yet initialized. Classes that are already initialized keep their current
		// assertion status.
		Application.class.getClassLoader().setPackageAssertionStatus("si.quasara", true);
		// Installed during class initialization, so any code that asks UserProvider for a username
		// gets the current User's name from the start.
		initUserProvider();

		// Sets the default PDF encoding for JasperReports output to the Windows Central European
		// code page, once for the whole process.
		JRProperties.setProperty("net.sf.jasperreports.default.pdf.encoding", "Cp1250");
	}

	/**
	 * Reads /buildInfo.properties from the classpath. Only IOException is wrapped here; any
	 * RuntimeException escapes the static initializer and the class fails to load.
	 */
	private static void loadBuildInfo() {
		try {
			Properties props = new Properties();
			props.load(Application.class.getResourceAsStream("/buildInfo.properties"));

			String version = (String) props.get("buildVersion");
			// Strips a fixed prefix, so the prefix followed by 5.2.1 gives "5.2.1"; a value
			// without the prefix is used unchanged.
			version = version.startsWith("advantik-") ? version.substring("advantik-".length()) : version;
			VERSION = new Version(version);
			LOG.info("Starting Advantik " + VERSION);
			// The buildDate value is read as milliseconds since the epoch, as the Date(long)
			// constructor expects.
			BUILD_DATE = new Date(Long.parseLong((String) props.get("buildDate")));
		}
		catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * The port is the one chosen in main: 32767 unless -port overrides it.
	 */
	public Application(int port) {
		super(port, ALLOW_MULTIPLE_INSTANCES);
	}

	@Override
	protected void checkAndStart(int port) {
		// The flag is raised before delegating, so code reached through super.checkAndStart
		// already sees isRunning as true.
		setRunning(true);
		super.checkAndStart(port);
	}

	public static void main(String[] args) {
		// Default port handed to the constructor when no -port pair is given.
		int port = 32767;
		try {
			// Arguments are read as name/value pairs, stepping by two, so every argument,
			// including names that take no value such as -dbupgradeonly or -v, consumes two slots.
			// A name given last without a value throws ArrayIndexOutOfBoundsException, which the
			// outer catch turns into the usage text and an early return.
			for (int i = 0; i < args.length; i += 2) {
				String param = args[i];
				if ("-port".equals(param)) {
					// A non-numeric port throws NumberFormatException, caught below, which prints
					// the usage text and ends main without constructing the application.
					port = Integer.parseInt(args[i+1]);
					System.out.println("Using port " + port);
				}
				else if ("-conf".equals(param)) {
					Configuration.setConfFile(new File(args[i+1]));
					System.out.println("Using conf file " + Configuration.getConfFile());
				}
				else if ("-host".equals(param)) {
					String host = args[i+1];
					Configuration.setDatabaseHost(host);
					System.out.println("Connecting to host " + host);
				}
				else if ("-db".equals(param)) {
					String dbName = args[i+1];
					Configuration.setDatabaseName(dbName);
					System.out.println("Connecting to database " + dbName);
				}
				else if ("-dbupgradeonly".equals(param)) {
					// Only sets a flag that ApplicationStartup reads; parsing continues with the
					// remaining arguments.
					ApplicationStartup.dbUpgradeOnly = true;
					System.out.println("Only upgrading database, not really running application...");
				}
				else if ("-v".equals(param) || "--version".equals(param) || "-version".equals(param)) {
					// VERSION and BUILD_DATE are already filled by the static initializer, so the
					// version line can be printed before any configuration is loaded; the JVM then
					// exits with status 0.
					System.out.println("Quasara Advantik, version: " + VERSION.toString()
							+ "-db" + DbInfo.getSupportedDbVersion()
							+ ", built on " + I18n.i18n(BUILD_DATE, DateFormatKey.SHORT_DATE_ZEROPAD));
					System.exit(0);
				}
				else if ("-title".equals(param)) {
					title = args[i+1];
					System.out.println("Using window title " + title);
					// Reflection on the toolkit's private awtAppClassName field; on toolkits
					// without that field getDeclaredField throws, the error is ignored and the
					// title is still used for the main window.
					try {
						Toolkit toolkit = Toolkit.getDefaultToolkit();
						Field awtAppClassNameField =
								toolkit.getClass().getDeclaredField("awtAppClassName");
						awtAppClassNameField.setAccessible(true);
						awtAppClassNameField.set(toolkit, title);
					}
					catch (Exception e) {
						// ignore
					}
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			System.out.println("Usage: advantik [-port <port>] [-conf <conf file>] [-title <title>]"
					+ " [-host <database ip>] [-db <database name>]");
			return;
		}
		new Application(port);
	}

	/**
	 * Loads only once: if Configuration already reports its properties as loaded, the call does
	 * nothing. Passing null leaves the choice of file to Configuration.load.
	 */
	public static void loadProperties()
			throws IOException {
		if (!Configuration.isPropertiesLoaded()) {
			loadProperties(null);
		}
	}

	public static void loadProperties(File file)
			throws IOException {
		// Configuration must be loaded first, because isDevelopmentMode and every getter below
		// read from it.
		Configuration.load(file);
		HibernateUtils.setQueryCounterEnabled(isDevelopmentMode());
		HibernateUtils.setProperties(Configuration.getProperties());
		// Keeps the session manager's current limit when SessionNumberWarnLimit is absent.
		HibernateSessionManager.setSessionNumberWarnLimit(Configuration.getIntProperty("SessionNumberWarnLimit",
				HibernateSessionManager.getSessionNumberWarnLimit()));
		HibernateSessionManager.setLogSessionCreationStacktraces(Configuration.getBooleanProperty("LogSessionCreationStackTraces", false));
		HibernateSessionManager.setLogSessionCreationStacktraceAgeMinimum(Configuration.getIntProperty("LogSessionCreationStackTracesAgeMinimum", 1));

		// 5432 is the default when database.port is missing; the same value is read again below
		// for the selector dialog.
		AdvantikDatabaseUtils.setDatabasePort(Configuration.getIntProperty("database.port", 5432));
		String databaseHostname = Configuration.getProperty("database.hostname");
		int databasePort = Configuration.getIntProperty("database.port", 5432);
		String databaseName = Configuration.getProperty("database.name");
		// When either the hostname or the database name is missing, the user picks them in a
		// dialog. If the dialog still leaves either null, the process exits with status 0;
		// otherwise the choices are written back into Configuration so later reads see them.
		if (databaseHostname == null || databaseName == null) {
			DatabaseSelectorDialog databaseSelector = new DatabaseSelectorDialog(databaseHostname, databasePort);
			databaseSelector.showDialog();
			databaseHostname = databaseSelector.getDatabaseHostname();
			databaseName = databaseSelector.getDatabaseName();
			if (databaseHostname == null || databaseName == null) {
				System.exit(0);
			}
			Configuration.setProperty("database.hostname", databaseHostname);
			Configuration.setProperty("database.name", databaseName);
		}
		AdvantikDatabaseUtils.setDatabaseHostname(databaseHostname);
		AdvantikDatabaseUtils.setDatabaseName(databaseName);
	}

	/**
	 * Decides between a Metal gradient and a flat colour with a custom border, but is only read
	 * when USE_MG_BUTTON_UI is false.
	 */
	private static boolean PAINT_BUTTON_GRADIENT = false;
	private static boolean BOLD_SWING = false;

	private static void initLookAndFeel() {
		registerSwingUIClasses();
	}

	private static void registerSwingUIClasses() {
		// Label and scroll bar UIs are registered in every case; only the button UIs depend on
		// USE_MG_BUTTON_UI.
		MultiLineLabelUI.registerAsDefault();
		TouchScreenAwareScrollBarUI.registerAsDefault();
		if (USE_MG_BUTTON_UI) {
			MultiLineButtonUI.registerAsDefault();
			MultiLineToggleButtonUI.registerAsDefault();
		}
		else {
			if (PAINT_BUTTON_GRADIENT) {
				// Metal reads this list as two float ratios followed by three colours: here ratios
				// 0.05 and 0 with white, white and light blue.
				java.util.List<Object> gradients = new ArrayList<Object>(5);
				gradients.add(0.05f); // gradient factor
				gradients.add(0f);
				gradients.add(new Color(0xffffff));
				gradients.add(new Color(0xffffff));
				gradients.add(new Color(0xb8cfe5));
				UIManager.put("Button.gradient", gradients);
				UIManager.put("ToggleButton.gradient", gradients);
			}
			else {
				// Clearing the gradient keys makes Metal paint buttons with the flat background
				// set on the next lines.
				UIManager.getLookAndFeelDefaults().put("Button.gradient", null);
				UIManager.getLookAndFeelDefaults().put("ToggleButton.gradient", null);
				UIManager.getLookAndFeelDefaults().put("Button.background", new ColorUIResource(0xDDE8F3));
				UIManager.getLookAndFeelDefaults().put("ToggleButton.background", new ColorUIResource(0xDDE8F3));
				// Expects the current look and feel's Button.border to be a CompoundBorder; its
				// inner border is kept so padding stays the same, while MgButtonBorder replaces
				// the outer part.
				CompoundBorder border = (CompoundBorder) UIManager.get("Button.border");
				BorderUIResource myBorder = new BorderUIResource(BorderFactory.createCompoundBorder(
						new MgButtonBorder(), border.getInsideBorder()));

				UIManager.getLookAndFeelDefaults().put("Button.border", myBorder);
				UIManager.getLookAndFeelDefaults().put("ToggleButton.border", myBorder);
			}
		}
	}

	/**
	 * Splits the current workstation's comma-separated additional codes. StringTokenizer skips
	 * empty fields and each token is trimmed, so " A1 ,,B2 " gives ["A1", "B2"], while a blank
	 * field such as the middle one in "A1, ,B2" gives an empty string. A null or empty setting
	 * returns an empty, modifiable list.
	 */
	public static List<String> getAdditionalWorkstationCodes() {
		List<String> list = new ArrayList<String>();
		if (StringUtils.isEmptyOrNull(Workstation.currentWorkstation().getAdditionalCodes())) {
			return list;
		}
		StringTokenizer tokenizer = new StringTokenizer(Workstation.currentWorkstation().getAdditionalCodes(), ",");
		while (tokenizer.hasMoreTokens()) {
			String code = tokenizer.nextToken().trim();
			list.add(code);
		}
		return list;
	}

	/**
	 * Needs both the developmentMode flag and a matching hard-coded username and password from the
	 * configuration. It reads Configuration on every call, so it only gives a meaningful answer
	 * after the properties are loaded.
	 */
	public static boolean isDevelopmentMode() {
		return Configuration.getBooleanProperty("developmentMode")
				&& User.isAuthenticHardcodedUser(
						getDevelopmentUsername(), Configuration.getProperty("developmentPassword"));
	}
	
	public static String getDevelopmentUsername() {
		return Configuration.getProperty("developmentUsername");
	}

	@Override
	protected void setSystemProperties() {
		// With this property Arrays.sort and Collections.sort on objects use the legacy merge sort
		// instead of TimSort, which does not throw when a comparator breaks its contract.
		System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
		System.setProperty("swing.aatext", "true"); // Anti-aliasing for fonts
		System.setProperty("swing.boldMetal", "false"); // No bold fonts in Metal Look&Feel 
	}

	@Override
	protected void start() {
		// An explicit -conf file wins; otherwise the working directory is searched, and with no
		// match the user sees an error and the JVM exits with status 1.
		final File file = findConfFile();
		if (file == null) {
			MgOptionPane.showMessageDialog(null,
					I18n.i18n("Application.NoConfigFileErrorMessage", "No config file!"),
					I18n.i18n("Application.NoConfigFileErrorTitle", "Config file error"),
					MgOptionPane.MessageType.ERROR_MESSAGE);
			System.exit(1);
		}
		// Exits with status 1 if the file cannot be read, so nothing below runs without a loaded
		// configuration.
		loadConfigurationAndHandleAnyExceptions(file);


		// Native libraries are deployed only outside development mode; a failure is logged and
		// startup continues.
		if (!isDevelopmentMode()) {
			try {
				new SystemNativeLibrariesDeployer().deploy();
			} catch (IOException e) {
				LOG.error(e);
			}
		}

		UpgradeManager.init();

		// Pushes an event queue that catches exceptions on the event dispatch thread, while the
		// default handler covers every other thread; both are in place before any window is
		// created.
		Toolkit.getDefaultToolkit().getSystemEventQueue().push(
				new ExceptionCatchingEventQueue());
		Thread.setDefaultUncaughtExceptionHandler(
				new DefaultExceptionHandler());
		configureFocusTraversalKeys();
		// Enabled by the JVM system property InitFocusDebugger, not by the configuration file.
		if (Boolean.valueOf(System.getProperty("InitFocusDebugger"))) {
			FocusDebugger.initFocusDebugger();
		}
		if (isDevelopmentMode()) {
			FormClassDisplayer.initFormClassDisplayer();
		}
		// Applied before the splash screen and main window are created.
		String startupLocaleName = Configuration.getProperty("StartupLocale");
		if (startupLocaleName != null) {
			LocaleManager.setLocale(LocaleManager.getLocale(startupLocaleName));
		}
		initLookAndFeel();

		// Passed to initApplication as its MessageDisplay; the POS display and the local bus
		// consumer are set up only after ApplicationStartup.run has returned.
		final SplashScreen splash = new SplashScreen();
		initApplication(splash);
		initPosDisplay();
		OrderPreparationPrintUtils.initLocalBusConsumer();

		// Everything that builds or shows Swing components is deferred to the event dispatch
		// thread.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				// Reset before MainWindow is built so that its components take the workstation's
				// configured screen size.
				TouchableSizeProvider.reset(Workstation.currentWorkstation().getScreenComponentsSize());
				mainWindow = new MainWindow(title);
				splash.close();
				mainWindow.setVisible(true);

				// Only schedules the three daily refresh tasks; their first runs happen on
				// executor threads, not here.
				refreshCertificates();

				// Payment plugins are notified in a finally block, so they get the call even when
				// startServices throws its UserException after a failed service.
				try {
					startServices();
				}
				finally {
					for (PaymentPlugin paymentPlugin : PaymentPluginsHelper.getEnabledPlugins()) {
						paymentPlugin.onApplicationStartup();
					}
				}
				// The Java version warning is only shown to organizations that use one of these
				// integrations.
				if (OrganizationUnitSettings.getInstance().isBentralServiceInUse()
						|| ExternalInvoicingPluginFactory.isBentralPluginEnabled()
						|| OrganizationUnitSettings.getInstance().isIntegratedWithAdyen()) {
					checkJavaVersion();
				}
			}
		});
	}

	private void refreshCertificates() {
		refreshTrustedCaCertificatesFromService();
		refreshFursCertificateFromService();
		refreshAdyenCertificateFromService();
	}

	private TrustManager[] createTrustManagers(KeyStore trustStore) throws SSLException {
		String keyAlgorithm = System.getProperty("ssl.KeyManagerFactory.algorithm", "SunX509");
		try {
			TrustManagerFactory trustMgrFactory = TrustManagerFactory.getInstance(keyAlgorithm);
			trustMgrFactory.init(trustStore);
			return trustMgrFactory.getTrustManagers();
		} catch (NoSuchAlgorithmException e) {
			throw new SSLException("Unsupported key algorithm: " + keyAlgorithm, e);
		} catch (GeneralSecurityException e) {
			throw new SSLException("Failed to initialize Trust Manager (security exception occurred)", e);
		}
	}

	/**
	 * Runs at once and then once a day. The local trust store is made global before contacting the
	 * service, so it stays in effect even when the refresh fails. The checksum lets the service
	 * answer with a redirection when nothing changed, which is logged at info level. Every
	 * exception is caught inside the task, since an exception escaping a fixed-rate task cancels
	 * its later runs.
	 */
	private void refreshTrustedCaCertificatesFromService() {
		ExecutorServiceFactory.getScheduledExecutorService().scheduleAtFixedRate(() -> {
			CaTrustStoreManager manager = CaTrustStoreManager.getInstance();
			try {
				manager.setGlobally();
			} catch (IOException e) {
				LOG.error("Can not set local truststore globally", e);
			}

			try {
				String checksum = manager.getChecksum();
				CertPack newStore = CertificateStorageService.getInstance().getTrustedCaCertificates(checksum);
				manager.update(newStore);
				manager.setGlobally();
			} catch (RedirectionException re) {
				LOG.info("Trusted CA certificates are not changed: " + re.getMessage());
			} catch (Exception e) {
				LOG.error("Can not refresh trusted CA certificates", e);
			}
		}, 0, 1, TimeUnit.DAYS);
	}

	/**
	 * Daily task that fetches the fiscalisation certificate, only when the default party is in
	 * Slovenia. Each run opens its own Hibernate session bound to this thread's Globals, and
	 * always closes it and clears the thread-local instance, because executor threads are reused
	 * between tasks.
	 */
	private void refreshFursCertificateFromService() {
		ExecutorServiceFactory.getScheduledExecutorService().scheduleAtFixedRate(new Runnable() {
			public void run() {
				Globals globals = Globals.getThreadLocalInstance();
				try {
					Session session = HibernateUtils.createSession();
					globals.setSession(session, true);
					try {
						if (Party.isDefaultPartyInSlovenia()) {
							try {
								final String defaultPartyVatNumber = Party.getDefaultPartyVatNumberThroughSql(session);
								// With no saved certificate the current date is used, so the
								// request asks for a certificate valid from tomorrow; a saved
								// certificate expiring on the 10th makes the request use the 11th.
								Date existingCertificateExpirationDate = getExistingCertificateExpirationDate(globals, defaultPartyVatNumber);
								CertPack certPack = CertificateStorageService.getInstance().getFursCert(
										defaultPartyVatNumber, DateUtils.addDays(existingCertificateExpirationDate, 1));
								// A pack missing either the file or the password is ignored. Both
								// parts are stored URL-safe Base64 encoded, the password from its
								// UTF-8 bytes.
								if (certPack.getCertFile() != null && certPack.getPassword() != null) {
									final CertData data = new CertData(
											Base64.encodeBase64URLSafeString(certPack.getCertFile()),
											Base64.encodeBase64URLSafeString(certPack.getPassword().getBytes("UTF-8")));
									// Saving runs on the event dispatch thread, so GlobalSettings
									// is written from there rather than from the executor thread.
									EventQueue.invokeLater(new Runnable() {
										public void run() {
											GlobalSettings.saveFiscalisationCertData(data);
											updateReportedDateInStore();
										}

										private void updateReportedDateInStore() {
											try {
												// Repeats the request with the new certificate's
												// expiration date and discards both the answer and
												// any failure; only the call itself matters.
												CertificateStorageService.getInstance().getFursCert(
														defaultPartyVatNumber,
														CertificateHelper.getCertificateExpirationDate(defaultPartyVatNumber, data));
											} catch (Exception ex) {
												// ignore
											}
										}
									});
								}
							}
							catch (Exception ex) {
								LOG.error("CA Manager Exception", ex);
							}
						}
					} finally {
						// The explicit close runs only if the session is still open after Globals
						// releases it.
						globals.closeSession();
						if (session.isOpen()) {
							session.close();
						}
					}
				} catch (Exception ex) {
					LOG.error("CA Manager Exception", ex);
				} finally {
					Globals.clearThreadLocalInstance();
				}
			}

			private Date getExistingCertificateExpirationDate(Globals globals, String defaultPartyVatNumber)
					throws IOException {
				CertData existingCertData = globals.getGlobalSettings2().getFiscalistionCertData();
				if (existingCertData == null || existingCertData.isEmpty()) {
					return new Date();
				}
				return CertificateHelper.getCertificateExpirationDate(defaultPartyVatNumber, existingCertData);
			}
		}, 0, 1, TimeUnit.DAYS);
	}

	/**
	 * Daily task for the payment certificate. The stored certificate's MD5 checksum, or null when
	 * none is stored, is sent so the service can answer with a redirection when it is unchanged.
	 * The new certificate is stored with an empty password, and the save helper decides whether it
	 * needs writing.
	 */
	private void refreshAdyenCertificateFromService() {
		ExecutorServiceFactory.getScheduledExecutorService().scheduleAtFixedRate(() -> {
			Globals globals = Globals.getThreadLocalInstance();
			try {
				Session session = HibernateUtils.createSession();
				globals.setSession(session, true);
				try {
					CertData existingAdyenCertificate = globals.getGlobalSettings2().getAdyenCertificate();
					String existingMd5Checksum = existingAdyenCertificate != null ? existingAdyenCertificate.getMd5Checksum() : null;
					CertPack adyenCertPack = CertificateStorageService.getInstance()
							.getAdyenCert(existingMd5Checksum);
					CertData adyenData = new CertData(Base64.encodeBase64URLSafeString(adyenCertPack.getCertFile()), "");
					GlobalSettings.saveAdyenCertificateIfNecessary(adyenData);
				} catch (RedirectionException re) {
					LOG.info("Adyen certificate is not changed: " + re.getMessage());
				} catch (Exception ex) {
					LOG.error("CA Manager Exception while refreshing Adyen certificate", ex);
				} finally {
					globals.closeSession();
					if (session.isOpen()) {
						session.close();
					}
				}
			} catch (Exception ex) {
				LOG.error("CA Manager Exception while refreshing Adyen certificate", ex);
			} finally {
				Globals.clearThreadLocalInstance();
			}
		}, 0, 1, TimeUnit.DAYS);
	}

	/**
	 * Each service starts only when its setting enables it, and with start.services set to false
	 * nothing starts. Only a failure while publishing the web service endpoints is collected: the
	 * remaining services still start, and afterwards the method waits one second and throws a
	 * UserException.
	 */
	private void startServices() {
		if (!isStartServices()) {
			LOG.info("Services not started due to start.services setting.");
			return;
		}
		boolean isError = false;
		if (isAndroidService()) {
			try {
				Workstation workstation = Workstation.currentWorkstation();
				// Publishes a JAX-WS endpoint at the workstation's URL through the standard
				// Endpoint API.
				Endpoint.publish(workstation.getAndroidServiceUrl(),
						new AndroidServiceImpl(workstation.isAndroidServiceDebug()));
				LOG.info("Android service started on " + workstation.getAndroidServiceUrl());

				if (OrganizationUnitSettings.getInstance().isUseWorkLogZEPDSVA()) {
					// Derived by replacing every "android" in the URL with "taa", so a URL ending
					// in /android/service ends in /taa/service instead.
					String timeAndAttendanceServiceUrl = workstation.getAndroidServiceUrl().replace("android", "taa");

					Endpoint.publish(timeAndAttendanceServiceUrl,
							new TimeAndAttendanceResource(workstation.isAndroidServiceDebug()));
					WorkstationProvider.getInstance().init(workstation);
					LOG.info("Time And Attendance service started on " + timeAndAttendanceServiceUrl);
				}

			}
			catch (Exception ex) {
				LOG.error("Can not start android service. Please check log file or contact support.", ex);
				isError = true;
			}
		}
		// The pairing listener is registered whenever the work-log option is on, even if the
		// endpoints above failed to publish.
		if (OrganizationUnitSettings.getInstance().isUseWorkLogZEPDSVA()) {
			PairingManagerBroadcastsHandler.getInstance().registerListener();
		}
		if (MSDynamicsPlugin.isBackgroundMirroringServiceEnabled()
				&& Workstation.currentWorkstation().isBackgroundMirroringServiceEnabled()) {
			MSDynamicsMirroringService.getInstance().startBackgroundMirroringService();
		}
		if (ProtelPlugin.isBackgroundMirroringServiceEnabled()
				&& Workstation.currentWorkstation().isBackgroundMirroringServiceEnabled()) {
			ProtelBackgroundMirroringService.getInstance().start();
		}
		if (FidelityPlugin.isBackgroundMirroringServiceEnabled()
				&& Workstation.currentWorkstation().isBackgroundMirroringServiceEnabled()) {
			FidelityBackgroundMirroringService.start();
		}
		if (isManagerReportServiceEnabled()) {
			ManagerReportService.start(Workstation.currentWorkstation().isSendProductsWithNoSaleToManagerReport());
		}
		// Only checked when fiscalisation is needed; runBackgroundTaxReferenceAcquirer then
		// decides on which workstation the acquirer runs.
		if (GlobalSettings.getInstance().isFiscalisationNeeded()) {
			runBackgroundTaxReferenceAcquirer();
		}
		if (CardPluginFactory.getCardPlugin() instanceof VecerCardPlugin) {
			VecerBackgroundService.start();
		}
		// Removes old broadcast events every hour, the first time right away.
		ExecutorServiceFactory.getScheduledExecutorService().scheduleAtFixedRate(BroadcastingSystem::removeOldEvents, 0, 1, TimeUnit.HOURS);
		InfraManagementEventsManager.start();
		InfraManagementBroadcastListener.getInstance().start();
		WorkstationDataReporter.getInstance().start();
		if (Branding.isMicroPos()) {
			MicroPosProtectionDataUpdater.getInstance().start();
		}
		if (Workstation.currentWorkstation().isDailyOffersGeneratorEnabled()) {
			DailyOffersGeneratorService.getInstance().start();
		}
		// The broadcast listener starts on every workstation; only the notification consumer
		// respects the workstation's exclusion flag. The order integration below follows the same
		// pattern.
		if (OrganizationUnitSettings.getInstance().isWoltIntegrated()) {
			if (!Workstation.currentWorkstation().isExcludedFromWoltConsumers()) {
				new WoltNotificationConsumer().subscribe();
			}
			MineWoltOrderBroadcastListener.getInstance().start();
		}
		if (OrganizationUnitSettings.getInstance().isSlorderIntegrated()) {
			SlorderBroadcastListener.getInstance().start();
			SlorderDraftsCleanup.getInstance().start();
			if (!Workstation.currentWorkstation().isExcludedFromSlorderConsumers()) {
				new SlorderOrdersConsumer().subscribe();
				new SlorderUserRequestsConsumer().subscribe();
			}
		}
		if (OrganizationUnitSettings.getInstance().isIntegratedWithAdyen()) {
			new FundTransferNotificationConsumer().subscribe();
		}
		// All generated import tasks are queued before the importer starts.
		if (Workstation.currentWorkstation().getEnableWorkerImporterService()) {
			for (ImportTask task : new ImportTaskFactory().generateAllTasks()) {
				ImporterService.getInstance().addTask(task);
			}
			ImporterService.getInstance().start();
		}
		if (ExternalWebStoreFactory.isOrderImportEnabled()) {
			WebStoreDaemon.getInstance().start();
		}
		if (VendingMachineSettingsHelper.isDrinkomaticInUse() && VendingMachineSettingsHelper.shouldStartDeamon()) {
			DrinkomaticDaemon.startDaemon();
		}
		if (Workstation.currentWorkstation().isPoolControllerEnabled()) {
			FaveroPoolController.getInstance().init();
		}

		// The one-second pause comes before the exception; an interrupt during it is printed and
		// the exception is still thrown.
		if (isError) {
			try {
				Thread.sleep(1000);
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}
			throw new UserException("Some services can not be started. Please check log file or contact support.");
		}
	}

	/**
	 * Picks a single workstation to acquire tax references in the background. If none is assigned
	 * and the database is on the local host, this workstation claims the role and saves itself as
	 * the choice. The acquirer then starts only when the organization is registered with the
	 * financial administration, the FISCALISATION_AUT module is off and the assigned workstation's
	 * ID equals this one's.
	 */
	private void runBackgroundTaxReferenceAcquirer() {
		OrganizationUnitSettings organizationUnitSettings = OrganizationUnitSettings.getInstance();
		Workstation workstationForBackgroundTaxReferenceAcquirer = organizationUnitSettings.getWorkstationForBackgroundTaxReferenceAcquirer();
		if (workstationForBackgroundTaxReferenceAcquirer == null && AdvantikDatabaseUtils.isLocalHostDatabase()) {
			LOG.info("Setting workstationIdForBackgroundTaxReferenceAcquirer to " + Workstation.currentWorkstation().getCode());
			workstationForBackgroundTaxReferenceAcquirer= Workstation.currentWorkstation();
			organizationUnitSettings.saveWorkstationIdForBackgroundTaxReferenceAcquirer(workstationForBackgroundTaxReferenceAcquirer);
		}
		if (organizationUnitSettings.isRegisteredToFinancialAdministration()) {
			if (!GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.FISCALISATION_AUT)) {
				if (workstationForBackgroundTaxReferenceAcquirer != null
						&& workstationForBackgroundTaxReferenceAcquirer.getId().equals(Workstation.currentWorkstation().getId())) {
					LOG.info("BackgroundTaxReferenceAcquirer started on " + Workstation.currentWorkstation().getCode());
					BackgroundTaxReferenceAcquirerProvider.getInstance().start();
				}
			}
		}
	}

	/**
	 * Matches any os.name containing "win" in lower case; an absent property gives false.
	 */
	public static boolean isWindows() {
		return System.getProperty("os.name", "").toLowerCase().contains("win");
	}

	/**
	 * An absent sun.arch.data.model property counts as 32-bit.
	 */
	public static boolean is64bit() {
		return System.getProperty("sun.arch.data.model", "32").equals("64");
	}

	public static boolean isLinux() {
		return System.getProperty("os.name", "").toLowerCase().contains("linux");
	}

	private static boolean isManagerReportServiceEnabled() {
		return Workstation.currentWorkstation().isEnableManagerReportService();
	}

	public static boolean isAndroidService() {
		return !StringUtils.isEmptyOrNull(Workstation.currentWorkstation().getAndroidServiceUrl());
	}

	public static boolean isAndroidServiceMessagingEnabled() {
		return isAndroidService() && Configuration.getBooleanProperty("AndroidServiceMessagingEnabled");
	}

	/**
	 * Short-circuits, so hasAndroidWorkstation and its database query run only when the first two
	 * checks are false.
	 */
	public static boolean isUsingMobileDevices() {
		return Globals.getInstance().getGlobalSettings2().isUsingOrdermans() || isAndroidService() || hasAndroidWorkstation();
	}

	/**
	 * Opens its own session, scans all workstations and returns true for the first that is neither
	 * deleted nor disabled and has type ANDROID; the finally block closes the session on that
	 * early return as well.
	 */
	private static boolean hasAndroidWorkstation() {
		Session session = HibernateUtils.createSession();
		try {
			for (Workstation workstation : WorkstationDAO.getInstance(session).findAll()) {
				if (!workstation.isDeleted() && !workstation.isDisabled()) {
					if (workstation.getWorkstationType() == WorkstationType.ANDROID) {
						return true;
					}
				}
			}
		}
		finally {
			session.close();
		}
		return false;
	}

	private static void initUserProvider() {
		UserProvider.setInstance(new UserProvider() {
			public String getUsername() {
				// Before the login, while the first start creates its data, this is the NullUser's.
				return User.currentUser().getUsername();
			}
		});
	}

	/**
	 * Catches every Throwable, so a failed version parse or dialog never interrupts startup.
	 */
	private void checkJavaVersion() {
		try {
			JavaVersion javaVersion = getJavaVersion();
			if (javaVersion.isLessThan(MinJavaVersionHandler.getInstance().getMinVersion())) {
				UserExceptionDialog.showError(I18n.i18n("Application.JavaToOld", "Some features of this application might not work properly\n" +
						"because you are using very old version of Java.\n" +
						"Consider updating it or contact Quasara support."));
			}
		} catch (Throwable ex) {
			// ignored
		}
	}

	private void loadConfigurationAndHandleAnyExceptions(File file) {
		try {
			loadProperties(file);
		}
		catch (IOException ex) {
			LOG.error("Cannot read conf file", ex);
			MgOptionPane.showMessageDialog(null,
					I18n.i18n("Application.ErrorReadingConfigFileMessage", "Can't open config file: {0}!", file),
					I18n.i18n("Application.ErrorReadingConfigFileTitle", "Config file error"),
					MgOptionPane.MessageType.ERROR_MESSAGE);
			System.exit(1);
		}
	}

	/**
	 * 0 and 1 are KeyboardFocusManager's forward and backward traversal key IDs. The sets replace
	 * the defaults, so only Tab and Shift+Tab move focus, not Ctrl+Tab.
	 */
	private void configureFocusTraversalKeys() {
		KeyboardFocusManager.getCurrentKeyboardFocusManager().setDefaultFocusTraversalKeys(
				0, Collections.singleton(AWTKeyStroke.getAWTKeyStroke("pressed TAB")));
		KeyboardFocusManager.getCurrentKeyboardFocusManager().setDefaultFocusTraversalKeys(
				1, Collections.singleton(AWTKeyStroke.getAWTKeyStroke("shift pressed TAB")));
	}
	
	public static MainWindow getMainWindow() {
		return mainWindow;
	}

	/**
	 * The filter accepts names with the required prefix and the .conf suffix, skipping names
	 * ending in .tmpl.conf or containing replication.
	 */
	public static File findConfFile() {
		if (Configuration.getConfFile() != null) {
			return Configuration.getConfFile();
		}
		// current working dir
		File workingDir = new File("").getAbsoluteFile();
		File[] confFiles = workingDir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.startsWith("advantik") && name.endsWith(".conf") && !name.endsWith(".tmpl.conf") && !name.contains("replication");
			}
		});

		// One match is used directly; several open a selector, and cancelling it exits with status
		// 0. With no match the method returns null.
		if (confFiles.length == 1) {
			return confFiles[0];
		}
		else if (confFiles.length > 1) {
			String confFileName = ConfFileSelector.showConfFileSelector(confFiles);
			if (confFileName == null) {
				System.exit(0);
			}
			return new File(confFileName);
		}
		return null;
	}

	@SuppressWarnings("unused")
	private void makeUIFontBold(String key) {
		UIManager.put(key, new FontUIResource(((Font) UIManager.get(key)).deriveFont(Font.BOLD)));
	}

	@SuppressWarnings("unused")
	private void makeUIFontNotBold(String key) {
		UIManager.put(key, new FontUIResource(((Font) UIManager.get(key)).deriveFont(Font.PLAIN)));
	}
	
	/**
	 * initialized is set only if ApplicationStartup.run returns without throwing, so isInitialized
	 * stays false after a failed startup.
	 */
	public static void initApplication(MessageDisplay splash) {
		ApplicationStartup.run(splash);
		initialized = true;
	}
	
	/** The workstation's customer display, or one that shows nothing when it has none. */
	private static void initPosDisplay() {
		PosDisplayType posDisplayType = PosDisplay.getCurrentType();
		// The COM parameters combine the workstation's current port with the display type's port
		// setting.
		PosDisplay.setInstance(posDisplayType == null ? new DummyPosDisplay() : PosDisplayFactory.create(posDisplayType,
				new ComPortParameters(PosDisplay.getCurrentPort(), posDisplayType.getComPortSetting())));
	}

	/**
	 * Always ends the JVM with status 1.
	 */
	public static void exit() {
		System.exit(1);
	}
	
	/**
	 * Subfolder blagajna under java.io.tmpdir, created with its parents on each call if it is
	 * missing.
	 */
	public static File getTmpDir() {
		File dir = new File(System.getProperty("java.io.tmpdir"), "blagajna");
		dir.mkdirs();
		return dir;
	}
	
	public static boolean isInitialized() {
		return initialized;
	}

	public static boolean isRunning() {
		return running;
	}

	/**
	 * Raised by checkAndStart; any caller can change it afterwards.
	 */
	public static void setRunning(boolean running) {
		Application.running = running;
	}
	
	/**
	 * True only when the screen width is not exactly 1024 pixels and DisallowFullScreenMode is
	 * set: a 1280-wide screen with the setting gives true, a 1024-wide one gives false either way.
	 */
	public static boolean isFullScreenEmulated() {
		boolean is1024x768 = Toolkit.getDefaultToolkit().getScreenSize().width == 1024;
		return !is1024x768 && Configuration.getBooleanProperty("DisallowFullScreenMode");
	}

	/**
	 * Kiosk workstations never have the register. Others need a valid-to date strictly later than
	 * now; a null date means disabled.
	 */
	public static boolean isPartiesRegisterEnabled() {
		if (Workstation.currentWorkstation().getWorkstationType() == WorkstationType.KIOSK) {
			return false;
		}
		Date partiesRegisterValidToDate = GlobalSettings.getInstance().getPartiesRegisterValidToDate();
		return partiesRegisterValidToDate != null && partiesRegisterValidToDate.after(new Date());
	}

	/**
	 * The database may be upgraded only when the effective option is FULL_UPGRADE and the database
	 * runs on the local host.
	 */
	public static boolean mayUpgradeDatabase(Session session) {
		Workstation workstation = Workstation.currentWorkstation(session);
		return getVersionUpgradeOption(workstation) == VersionUpgradeOption.FULL_UPGRADE
				&& AdvantikDatabaseUtils.isLocalHostDatabase();
	}

	/**
	 * A FULL_UPGRADE setting is lowered to UPGRADE_WITHOUT_UPGRADING_DATABASE when replication is
	 * set, so mayUpgradeDatabase is false for a replicated database; any other setting is returned
	 * unchanged.
	 */
	private static VersionUpgradeOption getVersionUpgradeOption(Workstation workstation) {
		return workstation.getVersionUpgradeOption() == VersionUpgradeOption.FULL_UPGRADE
					&& MyMediator.getInstance().isReplicationSet()
					? VersionUpgradeOption.UPGRADE_WITHOUT_UPGRADING_DATABASE
					: workstation.getVersionUpgradeOption();
	}

	/**
	 * Every option other than NOT_ALLOWED permits an upgrade.
	 */
	public static boolean isUpgradeAllowed() {
		return Workstation.currentWorkstation().getVersionUpgradeOption() != VersionUpgradeOption.NOT_ALLOWED;
	}
	
	public static boolean isDatabaseOnMgServiceServer() {
		// The configured hostname is trimmed and compared with two fixed hosts.
		String hostname = Configuration.getProperty("database.hostname").trim();
		return hostname.equals("192.168.57.18") || hostname.equals("192.168.57.19");
	}
	
	/**
	 * Only 64-bit JVMs on Windows with a 1.8 version are checked. The number after the underscore
	 * is the update: "1.8.0_251" gives 251, shows the message and exits with status 1, while
	 * "1.8.0_241" passes and "11.0.2" is not checked at all.
	 */
	public static void checkRxTxBug() {
		if (isWindows() && is64bit()) {
			String javaVersion = System.getProperty("java.version");
			if (javaVersion.startsWith("1.8")) {
				if (javaVersion.contains("_")) {
					if (Integer.valueOf(javaVersion.substring(javaVersion.indexOf("_") + 1)) >= 251) {
						MgOptionPane.showMessageDialog(null, "Zaradi napake v COM driverju na Windows OS, 64 bitna Java od verzije 251+ ni podprta!");
						System.exit(1);
					}
				}
			}
		}
	}

	/**
	 * Both default to true when the setting is absent.
	 */
	public static boolean isInitDevices() {
		return Configuration.getBooleanProperty("init.devices", true);
	}

	public static boolean isStartServices() {
		return Configuration.getBooleanProperty("start.services", true);
	}

	/**
	 * Built from the java.version system property, the same value that checkRxTxBug parses by
	 * hand.
	 */
	public static JavaVersion getJavaVersion() {
		Properties props = System.getProperties();
		return new JavaVersion(props.get("java.version").toString());
	}
}
