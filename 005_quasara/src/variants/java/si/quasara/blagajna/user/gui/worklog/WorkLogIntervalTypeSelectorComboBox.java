/*
 * Combo box that lists every WorkLogIntervalType value through an MgListCellRenderer and
 * preselects the first one; getSelectedItem returns the selection as that enum type.
 */
package si.quasara.blagajna.user.gui.worklog;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.user.data.WorkLogIntervalType;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.renderer.MgListCellRenderer;

public class WorkLogIntervalTypeSelectorComboBox extends MgComboBox {
  public WorkLogIntervalTypeSelectorComboBox() {
    // The renderer, items and default are only set here while Application.isRunning() is true.
    if (Application.isRunning()) {
      setRenderer(new MgListCellRenderer<WorkLogIntervalType>());
      addItems(WorkLogIntervalType.values());
      if (getItemCount() > 0) {
        setDefaultSelectedItem(getItemAt(0));
      }
    }
  }

  @Override
  public WorkLogIntervalType getSelectedItem() {
    return (WorkLogIntervalType) super.getSelectedItem();
  }
}
