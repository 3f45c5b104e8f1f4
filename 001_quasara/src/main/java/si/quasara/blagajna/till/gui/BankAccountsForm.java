/*
 * Lists bank accounts in a table and edits them through a form. The superclass pairs a table built
 * from three property-path columns with the BankAccountForm that createEditForm supplies. The
 * constructor fills the table with every account the DAO returns.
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
import si.quasara.blagajna.till.data.BankStatementSettings;

public class BankAccountsForm extends JTableAndEditForm<BankAccountForm, BankStatementSettings> {

    public BankAccountsForm() {
        super(I18n.i18n("BankAccountsForm.Title","Bank accounts"), new JSuperTable(getTableColumnProviders()) );
        // This runs after the superclass constructor, so the inherited list session already
        // exists. Rows are loaded only once, here.
        updateTable(BankAccountDAO.getInstance(getListSession()).findAll());
    }

    @Override
    protected BankAccountForm createEditForm() {
        return new BankAccountForm();
    }

    private static List<? extends TableColumnProvider> getTableColumnProviders() {
        // A dotted path such as "bank.name" is followed from the account to its bank's name. The
        // other two paths read the account's own properties.
        return Arrays.asList(
                new PropertyPathTableColumnProvider(I18n.i18n("BankAccountsForm.Name", "Name"), String.class, "name"),
                new PropertyPathTableColumnProvider(I18n.i18n("BankAccountsForm.Bank", "Bank"), String.class, "bank.name"),
                new PropertyPathTableColumnProvider(I18n.i18n("BankAccountsForm.Number", "Number"), String.class, "number")
        );
    }
}
