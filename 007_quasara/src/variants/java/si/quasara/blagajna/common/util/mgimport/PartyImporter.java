/*
 * Reads parties from a spreadsheet through the base importer's convertRows and stores each one as
 * an Organization with a Customer role and contact data. A party can also get a responsible person
 * and a QuasaraCustomer record. doImport parses every row first, then writes all parties inside
 * one transaction on the session passed to the constructor and commits once at the end. Two
 * constructor flags decide which rows are skipped based on their tax number. Any RuntimeException
 * while writing rolls back the whole batch and is rethrown, while a validation error from parsing
 * becomes a UserException.
 */
package si.quasara.blagajna.common.util.mgimport;

import java.io.InputStream;
import java.util.List;
import java.util.Locale;

import org.hibernate.Session;

import si.quasara.blagajna.MyMediator;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.party.dao.PartyDAO;
import si.quasara.blagajna.party.dao.PartyRelationshipTypeDAO;
import si.quasara.blagajna.party.data.common.Branch;
import si.quasara.blagajna.party.data.common.Customer;
import si.quasara.blagajna.party.data.common.QuasaraCustomer;
import si.quasara.blagajna.party.data.common.PartyRelationship;
import si.quasara.blagajna.party.data.common.PartyRelationshipType;
import si.quasara.blagajna.party.data.common.PartyRelationshipTypeType;
import si.quasara.blagajna.party.data.common.ProgramInUse;
import si.quasara.blagajna.party.data.common.address.Country;
import si.quasara.blagajna.party.data.common.address.ElectronicAddress;
import si.quasara.blagajna.party.data.common.address.ElectronicAddressType;
import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.party.data.common.address.GeographicAddressType;
import si.quasara.blagajna.party.data.common.address.PhoneNumber;
import si.quasara.blagajna.party.data.common.address.PhoneNumberType;
import si.quasara.blagajna.party.data.common.identifier.BankAccountNumber;
import si.quasara.blagajna.party.data.organization.Organization;
import si.quasara.blagajna.party.data.organization.VatLiableType;
import si.quasara.blagajna.party.data.person.Gender;
import si.quasara.blagajna.party.data.person.Person;
import si.quasara.common.BusinessException;
import si.quasara.common.UserException;
import si.quasara.common.util.StringUtils;
import si.quasara.importexport.ImportValidationException;
import si.quasara.importexport.excel.AbstractPartyImporter;
import si.quasara.importexport.excel.data.Party;

/**
 * Imports parties from a spreadsheet as Organizations, each with a Customer role, plus addresses,
 * contacts, a representative person and, when the default party is Quasara, a
 * QuasaraCustomer record.
 */
public class PartyImporter extends AbstractPartyImporter {

    /**
     * When true, a party whose tax number already belongs to a stored Organization is skipped
     * instead of being imported again.
     */
    private boolean skipPartiesWithExistingVatNumber;
    /**
     * When false, rows whose tax number is empty or null are skipped.
     */
    private boolean importPartiesWithoutVatNumber;
    /**
     * Supplied by the caller; doImport begins and commits its own transaction on it.
     */
    private final Session session;

    public PartyImporter(boolean skipPartiesWithExistingVatNumber, boolean importPartiesWithoutVatNumber, Session session) {
        this.skipPartiesWithExistingVatNumber = skipPartiesWithExistingVatNumber;
        this.importPartiesWithoutVatNumber = importPartiesWithoutVatNumber;
        this.session = session;
    }

    @Override
    protected Locale getLocale() {
        // Locale handed to the base importer, taken from the application-wide default.
        return MyMediator.getInstance().getDefaultLocale();
    }

    @Override
    public void doImport(InputStream inputStream) {
        try {
            // Parsing happens before the transaction starts, so a malformed file fails before
            // anything is written.
            List<Party> parties = convertRows(inputStream);
            session.beginTransaction();
            try {
            for (Party party : parties) {

                // With both flags false, only rows that have a tax number are imported, and no
                // duplicate check is made.
                if (StringUtils.isEmptyOrNull(party.getTaxNumber()) && !importPartiesWithoutVatNumber) {
                    continue;
                }
                if (!StringUtils.isEmptyOrNull(party.getTaxNumber()) && skipPartiesWithExistingVatNumber) {
                    // The database lookup runs only when the row has a tax number and skipping is
                    // enabled.
                    Organization existingOrganization = PartyDAO.getInstance(session).findByTaxNumber(party.getTaxNumber());
                    if (existingOrganization != null) {
                        continue;
                    }
                }
                Organization organization = new Organization(party.getCode(), party.getName(),
                        party.getDescription(), party.isTaxablePerson() ? VatLiableType.YES : VatLiableType.NO, party.getTaxNumber());
                // The max allowed debt is null when the cell is empty; the discount falls back to
                // NO_DISCOUNT through getMaxDiscount.
                Customer customer = new Customer(organization, convert(party.getMaxAllowedDebt()), "", getMaxDiscount(party), party.getPaymentDueDays());
                organization.addRole(customer);
                String bankAccount = party.getBankAccountNumber();
                if (bankAccount != null && !bankAccount.isEmpty()) {
                    try {
                        organization.getRegisteredIdentifiers().add(new BankAccountNumber(null, bankAccount));
                    } catch (BusinessException e) {
                        // invalid bank account numbers are skipped
                    }
                }
                GeographicAddress address = convert(party.getGeographicAddress());
                // convert returns null for a missing or EMPTY address, and an address with no
                // content is also dropped.
                if (address != null && !address.isEmpty()) {
                    address.setType(GeographicAddressType.MAIN);
                    organization.getGeographicAddresses().add(address);
                }
                // Each helper ignores null or empty values, so blank contact cells add nothing.
                addPhoneNumber(organization, PhoneNumberType.PHONE, party.getPhoneNumber());
                addPhoneNumber(organization, PhoneNumberType.PHONE, party.getPhoneNumber2());
                addPhoneNumber(organization, PhoneNumberType.FAX, party.getFaxNumber());
                addElectronicAddress(organization, ElectronicAddressType.EMAIL, party.getEmail());
                addElectronicAddress(organization, ElectronicAddressType.EMAIL, party.getEmail2());
                addElectronicAddress(organization, ElectronicAddressType.URL, party.getWebPage());
                // Saved before the Quasara customer and the related person are created, because
                // both refer to this organization.
                organization.save(session);
                // A QuasaraCustomer is created from the branch and program cells only when the
                // default party is Quasara.
                if (si.quasara.blagajna.party.data.common.Party.defaultParty().isQuasara()) {
                    String branch = party.getBranch();
                    String program = party.getCurrentPosSoftware(); // used program
                    createQuasaraCustomer(organization, branch, program);
                }
                if (hasRelatedPersonData(party)) {
                    createRelationship(organization, createRelatedPerson(party.getRepresentativePersonName(), session), party.getRepresentativePersonPosition(), session);
                }
                // Saved again so that the relationship added after the first save is stored.
                organization.save(session);
            }
            // There is a single commit for all rows: either every kept party is stored or, on a
            // RuntimeException, none are.
            session.getTransaction().commit();
            } catch (RuntimeException e) {
                // Rolls back only while the transaction is still active; the original exception is
                // rethrown in either case.
                if (session.getTransaction().isActive()) {
                    session.getTransaction().rollback();
                }
                throw e;
            }
        } catch (ImportValidationException e) {
            // Only the message is carried over into the UserException.
            throw new UserException(e.getMessage());
        }
    }

    /**
     * For example, an empty discount cell yields Discount.NO_DISCOUNT instead of null.
     */
    private Discount getMaxDiscount(Party party) {
        Discount maxDiscount = convert(party.getMaxDiscount());
        if (maxDiscount == null) {
            maxDiscount = Discount.NO_DISCOUNT;
        }
        return maxDiscount;
    }

    /**
     * doImport also uses this check; a name made only of spaces counts as present.
     */
    public boolean hasRelatedPersonData(Party party) {
        String personName = party.getRepresentativePersonName();
        return personName != null && !personName.isEmpty();
    }

    /**
     * Picks the last stored type whose kind is RESPONSIBLE_PERSON; if there is none, the
     * relationship gets a null type. The position text serves as the description in both
     * directions.
     */
    private void createRelationship(Organization organization, si.quasara.blagajna.party.data.common.Party relatedPerson, String supplierToClientDescription, Session session) {
        List<PartyRelationshipType> partyRelationshipTypes = PartyRelationshipTypeDAO.getInstance(session).findAll();
        PartyRelationshipType partyRelationshipType = null;
        for (PartyRelationshipType partyRelationshipType1 : partyRelationshipTypes) {
            if (partyRelationshipType1.getType().equals(PartyRelationshipTypeType.RESPONSIBLE_PERSON)) {
                partyRelationshipType = partyRelationshipType1;
            }
        }
        organization.getRelationships().add(new PartyRelationship(
                supplierToClientDescription, supplierToClientDescription, relatedPerson, null,
                partyRelationshipType));
    }

    /**
     * The branch and program text must equal an enum constant name exactly after removeCarons and
     * upper-casing. Otherwise valueOf throws IllegalArgumentException, which rolls back the whole
     * import in doImport. Blank cells leave the field unset.
     */
    private void createQuasaraCustomer(Organization organization, String branch, String program) {
        QuasaraCustomer quasaraCustomer = new QuasaraCustomer(organization);
        if (!StringUtils.isEmptyOrNull(branch)) {
            quasaraCustomer.setBranch(Branch.valueOf(StringUtils.removeCarons(branch).toUpperCase()));
        }
        if (!StringUtils.isEmptyOrNull(program)) {
            quasaraCustomer.setProgramInUse((ProgramInUse.valueOf(StringUtils.removeCarons(program).toUpperCase())));
        }
        quasaraCustomer.save(session);
    }

    private si.quasara.blagajna.party.data.common.Party createRelatedPerson(String person, Session session) {
        // Splits on single spaces. "Ana Kos" gives first name "Ana" and last name "Kos", but "Ana
        // Marija Kos" has three parts and gives first name "Ana" with an empty last name, dropping
        // the other parts.
        String[] name = person.split(" ");
        String lastName = "";
        if (name.length == 2) {
            lastName = name[1];
        }
        // Saved before it is returned and attached to the organization's relationships.
        si.quasara.blagajna.party.data.common.Party personParty = new Person(name[0], lastName, Gender.NOTSPECIFIED);
        personParty.save(session);
        return personParty;
    }

    private void addElectronicAddress(Organization organization, ElectronicAddressType type, String address) {
        if (address == null || address.length() == 0) {
            return;
        }
        organization.getElectronicAddresses().add(new ElectronicAddress(type, address));
    }

    private void addPhoneNumber(Organization organization, PhoneNumberType type, String number) {
        if (number == null || number.length() == 0) {
            return;
        }
        organization.getPhoneNumbers().add(new PhoneNumber(type, number));
    }

    /**
     * EMPTY is compared by identity, so only that shared instance counts as empty here; the caller
     * also checks isEmpty on the result.
     */
    private GeographicAddress convert(si.quasara.importexport.excel.data.GeographicAddress address) {
        if (address == null || address == si.quasara.importexport.excel.data.GeographicAddress.EMPTY) {
            return null;
        }
        return new GeographicAddress(
                GeographicAddressType.MAIN,
                address.getAddressLine1(), address.getZipCode(), address.getCity(), covert(address.getCountry())
        );
    }

    /**
     * Maps the spreadsheet country to the stored Country by its code.
     */
    private Country covert(si.quasara.importexport.excel.data.Country country) {
        return Country.getCountryByCode(country.getCode());
    }

    /**
     * Null in, null out, so the Customer receives null for the debt value when the cell was empty.
     */
    private Money convert(si.quasara.importexport.excel.data.Money money) {
        if (money == null) {
            return null;
        }
        return new Money(money.toBigDecimal());
    }

    /**
     * Uses the percentage value as the Discount amount; returns null when the cell was empty.
     */
    private Discount convert(si.quasara.importexport.excel.data.Discount discount) {
        if (discount == null) {
            return null;
        }
        return new Discount(discount.getPercentage().getValue());
    }

}
