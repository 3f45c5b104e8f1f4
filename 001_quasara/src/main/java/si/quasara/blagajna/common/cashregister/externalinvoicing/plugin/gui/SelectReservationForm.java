/*
 * Builds a Swing panel for picking a guest reservation: a search table whose filter form is bound
 * to the room-transfer plugin, an OK/Cancel pair placed in the table's button area, and an
 * on-screen numeric keyboard below. Action events from the inner table form and from the OK/Cancel
 * pair are routed through a ForwardingActionListener bound to this panel. A row double-click and
 * the OK button both use the command "ReservationSelected", so listeners can treat both paths
 * alike. OK stays disabled until the table has a selected object. Callers then read the chosen
 * guest with getSelectedReservation and can empty the table with clear.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.externalinvoicing.RoomTransferPlugin;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.Guest;
import si.quasara.blagajna.common.gui.DummyForm;
import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.common.gui.JOkCancel;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.common.gui.keyboard.NumPadTextInputKeyboard;
import si.quasara.common.gui.mgwidget.ActionComponent;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.renderer.MgTableCellRenderer;
import si.quasara.common.i18n.DateFormatKey;

public class SelectReservationForm extends JPanel implements ActionComponent {
    private final ReservationsTableForm reservationsTableForm;

    public SelectReservationForm(RoomTransferPlugin roomTransferPlugin) {
        // The 10-pixel gaps separate the table form in the centre from the keyboard panel at the
        // bottom.
        setLayout(new BorderLayout(10, 10));

        reservationsTableForm = new ReservationsTableForm(roomTransferPlugin);
        reservationsTableForm.addActionListener(new ForwardingActionListener(this));
        // Added without a constraint, so BorderLayout puts the table form in the CENTER slot,
        // where it takes the space the keyboard leaves.
        add(reservationsTableForm);

        JOkCancel okCancel = new JOkCancel();
        // This command matches the one fired by handleRowDoubleClicked, so pressing OK and
        // double-clicking a row look the same to listeners.
        okCancel.setOkActionCommand("ReservationSelected");
        // Nothing is selected when the form opens, so OK starts disabled.
        okCancel.setOkEnabled(false);
        // Listens on the view selection model and re-checks on every change, so OK turns off again
        // when the selection is cleared, for example after clear empties the table.
        reservationsTableForm.getSuperTable().getTable().getViewSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override public void valueChanged(ListSelectionEvent e) {
                okCancel.setOkEnabled(reservationsTableForm.getSuperTable().getSelectedObject() != null);
            }
        });
        okCancel.addActionListener(new ForwardingActionListener(this));
        // The OK/Cancel pair lives among the table's special action buttons rather than in this
        // panel's own layout.
        reservationsTableForm.getSuperTable().addSpecialActionButton(okCancel);

        JPanel numPadJPanel = new JPanel(new BorderLayout());
        // Placing the keyboard at NORTH of its own BorderLayout panel keeps it at its preferred
        // height instead of letting it stretch.
        numPadJPanel.add(new NumPadTextInputKeyboard(), BorderLayout.NORTH);

        add(numPadJPanel, BorderLayout.SOUTH);
    }


    @Override
    public void addActionListener(ActionListener actionListener) {
        // Listeners are kept in the listenerList inherited from JComponent, under the
        // ActionListener type.
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    /**
     * Reads the guest from the inner table form's selected data; this is the value to fetch after
     * a "ReservationSelected" event.
     */
    public Guest getSelectedReservation() {
        return reservationsTableForm.getSelectedData();
    }

    public void clear() {
        reservationsTableForm.clearTable();
    }


    /**
     * Table-only variant of JTableAndEditForm: createEditForm returns null, the navigation panel
     * is hidden, and export and printing are turned off.
     */
    private static class ReservationsTableForm extends JTableAndEditForm<DummyForm<Guest>, Guest> {

        public ReservationsTableForm(RoomTransferPlugin roomTransferPlugin) {
            super(I18n.i18n("SelectReservationForm.Title", "Select reservation"), new JSuperTable(),
                                   new SelectReservationFilterForm(roomTransferPlugin), false, false, false, false);
            disableExportingAndPrinting();

            setNavigationPanelVisible(false);

            getSuperTable().setTableColumnProviders(createTableColumnProviders());

            getSelectedData();
        }

        @Override
        protected void showNoResultsMessageDialog() {
            // Shown when a search finds no rows, telling the user that no taken room matched the
            // criteria.
            MgOptionPane.showMessageDialog(this,
                                           si.quasara.common.i18n.I18n.i18n("ReservationsTableForm.NoResults.Message", "No taken room found using search criteria."),
                                           si.quasara.common.i18n.I18n.i18n("ReservationsTableForm.NoResults.Title", "Room not taken"),
                                           MgOptionPane.MessageType.INFORMATION_MESSAGE);
        }

        @Override
        protected void handleRowDoubleClicked() {
            // A double-click selects the reservation directly, firing the same command as the OK
            // button.
            fireActionPerformed("ReservationSelected");
        }

        private List<? extends TableColumnProvider> createTableColumnProviders() {
            // Each provider takes a column id, a localized header, a value type and a property
            // path on Guest, for example "fullName" for the name column. Both date columns use the
            // same zero-padded short date renderer, so arrival and departure are formatted alike.
            return Arrays.asList(new PropertyPathTableColumnProvider("roomNumber", I18n.i18n("SelectReservationForm.RoomNumberColumn", "Room number"), String.class, "roomNumber"),
                                 new PropertyPathTableColumnProvider("guestFullName", I18n.i18n("SelectReservationForm.GuestNameColumn", "Name"), String.class, "fullName"),
                                 new PropertyPathTableColumnProvider("arrival", I18n.i18n("SelectReservationForm.ArrivalDateColumn", "Date of arrival"), Date.class, "arrivalDate",
                                                                     new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD))),
                                 new PropertyPathTableColumnProvider("departure", I18n.i18n("SelectReservationForm.DepartureDateColumn", "Date of departure"), Date.class, "departureDate",
                                                                     new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD)))
                                );
        }


        /**
         * Returning null gives this table form no edit form.
         */
        @Override protected DummyForm<Guest> createEditForm() {
            return null;
        }
    }
}
