/*
 * A Swing panel for choosing one Belegung from a searchable table, with a numeric keypad on the
 * right. The choice reaches this panel's listeners as the action "BelegungSelected", either from
 * the OK button or from a double-click on a row. ForwardingActionListener passes events from the
 * inner table form and from the OK/Cancel buttons on to listeners of this panel. Callers then read
 * the row with getSelectedData and empty the table with clearData.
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
        // Leaves 10-pixel gaps between the table and the keypad column.
        setLayout(new BorderLayout(10, 10));

        belegungsTableForm = new BelegungsTableForm();
        // Carries the double-click command from the table form up to this panel's listeners.
        belegungsTableForm.addActionListener(new ForwardingActionListener(this));
        add(belegungsTableForm);

        final JOkCancel okCancel = new JOkCancel();
        // This is the same command the double-click fires, so listeners handle a single command
        // for both ways of choosing.
        okCancel.setOkActionCommand("BelegungSelected");
        // OK starts disabled because no row is selected yet.
        okCancel.setOkEnabled(false);

        // Runs on every selection change, including a cleared selection, so OK is enabled only
        // while a selected object exists.
        belegungsTableForm.getSuperTable().getTable().getViewSelectionModel()
                .addListSelectionListener(new ListSelectionListener() {
                    public void valueChanged(ListSelectionEvent e) {
                        okCancel.setOkEnabled(belegungsTableForm.getSuperTable().getSelectedObject() != null);
                    }
                });

        // Cancel is forwarded too, so listeners must tell the two buttons apart by action command.
        okCancel.addActionListener(new ForwardingActionListener(SelectBelegungsForm.this));

        // Places OK/Cancel among the table's own action buttons, not in a separate area of the
        // panel.
        belegungsTableForm.getSuperTable().addSpecialActionButton(okCancel);

        JPanel numPadJPanel = new JPanel(new BorderLayout());
        // NORTH keeps the keypad at its preferred height at the top of the east column instead of
        // stretching it.
        numPadJPanel.add(new NumPadPanel(), BorderLayout.NORTH);
        add(numPadJPanel, BorderLayout.EAST);
    }

    public Belegung getSelectedData() {
        return belegungsTableForm.getSelectedData();
    }

    public void clearData() {
        // Empties the rows through the table form's normal update path, with a typed empty list.
        belegungsTableForm.updateTable(Collections.<Belegung>emptyList());
    }


    /**
     * A selection-only table of Belegung rows, with SelectBelegungFilterForm as its search form.
     */
    private class BelegungsTableForm extends JTableAndEditForm<DummyForm<Belegung>, Belegung> {
        public BelegungsTableForm() {
            super(
                    I18n.i18n("SelectBelegungsForm.Title",
                            "Select room"),
                    new JSuperTable(),
                    new SelectBelegungFilterForm(),
                    false, false, false, false);

            // Hides the export, print and navigation controls, leaving only search and selection.
            disableExportingAndPrinting();
            setNavigationPanelVisible(false);

            getSuperTable().setTableColumnProviders(createTableColumnProviders());

            getSelectedData();
        }

        @Override
        protected void showNoResultsMessageDialog() {
            MgOptionPane.showMessageDialog(this,
                    si.quasara.common.i18n.I18n.i18n("BelegungsTableForm.NoResults.Message",
                            "No taken room found using search criteria."),
                    si.quasara.common.i18n.I18n.i18n("BelegungsTableForm.NoResults.Title",
                            "Room not taken"),
                    MgOptionPane.MessageType.INFORMATION_MESSAGE);
        }

        @Override
        protected DummyForm<Belegung> createEditForm() {
            // No edit form is built, since rows are only chosen, never edited.
            return null;
        }

        @Override
        protected void handleRowDoubleClicked() {
            fireActionPerformed("BelegungSelected");
        }

        private List<? extends TableColumnProvider> createTableColumnProviders() {
            // Room number and guest name are String columns. Both date columns share a renderer
            // with the zero-padded short date format.
            return Arrays.asList(
                    new PropertyPathTableColumnProvider("roomNumber",
                            I18n.i18n("SelectBelegungsForm.RoomNumberColumn",
                                    "Room number"),
                            String.class, "roomNumber"),
                    new PropertyPathTableColumnProvider("guestName",
                            I18n.i18n("SelectBelegungsForm.GuestNameColumn",
                                    "Guest name"),
                            String.class, "guestName"),
                    new PropertyPathTableColumnProvider("arrivalDate",
                            I18n.i18n("SelectBelegungsForm.ArrivalDateColumn",
                                    "Date of arrival"),
                            Date.class, "arrivalDate",
                            new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD))),
                    new PropertyPathTableColumnProvider("departureDate",
                            I18n.i18n("SelectBelegungsForm.DepartureDateColumn",
                                    "Date of departure"),
                            Date.class, "departureDate",
                            new MgTableCellRenderer(I18n.getDateFormat(DateFormatKey.SHORT_DATE_ZEROPAD)))
            );
        }
    }


/////////////////////////////////////////////////////////////////////////////
// actionComponent

    public void addActionListener(ActionListener actionListener) {
        // Listeners are stored in the inherited JComponent listener list, keyed by the
        // ActionListener class.
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        // Removes a listener from the same keyed list that addActionListener uses.
        listenerList.remove(ActionListener.class, actionListener);
    }

}
