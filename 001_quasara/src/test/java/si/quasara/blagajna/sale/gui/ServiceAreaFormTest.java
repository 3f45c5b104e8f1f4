package si.quasara.blagajna.sale.gui;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.sale.data.ServiceArea;
import si.quasara.blagajna.testsupport.ProgramDatabase;
import si.quasara.common.gui.mgwidget.MgTextField;

/**
 * Sales > Areas of Service > Add: a user of one organization unit sees no unit box, and the new
 * area is saved in the unit that the box preselects.
 */
public class ServiceAreaFormTest {

	@After
	public void dropDatabase() throws Exception {
		ProgramDatabase.drop();
	}

	@Test
	public void aNewAreaIsSavedInTheCurrentOrganizationUnit() throws Exception {
		ProgramDatabase.start("t_service_area_form_" + System.currentTimeMillis());
		ProgramDatabase.logInNewUser(Globals.getInstance().getSession(), "ana", "secret");
		ProgramDatabase.onEventThread(() -> {
			ServiceAreaForm form = new ServiceAreaForm();
			form.setDataAndUpdateForm(null, false);
			for (java.awt.Component component : ((java.awt.Container) form.getComponent(0)).getComponents()) {
				if (component instanceof MgTextField && "name".equals(((MgTextField) component).getBoundProperty())) {
					((MgTextField) component).setText("Terrace");
				}
			}
			ServiceArea area = form.getUpdatedData(true, true);
			assertEquals("Terrace", area.getName());
			assertEquals(Party.currentOrganizationUnit(), area.getOrganizationUnit());
		});
	}
}
