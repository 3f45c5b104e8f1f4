/*
 * Lists the service areas of the current user's organization units in a table whose rows can be
 * dragged into a new order, with a Save Order action that writes that order back as each area's
 * sort order. The constructor loads the list and sorts it by stored sort order before showing it.
 * saveSortOrder later persists whatever row order the user has arranged.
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

public class ServiceAreasForm extends JTableAndEditForm<ServiceAreaForm, ServiceArea> {


    public ServiceAreasForm() {

        super(I18n.i18n("ServiceAreasForm.Title", "Service areas"), new JSuperTable(getTableColumnProviders()));

        // Loaded through the list session and limited to the organization units of
        // User.currentUser().
        List<ServiceArea> serviceAreas = findAll(getListSession());
        // Ascending by stored sort order, so the table opens in the order last saved; e.g. areas
        // stored with orders 2, 0, 1 are shown as 0, 1, 2.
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
        // Column sorting is off so the only row order is the one the user drags, and that is the
        // order Save Order reads.
        getSuperTable().setSortable(false);

        SuperTableAction saveOrderAction = new SuperTableAction(
                ActionGroup.EDIT,
                I18n.actionI18n("ServiceAreasForm.SaveOrderButton", "Save Order", "", "Saves the current order of service areas for use in POS register"),
                true, false, false)
        {

            @Override
            public void performAction(ActionEvent e) {
                saveSortOrder();
            }
        };

        getSuperTable().addTableAction(saveOrderAction);

        setNavigationPanelVisible(false);
    }


    /**
     * Reloads each area in a fresh session and numbers it from zero by its row position, all in
     * one commit; e.g. rows dragged to C, A, B get sort orders 0, 1, 2.
     */
    private void saveSortOrder() {

        Session session = HibernateUtils.createSession();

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
            // The session is closed even if saving throws, in which case the commit is not
            // reached.
            session.close();
        }
    }


    @Override
    protected ServiceAreaForm createEditForm() {
        return new ServiceAreaForm();
    }


    private static List<ServiceArea> findAll(Session session) {
        return ServiceAreaDAO.getInstance(session).findAll(User.currentUser().getOrganizationUnits());
    }


    private static List<? extends TableColumnProvider> getTableColumnProviders() {

        return Arrays.asList(
                OrganizationUnitColumn.create(),
                new PropertyPathTableColumnProvider(I18n.i18n("ServiceAreasForm.NameColumn", "Name"), String.class, "name")
        );
    }
}
