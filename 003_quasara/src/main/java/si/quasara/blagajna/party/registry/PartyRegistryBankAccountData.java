/*
 * Holds one bank account from a party register entry and returns its SWIFT code widened to eleven
 * characters where needed, plus an IBAN built from the country part and the account number.
 */
package si.quasara.blagajna.party.registry;

public class PartyRegistryBankAccountData extends PartyRegisterBankAccountData {

    private String bankName;
    private String bankAccountNumber;
    private String IBANCountry;
    private String swift;

    public PartyRegistryBankAccountData(String bankName, String bankAccountNumber, String IBANCountry, String swift) {
        super(bankName, bankAccountNumber, IBANCountry, swift);
        this.bankName = bankName;
        this.bankAccountNumber = bankAccountNumber;
        this.IBANCountry = IBANCountry;
        // An eight-character SWIFT code gets the suffix XXX, so ABCDEFGH becomes ABCDEFGHXXX;
        // codes of any other length are kept as given.
        this.swift = swift.length() == 8 ? swift.concat("XXX") : swift;
    }

    public String getBankName() {
        return bankName;
    }

    public String getBankAccountNumber() {
        return bankAccountNumber;
    }

    public String getIBAN() {
        return IBANCountry + " " + bankAccountNumber;
    }

    public String getSwift() {
        return swift;
    }
}
