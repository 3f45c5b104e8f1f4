/*
 * Holds one bank account row of the parties register, as built by
 * PartiesRegisterUtils.findBankAccounts.
 */
package si.quasara.blagajna.party.registry;

public class PartyRegisterBankAccountData {

	private String bankName;
	private String bankAccountNumber;
	private String IBANCountry;
	private String swift;
	
	public PartyRegisterBankAccountData(String bankName,
			String bankAccountNumber, String IBANCountry, String swift) {
		this.bankName = bankName;
		this.bankAccountNumber = bankAccountNumber;
		this.IBANCountry = IBANCountry;
		this.swift = swift;
	}
	
	public String getBankName() {
		return bankName;
	}

	public String getBankAccountNumber() {
		return bankAccountNumber;
	}

	/**
	 * Joins the stored IBAN part and the account number with one space, so "XX00" and "123" give
	 * "XX00 123"; a null part appears as "null".
	 */
	public String getIBAN() {
		return IBANCountry + " " + bankAccountNumber;
	}
	
	public String getSwift() {
		return swift;
	}

}
