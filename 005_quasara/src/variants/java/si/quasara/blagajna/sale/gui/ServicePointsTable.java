/*
 * Lists service points with an edit form and supports reordering rows. The "Join" row action
 * merges another point from the same service area into the selected one. Its sales orders and
 * reservations are moved to the selected point, the absorbed point is renamed with a marker, and
 * it is dropped from the table. For hardcoded users only, a bulk-edit action offers "Rename",
 * which does a text replacement in name and nameForButton. Join works inside the table's list
 * session. Rename saves through its own session and then copies the change onto the table's own
 * objects.
 */
package si.quasara.blagajna.sale.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.swing.JPanel;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.ActionGroup;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.ReplaceDialog;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.gui.action.EditMultipleRecordsAction;
import si.quasara.blagajna.common.gui.action.MgAction;
import si.quasara.blagajna.common.gui.action.SuperTableAction;
import si.quasara.blagajna.inventory.data.Reservation;
import si.quasara.blagajna.order.dao.SalesOrderDAO;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.sale.data.ServicePoint;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.gui.panel.OkCancelPanel;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;

public class ServicePointsTable
        extends JTableAndEditForm<ServicePointForm, ServicePoint> {

    public ServicePointsTable() {
        super(I18n.i18n("ServicePointsTable.Title", "Service points"),
                new JSuperTable(getTableColumnProviders()));

        SuperTableAction joinAction = new SuperTableAction(ActionGroup.EDIT,
                I18n.actionI18n("ServicePointsTable.JoinButton", "Join", "", "Join with another service point"),
                true, false, false) {
            @Override
            public void performAction(ActionEvent e) {
                joinServicePoints();
            }
        };
        getSuperTable().addRowAction(joinAction);

        getSuperTable().setRowMovingEnabled(true);

        // The bulk-edit action, with its rename sub-action, is added only when the current user is
        // hardcoded.
        if (User.currentUser().isHardcoded()) {
            EditMultipleServicePointsAction editMultipleRecordsAction = new EditMultipleServicePointsAction();
            editMultipleRecordsAction.addAction(new ReplaceInNameAction());
            getSuperTable().addRowAction(editMultipleRecordsAction);
        }
    }

    /**
     * The selected row is the point that survives the join. The user then picks the point to
     * absorb from the others in the same service area.
     */
    private void joinServicePoints() {
        final ServicePoint servicePoint = (ServicePoint) getSuperTable().getSelectedObject();

        JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.add(new MgLabel(I18n.i18n("ServicePointsTable.ServicePointSelector.Message",
                "Select the service point to be joined")), BorderLayout.NORTH);

        // Copies the area's collection so that removing the survivor does not change the service
        // area itself.
        List<ServicePoint> points = new ArrayList<ServicePoint>(servicePoint.getServiceArea().getServicePoints());
        points.remove(servicePoint);
        final MgComboBox comboBox = new MgComboBox(points.toArray());
        comboBox.setRenderer(MgListCellRenderer.createNameRenderer());
        // Starting with no selection forces an explicit choice. Otherwise the OK handler's null
        // check would never fire.
        comboBox.setSelectedItem(null);
        panel.add(comboBox, BorderLayout.CENTER);

        OkCancelPanel okCancelPanel = new OkCancelPanel(panel);
        final MgDialog dialog = new MgDialog(this,
                I18n.i18n("ServicePointsTable.ServicePointSelector.Title", "Service point selection"),
                okCancelPanel);

        okCancelPanel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Any command other than OK goes straight to dispose. On OK with nothing chosen,
                // returning early shows the error and leaves the dialog open.
                if ("OK".equals(e.getActionCommand())) {
                    final ServicePoint jointServicePoint = (ServicePoint)comboBox.getSelectedItem();
                    if (jointServicePoint == null) {
                        MgOptionPane.showMessageDialog(ServicePointsTable.this,
                                I18n.i18n("ServicePointsTable.JoinServicePoint.SelectAServicePoint",
                                        "Please select a service point"),
                                "", MgOptionPane.MessageType.ERROR_MESSAGE);
                        return;
                    }

                    if (MgOptionPane.showConfirmDialog(ServicePointsTable.this,
                            I18n.i18n("ServicePointsTable.JoinServicePoint.ConfirmMessage",
                                    "Service points will be joined and {0} will be deleted afterwards. Are you sure you wish to continue?",
                                    new Object[]{jointServicePoint.getName()}),
                            I18n.i18n("ServicePointsTable.JoinServicePoint.ConfirmTitle", "Confirmation"),
                            MgOptionPane.OptionType.YES_NO_OPTION) == MgOptionPaneAnswer.YES) {

                        // All join changes share one transaction on the list session and are
                        // committed together at the end.
                        Transaction tx = getListSession().beginTransaction();

                        List<SalesOrder> orders = SalesOrderDAO.getInstance(getListSession()).findByServicePoint(jointServicePoint);
                        for (SalesOrder order : orders) {
                            // Each order that referenced the absorbed point is switched to the
                            // survivor without saving order history, then saved.
                            order.replaceServicePointWithoutSavingHistory(jointServicePoint, servicePoint);
                            order.save(getListSession());
                        }

                        // The HQL elements() test matches every reservation whose
                        // reservedServicePoints collection contains the absorbed point.
                        Query query = getListSession().
                                createQuery("FROM Reservation r WHERE :sp in elements(r.reservedServicePoints)");
                        query.setParameter("sp", jointServicePoint);
                        List<Reservation> reservations = (List<Reservation>) query.list();
                        for (Reservation reservation : reservations) {
                            reservation.getReservedServicePoints().remove(jointServicePoint);
                            reservation.getReservedServicePoints().add(servicePoint);
                            reservation.save(getListSession());
                        }

                        // The absorbed point is renamed, not deleted here. Joining "Table 5" into
                        // "Table 2" turns it into "Table 5 *** ZDRUŽENO: Table 2".
                        jointServicePoint.setName(jointServicePoint.getName() + " *** ZDRUŽENO: " + servicePoint.getName());
                        // Flushing sends the order, reservation and rename updates to the database
                        // before the row is removed and the transaction commits.
                        getListSession().flush();
                        // Removes the row from the table model only. The table then no longer
                        // shows the absorbed point.
                        getSuperTable().getSuperTableModel().removeElement(jointServicePoint);

                        tx.commit();
                    }
                }
                // Runs after Cancel and after either answer to the confirmation, but not after the
                // empty-selection error.
                dialog.dispose();
            }
        });

        dialog.setVisible(true);
    }

    @Override
    protected ServicePointForm createEditForm() {
        return new ServicePointForm();
    }

    private static List<? extends TableColumnProvider> getTableColumnProviders() {
        return Arrays.asList(
                new ColorTableColumnProvider(),
                new PropertyPathTableColumnProvider(I18n.i18n("ServicePointsTable.NameColumn", "Name"),
                        String.class, "name"),
                new PropertyPathTableColumnProvider(I18n.i18n("ServiceAres.NameForButtonColumn", "Name for button"),
                        String.class, "nameForButton"),
                new PropertyPathTableColumnProvider(I18n.i18n("ServiceAreas.VIP", "VIP"),
                        Boolean.class, "vip")
        );
    }

    /**
     * Plugs the service-point wording and this form's table into the generic multi-record edit
     * action.
     */
    private class EditMultipleServicePointsAction extends EditMultipleRecordsAction {

        @Override
        public String getSelectAtLeastTwoMessage() {
            return I18n.i18n("ServicePointsTable.PleaseSelectAtLeastTwoServicePoints",
                    "Please select at least two service points.");
        }

        @Override
        public JSuperTable getSuperTable() {
            return ServicePointsTable.this.superTable;
        }
    }

    /**
     * Sub-action of the bulk edit. It opens a find-and-replace dialog for the rows selected at
     * that moment.
     */
    private class ReplaceInNameAction extends MgAction {

        private ReplaceInNameAction() {
            super(ActionGroup.EDIT,
                    I18n.actionI18n("ServicePointsTable.EditMultipleRecords.ReplaceInNameAction", "Rename"));
        }

        @Override
        public void performAction(ActionEvent event) {
            Collection<ServicePoint> selectedObjects =
                    (Collection<ServicePoint>) ServicePointsTable.this.getSuperTable().getSelectedObjects();
            new ReplaceDialog(ServicePointsTable.this, new MyReplaceCallback(selectedObjects)).setVisible(true);
        }

        private class MyReplaceCallback implements ReplaceDialog.ReplaceCallback {

            private Collection<ServicePoint> selectedServicePoints;

            public MyReplaceCallback(Collection<ServicePoint> selectedServicePoints) {
                this.selectedServicePoints = selectedServicePoints;
            }

            /**
             * Reloads the selected points into a fresh session, applies the replacement, saves
             * each one and commits. Only after a successful commit is the same replacement applied
             * to the table's own objects, and then those rows are refreshed. If saving or
             * committing throws, the exception passes through the finally block, so the table's
             * objects and display stay unchanged.
             */
            @Override
            public void handleReplace(String what, String with) {
                Session session = HibernateUtils.createSession();
                try {
                    List<ServicePoint> servicePoints = HibernateUtils.loadInSession(session, selectedServicePoints);
                    Transaction tx = session.beginTransaction();
                    for (ServicePoint servicePoint : servicePoints) {
                        replaceNames(what, with, servicePoint);
                        servicePoint.save(session);
                    }
                    tx.commit();
                    for (ServicePoint servicePoint : selectedServicePoints) {
                        replaceNames(what, with, servicePoint);
                    }
                } finally {
                    session.close();
                }
                ServicePointsTable.this.superTable.updateObjects(selectedServicePoints);
            }

            /**
             * String.replace swaps every literal occurrence in both fields. Replacing "Miza" with
             * "Table" turns "Miza 1 Miza" into "Table 1 Table".
             */
            private void replaceNames(String what, String with, ServicePoint servicePoint) {
                servicePoint.setName(servicePoint.getName().replace(what, with));
                servicePoint.setNameForButton(servicePoint.getNameForButton().replace(what, with));
            }
        }
    }
}
