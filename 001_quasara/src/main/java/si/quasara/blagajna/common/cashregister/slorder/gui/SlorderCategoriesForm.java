/*
 * Shows the given Slorder categories in a one-column table inside an OK panel and lets a caller
 * read the selected category. Panel actions go to a ForwardingActionListener bound to this form,
 * and fireActionPerformed delivers an ActionEvent with this form as its source to every listener
 * registered through addActionListener.
 */
package si.quasara.blagajna.common.cashregister.slorder.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.List;

import javax.swing.JPanel;

import si.quasara.blagajna.common.gui.ForwardingActionListener;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.MutableListModelListImpl;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.common.gui.panel.OkPanel;
import si.quasara.slorder.ecr.v1.SlorderCategory;

public class SlorderCategoriesForm extends JPanel {

	private final JSuperTable table;
	private final List<SlorderCategory> slorderCategories;

	public SlorderCategoriesForm(List<SlorderCategory> slorderCategories) {
		super(new BorderLayout());
		this.slorderCategories = slorderCategories;
		// The only column, titled Category name, shows each category's name property as a String.
		table = new JSuperTable(Collections.singletonList(new PropertyPathTableColumnProvider("Category name", String.class, "name")));
		// Rows come from the constructor's list, which the slorderCategories field also keeps.
		table.setListModel(new MutableListModelListImpl(slorderCategories));
		OkPanel okPanel = new OkPanel(table);
		okPanel.addActionListener(new ForwardingActionListener(this));
		this.add(okPanel);
	}

	public SlorderCategory getSelectedCategory() {
		return (SlorderCategory) table.getSelectedObject();
	}

	public void addActionListener(ActionListener actionListener) {
		listenerList.add(ActionListener.class, actionListener);
	}

	public void removeActionListener(ActionListener actionListener) {
		listenerList.remove(ActionListener.class, actionListener);
	}

	protected void fireActionPerformed(String actionCommand) {
		ActionEvent actionEvent = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand);
		// getListeners returns an array, so a listener removed during dispatch still receives this
		// event.
		for(ActionListener actionListener : listenerList.getListeners(ActionListener.class)) {
			actionListener.actionPerformed(actionEvent);
		}
	}

}
