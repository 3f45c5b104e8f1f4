/*
 * Imports organizations from CSV rows. For each row, the inherited importer calls importRow, which
 * picks a row parser by file type and passes it to importOrganization. A valid row usually creates
 * a new organization. It may also create a customer record, and a responsible-person relationship
 * to a newly created person. When VAT-number skipping is on and a stored organization matches, the
 * row is either dropped or merged into that match: emails, phone numbers, VAT data and main
 * address. Writes go through the Hibernate session passed down from importRow.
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
    boolean skipPartiesWithExistingVatNumber;

    public OrganizationCsvImporter(String CSVFile, Charset fileCharset, PartiesFileType fileType,
            boolean skipPartiesWithExistingVatNumber) {
        super(CSVFile,
              fileCharset);
        this.skipPartiesWithExistingVatNumber = skipPartiesWithExistingVatNumber;
        this.fileType = fileType;
    }

    @Override
    protected void importRow(Session session, String[] row) {
        importOrganization(session, getParser(row));
    }

    /**
     * Every file type other than QUASARA gets the PIRS parser. A new parser is built for each
     * row.
     */
    private OrganizationRowParser getParser(String[] row) {
        if (fileType==PartiesFileType.QUASARA)
            return new QuasaraOrganizationRowParser(row);
        else
            return new PirsOrganizationRowParser(row);
    }

    /**
     * Invalid rows are dropped without notice. With skipping on, an organization found by VAT
     * number is never created again. Only PIRS rows update it; QUASARA rows are simply skipped.
     */
    private void importOrganization(Session session, OrganizationRowParser parser) {
        if (!parser.isRowValid())
            return;

        if (this.skipPartiesWithExistingVatNumber) {
            // The parser's VAT number string is used as the tax number for the lookup. A null
            // result means the row falls through and creates a new organization.
            Organization existingOrganization = PartyDAO.getInstance(session).findByTaxNumber(parser.getVatNumberString());
            if (existingOrganization != null) {
                if (fileType == PartiesFileType.PIRS)
                    updateOrganization(existingOrganization, parser, session);
                return;
            }
        }

        Organization organization = parser.getOrganization();
        // The organization is saved before the customer record and the related person are built on
        // it. The second save at the end persists the relationship added afterwards.
        organization.save(session);

        // A customer record is created only when the default party is Quasara and both branch
        // and program are non-empty.
        if (Party.defaultParty().isQuasara()) {
            String branch = parser.getBranch();
            String program = parser.getProgramInUse();
            boolean shouldCreateQuasaraCustomer = !StringUtils.isEmptyOrNull(branch) && !StringUtils.isEmptyOrNull(program);
            if (shouldCreateQuasaraCustomer)
                createQuasaraCustomer(session, organization, branch, program);
        }

        // The related person is created and saved first, then linked from the organization's
        // relationship collection.
        if (parser.hasRelatedPersonData())
            createRelationship(organization, createRelatedPerson(parser.getRelatedPersonName(), session),
                               parser.getRelationshipDescription(), session);

        // Saving again is needed because the relationship was added to the organization after its
        // first save.
        organization.save(session);
    }

    /**
     * Branch and program text have carons removed and are upper-cased before the enum lookup. A
     * value with no matching constant makes valueOf throw IllegalArgumentException, which stops
     * the row.
     */
    private void createQuasaraCustomer(Session session, Organization organization, String branch, String program) {
        QuasaraCustomer quasaraCustomer = new QuasaraCustomer(organization);
            if (!StringUtils.isEmptyOrNull(branch))
                quasaraCustomer.setBranch(Branch.valueOf(StringUtils.removeCarons(branch).toUpperCase()));
            if (!StringUtils.isEmptyOrNull(program))
                quasaraCustomer.setProgramInUse(ProgramInUse.valueOf(StringUtils.removeCarons(program).toUpperCase()));
        quasaraCustomer.save(session);
    }

    /**
     * Each step compares the row with stored data and saves only on a difference, so re-importing
     * an identical row after a merge writes nothing.
     */
    private void updateOrganization(Organization organization, OrganizationRowParser parser, Session session) {
        updateEmails(organization, session, parser.getEmail());
        updatePhoneNumbers(organization, session, parser.getPhoneNumber());
        updateVatNumbers(organization, parser, session);
        updateGeographicAddresses(organization, parser, session);
    }

    private void updateGeographicAddresses(Organization organization, OrganizationRowParser parser, Session session) {
        GeographicAddress address = parser.getGeographicAddress();
        GeographicAddress existingAddress = organization.getGeographicAddress(GeographicAddressType.MAIN);
        // With no main address stored yet, the row's address simply becomes the main one.
        if (existingAddress == null) {
            organization.setMainGeographicAddress(address);
            organization.save(session);
            return;
        }
        // The comparison ignores spaces and case, so "Main St 5" and "MAINST5" count as equal.
        // Only the address line is compared, but on a difference the country and post are copied
        // too.
        String newAddressLine = StringUtils.removeSpaces(address.getAddressLine()).toUpperCase();
        String existingAddressLine = StringUtils.removeSpaces(existingAddress.getAddressLine()).toUpperCase();
        // The collator uses the default locale's rules, so whether two lines compare as equal
        // depends on that locale.
        Collator collator = Collator.getInstance();
        if (collator.compare(newAddressLine, existingAddressLine) != 0) {
            existingAddress.setAddressLine(address.getAddressLine());
            existingAddress.setCountry(address.getCountry());
            existingAddress.setPost(address.getPost());
            existingAddress.save(session);
        }
    }

    private void updateVatNumbers(Organization organization, OrganizationRowParser parser, Session session) {
        // Only the VAT liable type is compared. The VAT number is written only together with a
        // changed type.
        if (parser.getVatLiableType() != organization.getVatLiableType()) {
            organization.setVatLiableType(parser.getVatLiableType());
            organization.setVatNumber(parser.getVatNumberString());
            organization.save(session);
        }
    }

    private void updatePhoneNumbers(Organization organization, Session session, String phoneNumber) {
        // Digits only: "+386 1 234-567" becomes "3861234567". This digit form is stored with type
        // WORK, and stored numbers are reduced the same way before comparison.
        phoneNumber = StringUtils.extractDigits(phoneNumber);
        if (!StringUtils.isEmptyOrNull(phoneNumber) && !containsPhoneNumber(organization, phoneNumber)) {
            organization.getPhoneNumbers().add(new PhoneNumber(PhoneNumberType.WORK, phoneNumber));
            organization.save(session);
        }
    }

    private void updateEmails(Organization organization, Session session, String email) {
        // Blank or null emails are ignored. The duplicate check trims and ignores case, but the
        // new address is stored exactly as given.
        if (email != null && !email.trim().isEmpty() && !containsEmail(organization, email)) {
            organization.getElectronicAddresses().add(new ElectronicAddress(ElectronicAddressType.EMAIL, email));
            organization.save(session);
        }
    }

    private boolean containsEmail(Party party, String email) {
        email = email.trim();
        for (ElectronicAddress electronicAddress : party.getElectronicAddresses()) {
            String address = electronicAddress.getAddress();
            if (address.trim().compareToIgnoreCase(email)==0)
                return true;
        }
        return false;
    }

    private boolean containsPhoneNumber(Party party, String phoneNumber) {
        // Both sides are digit strings here, so ignoring case amounts to plain equality.
        for (PhoneNumber number : party.getPhoneNumbers())
            if (StringUtils.extractDigits(number.getNumber()).compareToIgnoreCase(phoneNumber)==0)
                return true;
        return false;
    }

    private void createRelationship(Organization organization, Party relatedPerson, String supplierToClientDescription, Session session) {
        // If several types are RESPONSIBLE_PERSON, the last one wins; if none is, a null type is
        // passed. The row's description fills both description arguments, and the fourth argument
        // is null.
        List<PartyRelationshipType> partyRelationshipTypes = PartyRelationshipTypeDAO.getInstance(session).findAll();
        PartyRelationshipType partyRelationshipType = null;
        for (PartyRelationshipType candidateType : partyRelationshipTypes)
            if (candidateType.getType().equals(PartyRelationshipTypeType.RESPONSIBLE_PERSON))
                partyRelationshipType = candidateType;
        organization.getRelationships().add(
                new PartyRelationship(supplierToClientDescription, supplierToClientDescription, relatedPerson, null, partyRelationshipType));
    }

    /**
     * Same as the overload above but without its empty checks.
     */
    private void createQuasaraCustomer(String branch, Organization organization, Session session, String program) {
        QuasaraCustomer quasaraCustomer = new QuasaraCustomer(organization);
        quasaraCustomer.setBranch(Branch.valueOf(StringUtils.removeCarons(branch).toUpperCase()));
        quasaraCustomer.setProgramInUse(ProgramInUse.valueOf(StringUtils.removeCarons(program).toUpperCase()));
        quasaraCustomer.save(session);
    }

    private Party createRelatedPerson(String person, Session session) {
        // The name is split on single spaces. "Ana Novak" gives first name Ana and last name
        // Novak. One word, or more than two words, leaves the last name empty and uses only the
        // first word.
        String[] name = person.split(" ");
        String lastName = "";
        if (name.length==2)
            lastName = name[1];
        Party personParty = new Person(name[0], lastName, Gender.NOTSPECIFIED);
        personParty.save(session);
        return personParty;
    }
}
