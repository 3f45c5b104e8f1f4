/*
 * Static Hibernate and JDBC helper layer for a PostgreSQL database that builds one lazily created
 * configuration and SessionFactory, hands out registered sessions and runs the versioned schema
 * upgrade. The configuration is built on first use from the default Hibernate config, a chosen
 * interceptor, shared lifecycle listeners and any "hibernate." keys in the properties passed to
 * setProperties, which must be called first. updateSchema drives upgrades: it locates upgradeToN
 * methods by reflection across upgrade classes, commits when asked, flushes queued foreign keys,
 * syncs foreign key constraints with the bundled SQL file and records the new db_info version. The
 * remaining methods are small catalog, settings-flag, privilege and entity-loading helpers,
 * several of which cache their result in static fields for the life of the process.
 */
package si.quasara.common.hibernate;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.JComponent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Interceptor;
import org.hibernate.MappingException;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.StatelessSession;
import org.hibernate.Transaction;
import org.hibernate.cfg.AnnotationConfiguration;
import org.hibernate.cfg.Configuration;
import org.hibernate.dialect.Dialect;
import org.hibernate.event.PostDeleteEventListener;
import org.hibernate.event.PostInsertEventListener;
import org.hibernate.event.PostUpdateEventListener;
import org.hibernate.event.PreDeleteEventListener;
import org.hibernate.event.PreInsertEventListener;
import org.hibernate.event.PreUpdateEventListener;
import org.jetbrains.annotations.NotNull;
import org.postgresql.util.PSQLException;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.Mediator;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.BroadcastEventType;
import si.quasara.blagajna.common.util.broadcast.BroadcastingSystem;
import si.quasara.blagajna.common.util.schema.AdvantikDatabaseUtils;
import si.quasara.blagajna.common.util.schema.SchemaHelper;
import si.quasara.blagajna.common.util.schema.upgrade.PostgresVersion;
import si.quasara.blagajna.common.util.schema.upgrade.SchemaUpgrade;
import si.quasara.blagajna.inventory.util.InventoryMode;
import si.quasara.blagajna.inventory.util.InventoryUtils;
import si.quasara.blagajna.order.dao.SalesOrderDAO;
import si.quasara.blagajna.party.data.common.QuasaraCustomer;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.replication_daemon.ReplicationUtils;
import si.quasara.common.SessionRunnable;
import si.quasara.common.UserException;
import si.quasara.common.data.DbInfo;
import si.quasara.common.data.Entity;
import si.quasara.common.data.hibernate.MgLifecycleEventListener;
import si.quasara.common.gui.MessageDisplay;
import si.quasara.common.util.FileUtils;
import si.quasara.common.util.MgInterceptor;
import si.quasara.common.util.QueryCountingMgInterceptor;
import si.quasara.common.util.StringUtils;
import si.quasara.tools.hibernate.ForeignKeyConstraint;
import si.quasara.tools.hibernate.HibernateSqlFile;

public class HibernateUtils {
    /**
     * Log4j logger used by most methods; the commons-logging logger below is used only when the
     * configuration build fails and at shutdown.
     */
    public static final Logger LOG = Logger.getLogger(HibernateUtils.class);

    /**
     * Key prefix of the global settings additional properties that clearAlreadyExecutedFixes
     * deletes after each schema upgrade.
     */
    private static final String FIX_CODE_PREFIX = "Quasara.DatabaseFix.";

    /**
     * Name given to sessions opened through the no-argument createSession.
     */
    private static final String DEFAULT_SESSION_NAME = "unnamed session";

    private static Log log = LogFactory.getLog(HibernateUtils.class);

    // The loaded configuration
    public static Configuration configuration;

    // The SessionFactory, created lazily on first use
    private static SessionFactory sessionFactory;

    public static String databaseProperty = "database";

    private static MgLifecycleEventListener mgLifecycleEventListener;

    // id suffix
    public static int idSuffix = -1;
    /**
     * Read only while the configuration is being built, so changing it has no effect on an
     * existing configuration until shutdown clears it and the next use rebuilds it.
     */
    private static boolean queryCounterEnabled;

    /**
     * Must be set before getConnection or the first configuration build; rebuildConfiguration
     * copies every key starting with "hibernate." from it into the configuration.
     */
    private static Properties properties;

    /**
     * When non-null, createSession(String) delegates to this provider and ignores the session
     * name.
     */
    private static SessionProvider externalSessionProvider;

    /**
     * Foreign key DDL queued during an upgrade and run by createPendingForeignKeys; kept
     * index-aligned with pendingForeignKeyStacktraces, so every add or remove must touch both
     * lists.
     */
    private static List<String> pendingForeignKeys = new ArrayList<String>();
    private static List<Exception> pendingForeignKeyStacktraces = new ArrayList<Exception>();
    /**
     * Server version cached after the first successful query and kept until the process ends.
     */
    private static PostgresVersion postgresVersion;

    /**
     * Copied into each MgSession when it is created, so later changes reach only sessions opened
     * afterwards.
     */
    private static boolean logMore = false;

    public static boolean isQueryCounterEnabled() {
        return queryCounterEnabled;
    }

    public static void setQueryCounterEnabled(boolean queryCounterEnabled) {
        HibernateUtils.queryCounterEnabled = queryCounterEnabled;
    }

    public static void setLogMore(boolean logMore) {
        HibernateUtils.logMore = logMore;
    }

    public static void setProperties(Properties properties) {
        HibernateUtils.properties = properties;
    }

    /**
     * Creates a (new) Hibernate configuration
     */
    private static void rebuildConfiguration() {
        // Any failure, including a null properties field hit in the loop below, is logged and
        // rethrown as ExceptionInInitializerError, and configuration is left holding whatever was
        // assigned before the failure.
        try {
            long start = System.currentTimeMillis();
            configuration = createBasicConfiguration();
            long stop = System.currentTimeMillis();
            LOG.info("Configuration loading time: " + (stop - start) + " ms");

            // The interceptor is chosen once here, so the query-counting variant is used only if
            // setQueryCounterEnabled(true) ran before the configuration was built.
            MgInterceptor interceptor = queryCounterEnabled ? new QueryCountingMgInterceptor() : new MgInterceptor();
            configuration.setInterceptor(interceptor);

            // Connection settings come from the database utility class; the loop below runs
            // afterwards, so any "hibernate.connection.*" keys in properties override these
            // values.
            configuration.setProperty("hibernate.connection.driver_class", AdvantikDatabaseUtils.getDriverClassName());

            configuration.setProperty("hibernate.connection.url", AdvantikDatabaseUtils.getDatabaseUrl());
            configuration.setProperty("hibernate.connection.username", AdvantikDatabaseUtils.getUsername());
            configuration.setProperty("hibernate.connection.password", AdvantikDatabaseUtils.getPassword());

            // One listener instance is registered for all six pre and post-commit events, which
            // lets disableLifecycleEventListeners and enableLifecycleEventListeners switch them
            // all with a single flag.
            mgLifecycleEventListener = new MgLifecycleEventListener();
            configuration.getEventListeners().setPreDeleteEventListeners(new PreDeleteEventListener[]{mgLifecycleEventListener});
            configuration.getEventListeners().setPreUpdateEventListeners(new PreUpdateEventListener[]{mgLifecycleEventListener});
            configuration.getEventListeners().setPreInsertEventListeners(new PreInsertEventListener[]{mgLifecycleEventListener});

            configuration.getEventListeners().setPostCommitDeleteEventListeners(new PostDeleteEventListener[]{mgLifecycleEventListener});
            configuration.getEventListeners().setPostCommitInsertEventListeners(new PostInsertEventListener[]{mgLifecycleEventListener});
            configuration.getEventListeners().setPostCommitUpdateEventListeners(new PostUpdateEventListener[]{mgLifecycleEventListener});

            // Only keys starting with "hibernate." are copied; other entries in properties are
            // ignored by the configuration.
            for (Object keyObj : properties.keySet()) {
                String key = (String) keyObj;
                if (key.startsWith("hibernate.")) {
                    configuration.setProperty(key, properties.getProperty(key));
                }
            }
        } catch (Throwable ex) {
            log.error("Building SessionFactory failed.", ex);
            throw new ExceptionInInitializerError(ex);
        }
    }
    
    public static Configuration createBasicConfiguration(){
        // The anonymous subclass filters mappings: while the application runs in non-Quasara mode,
        // the QuasaraCustomer class is skipped and null is returned instead of the configuration;
        // all other classes are added normally.
        Configuration configuration = new AnnotationConfiguration() {
            @Override
            public AnnotationConfiguration addAnnotatedClass(Class persistentClass) throws MappingException {
                if(Mediator.getInstance().isApplicationRunning() &&
                        !Mediator.getInstance().isQuasara() &&
                        persistentClass.equals(QuasaraCustomer.class)){
                    return null;
                }
                return super.addAnnotatedClass(persistentClass);
            }
        };
        // The naming strategy is set before configure() so that the mappings read during configure
        // already use it.
        configuration.setNamingStrategy(new MgNamingStrategy());

        // configure() with no argument loads Hibernate's default hibernate.cfg.xml resource from
        // the classpath.
        configuration.configure();
        return configuration;
    }

    /**
     * Disables the lifecycle event listener.
     */
    public static void disableLifecycleEventListeners() {
        // The listener is created only in rebuildConfiguration, so calling this before the
        // configuration has been built throws NullPointerException.
        mgLifecycleEventListener.setEnabled(false);
    }

    /**
     * Enables the lifecycle event listener.
     */
    public static void enableLifecycleEventListeners() {
        mgLifecycleEventListener.setEnabled(true);
    }


    /**
     * Sets the database property name.
     *
     * @param name the database name
     */
    public static void setDatabaseProperty(String name) {
        databaseProperty = name;
    }

    /**
     * Returns the already loaded configuration.
     */
    private static Configuration getConfiguration() {
        // Lazy build: the first caller triggers rebuildConfiguration, and after shutdown the next
        // caller rebuilds it from the current properties and flags.
        if (configuration == null) {
            rebuildConfiguration();
        }
        return configuration;
    }

    /**
     * Opens a new JDBC connection
     */
    public static Connection getConnection() {
        // Opens a plain JDBC connection outside Hibernate with the same driver, URL and
        // credentials the configuration uses; the properties check keeps the call order the same
        // as for Hibernate access even though properties is not read here.
        try {
            if (properties == null) {
                throw new RuntimeException("call setProperties() first!");
            }
            Class.forName(AdvantikDatabaseUtils.getDriverClassName());
            return DriverManager.getConnection(AdvantikDatabaseUtils.getDatabaseUrl(),
                                                          AdvantikDatabaseUtils.getUsername(),
                                                          AdvantikDatabaseUtils.getPassword());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the SessionFactory used for this application.
     *
     * @return SessionFactory
     */
    private static SessionFactory getSessionFactory() {
        // Building the factory also builds the configuration if needed; the factory then lives
        // until shutdown.
        if (sessionFactory == null) {
            sessionFactory = getConfiguration().buildSessionFactory();
        }

        return sessionFactory;
    }

    /**
     * Close the SessionFactory
     */
    public static void shutdown() {
        // Registered sessions are closed before the factory, and both statics are cleared so the
        // next session request rebuilds everything from scratch.
        log.debug("Shutting down Hibernate.");
        HibernateSessionManager.closeSessions();

        if (sessionFactory != null)
        {
            sessionFactory.close();
        }

        configuration = null;
        sessionFactory = null;
    }

    /**
     * Returns the Session-level interceptor to use for Hibernate Sessions.
     *
     * @return Interceptor
     */
    public static Interceptor getInterceptor() {
        // Returns the configuration-level interceptor chosen in rebuildConfiguration, building the
        // configuration first if necessary.
        return getConfiguration().getInterceptor();
    }

    /**
     * Call this method to get a Session for operations from the Model.
     *
     * @return Session
     */
    public static Session createSession() {
        // the default name is unnamed session
        return createSession(DEFAULT_SESSION_NAME);
    }

    
    /**
     * Call this method to get a Session for operations from the Model.
     *
     * @return Session
     */
    public static Session createSession(String name) {
        // With an external provider installed, the name is not passed on and no MgSession wrapping
        // or registration happens here.
        return externalSessionProvider == null ? createSession(name, null) : externalSessionProvider.createSession();
    }

    /**
     * Sessions opened on a caller-supplied connection or as stateless sessions are neither wrapped
     * in MgSession nor registered with HibernateSessionManager, so closeAllOpenSessions and
     * shutdown do not close them.
     */
    public static Session createSessionWithConnection(Connection connection) {
        return getSessionFactory().openSession(connection);
    }

    public static StatelessSession createStatelessSession() {
        return getSessionFactory().openStatelessSession();
    }

    /**
     * Call this method to get a named Session with a specific interceptor.
     *
     * @param name - name of the session
     * @param interceptor - interceptor to be assigned to the session, or null for the default one
     * @return Session - the session with specified interceptor
     */
    public static Session createSession(String name, Interceptor interceptor) {
        // A null interceptor opens the session with the factory's configured interceptor; the same
        // value, possibly null, is stored on the wrapper.
        Session session = interceptor == null ? getSessionFactory().openSession()
                : getSessionFactory().openSession(interceptor);
        MgSession mgSession = new MgSession(name, session);
        mgSession.setInterceptor(interceptor);
        mgSession.setLogMore(logMore);
        // Registration lets closeAllOpenSessions and shutdown close the session later;
        // removeSession takes it off that list.
        HibernateSessionManager.registerSession(mgSession);
        return mgSession;
    }

    /**
     * Delete <code>session</code> from list of open sessions
     */
    public static boolean removeSession(Session session) {
        return HibernateSessionManager.removeSession(session);
    }

    public static void exportSchema(Connection conn) {
        try {
            // The plpgsql language is created only when pg_language has no row for it, so
            // rerunning the export does not fail on an existing language.
            ResultSet rset = conn.createStatement().
                    executeQuery("SELECT count(*) FROM pg_language WHERE lanname='plpgsql'");
            rset.next();
            if (rset.getInt(1) == 0) {
                conn.createStatement().executeUpdate("CREATE LANGUAGE plpgsql;");
            }

            // hibernate.sql runs in single-statement mode, split on semicolons, so each failing
            // statement is reported individually.
            executeSqlFile(conn, "/sql/hibernate.sql", true);

            // These files run after hibernate.sql, in array order, each sent in one execute call;
            // any failure stops the export and is wrapped in a RuntimeException.
            String[] sqlFiles =
                    new String[]{"additional.sql", "phone_number_triggers.sql", "pre_commit_checks.sql",
                            "flattened_product_type_hierarchy.sql",
                            "inventory_triggers.sql",
                            "prepaid_triggers.sql",
                            "sales_interval_manager_triggers.sql",
                            "product_triggers.sql",
                            "invoice_numbers_check_triggers.sql",
                            "quick_login_button_triggers.sql",
                            "delete_unused_orderlines_triggers.sql",
                            "inventory/package_type_inventory_entry_product_types_view_fix_LB-31557.sql",
                            "inventory/inventory_orders_view.sql",
                            "inventory/inventory_revisions_view.sql",
                            "inventory/inventory_transfers_view.sql",
                            "inventory/inventory_transfers_create_triggers.sql",
                            "inventory/inventory_revisions_create_triggers.sql",
                            "inventory/inventory_orders_create_triggers.sql",
                            "inventory/inventory_work_orders_create_triggers.sql",
                            "inventory/inventory_work_orders_view.sql"};
            for (String sqlFile : sqlFiles) {
                LOG.info("Loading sql file: " + sqlFile);
                executeSqlFile(conn, "/sql/" + sqlFile, false);
            }
        } catch (Exception ex) {
            throw new RuntimeException("Could not export schema!", ex);
        }
    }

    /**
     * Flow: broadcast start, optional backup, one transaction for audit space, upgrade steps,
     * foreign keys and version, then ANALYZE in a second session, host start, and a finish
     * broadcast that is sent even when the upgrade throws.
     */
    public static void updateSchema(final int dbVersion, MessageDisplay messageDisplay, boolean backupBeforeUpgrading, String commits) {
        try {
            BroadcastingSystem.getInstance().sendEvent(null, BroadcastEventType.DATABASE_UPGRADE_STARTED, Mediator.getInstance().getWorkstationCode(), null, Mediator.getInstance().getWorkstationCode(), true);
        } catch (Exception ex) {
            LOG.warn("Could not send DATABASE_UPGRADE_STARTED broadcast event", ex);
        }
        try {
            // The backup runs before the upgrade session opens, so it is not part of the upgrade
            // transaction; a UserException from it is only shown to the user and the upgrade
            // continues.
            if (backupBeforeUpgrading){
                // backup is done out of main transaction
                boolean createBackupEvent = dbVersion > 1255;
                messageDisplay.showMessage(I18n.i18n("HibernateUtils.BackingUpDatabase", "Backing up database..."));
                try {
                    AdvantikDatabaseUtils.backupDatabase(createBackupEvent);
                    messageDisplay.showMessage(I18n.i18n("HibernateUtils.DatabaseBackupFinished", "Database backup finished"));
                } catch (UserException e) {
                    messageDisplay.showMessage(e.getLocalizedMessage());
                }
            }
            Session session = createSession();
            try {
                Transaction tx = session.beginTransaction();
                try {
                    final Connection conn = session.connection();

                    // Replication roles are read before the upgrade steps run and decide the audit
                    // space and guid handling below.
                    final boolean isReplicationMaster = isReplicationMaster(session);
                    final boolean isReplicationSlave = isReplicationSlave(session);

                    // When upgrading exactly from 1249 to a supported version of 1250, every audit
                    // space step, the guid update and the fix cleanup are skipped.
                    final boolean doNotTouchAudit = dbVersion == 1249 && DbInfo.getSupportedDbVersion() == 1250;

                    if (!doNotTouchAudit) {
                        LOG.info("Dropping audit space if necessary");
                        messageDisplay.showMessage(I18n.i18n("HibernateUtils.DroppingAuditSpace", "Dropping audit space if necessary"));
                        ReplicationUtils.dropAuditSpace(conn);
                    }

                    // Tables that already had a guid column are captured only on a replication
                    // master, before any upgrade step runs, so updateGuids can later tell which
                    // tables were added by the upgrade.
                    Set<String> tablesWithGuid = null;
                    if (isReplicationMaster) {
                        tablesWithGuid = getTablesWithGuid(conn);
                    }
                    // upgrade may commit and begin new transactions along the way, so the
                    // transaction it returns replaces tx and is the one committed below.
                    tx = upgrade(dbVersion, DbInfo.getSupportedDbVersion(), session, tx, messageDisplay, commits);


                    if (!doNotTouchAudit) {

                        if (isReplicationSlave || isReplicationMaster) {
                            LOG.info("Creating audit space");
                            messageDisplay.showMessage(I18n.i18n("HibernateUtils.CreatingAuditSpace", "Creating audit space"));
                            ReplicationUtils.createAuditSpace(conn);
                        }

                        if (isReplicationMaster) {
                            LOG.info("Updating guids in newly created tables (only for replication master)");
                            updateGuids(conn, tablesWithGuid);
                        }

                        clearAlreadyExecutedFixes(conn);

                        if (isReplicationSlave || isReplicationMaster) {
                            LOG.info("Enabling audit triggers");
                            messageDisplay.showMessage(I18n.i18n("HibernateUtils.EnablingAuditTriggers", "Enabling audit triggers"));
                            ReplicationUtils.enableAuditTriggers(conn);
                        }

                    }


                    // The final version, remaining queued foreign keys and the foreign key sync
                    // all run in the last transaction, so they are committed together with the
                    // last upgrade steps.
                    changeDatabaseVersion(session, DbInfo.getSupportedDbVersion());
                    createPendingForeignKeys(session);

                    createMissingAndRemoveSuperfluousForeignKeyConstraints(session);

                    LOG.info("Committing transaction");
                    messageDisplay.showMessage(I18n.i18n("HibernateUtils.CommittingTransaction", "Committing database transaction"));
                    tx.commit();
                } catch (RuntimeException ex) {
                    // Rollback happens only while the transaction is still active, since a commit
                    // inside upgrade may have ended it.
                    if (session.getTransaction().isActive()) {
                        session.getTransaction().rollback();
                    }
                    throw ex;
                } catch (Exception ex) {
                    if (session.getTransaction().isActive()) {
                        session.getTransaction().rollback();
                    }
                    // A PostgreSQL deadlock anywhere in the cause chain becomes a UserException
                    // asking for other users to leave the database; any other checked exception is
                    // wrapped in a RuntimeException.
                    if (isDeadLockDetected(ex)) {
                        throw new UserException(I18n.i18n("HibernateUtils.DeadLockWhileUpgradingDatabase",
                                "Upgrade is not possible, because other users are accessing the database.\nPlease make sure no other users are using the database during upgrade."));
                    }
                    throw new RuntimeException("Could not update schema!", ex);
                }
            } finally {
                session.close();
            }
            // ANALYZE runs in its own session and transaction after the upgrade commit; an
            // SQLException from it is only logged and the upgrade still counts as successful.
            session = createSession();
            try {
                Transaction tx = session.beginTransaction();
                session.connection().createStatement().execute("ANALYZE");
                tx.commit();
            } catch (SQLException ex) {
                LOG.warn(ex);
                // not a fatal error
            } finally {
                session.close();
            }

            // start host
            Mediator.getInstance().startHost();
        } finally {
            try {
                BroadcastingSystem.getInstance().sendEvent(null, BroadcastEventType.DATABASE_UPGRADE_FINISHED, Mediator.getInstance().getWorkstationCode(), null, Mediator.getInstance().getWorkstationCode(), true);
            } catch (Exception ex) {
                LOG.warn("Could not send DATABASE_UPGRADE_FINISHED broadcast event", ex);
            }
        }
    }

    /**
     * Walks the cause chain recursively: for example a RuntimeException wrapping a PSQLException
     * whose message contains "deadlock detected" yields true; a chain with no such PSQLException
     * ends at a null cause and yields false.
     */
    private static boolean isDeadLockDetected(Throwable ex) {
        if (ex instanceof PSQLException){
            PSQLException exception = (PSQLException) ex;
            if (exception.getMessage() != null &&
                    exception.getMessage().contains("deadlock detected")){
                return true;
            }
        }
        return ex.getCause() != null && isDeadLockDetected(ex.getCause());
    }

    /**
     * Foreign keys declared in hibernate.sql plus pre_commit_checks.sql are treated as the
     * expected set: missing ones are created by name, and foreign keys on tables those files know
     * but do not declare are dropped.
     */
    private static void createMissingAndRemoveSuperfluousForeignKeyConstraints(Session session) throws IOException, SQLException {
        // create missing foreign key constraints
        final Connection conn = session.connection();
        HibernateSqlFile hibernateSqlFile = HibernateSqlFile.readFromResource("/sql/hibernate.sql");
        hibernateSqlFile.appendFromResource("/sql/pre_commit_checks.sql");

        // Existence is checked by constraint name only, so a constraint with the expected name but
        // a different definition is left unchanged.
        for (ForeignKeyConstraint fk : hibernateSqlFile.getForeignKeyConstraints()) {
            LOG.info("Checking if constraint exists: " + fk.getTableName() + ", " + fk.getName() + ": " + StringUtils.convertNewLinesToSpaces(fk.getDefinition()));
            if (!constraintExists(conn, fk.getName())) {
                LOG.info("Constraint does not exist. Creating it now...");
                // constraint does not exist, create it
                executeUpdate(conn, fk.getDefinition());
            }
        }

        // remove superfluous foreign key constraints
        final ResultSet rset = conn.createStatement().executeQuery("SELECT t.relname, c.conname FROM pg_constraint c \n" +
                "JOIN pg_class t ON t.oid = c.conrelid\n" +
                "WHERE contype='f'");
        try {
            while (rset.next()) {
                final String table = rset.getString(1);
                String fk = rset.getString(2);
                // Constraints on tables that the SQL files do not define are never dropped; only
                // tables the files know are reconciled.
                if (hibernateSqlFile.tableExists(table) && !hibernateSqlFile.foreignKeyConstraintExists(table, fk)) {
                    LOG.info("Found superfluous foreign key constraint: " + table + "." + fk + ". Dropping it now.");
                    executeUpdate(conn, "ALTER TABLE " + table + " DROP CONSTRAINT " + fk);
                }
            }
        } finally {
            rset.close();
        }
    }

    /**
     * Only tables that gained a guid column during the upgrade are touched: for example a before
     * set of {a, b} and an after set of {a, b, c} leaves only c, whose rows with guid below zero
     * get new values from get_next_guid().
     */
    private static void updateGuids(Connection conn, Set<String> tablesWithGuid) throws SQLException {
        Set<String> tablesWithGuidAfter = getTablesWithGuid(conn);
        for (Iterator<String> iterator = tablesWithGuidAfter.iterator(); iterator.hasNext();) {
            String tableName = iterator.next();
            if (tablesWithGuid.contains(tableName)){
                iterator.remove();
            }
        }
        for (String tableName : tablesWithGuidAfter) {
            conn.createStatement().executeUpdate("UPDATE " + tableName + " SET guid = get_next_guid() WHERE guid < 0");
        }
    }

    /**
     * Collects the names of ordinary tables (relkind 'r') in the public schema that have a column
     * named guid.
     */
    private static Set<String> getTablesWithGuid(Connection conn) throws SQLException {
        Set<String> tablesWithGuid = new HashSet<String>();

        ResultSet rs = conn.createStatement().executeQuery("SELECT relname FROM pg_attribute " +
                "JOIN pg_class ON pg_attribute.attrelid = pg_class.oid " +
                "JOIN pg_namespace ON pg_namespace.oid = pg_class.relnamespace " +
                "WHERE attname = 'guid' AND pg_class.relkind = 'r' AND nspname = 'public' " +
                "ORDER BY relname");
        while (rs.next()) {
            tablesWithGuid.add(rs.getString(1));
        }
        rs.close();
        return tablesWithGuid;
    }

    private static boolean isReplicationSlave(Session session) throws SQLException {
        return ReplicationUtils.isReplicationSlave(session.connection());
    }

    private static boolean isReplicationMaster(Session session) throws SQLException {
        return ReplicationUtils.isReplicationMaster(session.connection());
    }

    /**
     * For each version from fromVersion + 1 to toVersion, finds a public no-argument method
     * upgradeToN, runs it, runs upgradeDataToN when present outside replication, and commits when
     * asked; the possibly new transaction is returned.
     */
    private static Transaction upgrade(int fromVersion, int toVersion, Session session, Transaction tx, MessageDisplay messageDisplay, String commits) throws Exception {

        boolean isReplicationMaster = HibernateUtils.isReplicationMaster(session);
        boolean isReplicationSlave = HibernateUtils.isReplicationSlave(session);

        // The search always starts at class UpgradeTo2_0 and only moves forward, so version
        // methods must sit in classes ordered by ascending version.
        int majorVersion = 2;
        int minorVersion = 0;

        Class<? extends SchemaUpgrade> upgradeClass = getUpgradeClass(majorVersion, minorVersion);
        SchemaUpgrade upgradeObject = null;

        for (int ver = fromVersion + 1; ver <= toVersion; ver++) {

            Method upgradeMethod;

            // When the current class lacks upgradeToN, the minor number is bumped: classes are
            // tried as 2_0 to 2_4, then 3_0 and 3_1, then 4_0, 4_1 and onward, and a missing class
            // ends the upgrade with a RuntimeException.
            do {
                try {
                    upgradeMethod = upgradeClass.getMethod("upgradeTo" + ver);
                } catch (NoSuchMethodException e) {
                    upgradeMethod = null;
                }
                if (upgradeMethod == null) {
                    try {
                        minorVersion++;

                        if (majorVersion == 2 && minorVersion == 5) {
                            majorVersion = 3;
                            minorVersion = 0;
                        }

                        if (majorVersion == 3 && minorVersion == 2) {
                            majorVersion = 4;
                            minorVersion = 0;
                        }

                        upgradeClass = getUpgradeClass(majorVersion, minorVersion);
                    } catch (ClassNotFoundException e) {
                        throw new RuntimeException("Could not find upgrade method upgradeTo" + ver, e);
                    }
                }

            } while (upgradeMethod == null);

            // A new upgrade instance, bound to the session, is created only when the class changed
            // to one the current instance is not an instance of, so consecutive versions in one
            // class share the same object and its state.
            if (upgradeObject == null || !upgradeClass.isAssignableFrom(upgradeObject.getClass())) {
                try {
                    upgradeObject = upgradeClass.newInstance();
                    upgradeObject.setSession(session);
                } catch (InstantiationException e) {
                    throw new RuntimeException("Cannot instantiate upgrade class " + upgradeClass.getSimpleName(), e);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException("Cannot instantiate upgrade class " + upgradeClass.getSimpleName(), e);
                }
            }

            LOG.info("Upgrading database to version " + ver);
            messageDisplay.showMessage(I18n.i18n("HibernateUtils.UpgradingDatabaseTo", "Upgrading to {0}",ver));

            try {
                upgradeMethod.invoke(upgradeObject);
                // A commit happens when the version is listed in commits or the upgrade step set
                // its commit flag; the version and queued foreign keys are written first so the
                // committed state records how far the upgrade got.
                if (isCommitAfterUpgrade(ver, commits) || upgradeObject.isCommitFlagSet()) {
                    changeDatabaseVersion(session, ver);
                    createPendingForeignKeys(session);
                    LOG.info("Committing transaction");
                    messageDisplay.showMessage(I18n.i18n("HibernateUtils.CommittingTransaction"));

                    // orphaned order lines are not deleted on intermediate upgrade commits
                    MgTransaction.deleteOrphanedOrderLines = false;
                    try {
                        tx.commit();
                    } finally {
                        MgTransaction.deleteOrphanedOrderLines = true;
                    }

                    // A fresh transaction is started immediately so the following steps still run
                    // inside one, and the commit flag is reset so it does not trigger again on the
                    // next version.
                    tx = session.beginTransaction();

                    upgradeObject.resetCommitFlag();
                }
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Cannot execute upgrade method " + upgradeMethod.getName(), e);
            } catch (InvocationTargetException e) {
                // Checked exceptions thrown by the upgrade method are rethrown unwrapped, so
                // updateSchema can still find a deadlock in them; Errors are wrapped in a
                // RuntimeException.
                if (e.getCause() instanceof Exception) {
                    throw (Exception) e.getCause();
                }
                throw new RuntimeException("Cannot execute upgrade method " + upgradeMethod.getName(), e);
            }


            // Data upgrades run only on databases that are neither replication master nor slave; a
            // version without an upgradeDataToN method is silently skipped.
            if (!isReplicationMaster && !isReplicationSlave) {
                try {
                    Method upgradeDataMethod = upgradeClass.getMethod("upgradeDataTo" + ver);
                    try {
                        upgradeDataMethod.invoke(upgradeObject);
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException("Cannot execute upgrade data method " + upgradeDataMethod.getName(), e);
                    } catch (InvocationTargetException e) {
                        if (e.getCause() instanceof Exception) {
                            throw (Exception) e.getCause();
                        }
                        throw new RuntimeException("Cannot execute upgrade data method " + upgradeDataMethod.getName(), e);
                    }
                } catch (NoSuchMethodException e) {
                    // no data upgrade for this version
                }
            }
        }
        
        return tx;
    }

    /**
     * Set specified flag of the global settings in the database.
     *
     * @param conn Connection object
     * @param index index of the flag
     * @param newValue new value of the flag
     * @return result of the corresponding SQL UPDATE
     */
    public static int setGlobalSettingsFlag(Connection conn, int index, boolean newValue) throws SQLException {
        // The index goes straight into the array subscript and PostgreSQL arrays are 1-based by
        // default, so index 1 is the first flag; the boolean prints as true or false and every row
        // of the table is updated.
        return executeUpdate(conn,"UPDATE global_settings SET flags[" + index + "] = " + newValue);
    }

    /**
     * Set specified flag of the workstations' settings in the database.
     *
     * @param conn Connection object
     * @param index index of the flag
     * @param newValue new value of the flag
     * @return result of the corresponding SQL UPDATE
     */
    public static int setWorkstationsSettingsFlag(Connection conn, int index, boolean newValue) throws SQLException {
        return executeUpdate(conn,"UPDATE workstations SET flags[" + index + "] = " + newValue);
    }

    /**
     * Set specified flag of the organization unit's settings in the database.
     *
     * @param conn Connection object
     * @param orgUnitPartyId party id of the organization unit for which the setting should be modified
     * @param index index of the flag
     * @param newValue new value of the flag
     * @return result of the corresponding SQL UPDATE
     */
    public static int setOrgUnitSettingsFlag(Connection conn, long orgUnitPartyId, int index, boolean newValue) throws SQLException {
        // Only the settings rows of the given organization unit are changed; the return value is
        // the number of rows updated, 0 if the unit has no settings row.
        return executeUpdate(conn,"UPDATE organization_unit_settings SET flags[" + index + "] = " + newValue + " WHERE organization_unit_id = " + orgUnitPartyId);
    }

    /**
     * Set specified flag of all organization units' settings in the database.
     *
     * @param conn Connection object
     * @param index index of the flag
     * @param newValue new value of the flag
     * @return result of the corresponding SQL UPDATE
     */
    public static int setAllOrgUnitSettingsFlag(Connection conn, int index, boolean newValue) throws SQLException {
        return executeUpdate(conn,"UPDATE organization_unit_settings SET flags[" + index + "] = " + newValue);
    }

    public static boolean isFlagEnabledOnGlobalSettings(Connection conn, int index) throws SQLException {
        return isFlagEnabledOnSettings(conn, index, "global_settings");
    }

    public static boolean isFlagEnabledOnAnyOrgUnitSettings(Connection conn, int index) throws SQLException {
        return isFlagEnabledOnSettings(conn, index, "organization_unit_settings");
    }

    public static boolean isFlagEnabledOnAnyWorkstation(Connection conn, int index) throws SQLException {
        return isFlagEnabledOnSettings(conn, index, "workstations");
    }

    /**
     * DISTINCT on a WHERE that keeps only true values returns at most one row, so the result is
     * true when at least one row of the table has the flag set.
     */
    private static boolean isFlagEnabledOnSettings(Connection conn, int index, String settingsTableName) throws SQLException {
        final Statement stat = conn.createStatement();
        try {
            final ResultSet rs = stat.executeQuery("SELECT DISTINCT flags[" + index + "] FROM " + settingsTableName + " WHERE flags[" + index + "] = true");
            return rs.next();

        } finally {
            stat.close();
        }
    }

    /**
     * Returns null when no default party is found; the value itself may also be null if the party
     * has no VAT number.
     */
    public static String getDefaultPartyVatNumber(Connection conn) throws SQLException {
        final Statement stat = conn.createStatement();
        try {
            ResultSet rset = stat.executeQuery("SELECT p.vat_number \n" +
                    "FROM global_settings gs\n" +
                    "JOIN parties p ON p.id = gs.default_party_id;");
            if (rset.next()) {
                return rset.getString(1);
            }
            return null;
        } finally {
            stat.close();
        }
    }
    public static String getDefaultPartyName(Connection conn) throws SQLException {
        final Statement stat = conn.createStatement();
        try {
            ResultSet rset = stat.executeQuery("SELECT p.name \n" +
                    "FROM global_settings gs\n" +
                    "JOIN parties p ON p.id = gs.default_party_id;");
            if (rset.next()) {
                return rset.getString(1);
            }
            return null;
        } finally {
            stat.close();
        }
    }


    /**
     * Role names are compared in upper case; if several roles match, the id of the last row read
     * wins, and null means no match.
     */
    public static Long findDirektorRoleId(Connection conn) throws SQLException {
        final ResultSet rs = conn.createStatement().executeQuery("SELECT id FROM roles  WHERE upper(name) = 'DIREKTOR'");
        Long direktorRoleId = null;
        while (rs.next()) {
            direktorRoleId = rs.getLong(1);
        }
        rs.getStatement().close();
        return direktorRoleId;
    }

    /**
     * True when at least one row links the role to the privilege.
     */
    public static boolean hasRolePrivilege(Connection conn, Long roleId, int privilegeId) throws SQLException {
        final ResultSet rs = conn.createStatement().executeQuery("SELECT count(*) FROM role_privileges WHERE role_id = " + roleId + " AND privilege_id = " + privilegeId);
        try {
            rs.next();
            return (rs.getLong(1) > 0);
        } finally {
            rs.getStatement().close();
        }
    }

    public static void addPrivilegeToRole(Connection conn, int privilegeId, long roleId) throws SQLException {
        executeUpdate(conn, SchemaHelper.addPrivilegeToRoleSql(privilegeId, roleId));
    }

    public static void addPrivilegeToRolesWithPrivilege(Connection conn, int newPrivilegeId, int exisitingPrivilegeId) throws SQLException {
        executeUpdate(conn, SchemaHelper.addPrivilegeToRolesWithPrivilegeSql(newPrivilegeId, exisitingPrivilegeId));
    }

    public static void addPrivilegeToUsersWithPrivilege(Connection conn, int newPrivilegeId, int exisitingPrivilegeId) throws SQLException {
        executeUpdate(conn, SchemaHelper.addPrivilegeToUsersWithPrivilegeSql(newPrivilegeId, exisitingPrivilegeId));
    }

    /**
     * Runs one statement on a short-lived Statement that is closed even on failure, and returns
     * the driver's update count.
     */
    public static int executeUpdate(Connection conn, String sql) throws SQLException {
        final Statement stat = conn.createStatement();
        try {
            return stat.executeUpdate(sql);
        } finally {
            stat.close();
        }
    }

    /**
     * Returns 0 without writing when the module row already exists; otherwise the INSERT adds one
     * row per global_settings row and returns that count.
     */
    public static int enableAdvantikModule(Connection conn, AdvantikModule module) throws SQLException {
        if (isAdvantikModuleEnabled(conn, module)){
            return 0;
        } else {
            return executeUpdate(conn, "INSERT INTO advantik_modules (advantik_module_id, global_settings_id) SELECT '" + module.name() + "', gs.id FROM global_settings gs");
        }
    }

    /**
     * Returns 0 when the module is not enabled; otherwise deletes every row with the module's enum
     * name.
     */
    public static int disableAdvantikModule(Connection conn, AdvantikModule module) throws SQLException {
        if (!isAdvantikModuleEnabled(conn, module)){
            return 0;
        } else {
            return executeUpdate(conn, "DELETE FROM advantik_modules WHERE advantik_module_id = '" + module.name() + "'");
        }
    }

    private static boolean isAdvantikModuleEnabled(Connection conn, AdvantikModule module) throws SQLException {
        final ResultSet rs = conn.createStatement().
                executeQuery("SELECT advantik_module_id FROM advantik_modules WHERE advantik_module_id = '" + module.name() + "'");
        try {
            return rs.next();
        } finally {
            rs.close();
        }
    }

    /**
     * Matching is by exact string equality with a queued statement; only the SQL changes, so the
     * stack trace recorded for the original add stays with it.
     */
    public static void replacePendingForeignKeyConstraint(String oldSql, String newSql) {
        int index = pendingForeignKeys.indexOf(oldSql);
        if (index == -1){
            throw new IllegalArgumentException("sql not in list");
        } else {
            pendingForeignKeys.set(index, newSql);
        }
    }

    /**
     * Both parallel lists lose the same index, keeping statements and their recorded stack traces
     * aligned.
     */
    public static void removePendingForeignKeyConstraint(String oldSql) {
        int index = pendingForeignKeys.indexOf(oldSql);
        if (index == -1) {
            throw new IllegalArgumentException("sql not in list");
        } else {
            pendingForeignKeys.remove(index);
            pendingForeignKeyStacktraces.remove(index);
        }
    }

    /**
     * Returns the first queued statement, in insertion order, that contains the fragment, or null
     * if none does.
     */
    public static String findPendingForeignKeyConstraintContaining(String partialSql) {
        for (String sql : pendingForeignKeys) {
            if (sql.contains(partialSql)){
                return sql;
            }
        }
        return null;
    }

    public static String findPendingForeignKeyConstraintStartingWith(String partialSql) {
        for (String sql : pendingForeignKeys) {
            if (sql.startsWith(partialSql)){
                return sql;
            }
        }
        return null;
    }

    /**
     * The RuntimeException is never thrown; it captures the caller's stack so a later failure in
     * createPendingForeignKeys can log where the key was queued.
     */
    public static void addPendingForeignKey(String sql) {
        pendingForeignKeys.add(sql);
        pendingForeignKeyStacktraces.add(new RuntimeException("Stack trace"));
    }

    /**
     * Statements run in the order they were queued; the lists are cleared only after all succeed,
     * so a failure leaves every statement, including ones already executed, still queued.
     */
    public static void createPendingForeignKeys(Session session) throws SQLException {
        LOG.info("Creating pending foreign keys.");
        Iterator<Exception> stacktraceIterator = pendingForeignKeyStacktraces.iterator();
        for (String sql : pendingForeignKeys) {
            Exception stacktrace = stacktraceIterator.next();
            try {
                LOG.info("Executing: " + sql);
                executeUpdate(session.connection(), sql);
            } catch (RuntimeException e) {
                LOG.error("Could not create delayed foreign key " + sql + ", added at: ", stacktrace);
                throw e;
            }
        }
        pendingForeignKeys.clear();
        pendingForeignKeyStacktraces.clear();
    }

    private static boolean isCommitAfterUpgrade(int version, String commits) {
        // Wrapping both sides in commas makes the match exact: with commits "1300,1305", version
        // 1305 matches ",1305," but version 130 does not; a null commits string becomes ",null,"
        // and matches no version.
        return ("," + commits + ",").contains("," + version + ",");
    }

    /**
     * Builds names like si.quasara.blagajna.common.util.schema.upgrade.version2.UpgradeTo2_3; for
     * major version 1 an extra "_0" is appended, giving UpgradeTo1_3_0.
     */
    private static Class<? extends SchemaUpgrade> getUpgradeClass(int majorVersion, int minorVersion) throws ClassNotFoundException {
        String packageName = "si.quasara.blagajna.common.util.schema.upgrade.version" + majorVersion;
        String className = "UpgradeTo" + majorVersion + "_" + minorVersion + (majorVersion == 1 ? "_0" : "");
        return (Class<? extends SchemaUpgrade>) Class.forName(packageName + '.' + className);
    }

    /**
     * Runs the replication SQL file through a new session and always closes that session; any
     * failure is wrapped in a RuntimeException.
     */
    public static void exportReplicationTriggers() {
        Session session = createSession();
        try {
            String[] sqlFiles = new String[]{"replication.sql"};
            for (String sqlFile : sqlFiles) {
                Connection conn = session.connection();
                executeSqlFile(conn, "/sql/" + sqlFile, false);
            }
        } catch (Exception ex) {
            throw new RuntimeException("Could not export replication triggers!", ex);
        } finally {
            session.close();
        }
    }

    public static void executeSqlFile(Connection conn, String resourceName) throws IOException, SQLException {
        executeSqlFile(conn, resourceName, false);
    }

    /**
     * The resource is resolved relative to this class, so names starting with "/" are
     * classpath-absolute.
     */
    public static void executeSqlFile(Connection conn, String resourceName, boolean singleStatementExecutionMode) throws IOException, SQLException {
        String sql = FileUtils.getString(HibernateUtils.class.getResourceAsStream(resourceName));
        if (singleStatementExecutionMode) {
            LOG.debug("Executing sql statements:\n" + sql);
            // Single-statement mode splits on every semicolon, so the file must contain no
            // semicolons inside function bodies or string literals; each piece runs alone and a
            // failure names the statement.
            final StringTokenizer tokenizer = new StringTokenizer(sql, ";");
            while (tokenizer.hasMoreTokens()) {
                String sqlStatement = tokenizer.nextToken();
                Statement statement = conn.createStatement();
                try {
                    statement.execute(sqlStatement);
                } catch (SQLException ex) {
                    throw new RuntimeException("Could not execute sql file " + resourceName + ", statement: " + sqlStatement, ex);
                } finally {
                    statement.close();
                }
            }
        } else {
            // Otherwise the whole file is passed to one execute call and the driver's SQLException
            // propagates unwrapped.
            LOG.debug("Executing sql statements:\n" + sql);
            Statement statement = conn.createStatement();
            try {
                statement.execute(sql);
            } finally {
                statement.close();
            }
        }
    }

    /**
     * Resolves the dialect from the configuration's properties, building the configuration if
     * needed.
     */
    public static Dialect getDialect() {
        return Dialect.getDialect(getConfiguration().getProperties());
    }

    public static boolean isPersistent(Entity entity) {
        // An entity counts as persistent when it has an id, read without initializing a proxy, so
        // a loaded but transient-looking object with an assigned id also counts.
        return HibernateProxyHelper.getIdWithoutInitializingProxy(entity) != null;
    }

    public static String getTableName(Entity entity) {
        return getTableName(entity.getClass());
    }

    public static String getTableName(Class clazz) {
        // Reads the configuration field directly rather than through getConfiguration, so this
        // requires the configuration to have been built already; the lookup is by the class's full
        // name.
        return configuration.getClassMapping(clazz.getName()).getTable().getName();
    }

    /**
     * Commits when the runnable returns normally; on a RuntimeException rolls back and rethrows;
     * the session is closed in every case.
     */
    public static void runWithSession(SessionRunnable sessionRunnable) {
        Session session = createSession();
        Transaction tx = null;
        try {
            tx = session.beginTransaction();
            sessionRunnable.run(session);
            tx.commit();
        } catch (RuntimeException e) {
            if (tx != null) {
                tx.rollback();
            }
            throw e;
        } finally {
            session.close();
        }
    }

    /**
     * Evicting first removes the instance from the session's cache, so the following get cannot
     * hand back the same cached object; null input returns null.
     */
    public static <T extends Entity> T reloadInSession(Session session, T object) {
        if (object == null){
            return null;
        }
        session.evict(object);
        return HibernateUtils.loadInSession(session, object);
    }

    /**
     * Keeps the collection's iteration order; each element is loaded individually, so the result
     * may hold null where a row no longer exists.
     */
    public static <T extends Entity> List<T> loadInSession(Session session, Collection<T> collection) {
        List<T> list = new ArrayList<T>(collection.size());
        for (T t : collection) {
            list.add(loadInSession(session, t));
        }
        return list;
    }

    public static <T extends Entity> T loadInSession(Session session, T object) {
        if (session == null) {
            throw new NullPointerException("session should not be null!");
        }
        if (object == null) {
            return null;
        }
        // Objects without an id are returned as they are, unchanged and not attached to the
        // session.
        if (!isPersistent(object)) {
            return object;
        }
        Long id = HibernateProxyHelper.getIdWithoutInitializingProxy(object);
        if (id == null) {
            throw new IllegalArgumentException("The given object " + object + " has no Id");
        }
        // The entity class is read without initializing a proxy, so get looks up the mapped class
        // and may return null if the row is gone.
        Class clazz = org.hibernate.proxy.HibernateProxyHelper.getClassWithoutInitializingProxy(object);
        return (T) session.get(clazz, id);
    }

    /**
     * Converts a given proxy to a "real" Object of the given class. If the object
     * already is of that class it is returned as is, otherwise it is loaded by id
     * in the object's session.
     *
     * @param object the proxy object
     * @param clazz the class of the object
     * @return the "real" object
     */
    public static <T extends Entity> T convertProxyToObject(Entity object, Class<T> clazz) {
        // Only an exact class match returns the object itself; a proxy or a subclass instance is
        // looked up by id in the object's own session.
        return object.getClass() == clazz
                ? (T) object
                : convertProxyToObject(HibernateProxyHelper.getIdWithoutInitializingProxy(object), clazz, object.getSession());
    }

    /**
     * Converts a given id to a "real" Object.
     *
     * @param id of the object
     * @param clazz the class of the object to be returned
     * @param session the session to be used for object retrieval
     * @return the "real" object
     */
    private static <T extends Entity> T convertProxyToObject(Long id, Class<T> clazz, Session session) {
        // using load is OK as long as the hibernate session is available
        return (T) session.load(clazz, id);
    }

    public static void registerSession(JComponent component, Session session) {
        // Stores the session on the component under the client property key "hibernate.session"
        // for later retrieval from the component.
        component.putClientProperty("hibernate.session", session);
    }

    /**
     * propertyNames and state are parallel arrays as passed to interceptor callbacks; only the
     * first matching name is set, and an unknown name leaves state unchanged.
     */
    public static void setPropertyInInterceptor(Object[] state, String[] propertyNames, String name, Object value) {
        for (int i = 0; i < propertyNames.length; i++) {
            String propertyName = propertyNames[i];
            if (name.equals(propertyName)) {
                state[i] = value;
                return;
            }
        }
    }

    /**
     * Runs near the end of updateSchema inside the upgrade transaction, after audit space and guid
     * handling, so the deletions commit together with the upgrade.
     */
    private static void clearAlreadyExecutedFixes(Connection conn) throws SQLException {
        // Removes every additional property whose key starts with the fix prefix, for example
        // "Quasara.DatabaseFix.x".
        conn.createStatement().executeUpdate("DELETE FROM global_settings_additional_properties WHERE key LIKE '" + FIX_CODE_PREFIX + "%'");
    }


    /**
     * Looks for an index (relkind 'i') by name in pg_class without filtering by schema.
     */
    public static boolean indexExists(Connection conn, String indexName) throws SQLException {
        final Statement stat = conn.createStatement();
        try {
            ResultSet rs = stat.executeQuery("SELECT 1 FROM pg_class WHERE relname='" + indexName + "' and relkind='i'");
            return rs.next();
        } finally {
            stat.close();
        }
    }

    /**
     * Looks for a view (relkind 'v') by name in pg_class without filtering by schema.
     */
    public static boolean viewExists(Connection conn, String name) throws SQLException {
        final Statement stat = conn.createStatement();
        try {
            ResultSet rs = stat.executeQuery("SELECT 1 FROM pg_class WHERE relname='" + name + "' and relkind='v'");
            return rs.next();
        } finally {
            stat.close();
        }
    }

    /**
     * The trigger must be attached to a table of the given name; the table name is matched without
     * a schema filter.
     */
    public static boolean triggerExists(Connection conn, String triggerName, String tableName) throws SQLException {
        final Statement stat = conn.createStatement();
        try {
            ResultSet rs = stat.executeQuery(getTriggerExistsSqlQuery(triggerName, tableName));
            return rs.next();
        } finally {
            stat.close();
        }
    }

    @NotNull
    private static String getTriggerExistsSqlQuery(String triggerName, String tableName) {
        return "SELECT 1 FROM pg_trigger WHERE tgname='" + triggerName + "' AND tgrelid IN (SELECT oid FROM pg_class WHERE relname = '" + tableName + "')";
    }

    /**
     * The query selects the literal 1, so a non-null result means the trigger exists; no row gives
     * null and therefore false.
     */
    public static boolean triggerExists(Session session, String triggerName, String tableName) {
        final SQLQuery query = session.createSQLQuery(getTriggerExistsSqlQuery(triggerName, tableName));
        Integer result = (Integer) query.uniqueResult();
        return result != null && result == 1;
    }

    /**
     * Returns 0 when the db_info table is missing or has no row with id 1; a dotted version string
     * uses its last part, so "4.1.1300" yields 1300, otherwise the column is read as an int.
     */
    public static int getDatabaseVersion() {
        Session session = createSession();
        try {
            Connection conn = session.connection();
            PreparedStatement stat = conn.prepareStatement("SELECT relname FROM pg_class WHERE relname='db_info'");
            try {
                ResultSet rset = stat.executeQuery();
                if (!rset.next()) {
                    return 0;
                }
            } finally {
                stat.close();
            }
            stat = conn.prepareStatement("SELECT version FROM db_info WHERE id=1");
            try {
                ResultSet rset = stat.executeQuery();
                if (!rset.next()) {
                    return 0;
                }

                String version = rset.getString(1);
                if (version != null && version.contains(".")) {
                    return Integer.parseInt(version.substring(version.lastIndexOf('.') + 1));
                } else {
                    return rset.getInt(1);
                }
            } finally {
                stat.close();
            }

        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        } finally {
            session.close();
        }
    }

    /**
     * Updates every db_info row; if there are none, a row with id 1, id suffix 0 and both
     * replication flags false is inserted.
     */
    public static void changeDatabaseVersion(Session session, int version) {
        LOG.info("Setting db_info.version to " + version);
        try {
            Connection conn = session.connection();
            PreparedStatement stat = conn.prepareStatement("UPDATE db_info SET version=?");
            stat.setInt(1, version);
            int rowCount = stat.executeUpdate();
            if (rowCount == 0) {
                stat = conn.prepareStatement("INSERT INTO db_info (id, version, id_suffix, replication_master, replication_slave) VALUES (1, ?, 0, FALSE, FALSE)");
                stat.setInt(1, version);
                stat.executeUpdate();
            }
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * -1 marks the suffix as not yet loaded; after the first successful read it is cached for the
     * life of the process, and a missing db_info row throws.
     */
    public static int getIdSuffix() {
        if (idSuffix == -1) {
            Session session = createSession();
            try {
                Connection conn = session.connection();

                PreparedStatement stat = conn.prepareStatement("SELECT id_suffix FROM db_info WHERE id=1");
                ResultSet rset = stat.executeQuery();
                if (!rset.next()) {
                    throw new RuntimeException("Can't get id_suffix!");
                }
                idSuffix = rset.getInt(1);

                rset.close();
                stat.close();
            } catch (SQLException ex) {
                throw new RuntimeException(ex);
            } finally {
                session.close();
            }
        }

        return idSuffix;
    }

    public static void setExternalSessionProvider(SessionProvider provider) {
        externalSessionProvider = provider;
    }

    public static boolean tableExists(Connection conn, String tableName) throws SQLException {
        return tableExists(conn, tableName, "public");
    }

    /**
     * Matches table name and schema exactly against pg_tables, so temporary tables are not found
     * here; tempTableExists covers those.
     */
    public static boolean tableExists(Connection conn, String tableName, String schemaName) throws SQLException {
        final Statement stat = conn.createStatement();
        try {
            ResultSet rs = stat.executeQuery("SELECT 1 FROM pg_tables WHERE tablename='" + tableName + "' and schemaname = '" + schemaName + "'");
            return rs.next();
        } finally {
            stat.close();
        }
    }

    /**
     * SQLExceptions are wrapped in HibernateException here, unlike the other existence checks,
     * which declare SQLException.
     */
    public static boolean tempTableExists(Connection conn, String tableName) {
        try {
            final Statement stat = conn.createStatement();
            try {
                ResultSet rs = stat.executeQuery("select 1 from information_schema.tables where table_name='" + tableName + "' and table_type='LOCAL TEMPORARY'");
                return rs.next();
            } finally {
                stat.close();
            }
        } catch (SQLException e) {
            throw new HibernateException(e);
        }
    }

    /**
     * A missing driver class ends the whole process with exit code -2 rather than throwing.
     */
    public static void loadPostgresDriver() {
        try {
            Class.forName("org.postgresql.Driver");
        } catch (ClassNotFoundException e) {
            LOG.error("PostgreSQL JDBC driver not found. Make sure classpath is set correctly");
            System.exit(-2);
        }
    }

    public static void closeAllOpenSessions() {
        HibernateSessionManager.closeSessions();
    }

    /**
     * The name is lower-cased in Java and again in SQL, so matching is case-insensitive as long as
     * the stored name is lower case.
     */
    public static boolean constraintExists(Connection conn, String constraintName) throws SQLException {
        final Statement stat = conn.createStatement();
        try {
            final ResultSet rs = stat.executeQuery("select 1 from pg_constraint where conname=lower('" + constraintName.toLowerCase() + "')");
            return rs.next();
        } finally {
            stat.close();
        }
    }

    /**
     * Returns the cached version when present; otherwise opens a session, queries through the
     * overload below, which fills the cache, and closes the session.
     */
    public static PostgresVersion getPostgresVersion() {
        if (postgresVersion != null){
            return postgresVersion;
        }
        Session session = HibernateUtils.createSession();
        try {
            return getPostgresVersion(session.connection());
        } catch (SQLException e) {
            throw new RuntimeException("Cannot get postgres version", e);
        } finally {
            session.close();
        }
    }

    /**
     * Parses the full version() text into PostgresVersion on the first call; later calls return
     * the cached object regardless of the connection passed in.
     */
    public static PostgresVersion getPostgresVersion(Connection conn) throws SQLException {
        if (postgresVersion == null){
            final Statement stat = conn.createStatement();
            try {
                ResultSet rset = stat.executeQuery("SELECT version()");
                try {
                    rset.next();
                    postgresVersion = new PostgresVersion(rset.getString(1));
                    return postgresVersion;
                } finally {
                    rset.close();
                }
            } finally {
                stat.close();
            }
        } else {
            return postgresVersion;
        }
    }

    /**
     * Read-only diagnostic: both catalog views are logged row by row and the transaction is always
     * rolled back.
     */
    public static void logPgStatActivityAndLocks() {
        Session session = HibernateUtils.createSession();
        try {
            final Transaction tx = session.beginTransaction();
            try {
                Connection conn = session.connection();
                logArbitraryQueryResults(conn, "SELECT * FROM pg_stat_activity ORDER BY procpid");
                logArbitraryQueryResults(conn, "SELECT * FROM pg_locks ORDER BY pid");
            } finally {
                tx.rollback();
            }
        } finally {
            session.close();
        }
    }

    /**
     * Logs a header of column names, then one line per row with values joined by ", "; the header
     * keeps its trailing separator while rows have it trimmed, and any SQLException is only logged
     * as a warning.
     */
    private static void logArbitraryQueryResults(Connection conn, String query) {
        try {
            LOG.info(query);
            ResultSet rset = conn.createStatement().executeQuery(query);
            final ResultSetMetaData metaData = rset.getMetaData();
            final int columnCount = metaData.getColumnCount();
            StringBuilder sb = new StringBuilder();
            for (int i = 1; i <= columnCount; i++) {
                sb.append(metaData.getColumnName(i)).append(", ");
            }
            LOG.info(sb.toString());
            while (rset.next()) {
                sb.setLength(0);
                for (int i = 1; i <= columnCount; i++) {
                    sb.append(rset.getString(i)).append(", ");
                }
                sb.setLength(sb.length() - 2);
                LOG.info(sb.toString());
            }
        } catch (SQLException e) {
            LOG.warn("Could not perform query", e);
        }
    }

    /**
     * In per-document inventory mode the order view uses the ungrouped events and the combined
     * view holds only inventory_events; in any other mode it uses grouped events and adds events
     * of unfinished sales intervals with UNION ALL.
     */
    public static void createInventoryEventsCombinedView(Connection conn) throws SQLException {

        if (InventoryUtils.getCurrentInventoryMode(conn) == InventoryMode.PER_DOCUMENT){
            executeUpdate(conn, "CREATE OR REPLACE VIEW order_inventory_events_view AS SELECT * FROM order_inventory_events_ungrouped_view;");
            executeUpdate(conn, "CREATE OR REPLACE VIEW inventory_events_combined_view AS\n" +
                    "  SELECT * FROM inventory_events");
        } else {
            executeUpdate(conn, "CREATE OR REPLACE VIEW order_inventory_events_view AS SELECT * FROM order_inventory_events_grouped_view;");
            executeUpdate(conn, "CREATE OR REPLACE VIEW inventory_events_combined_view AS\n" +
                    "  SELECT * FROM inventory_events\n" +
                    "  UNION ALL\n" +
                    "  SELECT * FROM order_inventory_events_unfinished_sales_intervals_view;");
        }
    }

    /**
     * Runs only on a replication master or slave; otherwise returns at once without checks.
     */
    public static void validateSameReplicationNode(Long id, Party orgUnit, Session session) {
        try {
            if (!ReplicationUtils.isReplicationMaster(session.connection()) && !ReplicationUtils.isReplicationSlave(session.connection())){
                // validation not needed, not in replication scenario
                return;
            }
            final int replicationIdSuffix = ReplicationUtils.getReplicationIdSuffix(session.connection());
            if (id != null){
                // The check is on the decimal text: with suffix 3, id 1203 passes and 1204 throws
                // a UserException.
                if (!id.toString().endsWith(String.valueOf(replicationIdSuffix))){
                    throw new UserException(si.quasara.common.i18n.I18n.i18n("SalesInterval.CouldNotEditDueWrongReplicationNode", "Sales interval can not be created/altered because it is for different replication node."));
                }
            } else {
                // Without an id, the node is inferred from the 10 most recent orders without
                // purchaser for the organization unit; fewer than 10 orders skips the check, and
                // fewer than 9 of them ending with this node's suffix throws a UserException.
                int sameIdSuffixCount = 0;
                final int ordersToFetch = 10;
                final List<Long> ids = SalesOrderDAO.getInstance(session).findRecentIdsWithoutPurchaser(orgUnit, ordersToFetch);
                if (ids.size() < ordersToFetch){
                    // not enough past orders to do a guess on sales interval validation
                    return;
                }
                for (Long orderId : ids) {
                    if (orderId.toString().endsWith(String.valueOf(replicationIdSuffix))){
                        sameIdSuffixCount++;
                    }
                }
                if (sameIdSuffixCount < 9){
                    throw new UserException(si.quasara.common.i18n.I18n.i18n("SalesInterval.CouldNotEditDueWrongReplicationNode", "Sales interval can not be created/altered because it is for different replication node."));
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

}
