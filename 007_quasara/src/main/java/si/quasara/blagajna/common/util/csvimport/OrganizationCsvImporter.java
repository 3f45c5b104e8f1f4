/*
 * Imports organizations from CSV rows, choosing a row parser from the file type for each row.
 * importOrganization skips invalid rows, and when the VAT check is enabled it either updates or
 * skips an organization already found by VAT number. Otherwise it saves a new organization,
 * optionally with a Quasara customer role and a responsible-person relationship. The update
 * helpers add missing emails and phone numbers, and overwrite VAT data and the main address when
 * they differ. Relationship types are loaded on first use and reused for the rest of the import.
 */
package si.quasara.blagajna.common.util.csvimport;

import java.nio.charset.Charset;
import java.text.Collator;
import java.util.List;

import org.hibernate.Session;

import si.quasara.blagajna.common.util.csvimport.parsers.QuasaraOrganizationRowParser;
import si.quasara.blagajna.common.util.csvimport.parsers.OrganizationRowParser;
import si.quasara.blagajna.common.util.csvimport.parsers.PartiesFileType;
import si.quasara.blagajna.common.util.csvimport.parsers.PirsOrganizationRowParser;
import si.quasara.blagajna.party.dao.PartyDAO;
import si.quasara.blagajna.party.dao.PartyRelationshipTypeDAO;
import si.quasara.blagajna.party.data.common.Branch;
import si.quasara.blagajna.party.data.common.QuasaraCustomer;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartyRelationship;
import si.quasara.blagajna.party.data.common.PartyRelationshipType;
import si.quasara.blagajna.party.data.common.PartyRelationshipTypeType;
import si.quasara.blagajna.party.data.common.ProgramInUse;
import si.quasara.blagajna.party.data.common.address.ElectronicAddress;
import si.quasara.blagajna.party.data.common.address.ElectronicAddressType;
import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.party.data.common.address.GeographicAddressType;
import si.quasara.blagajna.party.data.common.address.PhoneNumber;
import si.quasara.blagajna.party.data.common.address.PhoneNumberType;
import si.quasara.blagajna.party.data.organization.Organization;
import si.quasara.blagajna.party.data.person.Gender;
import si.quasara.blagajna.party.data.person.Person;
import si.quasara.common.util.StringUtils;

public class OrganizationCsvImporter extends CsvImporter {

    private final PartiesFileType fileType;
    /**
     * When false, no VAT lookup is done and every valid row creates a new organization.
     */
    boolean skipPartiesWithExistingVatNumber;

    private List<PartyRelationshipType> partyRelationshipTypes;


    /**
     * Konstruktor, ki inicializira CSVImporter
     *
     * @param csvFile                        ime datoteke, ki vsebuje uvozne podatke
     */
    public OrganizationCsvImporter(String csvFile, Charset fileCharset, PartiesFileType fileType,
                                   boolean skipPartiesWithExistingVatNumber) {
        super(csvFile, fileCharset);
        this.skipPartiesWithExistingVatNumber = skipPartiesWithExistingVatNumber;
        this.fileType = fileType;
    }

    @Override
    protected void importRow(Session session, String[] row) {
        // A new parser is built for every row and wraps only that row.
        importOrganization(session, getParser(row));
    }

    /**
     * Every file type other than QUASARA is parsed with the Pirs parser.
     */
    private OrganizationRowParser getParser(String[] row) {
        if (fileType == PartiesFileType.QUASARA) {
            return new QuasaraOrganizationRowParser(row);
        }
        return new PirsOrganizationRowParser(row);
    }

    /**
     * Metoda, ki vnese v bazo podatke o podjetju
     *
     * @param session         Hibernate session
     * @param parser OrganizationRowParser
     */
    private void importOrganization(Session session, OrganizationRowParser parser) {
        // Invalid rows are dropped without any message.
        if (!parser.isRowValid()) {
            return;
        }
        if (skipPartiesWithExistingVatNumber) {
            // The existing organization is matched only by the VAT number string the parser
            // returns.
            Organization existingOrganization = si.quasara.blagajna.party.dao.PartyDAO.getInstance(session).findByTaxNumber(parser.getVatNumberString());
            if (existingOrganization != null) {
                // For files that are not PIRS, a match is skipped without any change; only PIRS
                // rows update the existing organization.
                if (fileType == PartiesFileType.PIRS) {
                    updateOrganization(existingOrganization, parser, session);
                }
                return;
            }
        }
        Organization organization = parser.getOrganization();

        // The organization is saved before the customer role and the relationship refer to it, and
        // saved again at the end after the relationship has been added.
        organization.save(session);
        // A Quasara customer is created only when the default party is Quasara and the row
        // has both a branch and a program.
        if (Party.defaultParty().isQuasara()) {
            String branch = parser.getBranch();
            String program = parser.getProgramInUse();
            boolean shouldCreateQuasaraCustomer = !StringUtils.isEmptyOrNull(branch)
                    && !StringUtils.isEmptyOrNull(program);
            if (shouldCreateQuasaraCustomer) {
                createQuasaraCustomer(session, organization, branch, program);
            }
        }
        if(parser.hasRelatedPersonData()) {
            createRelationship(organization, createRelatedPerson(parser.getRelatedPersonName(), session),
                               parser.getRelationshipDescription(), session);
        }
        organization.save(session);
    }

    /**
     * Both names are passed through StringUtils.removeCarons and upper-cased before Enum.valueOf,
     * which throws IllegalArgumentException when no constant matches and so aborts the import of
     * that row.
     */
    private void createQuasaraCustomer(Session session, Organization organization, String branch,
                                          String program) {
        QuasaraCustomer quasaraCustomer = new QuasaraCustomer(organization);

        if (!StringUtils.isEmptyOrNull(branch)) {
            quasaraCustomer.setBranch(Branch.valueOf(StringUtils.removeCarons(branch).toUpperCase()));
        }

        if (!StringUtils.isEmptyOrNull(program)) {
            quasaraCustomer.setProgramInUse(
                    ProgramInUse.valueOf(StringUtils.removeCarons(program).toUpperCase()));
        }

        quasaraCustomer.save(session);
    }

    private void updateOrganization(Organization organization, OrganizationRowParser parser, Session session) {
        // Each helper saves only when it actually changes something.
        updateEmails(organization, session, parser.getEmail());
        updatePhoneNumbers(organization, session, parser.getPhoneNumber());
        updateVatNumbers(organization, parser, session);
        updateGeographicAddresses(organization, parser, session);
    }

    /**
     * Address lines are compared without spaces and case-insensitively, using the default-locale
     * Collator. When they differ, the line, country and post are all overwritten. An organization
     * without a MAIN address gets the row's address.
     */
    private void updateGeographicAddresses(Organization organization, OrganizationRowParser parser,
                                           Session session) {
        GeographicAddress address = parser.getGeographicAddress();
        GeographicAddress existingAddress = organization.getGeographicAddress(
                GeographicAddressType.MAIN);
        if (existingAddress == null) {
            organization.setMainGeographicAddress(address);
            organization.save(session);
            return;
        }
        // Spaces are removed and text is upper-cased on both sides, so "Main St 1" and "mainst1"
        // both become "MAINST1" and cause no update.
        String newAddressLine = StringUtils.removeSpaces(address.getAddressLine()).toUpperCase();
        String existingAddressLine = StringUtils.removeSpaces(existingAddress.getAddressLine()).toUpperCase();
        Collator collator = Collator.getInstance();
        if (collator.compare(newAddressLine, existingAddressLine) != 0) {
            existingAddress.setAddressLine(address.getAddressLine());
            existingAddress.setCountry(address.getCountry());
            existingAddress.setPost(address.getPost());
            existingAddress.save(session);
        }
    }

    private void updateVatNumbers(Organization organization, OrganizationRowParser parser, Session session) {
        // Only a change of VAT liable type triggers an update; a different VAT number with the
        // same liable type is ignored.
        if (parser.getVatLiableType() != organization.getVatLiableType()) {
            organization.setVatLiableType(parser.getVatLiableType());
            organization.setVatNumber(parser.getVatNumberString());
            organization.save(session);
        }
    }

    private void updatePhoneNumbers(Organization organization, Session session, String phoneNumber) {
        // The row's number and each stored number are compared in the same extractDigits form, and
        // that form is what gets stored.
        phoneNumber = StringUtils.extractDigits(phoneNumber);
        if (!StringUtils.isEmptyOrNull(phoneNumber) && !containsPhoneNumber(organization, phoneNumber)) {
            organization.getPhoneNumbers().add(new PhoneNumber(PhoneNumberType.WORK, phoneNumber));
            organization.save(session);
        }
    }

    private void updateEmails(Organization organization, Session session,
                              String email) {
        if (!StringUtils.isEmptyOrNull(email) && !containsEmail(organization, email)) {
            // The email is stored as given; trimming is applied only for the comparison.
            organization.getElectronicAddresses().add(new ElectronicAddress(ElectronicAddressType.EMAIL, email));
            organization.save(session);
        }
    }

    private boolean containsEmail(Party party, String email) {
        email = email.trim();
        for (ElectronicAddress electronicAddress : party.getElectronicAddresses()) {
            String address = electronicAddress.getAddress();
            if (address.trim().compareToIgnoreCase(email) == 0) {
                return true;
            }
        }
        return false;
    }

    private boolean containsPhoneNumber(Party party, String phoneNumber) {
        for (PhoneNumber number : party.getPhoneNumbers()) {
            String numberString = StringUtils.extractDigits(number.getNumber());
            if(numberString.compareToIgnoreCase(phoneNumber) == 0) {
                return true;
            }
        }
        return false;
    }

    private void createRelationship(Organization organization, Party relatedPerson,
                                    String supplierToClientDescription, Session session) {
        // Loaded only once, on first use, and then reused for every later row.
        if(partyRelationshipTypes == null) {
            partyRelationshipTypes = PartyRelationshipTypeDAO.getInstance(session).findAll();
        }
        // Only the first RESPONSIBLE_PERSON type is used. If no such type exists, no relationship
        // is added and no error is raised.
        for (PartyRelationshipType relationshipType : partyRelationshipTypes) {
            if(relationshipType.getType().equals(PartyRelationshipTypeType.RESPONSIBLE_PERSON)) {
                organization.getRelationships().add(new PartyRelationship(supplierToClientDescription, supplierToClientDescription,
                                              relatedPerson, null, relationshipType));
                return;
            }
        }
    }


    private void createQuasaraCustomer(String branch, Organization organization, Session session, String program) {
        QuasaraCustomer quasaraCustomer = new QuasaraCustomer(organization);
        quasaraCustomer.setBranch(Branch.valueOf(StringUtils.removeCarons(branch).toUpperCase()));
        quasaraCustomer.setProgramInUse(ProgramInUse.valueOf(StringUtils.removeCarons(program).toUpperCase()));
        quasaraCustomer.save(session);
    }

    private Party createRelatedPerson(String person, Session session) {
        // The text is split on single spaces. "Ana Novak" gives first name "Ana" and last name
        // "Novak". "Ana Marija Novak" has three parts, so the last name stays empty and only "Ana"
        // is kept.
        String[] name = person.split(" ");
        String lastName = "";
        if(name.length == 2) {
            lastName = name[1];
        }
        Party personParty = new Person(name[0], lastName, Gender.NOTSPECIFIED);
        personParty.save(session);
        return personParty;
    }
}
