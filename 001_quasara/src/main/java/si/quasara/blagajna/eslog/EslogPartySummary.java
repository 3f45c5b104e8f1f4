/*
 * Carries the party details an e-invoice needs for vendor or purchaser: name, address, bank
 * account, VAT number and registration number, all set once in the constructor with no setters.
 */
package si.quasara.blagajna.eslog;

import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.party.data.common.identifier.BankAccount;

public class EslogPartySummary {
    private String name;
    private GeographicAddress geographicAddress;
    /**
     * The constructor accepts null for any field; nothing here checks it.
     */
    private BankAccount bankAccount;
    private String vatNumber;
    private String registrationNumber;

    public EslogPartySummary(String name, GeographicAddress geographicAddress, BankAccount bankAccount, String vatNumber, String registrationNumber) {
        this.name = name;
        this.geographicAddress = geographicAddress;
        this.bankAccount = bankAccount;
        this.vatNumber = vatNumber;
        this.registrationNumber = registrationNumber;
    }

    public String getName() {
        return name;
    }

    public GeographicAddress getGeographicAddress() {
        return geographicAddress;
    }

    public BankAccount getBankAccount() {
        return bankAccount;
    }

    public String getVatNumber() {
        return vatNumber;
    }

    public String getRegistrationNumber() {
        return registrationNumber;
    }
}
