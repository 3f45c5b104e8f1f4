/*
 * Builds a Swing panel in which the user picks one reservation from a table, with a numeric keypad
 * beside it. The table form and the OK/Cancel buttons both hand their actions to a
 * ForwardingActionListener built on this panel, and this panel keeps its own listeners in the
 * component's listener list. Choosing a reservation, by OK or by double-clicking a row, produces
 * the "Hs3ReservationSelected" command, after which getSelectedData returns the chosen row.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.hs3.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.hs3.Hs3CashOut;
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

    private ReservationsTableForm reservationsTableForm;

    public SelectReservationForm() {
        setLayout(new BorderLayout(10, 10));
        reservationsTableForm = new ReservationsTableForm();
        reservationsTableForm.addActionListener(new ForwardingActionListener(this));
        // Added without a constraint, the table form goes to the BorderLayout's center, so it
        // takes whatever space the keypad on the east leaves.
        add(reservationsTableForm);
        final JOkCancel okCancel = new JOkCancel();
        okCancel.setOkActionCommand("Hs3ReservationSelected");
        // OK starts disabled, and the selection listener below enables it only while the table has
        // a selected object, so the OK command cannot fire with nothing chosen.
        okCancel.setOkEnabled(false);
        reservationsTableForm.getSuperTable().getTable().getViewSelectionModel().addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent e) {
                okCancel.setOkEnabled(reservationsTableForm.getSuperTable().getSelectedObject() != null);
            }
        });
        okCancel.addActionListener(new ForwardingActionListener(this));
        // The OK/Cancel buttons are placed in the table's own action button area rather than in
        // this panel's layout.
        reservationsTableForm.getSuperTable().addSpecialActionButton(okCancel);
        // Putting the keypad at the north of its own panel keeps it at its preferred height
        // instead of stretching it over the whole east strip.
        JPanel numPadJPanel = new JPanel(new BorderLayout());
        numPadJPanel.add(new NumPadPanel(), BorderLayout.NORTH);
        add(numPadJPanel, BorderLayout.EAST);
    }

    public Hs3CashOut getSelectedData() {
        return reservationsTableForm.getSelectedData();
    }

    /**
     * Listeners go into JComponent's listenerList, keyed by ActionListener.class, which is where
     * removeActionListener looks for them.
     */
    @Override
    public void addActionListener(ActionListener actionListener) {
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    /**
     * A table-only form: createEditForm returns null, so there is no edit form, and exporting,
     * printing and the navigation panel are turned off.
     */
    private class ReservationsTableForm extends JTableAndEditForm<DummyForm<Hs3CashOut>, Hs3CashOut> {

        public ReservationsTableForm() {
            super(I18n.i18n("SelectReservationForm.Title", "Select reservation"), new JSuperTable(),
                    new SelectReservationFilterForm(), false, false, false, false);
            disableExportingAndPrinting();
            setNavigationPanelVisible(false);
            getSuperTable().setTableColumnProviders(createTableColumnProviders());
            getSelectedData();
        }

        @Override
        protected void showNoResultsMessageDialog() {
            // The fully qualified I18n is needed because the imported I18n is a different class
            // from another package.
            MgOptionPane.showMessageDialog(this,
                    si.quasara.common.i18n.I18n.i18n("ReservationsTableForm.NoResults.Message",
                    "No taken room found using search criteria."),
                    si.quasara.common.i18n.I18n.i18n("ReservationsTableForm.NoResults.Title", "Room not taken"),
                    MgOptionPane.MessageType.INFORMATION_MESSAGE);
        }

        @Override
        protected void handleRowDoubleClicked() {
            // Double-clicking a row sends the same command as the OK button, so listeners handle
            // both ways of choosing alike.
            fireActionPerformed("Hs3ReservationSelected");
        }

        /**
         * Each column shows the Hs3CashOut property named by its path (reservation number, room
         * identifier and guest name), each as a String.
         */
        private List<? extends TableColumnProvider> createTableColumnProviders() {
            return Arrays.asList(
                    new PropertyPathTableColumnProvider("reservationNumber", I18n.i18n("SelectReservationForm.ReservationNumber", "Reservation number"),
                    String.class, "reservationNumber"),
                    new PropertyPathTableColumnProvider("roomIdentifier", I18n.i18n("SelectReservationForm.RoomNumberColumn", "Room number"),
                    String.class, "roomIdentifier"),
                    new PropertyPathTableColumnProvider("guestName", I18n.i18n("SelectReservationForm.GuestNameColumn", "Guest name"),
                    String.class, "guestName"));
        }

        @Override
        protected DummyForm<Hs3CashOut> createEditForm() {
            return null;
        }
    }
}
