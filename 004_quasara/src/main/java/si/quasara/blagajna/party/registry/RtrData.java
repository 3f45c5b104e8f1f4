/*
 * One bank account row parsed from the register file: account number, IBAN country, bank
 * registration number and account type, plus the holder's short name and VAT number, which are set
 * later during parsing. The bank's SWIFT code and name are resolved through RtrBank on every call.
 */
package si.quasara.blagajna.party.registry;

import java.util.HashSet;
import java.util.Set;

public class RtrData {
	/**
	 * The account types that isValid accepts; any other character makes a row invalid.
	 */
	static final Set<Character> VALID_ACCOUNT_TYPES = new HashSet<Character>() {{
	    add('T');
	    add('D');
	    add('Z');
	    add('S');
	}}; 
	
	private String bankAccountNumber;
	private String IbanCountry;
	private String maticnaBanke;
	private char accountType;
	private String shortName;
	private String vatNumber;
	
	public RtrData(String bankAccountNumber, String IbanCountry, String maticnaBanke, char accountType) {
		this.bankAccountNumber = bankAccountNumber;
		this.IbanCountry = IbanCountry;
		this.maticnaBanke = maticnaBanke;
		this.accountType = accountType;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}
	
	public void setVatNumber(String vatNumber) {
		this.vatNumber = vatNumber;
	}

	public String getBankAccountNumber() {
		return bankAccountNumber;
	}

	public String getIbanCountry() {
		return IbanCountry;
	}
	
	public String getSwift() {
		RtrBank bank = RtrBank.getBank(maticnaBanke);
		if (bank != null) {
			return bank.getSwift();
		} else {
			// An empty string, not null, is returned when the bank registration number is not in
			// the table; getBankName does the same.
			return "";
		}
	}
	
	public String getBankName() {
		RtrBank bank = RtrBank.getBank(maticnaBanke);
		if (bank != null) {
			return bank.getName();
		} else {
			return "";
		}
	}
	
	public String getShortName() {
		return shortName;
	}
	
	public String getVatNumber() {
		return vatNumber;
	}

	public char getAccountType() {
		return accountType;
	}
	
	public boolean isValid() {
		return VALID_ACCOUNT_TYPES.contains(accountType);
	}
	
}
