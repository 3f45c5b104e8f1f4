/*
 * Flattens a party into the values an export needs: whether it is an organization, its VAT
 * liability, phone, fax, email, web address, one bank account and its roles. There are two ways to
 * build one. The first takes an Organization entity and copies all of these values through the
 * private constructor. The second takes plain values and leaves the contact data, the bank account
 * and the roles null. Each of the String getters returns null when the value behind it is absent.
 * hasRole looks only at role types that are HardcodedPartyRoleType.
 */
package si.quasara.blagajna.common.util.export;

import java.util.Set;

import si.quasara.blagajna.party.data.common.HardcodedPartyRoleType;
import si.quasara.blagajna.party.data.common.PartyRole;
import si.quasara.blagajna.party.data.common.PartyRoleType;
import si.quasara.blagajna.party.data.common.address.ElectronicAddress;
import si.quasara.blagajna.party.data.common.address.ElectronicAddressType;
import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.party.data.common.address.GeographicAddressFields;
import si.quasara.blagajna.party.data.common.address.PhoneNumber;
import si.quasara.blagajna.party.data.common.address.PhoneNumberType;
import si.quasara.blagajna.party.data.common.identifier.BankAccountNumber;
import si.quasara.blagajna.party.data.common.identifier.RegisteredIdentifierType;
import si.quasara.blagajna.party.data.organization.Organization;
import si.quasara.blagajna.party.data.organization.VatLiableType;

public class ExportPartySummary extends BasicPartySummary {
    
    private Boolean isOrganization;
    private VatLiableType vatLiableType;
    private PhoneNumber phoneNumber;
    private PhoneNumber fax;
    private ElectronicAddress email;
    private ElectronicAddress webPageUrl;
    private BankAccountNumber bankAccountNumber;
    private Set<PartyRole> roles;

    /**
     * Always marks the party as an organization and passes no emso. The bank identifiers are cast
     * to a set of BankAccountNumber without a check.
     */
    public ExportPartySummary(Organization organization) {
        this(
                organization.getVatNumber(), organization.getCode(), organization.getName(), null, organization.getMainGeographicAddress(),
                organization.getId(), true, organization.getVatLiableType(), 
                organization.getPhoneNumber(PhoneNumberType.PHONE), organization.getPhoneNumber(PhoneNumberType.FAX),
                organization.getElectronicAddress(ElectronicAddressType.EMAIL), organization.getElectronicAddress(ElectronicAddressType.URL),
                (Set<BankAccountNumber>) organization.getRegisteredIdentifiers(RegisteredIdentifierType.BANK_ACCOUNT), organization.getRoles());
    }

    /**
     * Sets no contact data, bank account or roles. Only instances built from an Organization carry
     * the roles that hasRole iterates over.
     */
    public ExportPartySummary(Long id, String code, String name, String vatId, VatLiableType vatLiableType,
            String emso, GeographicAddressFields geographicAddressFields, Boolean organization) {
        super(id, vatId, code, name, emso, geographicAddressFields);
        this.isOrganization = organization;
        this.vatLiableType = vatLiableType;
    }

    private ExportPartySummary(String vatId, String code, String name, String emso,
            GeographicAddress geographicAddress, Long id,
            Boolean organization, VatLiableType vatLiableType,
            PhoneNumber phoneNumber, PhoneNumber fax,
            ElectronicAddress email, ElectronicAddress webPageUrl, 
            Set<BankAccountNumber> bankAccountNumbers, Set<PartyRole> roles) {
        // A missing main address becomes null address fields instead of an exception.
        super(id, vatId, code, name, emso, (geographicAddress == null ? null : geographicAddress.getFields()));
        this.isOrganization = organization;
        this.vatLiableType = vatLiableType;
        this.phoneNumber = phoneNumber;
        this.fax = fax;
        this.email = email;
        this.webPageUrl = webPageUrl;
        this.roles = roles;
        // bankAccountNumbers must not be null. When there are several accounts, only the first one
        // in the set's iteration order is kept, and with none the field stays null.
        if (!bankAccountNumbers.isEmpty())
            this.bankAccountNumber = bankAccountNumbers.iterator().next();
    }

    /**
     * Returns the stored flag as it is. It does not look at the roles.
     */
    public Boolean isPurchaserOrganization() {
        return isOrganization;
    }

    public void setOrganization(Boolean organization) {
        this.isOrganization = organization;
    }

    public VatLiableType getVatLiableType() {
        return vatLiableType;
    }

    public void setVatLiableType(VatLiableType vatLiableType) {
        this.vatLiableType = vatLiableType;
    }

    public PhoneNumber getPhoneNumber() {
        return phoneNumber;
    }

    public PhoneNumber getFax() {
        return fax;
    }

    public ElectronicAddress getEmail() {
        return email;
    }

    public ElectronicAddress getWebPageUrl() {
        return webPageUrl;
    }
    
    public BankAccountNumber getBankAccountNumber() {
        return bankAccountNumber;
    }

    /**
     * This getter and the four String getters after it unwrap the underlying object, and they
     * return null when that object is absent.
     */
    public String getPhoneNumberString() {
        if (phoneNumber != null) {
            return phoneNumber.getNumber();
        }
        return null;
    }

    public String getFaxNumberString() {
        if (fax != null) {
            return fax.getNumber();
        }
        return null;
    }

    public String getBankAccountNumberString() {
        if (bankAccountNumber != null) {
            return bankAccountNumber.getIdentifier();
        }
        return null;
    }
    
    public String getEmailString() {
        if (email != null) {
            return email.getAddress();
        }
        return null;
    }

    public String getWebPageUrlString() {
        if (webPageUrl != null) {
            return webPageUrl.getAddress();
        }
        return null;
    }
    
    /**
     * Returns true at the first role whose type is a HardcodedPartyRoleType that matches roleType.
     * It skips role types of any other class, and returns false if no role matches.
     */
    public boolean hasRole(HardcodedPartyRoleType.HardcodedPartyRoleTypeType roleType) {
        for (PartyRole role : roles) {
            PartyRoleType type = role.getType();
            if (type instanceof HardcodedPartyRoleType) {
                HardcodedPartyRoleType hardcodedPartyRoleType = (HardcodedPartyRoleType) type;
                if (hardcodedPartyRoleType.isHardcodedType(roleType))
                    return true;
            }
        }
        return false;
    }
}
