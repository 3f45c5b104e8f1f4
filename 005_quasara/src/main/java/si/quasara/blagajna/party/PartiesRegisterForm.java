/*
 * Shows parties-register search results in a table with a filter bar, a NumPadTextInputKeyboard
 * and OK/cancel buttons, and lets callers read the chosen row. The filter form fetches the rows.
 * Callers may preset its search text and mode through setSearchVatId or setSearchName. Button
 * events, including OK triggered by a double-click on a row, go to listeners added here, which
 * then call getSelectedParty.
 */
package si.quasara.blagajna.party;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.JPanel;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.DummyForm;
import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.common.gui.JOkCancel;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.party.registry.PartyRegisterData;
import si.quasara.common.gui.BorderAlignedPanel;
import si.quasara.common.gui.keyboard.NumPadTextInputKeyboard;

public class PartiesRegisterForm extends JPanel {
    private Table table;
    private JOkCancel okCancel;
    /**
     * Created with the form and handed to the table, so the search setters below act on the same
     * filter the table uses.
     */
    private PartiesRegisterFilterForm filterForm = new PartiesRegisterFilterForm();

    public PartiesRegisterForm() {
        // 5-pixel gaps separate the table from the bottom bar.
        super(new BorderLayout(5, 5));
        table = new Table(filterForm);
        add(table);
        okCancel = new JOkCancel();
        JPanel bottomPanel = new JPanel(new BorderLayout());
        // Keyboard on the left; OK/cancel on the right, wrapped in a BorderAlignedPanel with
        // SOUTH.
        bottomPanel.add(new NumPadTextInputKeyboard(), BorderLayout.WEST);
        bottomPanel.add(new BorderAlignedPanel(okCancel, BorderLayout.SOUTH), BorderLayout.EAST);
        add(bottomPanel, BorderLayout.SOUTH);
        // Button events are handed to a ForwardingActionListener built on this form.
        okCancel.addActionListener(new ForwardingActionListener(this));
        // Double-click on a row confirms the selection
        table.getSuperTable().getTable().addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                // mousePressed fires on each press, so only the second press of a double-click
                // acts here. A third quick press reports a count of 3 and does nothing.
                if (e.getClickCount() == 2) {
                    // Goes through the OK button, so a double-click is handled exactly like
                    // pressing OK.
                    okCancel.doOkClick();
                }
            }
        });
    }

    public void addActionListener(ActionListener actionListener) {
        listenerList.add(ActionListener.class, actionListener);
    }

    public void removeActionListener(ActionListener actionListener) {
        listenerList.remove(ActionListener.class, actionListener);
    }

    protected void fireActionPerformed(String actionCommand) {
        ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
        for (ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
            actionListener.actionPerformed(actionEvent);
        }
    }

    public PartyRegisterData getSelectedParty() {
        // The cast relies on the table rows being the PartyRegisterData objects returned by the
        // filter form.
        return (PartyRegisterData) table.getSuperTable().getSelectedObject();
    }

    public void setSearchVatId(String searchVatId) {
        // Only presets the filter's inputs; this call starts no search.
        filterForm.setSearchVatId(searchVatId);
    }

    public void setSearchName(String searchName) {
        filterForm.setSearchName(searchName);
    }

    /**
     * Table of register rows fed by the filter form; createEditForm returns null and the export
     * action is hidden.
     */
    private static class Table extends JTableAndEditForm<DummyForm<PartyRegisterData>, PartyRegisterData> {
        public Table(PartiesRegisterFilterForm filterForm) {
            super(
                    I18n.i18n("PartiesRegisterForm.Title", "Parties register"),
                    new JSuperTable(createTableColumnProviders()),
                    filterForm,
                    false, false, false, false
            );
            getExportAction().setVisible(false);
        }

        /**
         * Each provider gets a column id, a translated header, a value class and the property path
         * read from PartyRegisterData. In all seven entries, the id and the path are the same
         * string.
         */
        private static List<? extends TableColumnProvider> createTableColumnProviders() {
            return Arrays.asList(
                    new PropertyPathTableColumnProvider("name", I18n.i18n(
                            "PartiesRegisterForm.Name", "Name"), String.class, "name"),
                    new PropertyPathTableColumnProvider("addressLine", I18n.i18n(
                            "PartiesRegisterForm.AddressLine", "Address line"), String.class, "addressLine"),
                    new PropertyPathTableColumnProvider("zipCode", I18n.i18n(
                            "PartiesRegisterForm.ZipCode", "Zip code"), String.class, "zipCode"),
                    new PropertyPathTableColumnProvider("city", I18n.i18n(
                            "PartiesRegisterForm.City", "City"), String.class, "city"),
                    new PropertyPathTableColumnProvider("vatLiable", I18n.i18n(
                            "PartiesRegisterForm.isVATLiable", "Is VAT liable"), Boolean.class, "vatLiable"),
                    new PropertyPathTableColumnProvider("vatNumber", I18n.i18n(
                            "PartiesRegisterForm.VATNumber", "VAT number"), String.class, "vatNumber"),
                    new PropertyPathTableColumnProvider("emso", I18n.i18n(
                            "PartiesRegisterForm.EMSO", "EMSO"), Boolean.class, "emso")
            );
        }

        protected DummyForm<PartyRegisterData> createEditForm() {
            return null;
        }
    }
}
