/*
 * Holds the application's current workstation, user, organization unit settings and global
 * settings together with the Hibernate session they belong to, and reattaches them to that session
 * lazily. getInstance picks the calling thread's own instance when one exists, else the one from
 * the static provider. By default that provider is a shared singleton which listens for broadcast
 * events. setSession closes the previous session if allowed and marks all four entities for
 * reloading, so each synchronized getter reloads its entity into the new session on its next call.
 * The broadcast listener refreshes the current entity whose id an update event names, holding the
 * same lock as the getters.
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

/**
 * Global objects of the application: the current workstation, user,
 * organization unit settings, global settings and the Hibernate session they
 * are loaded in.
 * <p>
 * {@link #getInstance()} returns the thread-local instance when one exists on
 * the current thread, otherwise the one from the configured
 * {@link GlobalsProvider}.
 * <p>
 * After {@link #setSession(Session, boolean)} the entities are reloaded into
 * the new session on their next read.
 */
public class Globals
{
	protected Workstation workstation;
	/* null means not loaded yet - will be taken from the current
	 * organization unit, or an error will be thrown */
	private OrganizationUnitSettings organizationUnitSettings;
	/* null means not loaded yet - will be fetched from the session,
	 * or null is returned when there is no session */
	private GlobalSettings globalSettings;
	protected User user;

	private static GlobalsProvider globalsProvider = new SingletonGlobalsProvider();
	private static ThreadLocalGlobalsProvider threadLocalGlobalsProvider = new ThreadLocalGlobalsProvider();
	/**
	 * Returned by getGlobalSettings2 while the application isn't running, so callers still get a
	 * non-null settings object.
	 */
	private static final GlobalSettings DUMMY_GLOBAL_SETTINGS = new GlobalSettings();
	/**
	 * Returned by getOrganizationUnitSettings2 while the application isn't running. Its
	 * organization skips checkCode, so the code "dummy" is not checked, and getLocale throws, so
	 * no locale is taken from these placeholder settings.
	 */
	private static final OrganizationUnitSettings DUMMY_ORGANIZATION_UNIT_SETTINGS = new OrganizationUnitSettings(
			new Organization("dummy", "dummy")
			{
				@Override
				protected void checkCode(final String code)
				{
					/* don't check */
				}
			},
		new Currency("EUR"))
	{
		@Override
		public Locale getLocale()
		{
			throw new UnsupportedOperationException(
				"You shouldn't call getLocale() on DUMMY_ORGANIZATION_UNIT_SETTINGS");
		}
	};

	/**
	 * When false, closeSession leaves the session open and still referenced, and only setSession
	 * replaces it.
	 */
	private boolean mayCloseSession;
	private Session session;

	/**
	 * Set by setSession and cleared by the matching getter when it reloads its entity, so each
	 * entity is reloaded once per new session unless its own session closes.
	 */
	private boolean workstationNeedsLoading;
	private boolean userNeedsLoading;
	private boolean organizationUnitSettingsNeedsLoading;
	private boolean globalSettingsNeedsLoading;

	public static final Logger LOG = Logger.getLogger(Globals.class);

	/**
	 * Replaces the provider used by getInstance and isInstantiated; a thread-local instance on the
	 * calling thread still takes precedence in getInstance.
	 */
	public static void setGlobalsProvider(final GlobalsProvider globalsProvider)
	{
		Globals.globalsProvider = globalsProvider;
	}

	/**
	 * Use {@link #getInstance()}.
	 */
	protected Globals(final boolean startListening)
	{
		// Only the shared singleton passes true; thread-local instances are created with false and
		// so ignore update broadcasts.
		if (startListening) {
			BroadcastingSystem.getInstance().addListener(new MyBroadcastListener());
		}
	}

	/**
	 * Refreshes the current entity named by an update event. It locks the Globals instance so a
	 * refresh can't interleave with the synchronized getters that reload the same entities, and
	 * without a session there is nothing to refresh in.
	 */
	private class MyBroadcastListener
	implements BroadcastListener
	{
		@Override
		public void eventReceived(final BroadcastEvent event)
		{
			synchronized (Globals.this) {
				if (session == null) return;

				switch (event.getType()) {
					case ORGANIZATION_UNIT_SETTINGS_UPDATED:
						if (OrganizationUnitSettings.getInstance() == null) return;
						// The event data is the id of the changed entity; only the entity in use
						// is refreshed, events for other ids are ignored.
						if (OrganizationUnitSettings.getInstance().getId().equals(event.getData())) {
							session.refresh(OrganizationUnitSettings.getInstance());
						}
					break;
					case WORKSTATION_UPDATED:
						if (Workstation.currentWorkstation() == null) return;
						if (Workstation.currentWorkstation().getId().equals(event.getData())) {
							session.refresh(Workstation.currentWorkstation());
						}
					break;
					case USER_UPDATED:
						if (User.currentUser().isNull()) return;
						if (User.currentUser().getId().equals(event.getData())) {
							session.refresh(User.currentUser());
						}
					break;
					case GLOBAL_SETTINGS_UPDATED:
						if (GlobalSettings.getInstance() == null) return;
						if (GlobalSettings.getInstance().getId().equals(event.getData())) {
							session.refresh(GlobalSettings.getInstance());
						}
					break;
					default:
					break;
				}
			}
		}
	}

	/**
	 * After this, getInstance on this thread falls back to the configured provider.
	 */
	public static void clearThreadLocalInstance()
	{
		threadLocalGlobalsProvider.clear();
	}

	/**
	 * Creates the calling thread's instance if it has none, after which getInstance on this thread
	 * returns it instead of the shared one.
	 */
	public static Globals getThreadLocalInstance()
	{
		return threadLocalGlobalsProvider.getGlobals();
	}

	public static Globals getInstance()
	{
		if (threadLocalGlobalsProvider.isInstantiated()) {
			return threadLocalGlobalsProvider.getGlobals();
		}
		return globalsProvider.getGlobals();
	}

	/**
	 * Reports only on the configured provider; a thread-local instance does not count.
	 */
	public static boolean isInstantiated()
	{
		return globalsProvider.isInstantiated();
	}

	@Deprecated
	public synchronized Workstation xxx_getWorkstation()
	{
		// Reloads the workstation into the current session once after setSession, or whenever its
		// own session is gone or closed. The flag is cleared even when the workstation is null, so
		// a workstation set later is not reloaded because of the flag.
		if (
			session != null && (
				workstationNeedsLoading || entityHasNoActiveSession(workstation)))
		{
			workstationNeedsLoading = false;
			if (workstation != null) {
				workstation = HibernateUtils.loadInSession(session, workstation);
			}
		}

		return workstation;
	}

	public Long getWorkstationId()
	{
		return workstation == null
				? null
				: HibernateProxyHelper.getIdWithoutInitializingProxy(workstation);
	}

	private void loadOrganizationUnitAddress()
	{
		workstation.getOrganizationUnit().getMainGeographicAddress();
	}

	private boolean entityHasNoActiveSession(final Entity entity)
	{
		// A null entity counts as attached, so a missing entity alone never triggers a reload.
		if (entity == null) return false;
		final Session session = entity.getSession();
		return session == null || !session.isOpen();
	}

	public void setWorkstation(final Workstation workstation)
	{
		// Clearing the cached settings lets the next getOrganizationUnitSettings2 fall back to the
		// current organization unit's settings.
		this.workstation = workstation;
		organizationUnitSettings = null;
	}

	public synchronized void refreshWorkstation()
	{
		session.refresh(Workstation.currentWorkstation());
	}

	public synchronized void refreshOrganizationUnit()
	{
		refreshWorkstation();
		// The workstation's refresh does not reach its organization unit, which stays cached.
		session.refresh(Party.currentOrganizationUnit());
	}

	@Deprecated
	public synchronized User xxx_getUser()
	{
		// Same reload rule as for the workstation.
		if (
				session != null && (
					userNeedsLoading || entityHasNoActiveSession(user))
				)
		{
			userNeedsLoading = false;
			if (user != null) {
				user = HibernateUtils.loadInSession(session, user);
			}
		}

		return user;
	}

	public synchronized void setUser(User user)
	{
		// A user from another session is reloaded into the current one, so refreshUser can later
		// refresh it in this session.
		if (user != null && session != null && !session.equals(user.getSession())) {
			user = HibernateUtils.reloadInSession(session, user);
		}
		this.user = user;
		// With no user, or a user who chose no locale, the locale falls back to the organization unit settings.
		LocaleManager.setLocale(this.user == null || this.user.getLocale() == null
			? OrganizationUnitSettings.getInstance().getLocale() : this.user.getLocale());
	}

	public synchronized void refreshUser()
	{
		if (
			user != null &&
			session != null &&
			HibernateUtils.isPersistent(user))
		{
			// Runs setUser first, so the refresh acts on the instance that belongs to this
			// session, and the locale is applied again.
			setUser(user);
			session.refresh(user);
			// The user's refresh does not reach its party, whose tax number a receipt checks.
			session.refresh(user.getParty());
		}
	}

	public synchronized void closeSession()
	{
		// Example: after setSession(s1, false), calling closeSession() changes nothing and s1
		// stays in the field.
		if (mayCloseSession) {
			if (session != null && session.isOpen()) {
				session.close();
			}

			mayCloseSession = false;
			session = null;
		}
	}

	public synchronized void setSession(final Session session, final boolean mayCloseSession)
	{
		// Closes the previous session first, but only when this instance owns it.
		closeSession();

		this.session = session;
		this.mayCloseSession = mayCloseSession;

		workstationNeedsLoading = true;
		userNeedsLoading = true;
		organizationUnitSettingsNeedsLoading = true;
		globalSettingsNeedsLoading = true;
	}

	/**
	 * Reloads the organization unit settings and the global settings;
	 * workstation and user are left as they are.
	 */
	public void loadMissingEntities()
	{
		// Clears each cached settings object, then calls its static getInstance for the effect
		// only; the results are discarded.
		organizationUnitSettings = null; OrganizationUnitSettings.getInstance();
		globalSettings = null; GlobalSettings.getInstance();
	}

	public synchronized OrganizationUnitSettings getOrganizationUnitSettings2()
	{
		// Outside a running application the placeholder settings are returned and the session is
		// not touched.
		if (Mediator.getInstance().isApplicationRunning()) {
			if (
				session != null && (
					organizationUnitSettingsNeedsLoading || entityHasNoActiveSession(organizationUnitSettings)))
			{
				organizationUnitSettingsNeedsLoading = false;
				organizationUnitSettings =
					HibernateUtils.loadInSession(session, organizationUnitSettings);
			}

			// With nothing cached, the settings come from the current organization unit; a unit
			// with no settings is an error rather than a null result.
			if (organizationUnitSettings == null) {
				organizationUnitSettings = Party.currentOrganizationUnit().getOrganizationUnitSettings();
				if (organizationUnitSettings == null) {
					throw new RuntimeException("Cannot find organization unit settings!");
				}
			}
			return organizationUnitSettings;
		}
		else {
			return DUMMY_ORGANIZATION_UNIT_SETTINGS;
		}
	}

	public synchronized void refreshOrganizationUnitSettings()
	{
		// The static getInstance call comes before the persistence check, and its result is
		// discarded.
		OrganizationUnitSettings.getInstance();
		if (HibernateUtils.isPersistent(organizationUnitSettings)) {
			session.refresh(organizationUnitSettings);
		}
	}

	public synchronized GlobalSettings getGlobalSettings2()
	{
		if (Mediator.getInstance().isApplicationRunning()) {
			if (
				session != null && (
					globalSettingsNeedsLoading || entityHasNoActiveSession(globalSettings)))
			{
				globalSettingsNeedsLoading = false;
				globalSettings = HibernateUtils.loadInSession(session, globalSettings);
			}

			// Unlike the organization unit settings, missing global settings with no session give
			// null instead of an error; with a session they are fetched through it.
			if (globalSettings == null) {
				if (session == null) {
					return null;
				}
				globalSettings = GlobalSettings.getInstance(session);
			}
			return globalSettings;
		}
		return DUMMY_GLOBAL_SETTINGS;
	}

	/**
	 * Leaves globalSettingsNeedsLoading alone, so after setSession the next getGlobalSettings2
	 * still reloads this object into the session.
	 */
	public void setGlobalSettings(final GlobalSettings globalSettings)
	{
		this.globalSettings = globalSettings;
	}

	public synchronized void refreshGlobalSettings()
	{
		// Off the event dispatch thread, the reload is queued. It runs later and takes this lock
		// then, so callers return before it happens.
		if (EventQueue.isDispatchThread()) {
			refreshGlobalSettings0();
		}
		else {
			EventQueue.invokeLater(new Runnable()
			{
				@Override
				public void run()
				{
					synchronized (Globals.this) {
						refreshGlobalSettings0();
					}
				}
			});
		}
	}

	private void refreshGlobalSettings0()
	{
		GlobalSettings.getInstance();
		// Only persistent settings are reloaded; reloadInSession returns the instance that
		// replaces the cached one.
		if (session != null && HibernateUtils.isPersistent(globalSettings)) {
			globalSettings = HibernateUtils.reloadInSession(session, globalSettings);
		}
	}

	public void setBlockDate(final Date date)
	{
		setBlockDate(null, date);
	}

	public void setBlockDate(GlobalSettings globalSettings, final Date date)
	{
		// The change is written in a session and transaction of its own, apart from the cached
		// session. The cached copy is reloaded only after the commit, and off the event dispatch
		// thread that reload happens later.
		final Session session = HibernateUtils.createSession();
		try {
			// With null, the current global settings are loaded into the new session, so the
			// change is saved on that copy.
			globalSettings = HibernateUtils.loadInSession(session,
				(globalSettings == null ? GlobalSettings.getInstance() : globalSettings));
			final Transaction tx = session.beginTransaction();
			globalSettings.setBlockDate(date);
			// Clearing the block date also clears the block-silent-to date; setting a date leaves
			// it as it is.
			if (date == null) {
				globalSettings.setBlockSilentToDate(null);
			}
			globalSettings.save(session);
			tx.commit();
			getInstance().refreshGlobalSettings();

		} finally {
			// The private session is closed even when saving or the commit throws.
			session.close();
		}
	}

	public Session getSession()
	{
		return session;
	}

	/**
	 * These go through getGlobalSettings2, so while the application isn't running they read and
	 * write the placeholder settings.
	 */
	public String getWorkstationAes(final Workstation workstation)
	{
		return getGlobalSettings2().getWorkstationAes(workstation);
	}

	public void setWorkstationAes(final Workstation workstation, final String aes)
	{
		getGlobalSettings2().setWorkstationAes(workstation, aes);
	}

	/**
	 * @return workstation SmartCard PIN
	 */
	public String getWorkstationSmartCardPIN(final Workstation workstation)
	{
		return getGlobalSettings2().getWorkstationSmartCardPIN(workstation);
	}

	public void setWorkstationSmartCardPIN(final Workstation workstation, final String pin)
	{
		getGlobalSettings2().setWorkstationSmartCardPIN(workstation, pin);
	}
}
