/*
 * Starts a new database and logs in a new user. It then switches on the bank-statements module
 * with a direct SQL insert and builds the Money menu on the event thread. Finally it looks for an
 * item whose "formClass" client property is the bank accounts form.
 */
package si.quasara.blagajna.common.mainwindow.mainmenu;

import static org.junit.Assert.assertNotNull;

import java.awt.Component;

import javax.swing.JComponent;

import org.hibernate.Session;
import org.junit.AfterClass;
import org.junit.Test;

import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.testsupport.ProgramDatabase;
import si.quasara.blagajna.till.gui.BankAccountsForm;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * The Money menu, as the manager menu builds it.
 */
public class FinanceMenuTest {

	@AfterClass
	public static void dropDatabase() throws Exception {
		ProgramDatabase.drop();
	}

	@Test
	public void bankStatementsModuleListsBankAccounts() throws Exception {
		ProgramDatabase.start("t_finance_menu_" + System.currentTimeMillis());
		Session session = HibernateUtils.createSession();
		try {
			ProgramDatabase.logInNewUser(session, "finance", "finance");
		} finally {
			session.close();
		}
		// The module row is tied to the global_settings row. refreshGlobalSettings must run after
		// this insert, or the menu would be built from the settings loaded before it.
		ProgramDatabase.execute("INSERT INTO advantik_modules (advantik_module_id, global_settings_id) "
				+ "SELECT 'IMPORT_EDIT_BANK_STATEMENTS', id FROM global_settings");
		ProgramDatabase.onEventThread(() -> {
			Globals.getInstance().refreshGlobalSettings();
			FinanceMenu menu = new FinanceMenu();
			Component item = null;
			// The loop keeps the last matching item, and the test only needs one to exist.
			for (Component component : menu.getMenuComponents()) {
				if (component instanceof JComponent
						&& ((JComponent) component).getClientProperty("formClass") == BankAccountsForm.class) {
					item = component;
				}
			}
			assertNotNull("Money > Bank accounts", item);
		});
	}
}
