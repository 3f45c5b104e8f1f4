/*
 * Swing panel for picking a Protel reservation from a searchable table, with a numeric keypad on
 * its right side. The OK button is enabled only while a row is selected. Both OK and a row
 * double-click fire the "ProtelReservationSelected" command toward this panel's action listeners.
 * The listener then reads the chosen row through getSelectedData.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.protel.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.protel.ProtelReservation;
import si.quasara.blagajna.common.data.Money;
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
import si.quasara.common.gui.renderer.MgTableCellRenderer;
import si.quasara.common.i18n.DateFormatKey;

public class SelectReservationForm extends JPanel implements ActionComponent {

    private ReservationsTableForm reservationsTableForm;

    public SelectReservationForm() {
        super();

        setLayout(new BorderLayout(10, 10));

        reservationsTableForm = new ReservationsTableForm();
        // Actions from the table form, such as the double-click command, are handed to a
        // ForwardingActionListener built on this panel.
        reservationsTableForm.addActionListener(new ForwardingActionListener(this));
        add(reservationsTableForm);

        final JOkCancel okCancel = new JOkCancel();
        okCancel.setOkActionCommand("ProtelReservationSelected");
        // OK starts disabled because no row is selected when the form opens. The selection
        // listener below then re-evaluates it on every selection change.
        okCancel.setOkEnabled(false);
        reservationsTableForm.getSuperTable().getTable().getViewSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                okCancel.setOkEnabled(reservationsTableForm.getSuperTable().getSelectedObject() != null);
            }
        });
        okCancel.addActionListener(new ForwardingActionListener(this));
        // Places the OK/Cancel pair among the table's special action buttons rather than in this
        // panel's own layout.
        reservationsTableForm.getSuperTable().addSpecialActionButton(okCancel);

        JPanel numPadJPanel = new JPanel(new BorderLayout());
        // In BorderLayout's NORTH slot the keypad keeps its preferred height instead of stretching
        // down the whole east side.
        numPadJPanel.add(new NumPadPanel(), BorderLayout.NORTH);
        add(numPadJPanel, BorderLayout.EAST);
    }

    public ProtelReservation getSelectedData() {
        return reservationsTableForm.getSelectedData();
    }

    @Override
    public void addActionListener(ActionListener actionListener) {
        // Listeners are stored in the inherited JComponent listener list under ActionListener, the
        // list the forwarded commands are delivered to.
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    /**
     * Table part of the form, with search through SelectReservationFilterForm. It has no edit
     * form, so rows can only be selected.
     */
    private class ReservationsTableForm extends JTableAndEditForm<DummyForm<ProtelReservation>, ProtelReservation> {

        public ReservationsTableForm() {
            super(I18n.i18n("SelectReservationForm.Title", "Select reservation"),
                            new JSuperTable(), new SelectReservationFilterForm(), false, false, false, false);
            disableExportingAndPrinting();
            setNavigationPanelVisible(false);
            getSuperTable().setTableColumnProviders(createTableColumnProviders());
            getSelectedData();
        }

        @Override
        protected void showNoResultsMessageDialog() {
            // Shown when a search returns no reservations.
            MgOptionPane.showMessageDialog(this, si.quasara.common.i18n.I18n.i18n("ReservationsTableForm.NoResults.Message", "No taken room found using search criteria."),
                    si.quasara.common.i18n.I18n.i18n("ReservationsTableForm.NoResults.Title", "Room not taken"),
                    MgOptionPane.MessageType.INFORMATION_MESSAGE);
        }

        @Override
        protected void handleRowDoubleClicked() {
            // Double-clicking fires the same command as OK, so listeners need not tell the two
            // apart.
            fireActionPerformed("ProtelReservationSelected");
        }

        /**
         * Eight columns, each bound by property path to a ProtelReservation property with a
         * localized title and value type. The arrival and departure columns render dates in the
         * zero-padded short format, and balance and credit limit are typed as Money.
         */
        private List<? extends TableColumnProvider> createTableColumnProviders() {
            return Arrays.asList(
                            new PropertyPathTableColumnProvider(
                                            "room", I18n.i18n("SelectReservationForm.RoomNumberColumn", "Room number"),
                                            String.class, "room"),
                            new PropertyPathTableColumnProvider(
                                            "firstName", I18n.i18n("SelectReservationForm.FirstNameColumn", "First name"),
                                            String.class, "firstName"),
                            new PropertyPathTableColumnProvider(
                                            "lastName", I18n.i18n("SelectReservationForm.LastNameColumn", "Last name"),
                                            String.class, "lastName"),
                            new PropertyPathTableColumnProvider(
                                            "companyName", I18n.i18n("SelectReservationForm.CompanyNameColumn", "Company"),
                                            String.class, "companyName"),
                            new PropertyPathTableColumnProvider(
                                            "arrival", I18n.i18n("SelectReservationForm.ArrivalDateColumn", "Date of arrival"),
                                            Date.class, "arrival", new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD))),
                            new PropertyPathTableColumnProvider(
                                            "departure", I18n.i18n("SelectReservationForm.DepartureDateColumn", "Date of departure"),
                                            Date.class, "departure", new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD))),
                            new PropertyPathTableColumnProvider(
                                            "balance", I18n.i18n("SelectReservationForm.BalanceColumn", "Balance"),
                                            Money.class, "balance"),
                            new PropertyPathTableColumnProvider(
                                            "creditLimit", I18n.i18n("SelectReservationForm.CreditLimitColumn", "Credit limit"),
                                            Money.class, "creditLimit")
                            );
        }


        @Override
        protected DummyForm<ProtelReservation> createEditForm() {
            // Returning null means the table has no edit form attached.
            return null;
        }

    }
}
