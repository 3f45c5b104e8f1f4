/*
 * Table of customer classes with code, name and description columns, edited through
 * CustomerClassForm and filled once at construction.
 */
package si.quasara.blagajna.party.gui;

import java.util.Arrays;

import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.party.dao.CustomerClassDAO;
import si.quasara.blagajna.party.data.common.CustomerClass;

public class CustomerClassesForm extends JTableAndEditForm<CustomerClassForm, CustomerClass> {

	public CustomerClassesForm() {
		super(CustomerClassForm.class, CustomerClass.class, Arrays.asList("code", "name", "description"));
		updateTable(CustomerClassDAO.getInstance(getListSession()).findAll());
	}
}
