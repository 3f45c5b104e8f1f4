/*
 * Converts a party register entry into a new Organization, copying the name, VAT number, VAT
 * liability, main address and bank accounts.
 */
package si.quasara.blagajna.party.registry;

import java.util.ArrayList;
import java.util.Set;

import si.quasara.blagajna.party.data.common.identifier.BankAccount;
import si.quasara.blagajna.party.data.organization.Organization;
import si.quasara.blagajna.party.data.organization.VatLiableType;

public class PartyRegisterMapper {

    public static Organization fromRegisterData(PartyRegisterData registerData) {
        Organization org = new Organization();
        org.setName(registerData.getName());
        org.setVatNumber(registerData.getVatNumber());
        org.setVatLiableType(registerData.isVatLiable() ? VatLiableType.YES : VatLiableType.NO);

        org.setMainGeographicAddress(registerData.getMainGeographicAddress());

        // Resolving the bank accounts may save new banks to the database as a side effect.
        addBankAccounts(org, registerData.getBankAccounts());
        return org;
    }

    private static void addBankAccounts(Organization org, Set<BankAccount> bankAccounts) {
        // The accounts are copied into a fresh list before being handed to the organization.
        org.addBankAccounts(new ArrayList<>(bankAccounts));
    }
}
