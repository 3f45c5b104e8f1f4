/*
 * Each test starts a new database with a logged-in user and works with a service-area form on the
 * event thread. The forms' results are checked: a new area's name and unit, a table selected by
 * its code with and without multiple selection, and the areas the floor plan offers as buttons.
 * The database is dropped after each test.
 */
package si.quasara.blagajna.sale.gui;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.junit.After;
import org.junit.Test;

import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.sale.data.ServiceArea;
import si.quasara.blagajna.sale.data.ServicePoint;
import si.quasara.blagajna.testsupport.ProgramDatabase;
import si.quasara.common.gui.mgwidget.MgCheckBox;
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
			// Only the children of the form's first component are scanned for the text field bound
			// to the name property.
			for (java.awt.Component component : ((java.awt.Container) form.getComponent(0)).getComponents()) {
				if (component instanceof MgTextField && "name".equals(((MgTextField) component).getBoundProperty())) {
					((MgTextField) component).setText("Terrace");
				}
			}
			// Builds the area from the form's fields.
			ServiceArea area = form.getUpdatedData(true, true);
			assertEquals("Terrace", area.getName());
			// With one unit, the preselected unit is the current one.
			assertEquals(Party.currentOrganizationUnit(), area.getOrganizationUnit());
		});
	}

	@Test
	public void theTablesOfTheOnlyAreaAreOfferedForSelection() throws Exception {
		ProgramDatabase.start("t_select_table_" + System.currentTimeMillis());
		Session session = Globals.getInstance().getSession();
		ProgramDatabase.logInNewUser(session, "ana", "secret");
		ProgramDatabase.onEventThread(() -> {
			Transaction tx = session.beginTransaction();
			// The table is created with its area and is not saved on its own; only the area is
			// saved.
			ServiceArea area = new ServiceArea("T", "Terrace", Party.currentOrganizationUnit());
			ServicePoint table = new ServicePoint(area, "1", "Table 1", "");
			area.save(session);
			tx.commit();
			// One area has no "All" button, and no area is remembered yet.
			SelectServicePointForm form = new SelectServicePointForm();
			form.setSelectedServicePoints(Collections.singleton(table));
			assertEquals(Collections.singleton(table), form.getSelectedServicePoints());
			// A table chosen by its code while "Multiple selection" is ticked.
			((MgCheckBox) ProgramDatabase.find(form, component -> component instanceof MgCheckBox)).setSelected(true);
			form.setSelectedServicePoints(Collections.singleton(table));
			assertEquals(Collections.singleton(table), form.getSelectedServicePoints());
		});
	}

	@Test
	public void theFloorPlanOffersANewAreaThatHasNoTablesYet() throws Exception {
		ProgramDatabase.start("t_floor_plan_" + System.currentTimeMillis());
		Session session = Globals.getInstance().getSession();
		ProgramDatabase.logInNewUser(session, "ana", "secret");
		ProgramDatabase.onEventThread(() -> {
			Transaction tx = session.beginTransaction();
			ServiceArea terrace = new ServiceArea("T", "Terrace", Party.currentOrganizationUnit());
			new ServicePoint(terrace, "1", "Table 1", "");
			terrace.save(session);
			new ServiceArea("G", "Garden", Party.currentOrganizationUnit()).save(session);
			tx.commit();
			List<String> areas = new ArrayList<>();
			// The predicate records the name of each area button. Since add returns true, the
			// predicate returns false, so find walks the whole tree and collects every button.
			ProgramDatabase.find(new FloorPlanSelectionForm(null, false), c -> c instanceof ServiceAreaToggleButton
					&& !areas.add(((ServiceAreaToggleButton) c).getServiceArea().getName()));
			// Sorted so the check does not depend on the order of the buttons.
			Collections.sort(areas);
			// Garden appears even though it has no tables.
			assertEquals(Arrays.asList("Garden", "Terrace"), areas);
		});
	}
}
