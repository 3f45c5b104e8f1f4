package si.quasara.blagajna.common.workstation.gui;

import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.workstation.SettingsBundle;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.testsupport.ProgramDatabase;
import si.quasara.blagajna.user.dao.UserDAO;
import si.quasara.common.gui.mgwidget.MgCheckBox;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * The workstation's settings, changed on their pages of Tools > Settings and saved as the settings
 * form saves its selected page. The pages need a display (as under Xvfb); where there is none, the
 * tests do not run.
 */
public class WorkstationSettingsTest {

	@BeforeClass
	public static void start() throws Exception {
		// Asked before the start-up, whose conf sets the program headless.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		ProgramDatabase.start("t_workstation_settings_" + System.currentTimeMillis());
		Globals.getInstance().setUser(UserDAO.getInstance(Globals.getInstance().getSession()).findByUsername("admin"));
	}

	@AfterClass
	public static void drop() throws Exception {
		if (!GraphicsEnvironment.isHeadless()) {
			ProgramDatabase.drop();
		}
	}

	@Test
	public void savingOrdersIsSavedFromSellingInCashRegister() throws Exception {
		ProgramDatabase.onEventThread(() -> {
			Session session = HibernateUtils.createSession();
			try {
				SellingInCashRegisterSettingsForm form = new SellingInCashRegisterSettingsForm();
				form.setDataAndUpdateForm(SettingsBundle.create(session));
				((MgCheckBox) ProgramDatabase.find(form, c -> c instanceof MgCheckBox
						&& "Saving orders enabled".equals(((MgCheckBox) c).getText()))).setSelected(true);
				Transaction tx = session.beginTransaction();
				((SettingsBundle) form.getUpdatedData()).save(session);
				tx.commit();
			} finally {
				session.close();
			}
		});
		Session session = HibernateUtils.createSession();
		try {
			assertTrue(((Workstation) session.get(Workstation.class, Workstation.currentWorkstation().getId())).isSavingOrdersEnabled());
		} finally {
			session.close();
		}
	}
}
