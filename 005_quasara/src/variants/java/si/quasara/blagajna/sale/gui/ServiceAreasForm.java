/*
 * Shows the current user's organization units' service areas in a table, sorted by their stored
 * sortOrder, and lets the user drag rows into a new order. Column sorting is turned off, so the
 * rows stay in the order the user arranged them. A "Save Order" table action writes that on-screen
 * order back to the database as sortOrder values. The changes are saved in a session that is
 * opened and closed for that save alone.
 */
package si.quasara.blagajna.sale.gui;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.ActionGroup;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.OrganizationUnitColumn;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.gui.action.SuperTableAction;
import si.quasara.blagajna.sale.dao.ServiceAreaDAO;
import si.quasara.blagajna.sale.data.ServiceArea;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * Service area settings table and form.
 */
public class ServiceAreasForm extends JTableAndEditForm<ServiceAreaForm, ServiceArea> {

	public ServiceAreasForm() {
		super(I18n.i18n("ServiceAreasForm.Title", "Service areas"), new JSuperTable(getTableColumnProviders()));

        List<ServiceArea> serviceAreas = findAll(getListSession());
        // Sorts ascending by sortOrder. compareTo is called on the boxed Integer, so every loaded
        // area needs a non-null sortOrder.
        Collections.sort(serviceAreas, new Comparator<ServiceArea>() {
            @Override
            public int compare(ServiceArea o1, ServiceArea o2) {
                Integer order1 = o1.getSortOrder();
                Integer order2 = o2.getSortOrder();
                return order1.compareTo(order2);
            }
        });

		updateTable(serviceAreas);

        getSuperTable().setRowMovingEnabled(true);
        // With sorting off, clicking a column header cannot reorder the rows, so
        // getObjectsAsSortedByUser reflects only the rows the user moved.
        getSuperTable().setSortable(false);

        SuperTableAction saveOrderAction = new SuperTableAction(ActionGroup.EDIT,
                I18n.actionI18n("ServiceAreasForm.SaveOrderButton", "Save Order", "", "Saves the current order of service areas for use in POS register"),
                true, false, false) {
            @Override
            public void performAction(ActionEvent e) {
                saveSortOrder();
            }
        };
        getSuperTable().addTableAction(saveOrderAction);
    }

    /**
     * Numbers the rows 0, 1, 2, … in their displayed order. For example, rows shown as C, A, B get
     * C=0, A=1 and B=2. Each table object is reloaded into the new session before it is changed.
     * The commit happens only after every row is saved, and the finally block closes the session
     * even when a save throws.
     */
    private void saveSortOrder() {
        org.hibernate.Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();
            int i = 0;
            for (Object o : getSuperTable().getObjectsAsSortedByUser()) {
                ServiceArea serviceArea = HibernateUtils.loadInSession(session, (ServiceArea)o);
                serviceArea.setSortOrder(i++);
                serviceArea.save(session);
            }
            tx.commit();
        } finally {
            session.close();
        }
    }

    @Override
	protected ServiceAreaForm createEditForm() {
		return new ServiceAreaForm();
	}

    private static List<ServiceArea> findAll(org.hibernate.Session session) {
        // Loads only the areas that belong to the current user's organization units.
        return ServiceAreaDAO.getInstance(session).findAll(User.currentUser().getOrganizationUnits());
    }

    private static List<? extends TableColumnProvider> getTableColumnProviders() {
		return Arrays.asList(
            OrganizationUnitColumn.create(),
			new PropertyPathTableColumnProvider(I18n.i18n("ServiceAreasForm.NameColumn", "Name"),
				String.class, "name"));
	}
}
