/*
 * Chooses the bank account for an operation. With one account it is returned directly. With
 * several, the user picks from a combo box dialog preselected with their last choice, and a new
 * choice is stored in the current user's internal properties under a fixed key.
 */
package si.quasara.blagajna.order.gui;

import java.util.List;

import javax.swing.JComponent;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.till.dao.BankAccountDAO;
import si.quasara.blagajna.till.data.BankAccount;
import si.quasara.blagajna.user.data.InternalUserProperties;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.BusinessException;
import si.quasara.common.gui.mgwidget.MgOptionPane;

public class SelectBankAccountDialog {

    private static final String USERS_PRE_SELECTED_BANK_ACCOUNT_PROPERTY_KEY = "SelectBankAccountDialog.PreselectedBankAccountComboBox";

    public static BankAccount show(JComponent owner, String message, Session session) {
        // The query has no filter, so every BankAccount the session can see is offered.
        List<BankAccount> bankAccounts = session.createQuery("FROM BankAccount").list();
        if (bankAccounts.isEmpty()) {
            throw new BusinessException(I18n.i18n("BankStatementForm.NoBankAccountsFound", "No bank accounts were found for this organization unit"));
        } else if (bankAccounts.size() == 1) {
            return bankAccounts.get(0);
        } else {
            BankAccount preselectedBankAccount = getPreselectedBankAccountForUser(session);
            BankAccount selectedAccount = MgOptionPane.showComboBoxDialog(owner, message,
                I18n.i18n("BankStatementsForm.BankAccountSelectorTitle", "Bank account selection"),
                bankAccounts, preselectedBankAccount);

            // The preference is rewritten only when the user picked an account other than the
            // preselected one; a null result is returned as is and stores nothing.
            if (selectedAccount != null && !selectedAccount.equals(preselectedBankAccount)) {
                saveSelectedAccountUserProperties(selectedAccount);
            }

            return selectedAccount;
        }
    }

    private static void saveSelectedAccountUserProperties(BankAccount selectedAccount) {
        InternalUserProperties internalProperties = User.currentUser().getInternalProperties();
        internalProperties.setProperty(USERS_PRE_SELECTED_BANK_ACCOUNT_PROPERTY_KEY, selectedAccount.getId());
    }

    private static BankAccount getPreselectedBankAccountForUser(Session session) {
        InternalUserProperties internalProperties = User.currentUser().getInternalProperties();
        // With no stored id there is no preselection, and the dialog opens with null as its
        // preselected item.
        Long bankAccountId = internalProperties.getLongProperty(USERS_PRE_SELECTED_BANK_ACCOUNT_PROPERTY_KEY);
        return bankAccountId != null ? (BankAccount)BankAccountDAO.getInstance(session).findById(bankAccountId, false) : null;
    }
}
