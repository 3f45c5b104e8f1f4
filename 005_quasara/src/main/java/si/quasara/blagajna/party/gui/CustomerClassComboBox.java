/*
 * Combo box of customer classes loaded from the database, with a leading empty choice. It hides
 * itself when no classes exist.
 */
package si.quasara.blagajna.party.gui;

import java.util.List;

import javax.swing.DefaultComboBoxModel;

import org.hibernate.Session;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.party.dao.CustomerClassDAO;
import si.quasara.blagajna.party.data.common.CustomerClass;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;

public class CustomerClassComboBox extends MgComboBox {

	public CustomerClassComboBox() {
		// skip loading data when the application isn't running
		if (!Application.isRunning()) {
			return;
		}

		Session listSession = HibernateUtils.createSession();
		try {
			setRenderer(MgListCellRenderer.createNameRenderer());

			List<CustomerClass> categories = CustomerClassDAO.getInstance(listSession).findAll();
			// The null at index 0 is the "no class" choice that isEntered reports as false.
			categories.add(0, null);
			setModel(new DefaultComboBoxModel(categories.toArray()));

			// Hidden when the list holds only the null entry, e.g. no classes in the database
			// gives size 1.
			setVisible(categories.size() > 1);

		} finally {
			listSession.close();
		}
	}


	public CustomerClass getCustomerClass() {
		return (CustomerClass) getSelectedItem();
	}

	public void setCustomerClass(CustomerClass customerClass) {
		setSelectedItem(customerClass, true);
	}

	public boolean isEntered() {
		return (getSelectedItem() != null);
	}

}
