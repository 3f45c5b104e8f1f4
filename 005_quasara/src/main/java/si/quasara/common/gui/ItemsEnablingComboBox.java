package si.quasara.common.gui;

import java.util.HashSet;
import java.util.Set;

import javax.swing.ComboBoxModel;

import si.quasara.common.gui.mgwidget.MgComboBox;

public class ItemsEnablingComboBox<ELEMENT> extends MgComboBox {

	private Set<ELEMENT> disabledItems = new HashSet<ELEMENT>();

	public ItemsEnablingComboBox() {
		super();
		setDefaultRenderer();
	}
	
	public ItemsEnablingComboBox(Object[] items) {
		super(items);
		setDefaultRenderer();
	}
	
	/**
	 * The casts below rely on the constructors installing ItemsEnablingComboBoxRenderer and on
	 * setModel always installing ItemsEnablingComboBoxModel.
	 */
	public synchronized void setDisabledItems(Set<ELEMENT> disabledItems) {
		// remove this combos' selected item from the disabled items set
		this.disabledItems = removeMySelectedItem(disabledItems);
		((ItemsEnablingComboBoxRenderer)getRenderer()).setDisabledItems(this.disabledItems);
		((ItemsEnablingComboBoxModel)getModel()).setDisabledItems(this.disabledItems);
	}
	
	
	private Set<ELEMENT> removeMySelectedItem(Set<ELEMENT> disabledItems) {
		Object mySelectedItem = getSelectedItem();
		Set<ELEMENT> filtered = new HashSet<ELEMENT>();
		for (ELEMENT item : disabledItems) {
			// Compares by identity, so only the very object currently selected stays enabled; an
			// equal but distinct instance stays disabled.
			if (item != mySelectedItem) {
				filtered.add(item);
			}
		}
		return filtered;
	}

	
	@Override
	public void setModel(ComboBoxModel aModel) {
		// The given model is not installed itself: a new ItemsEnablingComboBoxModel holding its
		// items is always installed, which the cast in setDisabledItems depends on.
		ItemsEnablingComboBoxModel<ELEMENT> model = new ItemsEnablingComboBoxModel<ELEMENT>();
		if (aModel != null) {
			for (int i = 0; i < aModel.getSize(); i++) {
				model.addElement(aModel.getElementAt(i));
			}
			model.setSelectedItem(aModel.getSelectedItem());
		}
		super.setModel(model);
	}
	
	
	private void setDefaultRenderer() {
		setRenderer(new ItemsEnablingComboBoxRenderer<ELEMENT>());
	}

}
