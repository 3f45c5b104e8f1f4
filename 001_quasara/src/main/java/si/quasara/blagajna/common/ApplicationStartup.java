package si.quasara.blagajna.common;

import java.sql.SQLException;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.startup.InvalidWorkstationCodeHandler;
import si.quasara.blagajna.common.util.broadcast.BroadcastingSystem;
import si.quasara.blagajna.common.util.schema.AdvantikDatabaseUtils;
import si.quasara.blagajna.common.util.schema.SchemaCreator;
import si.quasara.blagajna.common.workstation.dao.WorkstationDAO;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.common.CanNotConnectToDatabaseException;
import si.quasara.common.UserException;
import si.quasara.common.data.DbInfo;
import si.quasara.common.gui.MessageDisplay;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.LocaleManager;

/**
 * Brings the database and the workstation up before the main window is built: creates a missing
 * database with its schema and first data, finds the workstation named in the conf file, upgrades
 * an older schema, and loads the settings into Globals. Progress goes to the splash screen.
 */
class ApplicationStartup {

	private static final Logger LOG = Logger.getLogger(ApplicationStartup.class);

	/**
	 * Set by -dbupgradeonly: the program exits after the database is upgraded.
	 */
	static boolean dbUpgradeOnly;

	static void run(MessageDisplay messageDisplay) {
		showMessage(messageDisplay, I18n.i18n("ApplicationStartup.ConnectingToDatabase", "Connecting to database {0} on {1}...",
				AdvantikDatabaseUtils.getDatabaseName(), AdvantikDatabaseUtils.getDatabaseHostname()));
		createDatabaseIfNecessary(messageDisplay);

		Session session = HibernateUtils.createSession();
		Globals globals = Globals.getInstance();
		globals.setSession(session, true);

		Workstation workstation = findWorkstation(session);
		if (workstation == null) {
			System.exit(0);
		}
		globals.setWorkstation(workstation);

		upgradeDatabaseIfNecessary(session, messageDisplay);
		if (dbUpgradeOnly) {
			LOG.info("Database upgraded, exiting as asked by -dbupgradeonly");
			System.exit(0);
		}

		showMessage(messageDisplay, I18n.i18n("ApplicationStartup.LoadingSettings", "Loading settings..."));
		globals.loadMissingEntities();
		Configuration.writePropertiesToDatabaseIfNeeded(session, Workstation.currentWorkstation(),
				OrganizationUnitSettings.getInstance(), GlobalSettings.getInstance());
		LocaleManager.setLocale(OrganizationUnitSettings.getInstance().getLocale());
		Application.checkRxTxBug();
		// Events from the other workstations; a start-up run again in the same program keeps the running one.
		if (!BroadcastingSystem.getInstance().isStarted()) {
			BroadcastingSystem.getInstance().start();
		}
	}

	/**
	 * The standalone services start without a splash screen; their progress goes to the log.
	 */
	private static void showMessage(MessageDisplay messageDisplay, String message) {
		if (messageDisplay != null) {
			messageDisplay.showMessage(message);
		} else {
			LOG.info(message);
		}
	}

	private static void createDatabaseIfNecessary(MessageDisplay messageDisplay) {
		try {
			if (!AdvantikDatabaseUtils.databaseExists()) {
				showMessage(messageDisplay, I18n.i18n("ApplicationStartup.CreatingDatabase", "Creating database {0}...",
						AdvantikDatabaseUtils.getDatabaseName()));
				AdvantikDatabaseUtils.createDatabase();
			}
		} catch (CanNotConnectToDatabaseException | SQLException ex) {
			throw new UserException(ex, I18n.i18n("ApplicationStartup.CanNotConnectToDatabase",
					"Can not connect to database {0} on {1}:\n{2}", AdvantikDatabaseUtils.getDatabaseName(),
					AdvantikDatabaseUtils.getDatabaseHostname(), ex.getLocalizedMessage()));
		}
		// Building the session factory makes the lazy proxies, whose classes load the entities' constants;
		// these read the settings, which are the placeholder ones until the program has a session.
		boolean running = Application.isRunning();
		Application.setRunning(false);
		int databaseVersion;
		try {
			databaseVersion = HibernateUtils.getDatabaseVersion();
		} finally {
			Application.setRunning(running);
		}
		if (databaseVersion == 0) {
			showMessage(messageDisplay, I18n.i18n("ApplicationStartup.CreatingSchema", "Creating database schema..."));
			Session session = HibernateUtils.createSession();
			try {
				Transaction tx = session.beginTransaction();
				HibernateUtils.exportSchema(session.connection());
				HibernateUtils.changeDatabaseVersion(session, DbInfo.getSupportedDbVersion());
				// The id and guid generators read db_info and the sequences over their own connections.
				tx.commit();
				tx = session.beginTransaction();
				// The first data is saved before Globals has a session: settings are read as while not running.
				Application.setRunning(false);
				// No workstation exists yet to send the first data's events from.
				BroadcastingSystem.getInstance().setSendingEnabled(false);
				SchemaCreator schemaCreator = new SchemaCreator(session);
				tx.commit();
				tx = session.beginTransaction();
				schemaCreator.createFirstUser();
				schemaCreator.setDefaultWorkstationNumberPrefix();
				tx.commit();
			} finally {
				BroadcastingSystem.getInstance().setSendingEnabled(true);
				Application.setRunning(running);
				session.close();
			}
		}
	}

	/**
	 * The workstation of the conf file's workstation.code. When it is missing, deleted or disabled
	 * the user picks one; null when the user cancels.
	 */
	private static Workstation findWorkstation(Session session) {
		Workstation workstation = null;
		for (Workstation candidate : WorkstationDAO.getInstance(session).findAll()) {
			if (!candidate.isDeleted() && candidate.getCode().equals(Configuration.getWorkstationCode())) {
				workstation = candidate;
			}
		}
		if (workstation == null || workstation.isDisabled() || !workstation.canRunAsAdvantik()) {
			LOG.warn("Invalid workstation code in conf file: " + Configuration.getWorkstationCode());
			workstation = new InvalidWorkstationCodeHandler(session, Configuration.getConfFile().getPath()).getWorkstation();
			if (workstation != null) {
				Configuration.setWorkstationCode(workstation.getCode());
			}
		}
		return workstation;
	}

	private static void upgradeDatabaseIfNecessary(Session session, MessageDisplay messageDisplay) {
		int databaseVersion = HibernateUtils.getDatabaseVersion();
		int supportedVersion = DbInfo.getSupportedDbVersion();
		if (databaseVersion > supportedVersion) {
			throw new UserException(I18n.i18n("ApplicationStartup.DatabaseNewerThanProgram",
					"The database (version {0}) is newer than this program (version {1}).\nPlease upgrade the program.",
					databaseVersion, supportedVersion));
		}
		if (databaseVersion < supportedVersion) {
			if (!Application.mayUpgradeDatabase(session)) {
				throw new UserException(I18n.i18n("ApplicationStartup.DatabaseUpgradeNotAllowed",
						"The database (version {0}) is older than this program (version {1}),\nbut this workstation may not upgrade it.",
						databaseVersion, supportedVersion));
			}
			showMessage(messageDisplay, I18n.i18n("ApplicationStartup.UpgradingDatabase", "Upgrading database from version {0} to {1}...",
					databaseVersion, supportedVersion));
			HibernateUtils.updateSchema(databaseVersion, messageDisplay, true, null);
		}
	}
}
