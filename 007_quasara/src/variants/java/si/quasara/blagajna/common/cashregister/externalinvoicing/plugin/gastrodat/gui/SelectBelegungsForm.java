/*
 * Shows a Swing panel for picking one Belegung row. A filterable table of room number, guest name,
 * arrival date and departure date sits in the centre, with a numeric keypad on the right. The OK
 * button is enabled only while a row is selected. Both OK and a double-click on a row produce the
 * "BelegungSelected" command. Events from the table form and from the OK/Cancel bar pass through
 * ForwardingActionListener instances built on this panel, whose listeners live in JComponent's
 * listenerList. After the command, callers read getSelectedData and can empty the table with
 * clearData.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.gastrodat.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.gastrodat.Belegung;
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

public class SelectBelegungsForm extends JPanel implements ActionComponent {

    private BelegungsTableForm belegungsTableForm;

    public SelectBelegungsForm() {
        setLayout(new BorderLayout(10, 10));


        belegungsTableForm = new BelegungsTableForm();
        belegungsTableForm.addActionListener(new ForwardingActionListener(this));
        // Added without a constraint, the table form goes to BorderLayout's centre and takes the
        // remaining space.
        add(belegungsTableForm);

        JOkCancel okCancel = new JOkCancel();
        okCancel.setOkActionCommand("BelegungSelected");
        // OK starts disabled because no row is selected yet; the selection listener below switches
        // it.
        okCancel.setOkEnabled(false);

        // Listening on the view selection model keeps the OK state in step with the row that is
        // actually selected in the table.
        belegungsTableForm.getSuperTable()
                .getTable()
                .getViewSelectionModel()
                .addListSelectionListener(new ListSelectionListener() {
                    @Override
                    public void valueChanged(ListSelectionEvent e) {
                        okCancel.setOkEnabled(
                                belegungsTableForm.getSuperTable().getSelectedObject() != null);
                    }
                });
        okCancel.addActionListener(new ForwardingActionListener(this));
        // The OK/Cancel bar is placed among the table's special action buttons.
        belegungsTableForm.getSuperTable().addSpecialActionButton(okCancel);


        // Wrapping the keypad at NORTH of its own panel keeps it at its preferred height at the
        // top of the east column.
        JPanel numPadJPanel = new JPanel(new BorderLayout());
        numPadJPanel.add(new NumPadPanel(), BorderLayout.NORTH);

        add(numPadJPanel, BorderLayout.EAST);
    }

    public Belegung getSelectedData() {
        return belegungsTableForm.getSelectedData();
    }

    public void clearData() {
        // An empty list removes all rows, so a later getSelectedData has no row to return.
        belegungsTableForm.updateTable(Collections.<Belegung>emptyList());
    }

    @Override
    public void addActionListener(ActionListener actionListener) {
        // Registered listeners are stored under ActionListener.class in the panel's inherited
        // listener list.
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    private class BelegungsTableForm extends JTableAndEditForm<DummyForm<Belegung>, Belegung> {

        public BelegungsTableForm() {
            // The form is created with a localised "Select room" title, a new table and a
            // SelectBelegungFilterForm; export, printing and the navigation panel are then turned
            // off.
            super(I18n.i18n("SelectBelegungsForm.Title", "Select room"),
                    new JSuperTable<Belegung>(),
                    new SelectBelegungFilterForm(),
                    false, false, false, false);
            disableExportingAndPrinting();
            setNavigationPanelVisible(false);

            getSuperTable().setTableColumnProviders(createTableColumnProviders());
            getSelectedData();
        }

        @Override
        protected void showNoResultsMessageDialog() {
            MgOptionPane.showMessageDialog(this,
                    si.quasara.common.i18n.I18n.i18n(
                            "BelegungsTableForm.NoResults.Message", "No taken room found " +
                                    "using search criteria."),
                    si.quasara.common.i18n.I18n.i18n(
                            "BelegungsTableForm.NoResults.Title", "Room not taken"),
                    MgOptionPane.MessageType.INFORMATION_MESSAGE);
        }


        /**
         * A double-click fires the same command as the OK button, so listeners handle both the
         * same way.
         */
        @Override
        protected void handleRowDoubleClicked() {
            fireActionPerformed("BelegungSelected");
        }

        /**
         * Each column reads its value from the Belegung property path of the same name. Both date
         * columns are rendered with the zero-padded short date format.
         */
        private List<? extends TableColumnProvider> createTableColumnProviders() {
            return Arrays.asList(
                    new PropertyPathTableColumnProvider(
                            "roomNumber",
                            I18n.i18n("SelectBelegungsForm.RoomNumberColumn", "Room number"),
                            String.class,
                            "roomNumber"),

                    new PropertyPathTableColumnProvider(
                            "guestName",
                            I18n.i18n("SelectBelegungsForm.GuestNameColumn", "Guest name"),
                            String.class,
                            "guestName"),

                    new PropertyPathTableColumnProvider(
                            "arrivalDate",
                            I18n.i18n("SelectBelegungsForm.ArrivalDateColumn", "Date of arrival"),
                            Date.class,
                            "arrivalDate",
                            new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD))),

                    new PropertyPathTableColumnProvider(
                            "departureDate",
                            I18n.i18n("SelectBelegungsForm.DepartureDateColumn", "Date of departure"),
                            Date.class,
                            "departureDate",
                            new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD)))
            );
        }

        @Override
        protected DummyForm<Belegung> createEditForm() {
            // No edit form is created; this panel only reads the selected row.
            return null;
        }
    }
}
