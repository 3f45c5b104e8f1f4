package si.quasara.blagajna.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.hibernate.Session;
import org.junit.After;
import org.junit.Test;

import si.quasara.blagajna.common.util.schema.AdvantikDatabaseUtils;
import si.quasara.blagajna.common.workstation.dao.WorkstationDAO;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.testsupport.ProgramDatabase;
import si.quasara.blagajna.user.dao.UserDAO;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.data.DbInfo;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * The program's start as Application runs it, against a database that does not exist yet.
 */
public class ApplicationStartupTest {

	@After
	public void dropDatabase() throws Exception {
		ApplicationStartup.dbUpgradeOnly = false;
		ProgramDatabase.drop();
	}

	@Test
	public void startCreatesTheDatabaseWithItsSchemaAndDefaultWorkstation() throws Exception {
		ProgramDatabase.configure("t_startup_" + System.currentTimeMillis());
		assertFalse(AdvantikDatabaseUtils.databaseExists());

		Application.initApplication(ProgramDatabase.NO_DISPLAY);

		assertTrue(Application.isInitialized());
		assertEquals(DbInfo.getSupportedDbVersion(), HibernateUtils.getDatabaseVersion());
		Workstation workstation = Workstation.currentWorkstation();
		assertEquals("default", workstation.getCode());
		assertTrue(workstation.canRunAsAdvantik());
		// Tools > Settings > Payments and Selling general take it that the unit allows payment in its own currency.
		OrganizationUnitSettings settings = OrganizationUnitSettings.getInstance();
		assertEquals(Collections.singleton(settings.getCurrency()), settings.getPaymentCurrencies());
	}

	@Test
	public void theFirstUserLogsInOnANewDatabase() throws Exception {
		ProgramDatabase.start("t_first_login_" + System.currentTimeMillis());
		// Nobody is logged in yet: the login window and logout ask the NullUser.
		assertTrue(User.currentUser().isNull());
		Session session = HibernateUtils.createSession();
		try {
			// As LoginForm.handleLogin finds the user.
			assertNull(UserDAO.getInstance(session).find("admin", "wrong", true, false));
			User user = UserDAO.getInstance(session).find("admin", "admin", true, false);
			assertTrue(user.hasPrivilege(Privilege.APPLICATION));
			// MainWindow lays the window out by the user's locale, which the user did not choose.
			assertEquals(OrganizationUnitSettings.getInstance().getLocale(), user.getLocale());
			// A user without units of their own sees all of them, as Tools > Settings lists their workstations.
			assertEquals(1, WorkstationDAO.getInstance(session).findAll(user.getOrganizationUnits()).size());
		} finally {
			session.close();
		}
	}

	@Test
	@SuppressWarnings("removal")
	public void dbUpgradeOnlyBringsTheSchemaUpToDateAndExits() throws Exception {
		ProgramDatabase.configure("t_startup_upgrade_" + System.currentTimeMillis());
		ApplicationStartup.dbUpgradeOnly = true;
		SecurityManager previous = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(java.security.Permission permission) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			ApplicationStartup.run(ProgramDatabase.NO_DISPLAY);
			throw new AssertionError("The program did not exit");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(previous);
		}
		assertEquals(DbInfo.getSupportedDbVersion(), HibernateUtils.getDatabaseVersion());
		assertEquals("default", Workstation.currentWorkstation().getCode());
	}
}
