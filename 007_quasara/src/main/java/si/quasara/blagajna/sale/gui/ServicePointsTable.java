/*
 * Lists service points in a table whose rows can be dragged, and adds a Join row action that
 * merges another point of the same service area into the selected one. For users where
 * isHardcoded() returns true, it also adds a multi-record Rename action that replaces text in
 * names. Joining moves sales orders and reservations from the picked point to the selected one
 * inside one transaction of the list session, then renames the picked point and drops it from the
 * table. Renaming saves through its own session, then updates the table's objects so the rows show
 * the new text.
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
import si.quasara.blagajna.common.gui.AbstractTableColumnProvider;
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

public class ServicePointsTable extends JTableAndEditForm<ServicePointForm, ServicePoint> {

    public ServicePointsTable() {

        super(I18n.i18n("ServicePointsTable.Title", "Service points"), new JSuperTable(getTableColumnProviders()));

        SuperTableAction joinAction = new SuperTableAction(ActionGroup.EDIT,
                I18n.actionI18n("ServicePointsTable.JoinButton", "Join", "", "Join with another service point"),
                true, false, false)
        {
            @Override
            public void performAction(ActionEvent e) {
                joinServicePoints();
            }
        };

        getSuperTable().addRowAction(joinAction);

        getSuperTable().setRowMovingEnabled(true);

        // The multi-record edit action, with Rename as its only sub-action, is added only for
        // users whose isHardcoded() returns true.
        if (User.currentUser().isHardcoded()) {
            EditMultipleServicePointsAction editMultipleRecordsAction = new EditMultipleServicePointsAction();
            editMultipleRecordsAction.addAction(new ReplaceInNameAction());
            getSuperTable().addRowAction(editMultipleRecordsAction);
        }

        setNavigationPanelVisible(false);
    }


    /**
     * Shows a dialog for picking which other point of the selected point's service area is merged
     * into it. Choosing OK with a pick and then confirming moves the picked point's orders and
     * reservations over and marks the picked point by name.
     */
    private void joinServicePoints() {

        final ServicePoint servicePoint = (ServicePoint) getSuperTable().getSelectedObject();

        JPanel panel = new JPanel (new BorderLayout(5, 5));

        panel.add(new MgLabel(I18n.i18n("ServicePointsTable.ServicePointSelector.Message", "Select the service point to be joined")), BorderLayout.NORTH);

        // Works on a copy of the area's points with the selected one removed, so a point cannot be
        // joined with itself and the area's own collection is not changed.
        List<ServicePoint> points = new ArrayList<>(servicePoint.getServiceArea().getServicePoints());
        points.remove(servicePoint);
        final MgComboBox comboBox = new MgComboBox(points.toArray());
        comboBox.setRenderer(MgListCellRenderer.createNameRenderer());
        // Nothing is preselected, so the user has to choose; OK with no choice is rejected below.
        comboBox.setSelectedItem(null);
        panel.add(comboBox, BorderLayout.CENTER);

        OkCancelPanel okCancelPanel = new OkCancelPanel(panel);

        final MgDialog dialog = new MgDialog(this, I18n.i18n("ServicePointsTable.ServicePointSelector.Title", "Service point selection"), okCancelPanel);

        okCancelPanel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if ("OK".equals(e.getActionCommand())) {
                    ServicePoint jointServicePoint = (ServicePoint)comboBox.getSelectedItem();
                    if (jointServicePoint == null) {
                        MgOptionPane.showMessageDialog(ServicePointsTable.this,
                                I18n.i18n("ServicePointsTable.JoinServicePoint.SelectAServicePoint", "Please select a service point"),
                                "",
                                MgOptionPane.MessageType.ERROR_MESSAGE);
                        // Returning here skips the dispose call, so the dialog stays open for
                        // another pick.
                        return;
                    }

                    if (MgOptionPane.showConfirmDialog(ServicePointsTable.this,
                            I18n.i18n("ServicePointsTable.JoinServicePoint.ConfirmMessage", "Service points will be joined and {0} will be deleted afterwards. Are you sure you wish to continue?", new Object[]{jointServicePoint.getName()}),
                            I18n.i18n("ServicePointsTable.JoinServicePoint.ConfirmTitle", "Confirmation"),
                            MgOptionPane.OptionType.YES_NO_OPTION) == MgOptionPaneAnswer.YES)
                    {
                        // Every change below runs in one transaction of the list session and is
                        // committed together after the flush.
                        Transaction tx = getListSession().beginTransaction();

                        List<SalesOrder> orders = SalesOrderDAO.getInstance(getListSession()).findByServicePoint(jointServicePoint);

                        for (SalesOrder order : orders) {

                            // Each order that referenced the picked point is switched to the
                            // selected point and saved.
                            order.replaceServicePointWithoutSavingHistory(jointServicePoint, servicePoint);
                            order.save(getListSession());
                        }

                        // HQL membership test that finds every reservation whose
                        // reservedServicePoints collection contains the picked point.
                        Query query = getListSession().createQuery("FROM Reservation r WHERE :sp in elements(r.reservedServicePoints)");
                        query.setParameter("sp", jointServicePoint);
                        List<Reservation> reservations = query.list();

                        for (Reservation reservation : reservations) {
                            reservation.getReservedServicePoints().remove(jointServicePoint);
                            // The picked point is removed and the selected one added to the same
                            // collection, so the reservation now covers the kept point.
                            reservation.getReservedServicePoints().add(servicePoint);
                            reservation.save(getListSession());
                        }

                        // the joined service point is kept but marked by name and removed from the table
                        jointServicePoint.setName(jointServicePoint.getName() + " *** ZDRUŽENO: " + servicePoint.getName());

                        // Flushed before the table model changes and the commit, so the pending
                        // updates are written inside the transaction first.
                        getListSession().flush();
                        getSuperTable().getSuperTableModel().removeElement(jointServicePoint);

                        tx.commit();

                    }
                }

                // Reached on Cancel, on answering No to the confirmation, and after a completed
                // join, and it closes the dialog in each case.
                dialog.dispose();
            }
        });

        dialog.setVisible(true);
    }


    @Override
    protected ServicePointForm createEditForm() {
        return new ServicePointForm();
    }


    /**
     * Columns are color, name, button label and VIP flag, with the last three read by property
     * path.
     */
    private static List<? extends TableColumnProvider> getTableColumnProviders() {

        return Arrays.asList(new AbstractTableColumnProvider[]{
                new ColorTableColumnProvider(),
                new PropertyPathTableColumnProvider(I18n.i18n("ServicePointsTable.NameColumn", "Name"), String.class, "name"),
                new PropertyPathTableColumnProvider(I18n.i18n("ServiceAres.NameForButtonColumn", "Name for button"), String.class, "nameForButton"),
                new PropertyPathTableColumnProvider(I18n.i18n("ServiceAreas.VIP", "VIP"), Boolean.class, "vip")
        });
    }


    /**
     * Adapts the shared multi-record edit action to this form by supplying its prompt text and
     * this form's table.
     */
    private class EditMultipleServicePointsAction extends EditMultipleRecordsAction {

        @Override
        public String getSelectAtLeastTwoMessage() {
            return I18n.i18n("ServicePointsTable.PleaseSelectAtLeastTwoServicePoints", "Please select at least two service points.");
        }

        @Override
        public JSuperTable getSuperTable() {
            return ServicePointsTable.this.superTable;
        }
    }


    /**
     * Opens a replace dialog for the selected service points, and the callback below applies the
     * replacement.
     */
    private class ReplaceInNameAction extends MgAction {

        private ReplaceInNameAction() {
            super(ActionGroup.EDIT, I18n.actionI18n("ServicePointsTable.EditMultipleRecords.ReplaceInNameAction", "Rename"));
        }

        @Override
        public void performAction(ActionEvent e) {
            Collection<ServicePoint> selectedObjects = (Collection<ServicePoint>) ServicePointsTable.this.getSuperTable().getSelectedObjects();
            new ReplaceDialog(ServicePointsTable.this, new MyReplaceCallback(selectedObjects)).setVisible(true);
        }

        /**
         * Renames the service points that were selected when the action ran.
         */
        private class MyReplaceCallback implements ReplaceDialog.ReplaceCallback {

            private Collection<ServicePoint> selectedServicePoints;

            public MyReplaceCallback(Collection<ServicePoint> selectedServicePoints) {
                this.selectedServicePoints = selectedServicePoints;
            }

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

                // Refreshes the rows of the renamed points so they show their updated names.
                ServicePointsTable.this.superTable.updateObjects(selectedServicePoints);
            }


            /**
             * Literal, case-sensitive replacement of every occurrence in both the name and the
             * button label; e.g. what "Miza" and with "Table" turn "Miza 3" into "Table 3".
             */
            private void replaceNames(String what, String with, ServicePoint servicePoint) {
                servicePoint.setName(servicePoint.getName().replace(what, with));
                servicePoint.setNameForButton(servicePoint.getNameForButton().replace(what, with));
            }

        }
    }

}
