/*
 * Shows lookup options in a sortable JSuperTable inside a popup instead of a list, and maps the
 * list-oriented hooks of AbstractLookupField onto that table. The table is taken from the
 * SuperTablePopupMenu built in createPopup, so each method that uses table depends on createPopup
 * having run first. Options arrive through updateListComponent and are wrapped in a list model
 * that matches their collection type. Selection, key actions and visible row count are forwarded
 * to the inner table. A nested renderer marks where the typed text occurs in string cells while
 * nothing is selected.
 */
package si.quasara.blagajna.order.gui.selectors;

import java.awt.Component;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.DefaultTableCellRenderer;

import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.MutableListModelListImpl;
import si.quasara.blagajna.common.gui.MutableListModelSetImpl;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;

public class JLookupTableField<OPTION> extends AbstractLookupField<OPTION> {

    private JSuperTable table;

    public JLookupTableField() {
    }

    @Override
    protected JComponent getInnerPopupComponent() {
        return table.getTable();
    }

    @Override
    protected JPopupMenu createPopup() {
        // The popup menu owns the table; keeping a reference here lets every other override reach
        // it directly.
        SuperTablePopupMenu popupMenu = new SuperTablePopupMenu(this);
        table = popupMenu.getTable();
        return popupMenu;
    }

    @Override
    public void showPopup() {
        // Sorting is cleared before each display, so rows start in model order rather than in the
        // order an earlier click on a column left them.
        table.getTable().clearSorting();
        super.showPopup();
    }

    @Override
    protected JComponent getPopupContent() {
        return table;
    }

    @Override
    public void setAlternativePopupContentTarget(JPanel alternativePopupContentTarget) {
        super.setAlternativePopupContentTarget(alternativePopupContentTarget);
        // Column selection is on only while an alternative target panel is set; passing null turns
        // it off again.
        table.getTable().setColumnSelectionEnabled(alternativePopupContentTarget != null);
    }

    @Override
    public void setName(String name) {
        // The inner table gets the same name as this field.
        table.setName(name);
        super.setName(name);
    }

    @Override
    protected Object getActionTarget() {
        return table.getTable();
    }

    @Override
    protected Action getAction(KeyStroke keyStroke) {
        // The keystroke is looked up in the inner table's WHEN_ANCESTOR_OF_FOCUSED_COMPONENT input
        // map, and the bound action key is then resolved through the table's action map.
        return table.getTable().getActionMap().get(table.getTable().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).get(keyStroke));
    }

    @Override
    protected Object getSelectedItemInList() {
        return table.getSelectedObject();
    }

    @Override
    protected void setSelectedItemInList(Object selectedItem) {
        table.setSelectedItem(selectedItem);
    }

    @Override
    protected void setSelectedItemInList(int rowIndex) {
        // -1 means no row, so the selection is cleared instead of being passed on as an index;
        // other values are view row indices, i.e. positions after any sorting.
        if (rowIndex == -1)
            table.clearSelection();
        else
            table.setSelectedViewRow(rowIndex);
    }

    @Override
    protected void setVisibleRowCount(int rows) {
        table.setVisibleRowCount(rows);
    }

    @Override
    protected void updateListComponent(Collection options) {
        // Only Set and List are accepted: a Set gets a set-backed mutable model, a List gets a
        // list-backed one, and any other Collection raises IllegalArgumentException.
        if (options instanceof Set)
            table.setListModel(new MutableListModelSetImpl((Set) options));
        else if (options instanceof List)
            table.setListModel(new MutableListModelListImpl((List) options));
        else
            throw new IllegalArgumentException("collection is neither a List nor a Set.");
    }



    //--------------------------------------------------------------------------------
    //                                 BEGIN TABLE SETUP
    //--------------------------------------------------------------------------------
    public void setTableColumnProviders(List<? extends TableColumnProvider> tableColumnProviders) {
        table.setTableColumnProviders(tableColumnProviders);
    }

    public void repaintTable() {
        MgWidgetUtils.repaint(table.getTable());
    }

    //--------------------------------------------------------------------------------
    //                              END TABLE SETUP
    //--------------------------------------------------------------------------------


    public JSuperTable getTable() {
        return table;
    }

    /**
     * Renders string cells as HTML, wrapping each case-insensitive match of the field's current
     * text in a light-blue span.
     */
    public class HighlightingCellRenderer extends DefaultTableCellRenderer {
        private final String HIGHLIGHT_PREFIX = "<span style='background-color: #BBDDFF;'>";
        private final String HIGHLIGHT_SUFFIX = "</span>";

        public HighlightingCellRenderer() {
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                       boolean hasFocus, int row, int column) {
            // Highlighting applies only while no item has been chosen yet, only to String values,
            // and only when the field text is non-empty.
            if (JLookupTableField.this.getSelectedItem()==null && value instanceof String) {
                String text = JLookupTableField.this.getText();
                if (text != null && text.length()>0) {
                    value = highlightText((String) value, text);
                }
            }

            return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        }


        protected String highlightText(String text, String highlight) {
            StringBuilder sbuf = new StringBuilder(text);
            highlight = highlight.toLowerCase();
            int fromIndex = 0;
            // Both the buffer and the search text are lowercased, so matching ignores case, and
            // the buffer is rescanned from fromIndex on each pass. Example: with text "Ana ana"
            // and highlight "an", the first match is at 0 and the tags go around those two
            // characters. The search then resumes just after the closing tag, so it finds the
            // second match and never re-matches inside tags it has inserted.
            while ((fromIndex = sbuf.toString().toLowerCase().indexOf(highlight, fromIndex)) != -1) {
                sbuf.insert(fromIndex, HIGHLIGHT_PREFIX);
                sbuf.insert(fromIndex + HIGHLIGHT_PREFIX.length() + highlight.length(), HIGHLIGHT_SUFFIX);
                fromIndex += HIGHLIGHT_PREFIX.length() + highlight.length() + HIGHLIGHT_SUFFIX.length();
            }
            // The HTML prefix is added only when at least one match was wrapped, because the
            // buffer grew only in that case; otherwise the original text comes back unchanged.
            // nobr keeps the cell on one line.
            return sbuf.length() > text.length() ? "<html><nobr>" + sbuf.toString() : text;
        }
    }

}
