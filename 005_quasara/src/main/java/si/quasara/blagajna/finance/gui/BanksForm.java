/*
 * Table-and-edit form for banks: it gives the base class the form and entity types plus a list of
 * "name", ascending order and "swift", then fills the table once with every bank from the list
 * session's DAO.
 */
package si.quasara.blagajna.finance.gui;

import java.io.Serializable;
import java.util.Arrays;

import javax.swing.SortOrder;

import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.party.dao.BankDAO;
import si.quasara.blagajna.party.data.common.identifier.Bank;

public class BanksForm extends JTableAndEditForm<BankForm, Bank> {

	public BanksForm() {
		super(BankForm.class, Bank.class, Arrays.asList(new Serializable[] { "name", SortOrder.ASCENDING, "swift" }));

		updateTable(BankDAO.getInstance(getListSession()).findAll());
	}

}
