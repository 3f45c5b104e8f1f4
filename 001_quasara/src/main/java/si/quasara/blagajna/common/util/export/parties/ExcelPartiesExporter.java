/*
 * Writes every organization returned by the party DAO to an Excel sheet, one party row each. The
 * export step copies identity and tax fields, then fills in the bank account, main address,
 * customer terms, phone numbers and electronic addresses through separate helpers. Finally it sets
 * the supplier flag. Each helper only writes into the row it is given, and fields whose source is
 * missing stay unset.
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
import si.quasara.blagajna.common.util.export.Exporter;
import si.quasara.blagajna.party.dao.PartyDAO;
import si.quasara.blagajna.party.data.common.Customer;
import si.quasara.blagajna.party.data.common.Supplier;
import si.quasara.blagajna.party.data.common.address.ElectronicAddress;
import si.quasara.blagajna.party.data.common.address.ElectronicAddressType;
import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.party.data.common.address.PhoneNumber;
import si.quasara.blagajna.party.data.common.address.PhoneNumberType;
import si.quasara.blagajna.party.data.common.identifier.BankAccount;
import si.quasara.blagajna.party.data.organization.Organization;
import si.quasara.importexport.excel.PartiesExporter;
import si.quasara.importexport.excel.data.Country;
import si.quasara.importexport.excel.data.Discount;
import si.quasara.importexport.excel.data.Money;
import si.quasara.importexport.excel.data.Party;

public class ExcelPartiesExporter extends PartiesExporter implements Exporter {

    public ExcelPartiesExporter() {
        super(MyMediator.getInstance().getDefaultLocale());
    }

    @Override
    public void export(File file, Session session) throws IOException {
        List<Party> parties = new ArrayList<>();
        // Rows are written in the order the DAO returns the organizations.
        for (Organization organization : PartyDAO.getInstance(session).findAllOrganizations(false)) {
            Party party = new Party(organization.getName());
            party.setCode(organization.getCode());
            party.setDescription(organization.getDescription());
            party.setTaxablePerson(organization.isVatLiable());
            // The tax number is turned into text only when present; otherwise the column stays
            // empty.
            party.setTaxNumber(organization.getTaxNumber() != null ? String.valueOf(organization.getTaxNumber()) : null);
            // A VAT ID is exported only for VAT-liable organizations, even if another organization
            // has a VAT number stored.
            if (organization.isVatLiable()) {
                party.setVatId(organization.getVatNumber());
            }
            setBankAccount(organization, party);
            setGeographicAddresses(organization, party);
            setCustomerProperties(organization, party);
            setPhoneNumbers(organization, party);
            setElectronicAddresses(organization, party);
            // The supplier column only records whether a supplier record exists; no supplier
            // details are copied.
            Supplier supplier = organization.getSupplier();
            party.setSupplier(supplier != null);

            parties.add(party);
        }
        exportToExcelFile(file, parties);
    }

    /**
     * The first email found goes to Email. Each later email overwrites Email2, so with three
     * emails the last one iterated ends up there. The last HOME_URL likewise wins the web page
     * column, and other address types are ignored.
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
     * Only one account is exported: the first one the set's iterator returns, so which account
     * that is follows the set's iteration order.
     */
    private void setBankAccount(Organization organization, Party party) {
        Set<BankAccount> bankAccounts = organization.getBankAccounts();
        if (!bankAccounts.isEmpty()) {
            party.setBankAccountNumber(bankAccounts.iterator().next().getNumber());
        }
    }

    private void setGeographicAddresses(Organization organization, Party party) {
        GeographicAddress mainGeographicAddress = organization.getMainGeographicAddress();
        if (mainGeographicAddress != null) {
            // The export data type is fully qualified because the imported GeographicAddress is
            // the domain class. A missing post leaves both zip code and city null. A country is
            // mapped through its code into the export's Country.
            party.setGeographicAddress(new si.quasara.importexport.excel.data.GeographicAddress(
                    mainGeographicAddress.getAddressLine(), mainGeographicAddress.getAdditionalAddressLine(),
                    mainGeographicAddress.getPost() != null ? mainGeographicAddress.getPost().getZipCode() : null,
                    mainGeographicAddress.getPost() != null ? mainGeographicAddress.getPost().getCity() : null,
                    mainGeographicAddress.getMunicipality() != null ? mainGeographicAddress.getMunicipality().getName() : null,
                    mainGeographicAddress.getCountry() != null ? Country.getCountryByCode(mainGeographicAddress.getCountry().getCode()) : null
            ));
        }
    }

    /**
     * The fax goes to its own column. The first two other numbers fill Phone and Phone2, and any
     * further numbers are not exported.
     */
    private void setPhoneNumbers(Organization organization, Party party) {
        PhoneNumber faxNumber = organization.getPhoneNumber(PhoneNumberType.FAX);
        if (faxNumber != null) {
            party.setFaxNumber(faxNumber.getNumber());
        }
        Iterator<PhoneNumber> phoneNumberIterator = organization.getPhoneNumbers().iterator();
        boolean settingSecondNumber = false;
        //fax must be among phone numbers, but must be skipped - stored to separate field on excel sheet
        while (phoneNumberIterator.hasNext()) {
            PhoneNumber phoneNumber = phoneNumberIterator.next();
            // The fax is matched by equals against the general list, so the same number is not
            // written both as fax and as a phone.
            if (faxNumber != null && faxNumber.equals(phoneNumber)) {
                continue;
            }
            if (settingSecondNumber) {
                party.setPhoneNumber2(phoneNumber.getNumber());
                // The loop stops once the second phone column is filled.
                break;
            } else {
                party.setPhoneNumber(phoneNumber.getNumber());
                settingSecondNumber = true;
            }
        }
    }

    /**
     * Organizations without a customer record are marked as non-customers, and their payment
     * terms, discount and debt limit stay empty.
     */
    private void setCustomerProperties(Organization organization, Party party) {
        Customer customer = organization.getCustomer();
        party.setCustomer(customer != null);
        if (customer != null) {
            party.setPaymentDueDays(customer.getPaymentDueDays());
            if (customer.getDiscount() != null) {
                // Only the discount percentage is carried over, wrapped in the export's Discount
                // type; the debt limit below is copied the same way as a Money amount.
                party.setMaxDiscount(new Discount(customer.getDiscount().getPercentage()));
            }
            if (customer.getMaxDebtAllowed() != null) {
                party.setMaxAllowedDebt(new Money(customer.getMaxDebtAllowed().getAmount()));
            }
        }
    }

}
