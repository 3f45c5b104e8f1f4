/*
 * Base for parsers that turn one CSV row of organization data into an Organization. A subclass
 * holds the row and exposes its columns through the abstract accessors. createOrganization
 * assembles the result from values already extracted. It builds the organization with a customer
 * role, then adds an optional bank account, a main geographic address, phone and fax numbers, and
 * e-mail and web addresses, skipping each value that is null or empty. During that build it calls
 * back into the subclass for the VAT liability type and the geographic address.
 */
package si.quasara.blagajna.common.util.csvimport.parsers;

import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.party.data.common.Customer;
import si.quasara.blagajna.party.data.common.address.ElectronicAddress;
import si.quasara.blagajna.party.data.common.address.ElectronicAddressType;
import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.party.data.common.address.GeographicAddressType;
import si.quasara.blagajna.party.data.common.address.PhoneNumber;
import si.quasara.blagajna.party.data.common.address.PhoneNumberType;
import si.quasara.blagajna.party.data.common.identifier.BankAccount;
import si.quasara.blagajna.party.data.organization.Organization;
import si.quasara.blagajna.party.data.organization.VatLiableType;
import si.quasara.common.BusinessException;

public abstract class OrganizationRowParser {

    /**
     * Raw column values of the row being parsed, kept for the subclass accessors; the constructor
     * stores the array reference as given.
     */
    protected String[] row;

    public OrganizationRowParser(String[] row) {
        this.row = row;
    }

    /**
     * Every organization gets a customer role that carries the credit limit, discount and payment
     * days, and every other part is optional. Values are added in a fixed order, so phone1
     * precedes phone2 and fax in the phone list, and email1, email2 and www keep that order among
     * the electronic addresses.
     */
    protected Organization createOrganization(String code, String name, String phone1, String phone2, String fax, String email1, String email2,
            String www, String description, Money creditLimit, Discount discount, int paymentDueDays, String vatNumber,
            String giroRacun) {

        Organization organization = new Organization(code, name, description, getVatLiableType(), vatNumber);

        // customer role
        Customer customer = new Customer(organization, creditLimit, "", discount, paymentDueDays);
        organization.addRole(customer);

        // bank account
        if (giroRacun != null && !giroRacun.isEmpty()) {
            try {
                // A BusinessException from the bank account is swallowed, so the row still yields
                // an organization, only without that account.
                organization.addBankAccount(new BankAccount(null, giroRacun));
            } catch (BusinessException e) {
                // an invalid bank account is skipped
            }
        }

        // GeoAdres
        GeographicAddress address = getGeographicAddress();
        // Null or empty addresses are not attached; a kept address is typed MAIN whatever type the
        // subclass set.
        if (address != null && !address.isEmpty()) {
            address.setType(GeographicAddressType.MAIN);
            organization.getGeographicAddresses().add(address);
        }

        // phone/fax numbers
        if (phone1 != null && phone1.length() != 0) {
            organization.getPhoneNumbers().add(new PhoneNumber(PhoneNumberType.PHONE, phone1));
        }
        if (phone2 != null && phone2.length() != 0) {
            organization.getPhoneNumbers().add(new PhoneNumber(PhoneNumberType.PHONE, phone2));
        }
        if (fax != null && fax.length() != 0) {
            organization.getPhoneNumbers().add(new PhoneNumber(PhoneNumberType.FAX, fax));
        }

        // electronic
        if (email1 != null && email1.length() != 0) {
            organization.getElectronicAddresses().add(new ElectronicAddress(ElectronicAddressType.EMAIL, email1));
        }
        if (email2 != null && email2.length() != 0) {
            organization.getElectronicAddresses().add(new ElectronicAddress(ElectronicAddressType.EMAIL, email2));
        }
        if (www != null && www.length() != 0) {
            organization.getElectronicAddresses().add(new ElectronicAddress(ElectronicAddressType.URL, www));
        }

        return organization;
    }

    /**
     * Prefers the trimmed vatId when it has non-blank content, so " X1 " gives "X1". A blank vatId
     * such as "  " falls back to the trimmed davcnaStevilka.
     */
    protected String getVatNumberString(String davcnaStevilka, String vatId) {
        if (vatId.trim().length() > 0) {
            return vatId.trim();
        } else {
            return davcnaStevilka.trim();
        }
    }

    public abstract boolean isRowValid();

    public abstract Organization getOrganization();

    public abstract String getVatNumberString();

    public abstract String getBranch();

    public abstract String getProgramInUse();

    public abstract boolean hasRelatedPersonData();

    public abstract String getRelatedPersonName();

    public abstract String getRelationshipDescription();

    public abstract String getEmail();

    public abstract String getPhoneNumber();

    /**
     * Called inside createOrganization, as is getGeographicAddress, which may return null or an
     * empty address so that none is added.
     */
    public abstract VatLiableType getVatLiableType();

    public abstract GeographicAddress getGeographicAddress();
}
