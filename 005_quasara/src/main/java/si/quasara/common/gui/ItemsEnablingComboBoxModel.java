/*
 * Combo box model that ignores any request to select an item in its disabled set and keeps the
 * previous selection; setDisabledItems replaces the whole set.
 */
package si.quasara.common.gui;

import java.util.HashSet;
import java.util.Set;

import javax.swing.DefaultComboBoxModel;

public class ItemsEnablingComboBoxModel<ELEMENT> extends DefaultComboBoxModel {
	
	private Set<ELEMENT> disabledItems = new HashSet<ELEMENT>();
	
	protected synchronized void setDisabledItems(Set<ELEMENT> disabledItems) {
		this.disabledItems = disabledItems;
	}

	@Override
	public void setSelectedItem(Object object) {
		if( disabledItems.contains(object) ) {
			return;
		}
		
		super.setSelectedItem(object);
	}

	
}
