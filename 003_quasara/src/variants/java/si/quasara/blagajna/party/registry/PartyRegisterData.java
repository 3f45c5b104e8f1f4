/*
 * Carries one party's entry from a register lookup and turns it into domain pieces: a display
 * name, a main address, and bank accounts resolved against the database. Bank account entries are
 * added through the set that getBankAccountsData returns. getBankAccounts then reads that set,
 * opens its own Hibernate session and creates any missing banks.
 */
package si.quasara.blagajna.party.registry;

import java.util.Collections;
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
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.StringUtils;

public class PartyRegisterData {

    private String name;
    private String fullName;
    private String addressLine;
    private String zipCode;
    private String city;
    private String country;
    private boolean vatLiable;
    private String emso;
    private String vatNumber;
    /**
     * Filled only through getBankAccountsData, since no constructor or setter adds to it.
     */
    private Set<PartyRegistryBankAccountData> bankAccountsData = new HashSet<>();

    public PartyRegisterData(String name, String addressLine, String zipCode, String city,
                             boolean vatLiable, String emso, String vatNumber, String fullname) {
        this.name = name;
        this.addressLine = addressLine;
		this.zipCode = zipCode;
        this.city = city;
        this.vatLiable = vatLiable;
        this.emso = emso;
        this.vatNumber = vatNumber;
        this.fullName = fullname;
	}

    public String getName() {
        // A null name, or one shorter than two characters, falls back to the full name, so a name
        // of A with full name Alpha Trade returns Alpha Trade.
        if (name == null || name.length() < 2)
            return fullName;
        return name;
    }

    public String getFullName() {
        return fullName;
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

    public Set<BankAccount> getBankAccounts() {
        // Builds a new set on each call. With no entries it returns an empty set without opening a
        // session.
        if (bankAccountsData.isEmpty()) {
            return Collections.emptySet();
        }

        Set<BankAccount> bankAccounts = new HashSet<>();
        Session session = HibernateUtils.createSession();
        try {
            for (PartyRegistryBankAccountData partyDirectoryBankAccountData: bankAccountsData) {
                String accountNumber = partyDirectoryBankAccountData.getBankAccountNumber();
                if (accountNumber == null || accountNumber.isEmpty()) {
                    continue;
                }

                // does bank exist in database
                Bank bank = BankDAO.getInstance(session).findBySwift(partyDirectoryBankAccountData.getSwift());
                // An unknown SWIFT code leads to a new bank. If no bank can be made, only that
                // entry is dropped.
                if (bank == null) {
                    // bank does not exist, add bank
                    bank = addNewBankIfPossible(session, partyDirectoryBankAccountData);
                    if (bank == null)
                        continue;
                }

                bankAccounts.add(new BankAccount(bank, partyDirectoryBankAccountData.getIBAN()));
            }
            return bankAccounts;
        } finally {
            // The session is closed even when a lookup or save throws.
            session.close();
        }
    }

    public Set<PartyRegistryBankAccountData> getBankAccountsData() {
        return bankAccountsData;
    }

    private Bank addNewBankIfPossible(Session session, PartyRegistryBankAccountData partyDirectoryBankAccountData) {
        String swift = partyDirectoryBankAccountData.getSwift();
        String bankName = partyDirectoryBankAccountData.getBankName();
        // A bank needs both a SWIFT code and a name; otherwise null tells the caller to skip the
        // account.
        if (StringUtils.isEmptyOrNull(swift) || StringUtils.isEmptyOrNull(bankName))
            return null;
        // Each new bank is saved and committed in its own transaction on the caller's session.
        Transaction tx = session.beginTransaction();
        Bank bank = new Bank(bankName, swift);
        bank.save(session);
        tx.commit();
        return bank;
    }

    public GeographicAddress getMainGeographicAddress() {
        // Always builds a MAIN address in Slovenia from the address line, zip code and city.
        return new GeographicAddress(GeographicAddressType.MAIN, getAddressLine(), getZipCode(), getCity(), Country.SLOVENIA);
    }

    public boolean isShortNameAvailable() {
        // Returns true only when the short name differs from the full name, with null read as
        // empty. A name shorter than two characters falls back to the full name and so gives
        // false.
        return ! StringUtils.emptyIfNull(getFullName()).equals(StringUtils.emptyIfNull(getName()));
    }
}
