/*
 * Builds one spreadsheet row object per organization returned by the party DAO. The whole list is
 * handed to the inherited exportToExcelFile, which writes the file once at the end. exportParties
 * drives the loop and copies the scalar fields itself. Each private setter fills its own group of
 * fields on the same Party from the same Organization, and no two setters write the same field.
 * Any exception while building rows aborts the export before exportToExcelFile is called.
 */
package si.quasara.blagajna.common.util.export.parties;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.hibernate.Session;

import si.quasara.blagajna.MyMediator;
import si.quasara.blagajna.party.dao.PartyDAO;
import si.quasara.blagajna.party.data.common.Customer;
import si.quasara.blagajna.party.data.common.Supplier;
import si.quasara.blagajna.party.data.common.address.ElectronicAddress;
import si.quasara.blagajna.party.data.common.address.ElectronicAddressType;
import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.party.data.common.address.PhoneNumber;
import si.quasara.blagajna.party.data.common.address.PhoneNumberType;
import si.quasara.blagajna.party.data.common.identifier.BankAccountNumber;
import si.quasara.blagajna.party.data.common.identifier.RegisteredIdentifier;
import si.quasara.blagajna.party.data.common.identifier.RegisteredIdentifierType;
import si.quasara.blagajna.party.data.organization.Organization;
import si.quasara.importexport.excel.PartiesExporter;
import si.quasara.importexport.excel.data.Country;
import si.quasara.importexport.excel.data.Discount;
import si.quasara.importexport.excel.data.Money;
import si.quasara.importexport.excel.data.Party;

public class ExcelPartiesExporter extends PartiesExporter {

    public ExcelPartiesExporter() {
        // The base exporter receives the application's default locale when it is constructed.
        super(MyMediator.getInstance().getDefaultLocale());
    }

    public void exportParties(File file, Session session) throws IOException {
        List<Party> parties = new ArrayList<>();

        List<Organization> organizations = PartyDAO.getInstance(session).findAllOrganizations(false);
        for (Organization organization : organizations) {

            Party party = new Party(organization.getName());
            party.setCode(organization.getCode());
            party.setDescription(organization.getDescription());
            party.setTaxablePerson(organization.isVatLiable());
            // The numeric tax number is exported as its decimal string; a missing one stays null
            // rather than becoming the text "null".
            party.setTaxNumber(organization.getTaxNumber() != null ? String.valueOf(organization.getTaxNumber()) : null);
            // The VAT id is copied only for VAT-liable organizations; for others it stays unset
            // even if one is stored.
            if (organization.isVatLiable()) {
                party.setVatId(organization.getVatNumber());
            }
            // The EMSO registered identifier is optional; without it the field is left unset.
            RegisteredIdentifier emso = organization.getRegisteredIdentifier(RegisteredIdentifierType.EMSO);
            if (emso != null) {
                party.setEmso(emso.getIdentifier());
            }
            setBankAccount(organization, party);
            setGeographicAddresses(organization, party);
            setCustomerProperties(organization, party);

            setPhoneNumbers(organization, party);
            setElectronicAddresses(organization, party);

            Supplier supplier = organization.getSupplier();
            // Only whether a supplier record exists is exported, as a flag; none of its properties
            // are copied.
            party.setSupplier(supplier != null);

            parties.add(party);
        }
        exportToExcelFile(file, parties);
    }

    /**
     * Walks the addresses in the collection's iteration order. The first email fills email and
     * every later email overwrites email2, so with three emails the third ends up in email2. For
     * home URLs the last one seen wins.
     */
    private void setElectronicAddresses(Organization organization, Party party) {
        boolean firstEmailSet = false;
        for (ElectronicAddress electronicAddress : organization.getElectronicAddresses()) {
            if (electronicAddress.getType() == ElectronicAddressType.EMAIL) {
                if (firstEmailSet) {
                    party.setEmail2(electronicAddress.getAddress());
                } else {
                    party.setEmail(electronicAddress.getAddress());
                    firstEmailSet = true;
                }
            } else if (electronicAddress.getType() == ElectronicAddressType.HOME_URL) {
                party.setWebPage(electronicAddress.getAddress());
            }
        }
    }

    /**
     * Exports a single account: whichever one the set's iterator yields first. With several
     * accounts, the choice follows the set's iteration order. Expects a non-null set.
     */
    private void setBankAccount(Organization organization, Party party) {
        Set<BankAccountNumber> bankAccounts = organization.getBankAccounts();
        if (!bankAccounts.isEmpty()) {
            party.setBankAccountNumber(bankAccounts.iterator().next().getIdentifier());
        }
    }


    /**
     * Only the main address is exported; post, municipality and country are each null-checked, so
     * a partial address still exports with those columns empty.
     */
    private void setGeographicAddresses(Organization organization, Party party) {
        GeographicAddress mainGeographicAddress = organization.getMainGeographicAddress();
        if (mainGeographicAddress != null) {
            party.setGeographicAddress(
                    new si.quasara.importexport.excel.data.GeographicAddress(
                            mainGeographicAddress.getAddressLine(),
                            mainGeographicAddress.getAdditionalAddressLine(),
                            mainGeographicAddress.getPost() != null ? mainGeographicAddress.getPost().getZipCode() : null,
                            mainGeographicAddress.getPost() != null ? mainGeographicAddress.getPost().getCity() : null,
                            mainGeographicAddress.getMunicipality() != null ? mainGeographicAddress.getMunicipality().getName() : null,
                            mainGeographicAddress.getCountry() != null ? Country.getCountryByCode(mainGeographicAddress.getCountry()
                                    .getCode()) : null
                    ));
        }
    }


    /**
     * The fax is found by type first, then the full list is walked skipping that same entry. The
     * first remaining number fills phone, the second fills phone 2, and the method returns.
     * Example: fax F plus A, B, C gives fax F, phone A, phone 2 B, and C is dropped.
     */
    private void setPhoneNumbers(Organization organization, Party party) {
        PhoneNumber faxNumber = organization.getPhoneNumber(PhoneNumberType.FAX);
        if (faxNumber != null) {
            party.setFaxNumber(faxNumber.getNumber());
        }

        Iterator<PhoneNumber> phoneNumberIterator = organization.getPhoneNumbers().iterator();
        boolean settingSecondNumber = false;
        while (phoneNumberIterator.hasNext()) {
            PhoneNumber phoneNumber = phoneNumberIterator.next();
            if (faxNumber != null && faxNumber.equals(phoneNumber)) {
                continue;
            }
            if (settingSecondNumber) {
                party.setPhoneNumber2(phoneNumber.getNumber());
                return;
            } else {
                party.setPhoneNumber(phoneNumber.getNumber());
                settingSecondNumber = true;
            }
        }
    }


    /**
     * The customer flag is always written. Due days are copied only when a customer exists, and
     * discount and maximum debt only when each of them is also set.
     */
    private void setCustomerProperties(Organization organization, Party party) {
        Customer customer = organization.getCustomer();
        party.setCustomer(customer != null);
        if (customer != null) {
            party.setPaymentDueDays(customer.getPaymentDueDays());
            if (customer.getDiscount() != null) {
                party.setMaxDiscount(new Discount(customer.getDiscount().getPercentage()));
            }
            if (customer.getMaxDebtAllowed() != null) {
                party.setMaxAllowedDebt(new Money(customer.getMaxDebtAllowed().getAmount()));
            }
        }
    }
}
