/*
 * A JSON-mapped party record. Jackson creates it with the no-argument constructor and sets the
 * private fields directly, since getters and setters are hidden from it. Code only reads the
 * values through getters.
 */
package si.quasara.advantik.cloud.party.registry.ecr.dto.v1;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A party as the registry returns it. Jackson reads and writes the fields directly, as in
 * BankAccount; unknown JSON properties are skipped.
 */
@JsonAutoDetect(
		fieldVisibility = JsonAutoDetect.Visibility.ANY
	,	getterVisibility = JsonAutoDetect.Visibility.NONE
	,	isGetterVisibility = JsonAutoDetect.Visibility.NONE
	, 	setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown=true)
public class Party {
	private String taxNumber;
	private String shortName;
	private String longName;
	private String address;
	private String zipCode;
	private String city;
	/**
	 * A primitive, so it stays false when the JSON omits it.
	 */
	private boolean vatLiable;
	private String emso;
	/**
	 * Starts as an empty list, so a response without bankAccounts yields an empty list instead of
	 * null.
	 */
	private List<BankAccount> bankAccounts = new ArrayList<>();

	public Party() {

	}

	public String getTaxNumber() {
		return taxNumber;
	}

	public String getShortName() {
		return shortName;
	}

	public String getLongName() {
		return longName;
	}

	public String getAddress() {
		return address;
	}

	public String getZipCode() {
		return zipCode;
	}

	public String getCity() {
		return city;
	}

	public boolean isVatLiable() {
		return vatLiable;
	}

	public String getEmso() {
		return emso;
	}

	/**
	 * Returns the field itself, not a copy, so changes to the list change this party.
	 */
	public List<BankAccount> getBankAccounts() {
		return bankAccounts;
	}
}
