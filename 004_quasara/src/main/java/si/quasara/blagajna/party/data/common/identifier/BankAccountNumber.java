/*
 * Bank account entry among the registered identifiers, linked to a Bank. Every number it stores
 * must first pass BankAccountNumberChecker.
 */
package si.quasara.blagajna.party.data.common.identifier;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;

@Entity
public class BankAccountNumber extends RegisteredIdentifier {

	@ManyToOne
	private Bank bank;

	protected BankAccountNumber() {
	}

	public BankAccountNumber(Bank bank, String account) {
		// The parent constructor calls the override below, so the number is checked before the
		// bank is assigned.
		super(RegisteredIdentifierType.BANK_ACCOUNT, account);
		setBank(bank);
	}

	public Bank getBank() {
		return bank;
	}

	public void setBank(Bank bank) {
		this.bank = bank;
	}

	@Override
	public void setIdentifier(String identifier) {
		// Runs before the inherited setter, so a rejected number is never stored.
		BankAccountNumberChecker.checkBankAccountNumber(identifier);
		super.setIdentifier(identifier);
	}

	@Override
	protected void checkType(RegisteredIdentifierType type) {
		if (type != RegisteredIdentifierType.BANK_ACCOUNT) {
			throw new IllegalArgumentException("BankAccountNumbers can only be of type BANK_ACCOUNT");
		}
	}
}
