/*
 * Builds a new Organization from a register record: it copies the name, VAT number, VAT liability
 * and main address, and adds the record's bank account numbers to the organization's registered
 * identifiers.
 */
package si.quasara.blagajna.party.registry;

import java.util.Set;

import si.quasara.blagajna.party.data.common.identifier.BankAccountNumber;
import si.quasara.blagajna.party.data.organization.Organization;
import si.quasara.blagajna.party.data.organization.VatLiableType;

public class PartyRegisterMapper {

	public static Organization fromRegisterData(PartyRegisterData registerData) {
		Organization org = new Organization();
		org.setName(registerData.getName());
		org.setVatNumber(registerData.getVatNumber());
		org.setVatLiableType(registerData.isVatLiable() ? VatLiableType.YES
				: VatLiableType.NO);
		org.setMainGeographicAddress(registerData.getMainGeographicAddress());
		// Reading the account numbers opens a database session and may create banks; entries whose
		// bank is null are added as well.
		addBankAccounts(org, registerData.getBankAccountNumbers());
		return org;
	}

	private static void addBankAccounts(Organization org,
			Set<BankAccountNumber> bankAccountNumbers) {
		org.getRegisteredIdentifiers().addAll(bankAccountNumbers);
	}

}
