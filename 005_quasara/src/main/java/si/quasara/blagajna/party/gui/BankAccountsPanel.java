/*
 * Panel listing a party's bank accounts, built on MultiSomethingPanel with banks as the selectable
 * type. BankAccountHelper tells the generic panel how to add, update, remove and list accounts on
 * a Party, and which banks to offer. The bank list is read from the database once, when the helper
 * is built, so banks added later show up only in a new panel.
 */
package si.quasara.blagajna.party.gui;

import java.util.List;
import java.util.Set;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.party.dao.BankDAO;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.identifier.Bank;
import si.quasara.blagajna.party.data.common.identifier.BankAccount;
import si.quasara.common.hibernate.HibernateUtils;

public class BankAccountsPanel<PARTY extends Party> extends MultiSomethingPanel<PARTY, BankAccount, Bank> {

	public BankAccountsPanel() {
		super(new BankAccountHelper());
	}

	public String getTitle() {
		return I18n.i18n("PartyBasicsForm.BankAccountsPanel.Title", "Bank accounts");
	}

	/**
	 * Bank list is fetched in its own short-lived session that is closed in finally, even if
	 * findAll throws.
	 */
	private static class BankAccountHelper extends Helper<BankAccount, Bank> {

		private Bank[] banks;

		private BankAccountHelper() {
			// load all banks; the first option is an empty (null) bank
			Session listSession = HibernateUtils.createSession();
			try {
				List<Bank> dbBanks = BankDAO.getInstance(listSession).findAll();
				// The null at index 0 is the "no bank" choice, so an account can be saved without
				// a bank; defaultType returns null to match it.
				dbBanks.add(0, null);
				banks = dbBanks.toArray(new Bank[dbBanks.size()]);
			} finally {
				listSession.close();
			}
		}

		@Override
		public BankAccount addEntity(Party party, Bank bank, String bankAccountNumber, String comment) {
			BankAccount ban = new BankAccount(bank, bankAccountNumber);
			party.addBankAccount(ban);
			return ban;
		}

		@Override
		public void updateEntity(BankAccount bankAccountNumber, Bank bank, String string, String comment) {
			bankAccountNumber.setBank(bank);
			bankAccountNumber.setNumber(string);
		}

		@Override
		public void removeEntity(Party party, BankAccount bankAccountNumber) {
			party.removeBankAccount(bankAccountNumber);
		}

		@Override
		public Set<BankAccount> getEntities(Party party) {
			return party.getBankAccounts();
		}

		@Override
		public Bank[] getTypes() {
			return banks;
		}

		@Override
		public Bank getType(BankAccount entity) {
			return entity.getBank();
		}

		@Override
		public Bank defaultType() {
			return null;
		}

		@Override
		public String getText(BankAccount entity) {
			return entity.getNumber();
		}

		@Override
		public boolean isCommentInUse() {
			// Returning false tells the panel not to use comments, which is why getCommentText
			// returns null.
			return false;
		}

		@Override
		public String getCommentText(BankAccount entity) {
			return null;
		}

	}
}
