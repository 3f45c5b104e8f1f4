/*
 * Shows a searchable table of guests with an OK/Cancel pair and a numeric keypad, and reports the
 * user's choice as the action command "UnikumReservationSelected". ReservationsTableForm fills the
 * centre, the keypad sits to the east, and OK/Cancel is placed among the table's special action
 * buttons. A double-clicked row and OK both produce that same command, so a listener added through
 * addActionListener can treat them alike and then read the chosen guest with getSelectedData. OK
 * stays disabled until the table's view selection holds an object.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.unikum.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.unikum.service.Guest;
import si.quasara.blagajna.common.gui.DummyForm;
import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.common.gui.JOkCancel;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.common.gui.keyboard.NumPadPanel;
import si.quasara.common.gui.mgwidget.ActionComponent;
import si.quasara.common.gui.mgwidget.MgOptionPane;

public class SelectReservationForm extends JPanel implements ActionComponent {

    /**
     * The only child that holds data; getSelectedData reads straight through it.
     */
    private ReservationsTableForm reservationsTableForm;

    public SelectReservationForm() {
        this.setLayout(new BorderLayout(10, 10));

        reservationsTableForm = new ReservationsTableForm();
        reservationsTableForm.addActionListener(new ForwardingActionListener(this));
        // Added with no constraint, so BorderLayout puts it in CENTER, where it takes the space
        // the east keypad panel leaves.
        add(reservationsTableForm);

        JOkCancel okCancel = new JOkCancel();
        okCancel.setOkActionCommand("UnikumReservationSelected");
        // Starts disabled because no row is selected yet; the listener below keeps it in step with
        // the selection.
        okCancel.setOkEnabled(false);
        reservationsTableForm.getSuperTable().getTable().getViewSelectionModel().
                addListSelectionListener(new ListSelectionListener() {
                    @Override
                    public void valueChanged(ListSelectionEvent e) {
                        // Rechecks the selected object on every selection change, so clearing the
                        // selection disables OK again.
                        okCancel.setOkEnabled(reservationsTableForm.getSuperTable().getSelectedObject() != null);
                    }
                });
        okCancel.addActionListener(new ForwardingActionListener(this));
        reservationsTableForm.getSuperTable().addSpecialActionButton(okCancel);

        final JPanel numPadJPanel = new JPanel(new BorderLayout()) ;
        // Placed NORTH inside its own BorderLayout panel so the keypad keeps its preferred height
        // instead of stretching down the whole east side.
        numPadJPanel.add(new NumPadPanel(), BorderLayout.NORTH);
        this.add(numPadJPanel, BorderLayout.EAST);
    }


    public Guest getSelectedData() {
        return reservationsTableForm.getSelectedData();
    }

    @Override
    public void addActionListener(ActionListener actionListener) {
        // Uses the listenerList that JPanel inherits from JComponent, so several listeners can be
        // registered; removeActionListener takes them out of the same list.
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    /**
     * Table with no edit form: createEditForm returns null, a row double-click fires the same
     * command as OK, and a search with no hits shows an information dialog.
     */
    private class ReservationsTableForm extends JTableAndEditForm<DummyForm<Guest>, Guest> {

        public ReservationsTableForm() {
            super(
                I18n.i18n("SelectReservationForm.Title", "Select reservation"),
                    new JSuperTable(),
                    new SelectReservationFilterForm(),
                    false,
                    false,
                    false,
                    false);
            this.disableExportingAndPrinting();
            this.setNavigationPanelVisible(false);
            this.getSuperTable().setTableColumnProviders(createTableColumnProviders());
            getSelectedData();
        }

        @Override
        protected DummyForm<Guest> createEditForm() {
            return null;
        }

        @Override
        protected void showNoResultsMessageDialog() {
            MgOptionPane.showMessageDialog(this,
                si.quasara.common.i18n.I18n.i18n("ReservationsTableForm.NoResults.Message", "No taken room found using search criteria."),
                si.quasara.common.i18n.I18n.i18n("ReservationsTableForm.NoResults.Title", "Room not taken"),
                MgOptionPane.MessageType.INFORMATION_MESSAGE
            );
        }

        @Override
        protected void handleRowDoubleClicked() {
            // Same command string as the OK button's, so listeners need no separate case for
            // double-clicks.
            fireActionPerformed("UnikumReservationSelected");
        }

        /**
         * Three String columns; each property path (registrationCode, roomNumber, guestName) names
         * a Guest property that GuestHandler fills from the response.
         */
        private List<? extends TableColumnProvider> createTableColumnProviders() {
            return Arrays.asList(
                new PropertyPathTableColumnProvider("registrationCode", I18n.i18n("SelectReservationForm.RegistrationCode", "Registration Code"), String.class, "registrationCode"),
                new PropertyPathTableColumnProvider("roomNumber", I18n.i18n("SelectReservationForm.RoomNumberColumn", "Room number"), String.class, "roomNumber"),
                new PropertyPathTableColumnProvider("guestName", I18n.i18n("SelectReservationForm.FirstNameColumn", "Name"), String.class, "guestName")
            );
        }
    }

}
