/*
 * Plain holder of the party data an e-invoice needs for the vendor or purchaser: name, address,
 * bank account, VAT number, emso and registration number. All are set once in the constructor and
 * only read afterwards.
 */
package si.quasara.blagajna.eslog;

import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.party.data.common.identifier.BankAccountNumber;

public class EslogPartySummary {

	private String name;
	private GeographicAddress geographicAddress;
	private BankAccountNumber bankAccountNumber;
	private String vatNumber;
	private String emso;
	private String registrationNumber;

	/**
	 * Any field may be null; nothing here checks the values.
	 */
	public EslogPartySummary(
			String name,
			GeographicAddress geographicAddress,
			BankAccountNumber bankAccountNumber,
			String vatNumber,
			String emso,
			String registrationNumber) {
		this.name = name;
		this.geographicAddress = geographicAddress;
		this.bankAccountNumber = bankAccountNumber;
		this.vatNumber = vatNumber;
		this.emso = emso;
		this.registrationNumber = registrationNumber;
	}

	public String getName() {
		return name;
	}

	public GeographicAddress getGeographicAddress() {
		return geographicAddress;
	}

	public BankAccountNumber getBankAccountNumber() {
		return bankAccountNumber;
	}

	public String getVatNumber() {
		return vatNumber;
	}

	public String getEmso() {
		return emso;
	}

	public String getRegistrationNumber() {
		return registrationNumber;
	}
}
