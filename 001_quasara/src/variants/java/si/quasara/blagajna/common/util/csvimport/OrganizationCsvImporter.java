/*
 * Imports organizations from a CSV file one row at a time, as CsvImporter calls importRow with a
 * Hibernate session for each row. Each row is wrapped in a parser chosen by the file type, and
 * invalid rows are skipped. When the skip flag is set, a row whose VAT number already belongs to
 * an organization either updates that organization (PIRS type) or is dropped. Otherwise a new
 * organization is saved, gaining a branch and a customer record for the program in use when the
 * default-party check holds, plus a responsible-person relationship when the row names one.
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
	/**
	 * Relationship types are loaded on first use and then reused for every later row of this
	 * importer instance.
	 */
	private List<PartyRelationshipType> partyRelationshipTypes;

	public OrganizationCsvImporter(String CSVFile, Charset fileCharset, PartiesFileType fileType, boolean skipPartiesWithExistingVatNumber) {
		super(CSVFile, fileCharset);
		this.skipPartiesWithExistingVatNumber = skipPartiesWithExistingVatNumber;
		this.fileType = fileType;
	}

	@Override
	protected void importRow(Session session, String[] row) {
		importOrganization(session, getParser(row));
	}

	/**
	 * Any file type other than QUASARA is read with the PIRS row parser.
	 */
	private OrganizationRowParser getParser(String[] row) {
		if (fileType == PartiesFileType.QUASARA) {
			return new QuasaraOrganizationRowParser(row);
		} else {
			return new PirsOrganizationRowParser(row);
		}
	}

	private void importOrganization(Session session, OrganizationRowParser parser) {
		// Rows the parser reports as invalid are skipped without any lookup or save.
		if (!parser.isRowValid()) { return; }
		// When the flag is set, a row whose VAT number already exists creates nothing. A PIRS row
		// refreshes the existing organization's contacts, VAT data and address, and a QUASARA
		// row is ignored entirely.
		if (skipPartiesWithExistingVatNumber) {
			// Looked up by the VAT number string. With the flag off, no lookup happens and every
			// valid row creates a new organization.
			Organization existingOrganization = PartyDAO.getInstance(session).findByTaxNumber(parser.getVatNumberString());
			if (existingOrganization != null) {
				if (fileType == PartiesFileType.PIRS) {
					updateOrganization(existingOrganization, parser, session);
				}
				return;
			}
		}
		// New-organization path. The branch text has its carons removed and is upper-cased before
		// Branch.valueOf, which throws IllegalArgumentException for a name with no matching
		// constant.
		Organization organization = parser.getOrganization();
		if (Party.defaultParty().isQuasara()) {
			String branch = parser.getBranch();
			if (!StringUtils.isEmptyOrNull(branch)) {
				organization.setBranch(Branch.valueOf(StringUtils.removeCarons(branch).toUpperCase()));
			}
		}
		// Saved before the customer record, which is built around this organization, and saved
		// again at the end in case a relationship was added.
		organization.save(session);
		if (Party.defaultParty().isQuasara()) {
			String program = parser.getProgramInUse();
			if (!StringUtils.isEmptyOrNull(program)) {
				createQuasaraCustomer(session, organization, program);
			}
		}
		// The related person is saved on its own before the relationship is attached to the
		// organization.
		if (parser.hasRelatedPersonData()) {
			createRelationship(organization,
				createRelatedPerson(parser.getRelatedPersonName(), session),
				parser.getRelationshipDescription(),
				session);
		}
		organization.save(session);
	}

	private void createQuasaraCustomer(Session session, Organization organization, String program) {
		QuasaraCustomer quasaraCustomer = new QuasaraCustomer(organization);
		quasaraCustomer.setProgramInUse(ProgramInUse.valueOf(StringUtils.removeCarons(program).toUpperCase()));
		quasaraCustomer.save(session);
	}

	/**
	 * Only adds or corrects data: contact details the organization lacks are added, VAT data is
	 * replaced when the liable type differs, and the main address is set or overwritten.
	 */
	private void updateOrganization(Organization organization, OrganizationRowParser parser, Session session) {
		updateEmails(organization, session, parser.getEmail());
		updatePhoneNumbers(organization, session, parser.getPhoneNumber());
		updateVatNumbers(organization, parser, session);
		updateGeographicAddresses(organization, parser, session);
	}

	private void updateGeographicAddresses(Organization organization, OrganizationRowParser parser, Session session) {
		GeographicAddress address = parser.getGeographicAddress();
		// With no main address, the parsed one becomes main. Otherwise the lines are compared
		// ignoring spaces and case, so "Main St 1" and "MAINST1" count as equal and nothing
		// changes.
		GeographicAddress existingAddress = organization.getGeographicAddress(GeographicAddressType.MAIN);
		if (existingAddress == null) {
			organization.setMainGeographicAddress(address);
			organization.save(session);
			return;
		}
		String newAddressLine = StringUtils.removeSpaces(address.getAddressLine()).toUpperCase();
		String existingAddressLine = StringUtils.removeSpaces(existingAddress.getAddressLine()).toUpperCase();
		// The collator uses the default locale, so equality follows that locale's collation rules
		// rather than plain String.equals.
		Collator collator = Collator.getInstance();
		if (collator.compare(newAddressLine, existingAddressLine) != 0) {
			existingAddress.setAddressLine(address.getAddressLine());
			existingAddress.setCountry(address.getCountry());
			existingAddress.setPost(address.getPost());
			existingAddress.save(session);
		}
	}

	private void updateVatNumbers(Organization organization, OrganizationRowParser parser, Session session) {
		// Only a changed liable type triggers the update; a different VAT number with the same
		// type is left as it is.
		if (parser.getVatLiableType() != organization.getVatLiableType()) {
			organization.setVatLiableType(parser.getVatLiableType());
			organization.setVatNumber(parser.getVatNumberString());
			organization.save(session);
		}
	}

	private void updatePhoneNumbers(Organization organization, Session session, String phoneNumber) {
		// Only digits are kept, so "01 234-56" and "0123456" match as the same number, and a new
		// number is stored in its digit form.
		phoneNumber = StringUtils.extractDigits(phoneNumber);
		if (!StringUtils.isEmptyOrNull(phoneNumber) && !containsPhoneNumber(organization, phoneNumber)) {
			organization.getPhoneNumbers().add(new PhoneNumber(PhoneNumberType.WORK, phoneNumber));
			organization.save(session);
		}
	}

	private void updateEmails(Organization organization, Session session, String email) {
		// The email match is trimmed and ignores case; a new address is stored as given,
		// untrimmed.
		if (email != null && !email.trim().isEmpty() && !containsEmail(organization, email)) {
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
			if (numberString.compareToIgnoreCase(phoneNumber) == 0) {
				return true;
			}
		}
		return false;
	}

	private void createRelationship(Organization organization, Party relatedPerson, String supplierToClientDescription, Session session) {
		// Lazy load: the DAO is queried once per importer, on the first row that needs a
		// relationship.
		if (partyRelationshipTypes == null) {
			partyRelationshipTypes = PartyRelationshipTypeDAO.getInstance(session).findAll();
		}
		for (PartyRelationshipType relationshipType : partyRelationshipTypes) {
			// Only the first RESPONSIBLE_PERSON type is used. With no such type, no relationship
			// is added, even though the person has already been saved.
			if (relationshipType.getType().equals(PartyRelationshipTypeType.RESPONSIBLE_PERSON)) {
				organization.getRelationships().add(
					new PartyRelationship(supplierToClientDescription, supplierToClientDescription,
						relatedPerson, null, relationshipType));
				return;
			}
		}
	}

	private Party createRelatedPerson(String person, Session session) {
		// Splits on single spaces: "First Last" gives first name "First" and last name "Last". Any
		// other number of parts keeps only the first part and an empty last name, so "First Middle
		// Last" gives "First" and "".
		String[] name = person.split(" ");
		String lastName = "";
		if (name.length == 2) {
			lastName = name[1];
		}
		Party personParty = new Person(name[0], lastName, Gender.NOTSPECIFIED);
		personParty.save(session);
		return personParty;
	}
}
