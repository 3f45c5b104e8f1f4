/*
 * Holds the current workstation, user, organization-unit settings and global settings together
 * with the Hibernate session they are loaded in. getInstance returns a thread-local instance when
 * one exists and otherwise asks the configured provider, which is a SingletonGlobalsProvider by
 * default. setSession marks all four cached entities as stale. The deprecated getters and the
 * settings getters then reload an entity into the current session on its next access, or whenever
 * that entity's own session is closed. When the application is not running, the settings getters
 * return dummy objects, and an optional broadcast listener refreshes cached entities when their
 * updates are announced.
 */
package si.quasara.blagajna.common;

import java.awt.EventQueue;
import java.util.Date;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.Mediator;
import si.quasara.blagajna.common.data.BroadcastEvent;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.util.broadcast.BroadcastListener;
import si.quasara.blagajna.common.util.broadcast.BroadcastingSystem;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.organization.Organization;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.data.Entity;
import si.quasara.common.hibernate.HibernateProxyHelper;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.LocaleManager;

public class Globals {

    protected Workstation workstation;
    private OrganizationUnitSettings organizationUnitSettings;
    private GlobalSettings            globalSettings;
    protected User                    user;

    /**
     * Replaceable through setGlobalsProvider; getInstance falls back to it only when no
     * thread-local instance exists.
     */
    private static GlobalsProvider globalsProvider = new SingletonGlobalsProvider();
    private static ThreadLocalGlobalsProvider threadLocalGlobalsProvider = new ThreadLocalGlobalsProvider();

    /**
     * Returned by getGlobalSettings2 while the application is not running.
     */
    private static final GlobalSettings DUMMY_GLOBAL_SETTINGS = new GlobalSettings();

    /**
     * Returned by getOrganizationUnitSettings2 while the application is not running. Its
     * organization overrides checkCode with an empty body so the "dummy" code goes through, and
     * getLocale throws, so code running before startup must not read the locale through it.
     */
    private static final OrganizationUnitSettings DUMMY_ORGANIZATION_UNIT_SETTINGS = new OrganizationUnitSettings(new Organization("dummy", "dummy") {

        @Override
        protected void checkCode(String code) {
        }
    }, new Currency("EUR")) {

        @Override
        public Locale getLocale() {
            throw new UnsupportedOperationException("You shouldn't call getLocale() on DUMMY_ORGANIZATION_UNIT_SETTINGS");
        }
    };

    /**
     * True only when this object owns the session; closeSession leaves a session it does not own
     * open.
     */
    private boolean                mayCloseSession;
    private Session                session;

    /**
     * Each flag is set by setSession and cleared the next time the matching getter reloads its
     * entity.
     */
    private boolean                workstationNeedsLoading;
    private boolean                userNeedsLoading;
    private boolean                organizationUnitSettingsNeedsLoading;
    private boolean                globalSettingsNeedsLoading;

    public static final Logger LOG = Logger.getLogger(Globals.class);

    public static void setGlobalsProvider(GlobalsProvider globalsProvider) {
        Globals.globalsProvider = globalsProvider;
    }

    /**
     * With startListening false no listener is registered, so broadcast updates never refresh this
     * instance's cached entities.
     */
    protected Globals(boolean startListening) {
        if (startListening)
            BroadcastingSystem.getInstance().addListener(new MyBroadcastListener());
    }

    public static void clearThreadLocalInstance() {
        threadLocalGlobalsProvider.clear();
    }

    public static Globals getThreadLocalInstance() {
        return threadLocalGlobalsProvider.getGlobals();
    }

    /**
     * A thread-local instance, once created, shadows the shared one for that thread until
     * clearThreadLocalInstance is called.
     */
    public static Globals getInstance() {
        if (threadLocalGlobalsProvider.isInstantiated()) {
            return threadLocalGlobalsProvider.getGlobals();
        }
        return globalsProvider.getGlobals();
    }

    /**
     * Checks only the provider, so a thread-local instance alone does not make this true.
     */
    public static boolean isInstantiated() {
        return globalsProvider.isInstantiated();
    }

    @Deprecated
    public synchronized Workstation xxx_getWorkstation() {
        // Without a session the cached workstation is returned as is. Otherwise it is reloaded
        // after a session change or once its own session has closed, and its frequently used
        // collections are loaded again.
        if (getSession() != null && (workstationNeedsLoading || entityHasNoActiveSession(workstation))) {
            workstationNeedsLoading = false;
            if (workstation != null) {
                workstation = HibernateUtils.loadInSession(getSession(), workstation);
                workstation.loadFrequentlyUsedCollections();
            }
        }
        return workstation;
    }
    
    public Long getWorkstationId() {
        return workstation == null ? null : HibernateProxyHelper.getIdWithoutInitializingProxy(workstation);
    }

    private void loadOrganizationUnitAddress() {
        workstation.getOrganizationUnit().getMainGeographicAddress();
    }

    /**
     * A null entity counts as having an active session, so a missing entity never triggers a
     * reload.
     */
    private boolean entityHasNoActiveSession(Entity entity) {
        if (entity == null)
            return false;
        Session session = entity.getSession();
        return session == null || !session.isOpen();
    }

    /**
     * Clearing the settings makes the next getOrganizationUnitSettings2 fetch them again through
     * the current organization unit.
     */
    public void setWorkstation(Workstation workstation) {

        this.workstation = workstation;
        if (workstation != null)
            workstation.loadFrequentlyUsedCollections();
        organizationUnitSettings = null;
    }

    public synchronized void refreshWorkstation() {
        getSession().refresh(Workstation.currentWorkstation());
    }

    public void refreshOrganizationUnit() {
        refreshWorkstation();
    }

    @Deprecated
    public synchronized User xxx_getUser() {
        if (getSession() != null && (userNeedsLoading || entityHasNoActiveSession(user))) {
            userNeedsLoading = false;
            if (user != null)
                user = HibernateUtils.loadInSession(getSession(), user);
        }
        return user;
    }

    public synchronized void setUser(User user) {
        // A user attached to another session is reloaded into this one before being stored. The
        // locale then follows the user, or the organization unit settings when the user is null.
        if (user != null && getSession() != null && !getSession().equals(user.getSession()))
            user = HibernateUtils.reloadInSession(getSession(), user);

        this.user = user;
        LocaleManager.setLocale(this.user == null ? OrganizationUnitSettings.getInstance().getLocale() : this.user.getLocale());
    }

    public synchronized void refreshUser() {
        // Goes through setUser first so the user is in this session and the locale is reapplied
        // before the refresh.
        if (user != null && getSession() != null && HibernateUtils.isPersistent(user)) {
            setUser(user);
            getSession().refresh(user);
        }

    }

    public synchronized void closeSession() {
        // Resets the ownership flag and the field together. For example, after setSession(s1,
        // true) and then setSession(s2, false), s1 is closed and a later closeSession leaves s2
        // open.
        if (mayCloseSession) {
            if (session != null && session.isOpen())
                session.close();

            mayCloseSession = false;
            session = null;
        }
    }

    public synchronized void setSession(Session session, boolean mayCloseSession) {
        // Closes the previous session first, but only if it was owned, and then marks every cached
        // entity for reload in the new session.
        closeSession();

        this.session = session;
        this.mayCloseSession = mayCloseSession;

        workstationNeedsLoading = true;
        userNeedsLoading = true;
        organizationUnitSettingsNeedsLoading = true;
        globalSettingsNeedsLoading = true;
    }

    /**
     * Drops both cached settings, then calls getInstance so they are fetched again straight away.
     */
    public void loadMissingEntities() {
        organizationUnitSettings = null;
        OrganizationUnitSettings.getInstance(); // ensure settings are loaded in memory
        globalSettings = null;
        GlobalSettings.getInstance(); // ensure settings are loaded in memory
    }

    public synchronized OrganizationUnitSettings getOrganizationUnitSettings2() {
        if (Mediator.getInstance().isApplicationRunning()) {
            // Reloads into the current session after a session change or once the cached settings'
            // own session has closed.
            if (getSession() != null && (organizationUnitSettingsNeedsLoading || entityHasNoActiveSession(organizationUnitSettings))) {
                organizationUnitSettingsNeedsLoading = false;
                organizationUnitSettings = HibernateUtils.loadInSession(getSession(), organizationUnitSettings);
            }
            // With nothing cached, the settings come from the current organization unit, and a
            // unit without settings throws instead of returning null.
            if (organizationUnitSettings == null) {
                organizationUnitSettings = Party.currentOrganizationUnit().getOrganizationUnitSettings();
                if (organizationUnitSettings == null)
                    throw new RuntimeException("Cannot find organization unit settings!");
            }
            return organizationUnitSettings;
        } else {
            return DUMMY_ORGANIZATION_UNIT_SETTINGS;
        }
    }

    public synchronized void refreshOrganizationUnitSettings() {
        // ensure settings are loaded in memory
        OrganizationUnitSettings.getInstance();
        if (HibernateUtils.isPersistent(organizationUnitSettings))
            getSession().refresh(organizationUnitSettings);
    }

    public synchronized GlobalSettings getGlobalSettings2() {
        if (Mediator.getInstance().isApplicationRunning()) {
            if (getSession() != null && (globalSettingsNeedsLoading || entityHasNoActiveSession(globalSettings))) {
                globalSettingsNeedsLoading = false;
                globalSettings = HibernateUtils.loadInSession(getSession(), globalSettings);
            }
            // Unlike the organization-unit settings, a missing session with nothing cached returns
            // null rather than throwing, and callers such as getWorkstationAes dereference the
            // result directly.
            if (globalSettings == null) {
                if (getSession() == null)
                    return null;
                globalSettings = GlobalSettings.getInstance(getSession());
            }
            return globalSettings;
        } else {
            return DUMMY_GLOBAL_SETTINGS;
        }
    }

    public void setGlobalSettings(GlobalSettings globalSettings) {
        this.globalSettings = globalSettings;
    }

    public synchronized void refreshGlobalSettings() {
        // Off the event dispatch thread the refresh is queued and runs later under this object's
        // lock, so the call returns before the refresh has happened.
        if (EventQueue.isDispatchThread()) {
            refreshGlobalSettings0();
        } else {
            EventQueue.invokeLater(new Runnable() {

                @Override
                public void run() {
                    synchronized (Globals.this) {
                        refreshGlobalSettings0();
                    }
                }
            });
        }
    }

    private void refreshGlobalSettings0() {
        // ensure settings are loaded in memory
        GlobalSettings.getInstance();
        // Prefers reloading into this object's session. Without one it reloads into the settings'
        // own session while that session is still open, and does nothing when the settings are
        // null or their session is closed.
        if (session != null && HibernateUtils.isPersistent(globalSettings)) {
            globalSettings = HibernateUtils.reloadInSession(session, globalSettings);
        } else {
            if (globalSettings == null || entityHasNoActiveSession(globalSettings)) {
                // do nothing
            } else {
                globalSettings = HibernateUtils.reloadInSession(globalSettings.getSession(), globalSettings);
            }
        }
    }

    public void setBlockDate(Date date) {
        setBlockDate(null, date);
    }

    public void setBlockDate(GlobalSettings globalSettings, Date date) {
        // Uses a session of its own and always closes it in the finally block. A null argument
        // means the current global settings are used.
        Session session = HibernateUtils.createSession();
        try {
            globalSettings = HibernateUtils.loadInSession(session, (globalSettings == null ? GlobalSettings.getInstance() : globalSettings));
            Transaction tx = session.beginTransaction();
            globalSettings.setBlockDate(date);
            // Clearing the block date also clears the silent-until date.
            if (date == null)
                globalSettings.setBlockSilentToDate(null);
            globalSettings.save(session);
            tx.commit();
            // The cached copy is refreshed through getInstance, which may be a thread-local
            // instance rather than this one.
            Globals.getInstance().refreshGlobalSettings();
        } finally {
            session.close();
        }
    }

    public Session getSession() {
        // A closed session is replaced by a new owned one, and through setSession that marks every
        // cached entity for reload. A null session stays null and no new one is created.
        if (session != null && !session.isOpen()) {
            this.setSession(HibernateUtils.createSession(), true);
        }
        return session;
    }

    public String getWorkstationAes(Workstation workstation) {
        return getGlobalSettings2().getWorkstationAes(workstation);
    }

    public void setWorkstationAes(Workstation workstation, String aes) {
        getGlobalSettings2().setWorkstationAes(workstation, aes);
    }

    public String getWorkstationSmartCardPIN(Workstation workstation) {
        return getGlobalSettings2().getWorkstationSmartCardPIN(workstation);
    }

    public void setWorkstationSmartCardPIN(Workstation workstation, String pin) {
        getGlobalSettings2().setWorkstationSmartCardPIN(workstation, pin);
    }

    /**
     * Acts only while a session is set, holding the Globals lock. For each update type, the event
     * data is compared with the id of the current instance and a match is refreshed in this
     * object's session; other event types are ignored.
     */
    private class MyBroadcastListener implements BroadcastListener {

        @Override
        public void eventReceived(BroadcastEvent event) {
            synchronized (Globals.this) {
                if (session != null) {
                    switch (event.getType()) {
                        case ORGANIZATION_UNIT_SETTINGS_UPDATED:
                            OrganizationUnitSettings organizationUnitSettings = OrganizationUnitSettings.getInstance();
                            if (organizationUnitSettings != null && organizationUnitSettings.getId().equals(event.getData()))
                                session.refresh(organizationUnitSettings);
                            break;
                        case WORKSTATION_UPDATED:
                            Workstation currentWorkstation = Workstation.currentWorkstation();
                            if (currentWorkstation != null && currentWorkstation.getId().equals(event.getData()))
                                session.refresh(currentWorkstation);
                            break;
                        case USER_UPDATED:
                            User currentUser = User.currentUser();
                            // The current user is tested with isNull() rather than against null.
                            if (!currentUser.isNull() && currentUser.getId().equals(event.getData()))
                                session.refresh(currentUser);
                            break;
                        case GLOBAL_SETTINGS_UPDATED:
                            GlobalSettings globalSettings = GlobalSettings.getInstance();
                            if (globalSettings != null && globalSettings.getId().equals(event.getData()))
                                session.refresh(globalSettings);
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }
}
