/*
 * Holds one party's bank account details as four strings that Jackson reads and writes straight to
 * and from the fields.
 */
package si.quasara.advantik.cloud.party.registry.ecr.dto.v1;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Binding goes through fields only, so the JSON property names are the field names and the getters
 * and setters play no part; unknown incoming properties are dropped instead of failing.
 */
@JsonAutoDetect(
		fieldVisibility = JsonAutoDetect.Visibility.ANY
	,	getterVisibility = JsonAutoDetect.Visibility.NONE
	, 	setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown=true)
public class BankAccount {
	private String bankName;
	private String accountNumber;
	private String ibanCountry;
	private String swift;
	
	/**
	 * Jackson needs this no-argument constructor to create the object before it fills the fields.
	 */
	public BankAccount() {
		
	}
	
	public BankAccount(final String bankName, final String accountNumber, final String ibanCountry, final String swift) {
		this.bankName = bankName;
		this.accountNumber = accountNumber;
		this.ibanCountry = ibanCountry;
		this.swift = swift;
	}

	public String getBankName() {
		return bankName;
	}

	public String getAccountNumber() {
		return accountNumber;
	}

	public String getIbanCountry() {
		return ibanCountry;
	}

	public String getSwift() {
		return swift;
	}

	public void setBankName(final String bankName) {
		this.bankName = bankName;
	}

	public void setAccountNumber(final String accountNumber) {
		this.accountNumber = accountNumber;
	}

	public void setIbanCountry(final String ibanCountry) {
		this.ibanCountry = ibanCountry;
	}

	public void setSwift(final String swift) {
		this.swift = swift;
	}
}
