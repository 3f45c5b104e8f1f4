/*
 * Typed variant of JTableAndEditForm that adds a FILTER type parameter, so callers get their own
 * filter subtype back from getFilter without casting. Each constructor only forwards to the
 * matching superclass constructor. The only added behaviour is the unchecked cast in getFilter.
 */
package si.quasara.blagajna.common.gui;

import java.util.List;

@SuppressWarnings("unchecked")
public class TableForm<FILTER extends JFilter<DATA>, FORM extends AbstractEditForm<DATA>, DATA> extends JTableAndEditForm<FORM, DATA> {

  public TableForm(Class<FORM> editFormClass, Class<DATA> dataClass, List shortHandTableColumns) {
    super(editFormClass, dataClass, shortHandTableColumns);
  }

  public TableForm(String name, JSuperTable superTable, JFilter<DATA> filter) {
    super(name, superTable, filter);
  }

  public TableForm(String name, JSuperTable superTable, JFilter<DATA> filter, boolean showAddAction,
                   boolean showCloneAction, boolean showEditAction, boolean showDeleteAction, JSuperPanel... additionalRightButtonPanels) {
    super(name, superTable, filter, showAddAction, showCloneAction, showEditAction, showDeleteAction, additionalRightButtonPanels);
  }

  public FILTER getFilter() {
    return (FILTER) super.getFilter();
  }
}
