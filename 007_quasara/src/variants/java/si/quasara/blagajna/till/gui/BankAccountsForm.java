/*
 * Shows all bank accounts in a table with name, bank and number columns, loaded through
 * BankAccountDAO in the list session, and uses BankAccountForm to edit the selected row.
 */
package si.quasara.blagajna.till.gui;

import java.util.Arrays;
import java.util.List;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.till.dao.BankAccountDAO;
import si.quasara.blagajna.till.data.BankAccount;

public class BankAccountsForm extends JTableAndEditForm<BankAccountForm, BankAccount> {

    public BankAccountsForm() {
        // The columns are built statically because they must exist before the superclass
        // constructor runs.
        super(I18n.i18n("BankAccountsForm.Title", "Bank accounts"), new JSuperTable(getTableColumnProviders()));
        updateTable(BankAccountDAO.getInstance(getListSession()).findAll());
    }

    @Override
    protected BankAccountForm createEditForm() {
        return new BankAccountForm();
    }

    private static List<? extends TableColumnProvider> getTableColumnProviders() {
        // Property paths go through the account's number, so "number.bank.name" reads the bank
        // name of the BankAccountNumber.
        return Arrays.asList(
                new PropertyPathTableColumnProvider(I18n.i18n("BankAccountsForm.Name", "Name"), String.class, "name"),
                new PropertyPathTableColumnProvider(I18n.i18n("BankAccountsForm.Bank", "Bank"), String.class, "number.bank.name"),
                new PropertyPathTableColumnProvider(I18n.i18n("BankAccountsForm.Number", "Number"), String.class, "number.identifier"));
    }

}
