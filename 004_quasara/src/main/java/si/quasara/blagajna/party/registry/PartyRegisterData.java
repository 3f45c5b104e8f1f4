/*
 * Holds one party's record from a business register and turns it into the model's address and bank
 * account types. The constructor sets the plain fields. Bank accounts are resolved on demand: a
 * record without an id uses the accounts handed in with it, and a record with an id loads its
 * stored accounts by that id. Each account's bank is looked up by SWIFT code in the database and
 * created there when SWIFT and bank name are both known, so reading the accounts can write to the
 * database.
 */
package si.quasara.blagajna.party.registry;

import java.util.HashSet;
import java.util.Set;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.party.dao.BankDAO;
import si.quasara.blagajna.party.data.common.address.Country;
import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.party.data.common.address.GeographicAddressType;
import si.quasara.blagajna.party.data.common.identifier.Bank;
import si.quasara.blagajna.party.data.common.identifier.BankAccount;
import si.quasara.blagajna.party.data.common.identifier.BankAccountNumber;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.StringUtils;

public class PartyRegisterData {

	private Long id;

	private String fullName;

	private String name;

	private String addressLine;

	private String zipCode;

	private String city;

	private String country;

	private boolean vatLiable;

	private String emso;

	private String vatNumber;

	private Set<PartyRegisterBankAccountData> bankAccountsData = new HashSet<PartyRegisterBankAccountData>();

	public PartyRegisterData(Long id, String name, String addressLine,
			String zipCode, String city, boolean vatLiable, String emso,
			String vatNumber, String fullname) {
		this.id = id;
		this.name = name;
		this.addressLine = addressLine;
		this.zipCode = zipCode;
		this.city = city;
		this.vatLiable = vatLiable;
		this.emso = emso;
		this.vatNumber = vatNumber;
		this.fullName = fullname;
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		// A null name or one shorter than two characters falls back to the full name, so a name of
		// "A" yields fullName.
		if (this.name != null && this.name.length() >= 2) {
			return name;
		} else {
			return fullName;
		}
	}
	
	public String getFullName() {
		return this.fullName;
	}
	
	public String getAddressLine() {
		return addressLine;
	}

	public String getZipCode() {
		return zipCode;
	}

	public String getCity() {
		return city;
	}

	public String getCountry() {
		return country;
	}

	public boolean isVatLiable() {
		return vatLiable;
	}

	public String getEmso() {
		return emso;
	}

	public String getVatNumber() {
		return vatNumber;
	}

	public Set<BankAccountNumber> getBankAccountNumbers() {
		Set<BankAccountNumber> bankAccountNumbers = new HashSet<BankAccountNumber>();
		// One session serves every bank lookup and any new bank in the loop, and the finally block
		// closes it even when a lookup or save throws.
		Session session = HibernateUtils.createSession();
		try {
			// A record without an id has no stored accounts, so the in-memory set is used;
			// otherwise the stored accounts for the id are loaded.
			for (PartyRegisterBankAccountData partyDirectoryBankAccountData : getId() == null ? bankAccountsData : PartiesRegisterUtils
					.findBankAccounts(getId())) {
				String accountNumber = partyDirectoryBankAccountData
						.getBankAccountNumber();
				// Accounts with a null or empty number are skipped and add no entry.
				if (accountNumber != null && accountNumber.isEmpty() == false) {

					Bank bank = BankDAO.getInstance(session).findBySwift(partyDirectoryBankAccountData.getSwift());
					if (bank == null) {
						bank = addNewBankIfPossible(session, partyDirectoryBankAccountData);
					}
					
					// The entry holds the IBAN and may carry a null bank when none was found or
					// could be created.
					bankAccountNumbers.add(new BankAccountNumber(bank,
							partyDirectoryBankAccountData.getIBAN()));
				}
			}

			return bankAccountNumbers;
		} finally {
			session.close();
		}
	}

	/**
	 * Accounts handed in with data that has no id in the local register, as from the online registry.
	 */
	public Set<PartyRegisterBankAccountData> getBankAccountsData() {
		return bankAccountsData;
	}

	/**
	 * The register's accounts as the party's bank accounts. Accounts whose bank stays unknown are
	 * left out, since a bank account needs its bank.
	 */
	public Set<BankAccount> getBankAccounts() {
		Set<BankAccount> bankAccounts = new HashSet<BankAccount>();
		for (BankAccountNumber bankAccountNumber : getBankAccountNumbers()) {
			if (bankAccountNumber.getBank() != null) {
				bankAccounts.add(new BankAccount(bankAccountNumber.getBank(), bankAccountNumber.getIdentifier()));
			}
		}
		return bankAccounts;
	}

	/**
	 * Returns null when SWIFT or bank name is null or empty. Otherwise it saves the bank in its
	 * own transaction and commits before returning, so the row is stored before the next account
	 * is looked up.
	 */
	private Bank addNewBankIfPossible(Session session, PartyRegisterBankAccountData partyDirectoryBankAccountData) {
		String swift = partyDirectoryBankAccountData.getSwift();
		String bankName = partyDirectoryBankAccountData.getBankName();
		if (StringUtils.isEmptyOrNull(swift) || StringUtils.isEmptyOrNull(bankName)) {
			return null;
		} 
		Transaction tx = session.beginTransaction();
		Bank bank = new Bank(bankName, swift);
		bank.save(session);
		tx.commit();
		return bank;
	}

	public GeographicAddress getMainGeographicAddress() {
		// Builds a new MAIN address on each call, with the country fixed to Slovenia.
		return new GeographicAddress(GeographicAddressType.MAIN,
				getAddressLine(), getZipCode(), getCity(), Country.SLOVENIA);
	}

	public boolean isShortNameAvailable() {
		// True only when getName differs from the full name, with nulls counted as empty. Name
		// "AB" with full name "AB Ltd" gives true, while name "A" falls back to the full name and
		// gives false.
		return !StringUtils.emptyIfNull(getFullName()).equals(StringUtils.emptyIfNull(getName()));
	}

}
