/*
 * Combo box of work log event types, filled once at construction with the in-use types picked by
 * an organization unit setting; the first item becomes the default selection.
 */
package si.quasara.blagajna.user.gui.worklog;

import java.util.List;

import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.user.data.WorkLogEventType;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.renderer.MgListCellRenderer;

public class WorkLogEventTypeSelectorComboBox extends MgComboBox {
	
	public WorkLogEventTypeSelectorComboBox() {
		// Without a running application no items load and nothing is selected.
		if(Application.isRunning()) {
			setRenderer(new MgListCellRenderer<WorkLogEventType>());
			addItems(getFilteredValues());
			if(getItemCount() > 0) {
				setDefaultSelectedItem(getItemAt(0));
			}
		}
	}

	@NotNull private List<WorkLogEventType> getFilteredValues() {
		if(OrganizationUnitSettings.getInstance().isUseWorkLogZEPDSVA()) {
			return WorkLogEventType.getValuesInUse();
		} else {
			return WorkLogEventType.getValuesInUse(true);
		}
	}
	
	/**
	 * Casts the selection, so only event types may be added.
	 */
	public WorkLogEventType getSelectedItem() {
		return (WorkLogEventType) super.getSelectedItem();
	}
}
