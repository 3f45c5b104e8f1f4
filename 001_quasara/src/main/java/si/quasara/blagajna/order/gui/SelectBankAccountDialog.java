/*
 * Picks the BankStatementSettings to work with. If there are none it throws a BusinessException,
 * and if there is exactly one it returns it without asking. With several, it shows a combo dialog
 * preselected with the account id remembered in the current user's internal properties. A
 * different choice is written back under a fixed property key, so the next call preselects it.
 */
package si.quasara.blagajna.order.gui;

import java.util.List;

import javax.swing.JComponent;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.till.dao.BankAccountDAO;
import si.quasara.blagajna.till.data.BankStatementSettings;
import si.quasara.blagajna.user.data.InternalUserProperties;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.BusinessException;
import si.quasara.common.gui.mgwidget.MgOptionPane;

public class SelectBankAccountDialog {

	private static final String USERS_PRE_SELECTED_BANK_ACCOUNT_PROPERTY_KEY = "SelectBankAccountDialog.PreselectedBankAccountComboBox";


	static public BankStatementSettings show(JComponent owner, String message, Session session) {
		// An HQL query with no filter loads every BankStatementSettings row that the session can
		// see.
		List<BankStatementSettings> bankStatementSettings = session.createQuery("FROM BankStatementSettings").list();
		if(bankStatementSettings.isEmpty()) {
			throw new BusinessException(I18n.i18n("BankStatementForm.NoBankAccountsFound", "No bank accounts were found for this organization unit"));
		}

		if(bankStatementSettings.size() == 1) {
			return bankStatementSettings.get(0);
		}

		BankStatementSettings preselectedBankStatementSettings = getPreselectedBankAccountForUser(session);
		BankStatementSettings selectedAccount = MgOptionPane.showComboBoxDialog(owner,
			message,
			I18n.i18n("BankStatementsForm.BankAccountSelectorTitle", "Bank account selection"),
			bankStatementSettings, preselectedBankStatementSettings);
		// A null result is returned unchanged and leaves the stored preference alone. Re-choosing
		// the remembered account also writes nothing.
		if(selectedAccount != null  &&  ! selectedAccount.equals(preselectedBankStatementSettings)) {
			saveSelectedAccountUserProperties(selectedAccount);
		}
		return selectedAccount;
	}


	private static void saveSelectedAccountUserProperties(BankStatementSettings selectedAccount) {
		InternalUserProperties internalProperties = User.currentUser().getInternalProperties();
		internalProperties.setProperty(USERS_PRE_SELECTED_BANK_ACCOUNT_PROPERTY_KEY, selectedAccount.getId());
	}


	/**
	 * Returns null when the user has no stored id, which leaves the combo without a preselection.
	 * Otherwise the id is resolved through BankAccountDAO.
	 */
	private static BankStatementSettings getPreselectedBankAccountForUser(Session session) {
		InternalUserProperties internalProperties = User.currentUser().getInternalProperties();
		Long bankAccountId = internalProperties.getLongProperty(USERS_PRE_SELECTED_BANK_ACCOUNT_PROPERTY_KEY);

		return (bankAccountId != null) ? (BankStatementSettings) (Object) BankAccountDAO.getInstance(session).findById(bankAccountId, false) : null;
	}

}
