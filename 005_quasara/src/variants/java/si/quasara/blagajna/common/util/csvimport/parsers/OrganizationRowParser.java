/*
 * Base for the organization row parsers: it holds one row array and assembles an Organization from
 * values that subclasses pick out of it. A subclass's getOrganization chooses which columns feed
 * createOrganization. createOrganization in turn calls the hooks getVatLiableType and
 * getGeographicAddress, so those hooks must read the same row. The other abstract accessors expose
 * single row values without building an Organization.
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
import si.quasara.blagajna.party.data.common.identifier.BankAccountNumber;
import si.quasara.blagajna.party.data.organization.Organization;
import si.quasara.blagajna.party.data.organization.VatLiableType;
import si.quasara.common.BusinessException;

public abstract class OrganizationRowParser {

	/**
	 * Set once by the constructor and indexed directly by subclasses, each of which assumes its
	 * own column layout and length.
	 */
	protected String[] row;

	public OrganizationRowParser(String[] row) {
		this.row = row;
	}

	protected Organization createOrganization(String code, String name,
											  String phoneNumber1, String phoneNumber2, String fax,
											  String email1, String email2, String webSite,
											  String description, Money maxDebtAllowed, Discount discount,
											  int paymentDueDays, String VATNumber, String bankAccount) {
		Organization organization = new Organization(code, name,
				description, getVatLiableType(), VATNumber);

		// Every organization gets a Customer role carrying the debt limit, discount and payment
		// days, and the third argument is always empty here.
		Customer customer = new Customer(organization, maxDebtAllowed, "",
				discount, paymentDueDays);
		organization.addRole(customer);

		// A BusinessException raised while creating or adding the bank account is dropped. The
		// rest of the organization is still built, and only the account is missing.
		try {
			if(bankAccount != null && !bankAccount.isEmpty()) {
				organization.getRegisteredIdentifiers().add(new BankAccountNumber(null, bankAccount));
			}
		} catch (BusinessException ignore) {}

		GeographicAddress address = getGeographicAddress();
		// Null or empty addresses are left out, and the type of a kept address is forced to MAIN
		// whatever the hook built.
		if (address != null && !address.isEmpty()) {
			address.setType(GeographicAddressType.MAIN);
			organization.getGeographicAddresses().add(address);
		}
		// Each contact value below is added only when non-null and non-empty, in the order phone
		// 1, phone 2, fax, email 1, email 2, website; whitespace-only values still count as
		// present.
		if (phoneNumber1 != null && phoneNumber1.length() != 0) {
			organization.getPhoneNumbers().add(new PhoneNumber(
					PhoneNumberType.PHONE, phoneNumber1));
		}
		if (phoneNumber2 != null && phoneNumber2.length() != 0) {
			organization.getPhoneNumbers().add(new PhoneNumber(
					PhoneNumberType.PHONE, phoneNumber2));
		}
		if (fax != null && fax.length() != 0) {
			organization.getPhoneNumbers().add(new PhoneNumber(
					PhoneNumberType.FAX, fax));
		}
		if (email1 != null && email1.length() != 0) {
			organization.getElectronicAddresses().add(new ElectronicAddress(
					ElectronicAddressType.EMAIL, email1));
		}
		if (email2 != null && email2.length() != 0) {
			organization.getElectronicAddresses().add(new ElectronicAddress(
					ElectronicAddressType.EMAIL, email2));
		}
		if (webSite != null && webSite.length() != 0) {
			organization.getElectronicAddresses().add(new ElectronicAddress(
					ElectronicAddressType.URL, webSite));
		}

		return organization;
	}

	protected String getVatNumberString(String vatNumber, String vatIdNumber) {
		// The second argument wins when it has any non-blank text: ("123 ", " 456") returns "456",
		// while ("123 ", "  ") returns "123".
		if (vatIdNumber.trim().length() > 0)
			return vatIdNumber.trim();
		return vatNumber.trim();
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

	public abstract VatLiableType getVatLiableType();

	public abstract GeographicAddress getGeographicAddress();
}
