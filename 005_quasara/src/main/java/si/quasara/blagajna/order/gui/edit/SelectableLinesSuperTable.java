/*
 * Shows a table that can put a checkbox column first, with the ticks kept in a set of row objects
 * rather than in the row data. setShowSelectionComboBoxes turns inline editing and checkbox
 * rendering on or off. The checkbox column is only added when column providers are set while that
 * flag is on. The flag is read at the moment providers are set, and setting it later does not add
 * or remove the column by itself. Callers read the ticked rows back through getCheckedLines.
 */
package si.quasara.blagajna.order.gui.edit;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.DefaultCellEditor;

import si.quasara.blagajna.common.gui.AbstractTableColumnProvider;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.common.gui.mgwidget.MgCheckBox;

public class SelectableLinesSuperTable<E>
    extends JSuperTable
{
    /**
     * Ticked rows are keyed by the row objects themselves, so membership follows E's equals and
     * hashCode, and two equal rows share one tick.
     */
    private Set<E> checkedLines = new HashSet<E>();
    private boolean showSelectionComboBoxes;

////////// CONSTRUCTORS /////////////////////////////////////////

    public SelectableLinesSuperTable()
    {
        this(false);
    }

    public SelectableLinesSuperTable(boolean showSelectionComboBoxes)
    {
        setShowSelectionComboBoxes(showSelectionComboBoxes);
    }

    public SelectableLinesSuperTable(Class dataClass, List shortHandTableColumns, boolean showSelectionComboBoxes)
    {
        super(dataClass, shortHandTableColumns);
        setShowSelectionComboBoxes(showSelectionComboBoxes);
    }

    public SelectableLinesSuperTable(List<? extends TableColumnProvider> tableColumnProviders, boolean showSelectionComboBoxes)
    {
        super(tableColumnProviders);
        setShowSelectionComboBoxes(showSelectionComboBoxes);
    }

////////// METHODS //////////////////////////////////////////////

    public boolean isShowSelectionComboBoxes()
    {
        return showSelectionComboBoxes;
    }

    /**
     * Only switches editing and checkbox rendering; the selection column is added or left out in
     * setTableColumnProviders, based on this flag's value at that call.
     */
    public void setShowSelectionComboBoxes(boolean showSelectionComboBoxes)
    {
        this.showSelectionComboBoxes = showSelectionComboBoxes;

        setInlineEditable(showSelectionComboBoxes);
        getTable().setRenderBooleansAsCheckboxes(showSelectionComboBoxes);
    }

    @Override
    public void setTableColumnProviders(List<? extends TableColumnProvider> tableColumnProviders)
    {
        // With the flag off the providers pass through unchanged; with it on, the parent gets a
        // copy with the checkbox column at the front.
        super.setTableColumnProviders(showSelectionComboBoxes ? addSelectionCheckboxColumn(tableColumnProviders) : tableColumnProviders);
    }

    /**
     * Three providers in give four out, with the selection checkbox at index 0 so it comes first.
     */
    private List<? extends TableColumnProvider> addSelectionCheckboxColumn(List<? extends TableColumnProvider> tableColumnProviders)
    {
        // Copy into a new list, as the given list may be fixed-size (e.g. from Arrays.asList()).
        List<TableColumnProvider> list = new ArrayList<TableColumnProvider>(tableColumnProviders);

        list.add(
            0,
            new AbstractTableColumnProvider("selected", "", Boolean.class, null, new DefaultCellEditor(new MgCheckBox()), true, null)
            {
                @Override
                public Object getData(int rowIndex, Object object)
                {
                    // Tick state comes from the shared set and not from the row, so a row ticked
                    // once shows as ticked wherever an equal object appears.
                    return checkedLines.contains(object);
                }

                @Override
                public void setData(int rowIndex, Object object, Object data)
                {
                    E element = (E) object;
                    // The editor's value is unboxed here, so a null value would throw instead of
                    // unticking.
                    boolean selected = (Boolean) data;
                    if (selected)
                        checkedLines.add(element);
                    else
                        checkedLines.remove(element);
                }
            }
        );

        return list;
    }

////////// PUBLIC ACCESSORS /////////////////////////////////////

    public Set<E> getCheckedLines()
    {
        // Returns the live set, not a copy, so changes made by a caller show up as ticked or
        // cleared boxes.
        return checkedLines;
    }
}
