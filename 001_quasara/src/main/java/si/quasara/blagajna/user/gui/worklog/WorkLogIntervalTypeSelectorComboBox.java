/*
 * Combo box offering the work log interval types in use, drawn with MgListCellRenderer and
 * defaulting to the first type; getSelectedItem returns the selection as a WorkLogIntervalType.
 */
package si.quasara.blagajna.user.gui.worklog;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.user.data.WorkLogIntervalType;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.renderer.MgListCellRenderer;

/**
 * <p>
 * JComboBox for selecting WorkLogIntervalType
 */
public class WorkLogIntervalTypeSelectorComboBox extends MgComboBox {

	
	public WorkLogIntervalTypeSelectorComboBox() {
		// Renderer and items are set only while the application is running; otherwise the box
		// stays empty.
		if (Application.isRunning()) {
			setRenderer(new MgListCellRenderer<>());
			addItems(WorkLogIntervalType.getValuesInUse());
			if (getItemCount() > 0) setDefaultSelectedItem(getItemAt(0));
		}
	}

	
	@Override
	public WorkLogIntervalType getSelectedItem() {
		return (WorkLogIntervalType) super.getSelectedItem();	
	}
	
}
