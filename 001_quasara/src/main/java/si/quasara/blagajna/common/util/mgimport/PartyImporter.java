/*
 * Reads spreadsheet rows through the inherited convertRows and turns each row into an Organization
 * with optional customer and supplier roles, a bank account, a main address, phone numbers and
 * electronic addresses, then saves it through the caller's Hibernate session. All rows share one
 * transaction that is committed after the loop and rolled back on any RuntimeException, so one
 * failing row discards the whole import. Two constructor flags decide which rows are skipped by
 * tax number. When the default party is Quasara, each organization also gets a branch parsed from
 * text and a QuasaraCustomer. A named representative becomes a Person linked by a relationship.
 */
package si.quasara.blagajna.common.util.mgimport;

import java.io.InputStream;
import java.util.List;
import java.util.Locale;

import org.hibernate.Session;

import si.quasara.blagajna.MyMediator;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.util.BankHelper;
import si.quasara.blagajna.party.dao.PartyDAO;
import si.quasara.blagajna.party.dao.PartyRelationshipTypeDAO;
import si.quasara.blagajna.party.data.common.Branch;
import si.quasara.blagajna.party.data.common.Customer;
import si.quasara.blagajna.party.data.common.QuasaraCustomer;
import si.quasara.blagajna.party.data.common.PartyRelationship;
import si.quasara.blagajna.party.data.common.PartyRelationshipType;
import si.quasara.blagajna.party.data.common.PartyRelationshipTypeType;
import si.quasara.blagajna.party.data.common.ProgramInUse;
import si.quasara.blagajna.party.data.common.Supplier;
import si.quasara.blagajna.party.data.common.address.Country;
import si.quasara.blagajna.party.data.common.address.ElectronicAddress;
import si.quasara.blagajna.party.data.common.address.ElectronicAddressType;
import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.party.data.common.address.GeographicAddressType;
import si.quasara.blagajna.party.data.common.address.PhoneNumber;
import si.quasara.blagajna.party.data.common.address.PhoneNumberType;
import si.quasara.blagajna.party.data.common.identifier.Bank;
import si.quasara.blagajna.party.data.common.identifier.BankAccount;
import si.quasara.blagajna.party.data.organization.Organization;
import si.quasara.blagajna.party.data.organization.VatLiableType;
import si.quasara.blagajna.party.data.person.Gender;
import si.quasara.blagajna.party.data.person.Person;
import si.quasara.common.UserException;
import si.quasara.common.util.StringUtils;
import si.quasara.importexport.ImportValidationException;
import si.quasara.importexport.excel.AbstractPartyImporter;
import si.quasara.importexport.excel.data.Party;

public class PartyImporter extends AbstractPartyImporter {
	
	/**
	 * When true, a row with a tax number is skipped if an organization with that tax number is
	 * already stored.
	 */
	private boolean skipPartiesWithExistingVatNumber;
	/**
	 * When false, rows whose tax number is null or empty are dropped before any lookup.
	 */
	private boolean importPartiesWithoutVatNumber; 
	/**
	 * Owned by the caller; doImport begins and ends a transaction on it but never closes it.
	 */
	private final Session session;

	public PartyImporter(boolean skipPartiesWithExistingVatNumber, boolean importPartiesWithoutVatNumber, Session session) {
		this.skipPartiesWithExistingVatNumber = skipPartiesWithExistingVatNumber;
		this.importPartiesWithoutVatNumber = importPartiesWithoutVatNumber;
		this.session = session;
	}

    @Override
    protected Locale getLocale() {
        return MyMediator.getInstance().getDefaultLocale();
    }

	/**
	 * Conversion errors surface as ImportValidationException before the transaction begins, so
	 * nothing has been saved when they are rethrown as a UserException carrying the same message.
	 */
	public void doImport(InputStream inputStream) {
		try {
			List<Party> parties = convertRows(inputStream);
			BankHelper bankHelper = new BankHelper();
			
			session.beginTransaction();
			try {
			for (Party party : parties) {

				// Example: with importPartiesWithoutVatNumber false, a row with a blank tax number
				// is skipped here and never reaches the database lookup below.
				if (StringUtils.isEmptyOrNull(party.getTaxNumber()) && !importPartiesWithoutVatNumber)
					continue;
				if (!StringUtils.isEmptyOrNull(party.getTaxNumber()) && skipPartiesWithExistingVatNumber) {
					// The lookup runs only when the skip flag is set; without it a row whose tax
					// number is already stored is imported again as a new organization.
					Organization existingOrganization = PartyDAO.getInstance(session).findByTaxNumber(party.getTaxNumber());
					if (existingOrganization != null)
						continue;
				}
		    	
				Organization organization = new Organization(
						party.getCode(),
						party.getName(),
						party.getDescription(),
						party.isTaxablePerson() ? VatLiableType.YES : VatLiableType.NO,
						party.getTaxNumber());

				if (party.isCustomer()) {
					// The maximum allowed debt stays null when its cell is missing, while the
					// maximum discount falls back to NO_DISCOUNT.
					Customer customer = new Customer(organization,
							convert(party.getMaxAllowedDebt()),
							"",
							getMaxDiscount(party), 
							party.getPaymentDueDays());
					organization.addRole(customer);
				}
				if (party.isSupplier()) {
					Supplier supplier = new Supplier(organization);
					organization.addRole(supplier);
				}
				
				String bankAccount = party.getBankAccountNumber();
				if (bankAccount != null && !bankAccount.isEmpty()) {
					// The account is stored only when a bank can be guessed from the account
					// number; otherwise it is dropped without an error.
					Bank bank = bankHelper.tryGuessBank(bankAccount);
					if (bank != null)
						organization.addBankAccount(new BankAccount(bank, bankAccount));
				}

				// convert returns null for a missing address or the sheet's EMPTY address, and the
				// domain address can still be empty, so both cases are checked.
				GeographicAddress address = convert(party.getGeographicAddress());
				if (address != null && !address.isEmpty()) {
					address.setType(GeographicAddressType.MAIN);
					organization.getGeographicAddresses().add(address);
				}
				
				// The helpers skip null and empty values, so blank cells add no contact entries.
				addPhoneNumber(organization, PhoneNumberType.PHONE, party.getPhoneNumber());
				addPhoneNumber(organization, PhoneNumberType.PHONE, party.getPhoneNumber2());
				addPhoneNumber(organization, PhoneNumberType.FAX, party.getFaxNumber());
				addElectronicAddress(organization, ElectronicAddressType.EMAIL, party.getEmail());
				addElectronicAddress(organization, ElectronicAddressType.EMAIL, party.getEmail2());
				addElectronicAddress(organization, ElectronicAddressType.URL, party.getWebPage());
				
				if (si.quasara.blagajna.party.data.common.Party.defaultParty().isQuasara()) {
					String branch = party.getBranch();
					if (!StringUtils.isEmptyOrNull(branch)) {
						try {
							// Carons are removed and the text is upper-cased so that it can match
							// a Branch constant name.
							organization.setBranch(Branch.valueOf(StringUtils.removeCarons(branch).toUpperCase()));
						} catch (IllegalArgumentException e) {
							// Branch text that matches no known branch leaves the branch unset.
						}
					}
				}
				// The organization is saved before the QuasaraCustomer and related person that
				// refer to it are created.
				organization.save(session);
				
				// ProgramInUse.valueOf is not guarded, so unmatched program text throws
				// IllegalArgumentException, which rolls back the entire import.
				if (si.quasara.blagajna.party.data.common.Party.defaultParty().isQuasara()) {
					String program = party.getCurrentPosSoftware();
					createQuasaraCustomer(organization, program);
				}
				if (hasRelatedPersonData(party)) {
					createRelationship(
							organization, 
							createRelatedPerson(party.getRepresentativePersonName(), session), 
							party.getRepresentativePersonPosition(), 
							session);
				}
				// The second save records the relationship that was added after the first save.
				organization.save(session);
			}
			session.getTransaction().commit();
			} catch (RuntimeException e) {
				session.getTransaction().rollback();
				throw e;
			}
			
		} catch (ImportValidationException e) {
			throw new UserException(e.getMessage());
		}
	}

	/**
	 * An empty discount cell becomes NO_DISCOUNT, so the customer never receives a null maximum
	 * discount.
	 */
	private Discount getMaxDiscount(Party party) {
		Discount maxDiscount = convert(party.getMaxDiscount());
		if (maxDiscount == null)
			maxDiscount = Discount.NO_DISCOUNT;
		return maxDiscount;
	}
	
	/**
	 * Only the representative's name decides this; a position without a name creates no person.
	 */
	public boolean hasRelatedPersonData(Party party) {
		String personName = party.getRepresentativePersonName();
		return personName != null && !personName.isEmpty();
	}
	
	/**
	 * The loop keeps the last type whose kind is RESPONSIBLE_PERSON; if none exists the
	 * relationship gets a null type. The position text fills both description arguments.
	 */
	private void createRelationship(Organization organization, si.quasara.blagajna.party.data.common.Party relatedPerson, String supplierToClientDescription, Session session) {
		List<PartyRelationshipType> partyRelationshipTypes = PartyRelationshipTypeDAO.getInstance(session).findAll();
		PartyRelationshipType partyRelationshipType = null;
		for (PartyRelationshipType candidateType : partyRelationshipTypes) {
			if (candidateType.getType().equals(PartyRelationshipTypeType.RESPONSIBLE_PERSON))
				partyRelationshipType = candidateType;
		}
		organization.getRelationships().add(new PartyRelationship(
				supplierToClientDescription, 
				supplierToClientDescription, 
				relatedPerson, 
				null, 
				partyRelationshipType));
	}

	private void createQuasaraCustomer(Organization organization, String program) {
		QuasaraCustomer quasaraCustomer = new QuasaraCustomer(organization);
		if (!StringUtils.isEmptyOrNull(program))
			quasaraCustomer.setProgramInUse(ProgramInUse.valueOf(StringUtils.removeCarons(program).toUpperCase()));
		quasaraCustomer.save(session);
	}
	
	/**
	 * Example: "Ana Novak" gives first name "Ana" and last name "Novak"; a single word or three
	 * words leave the last name empty and keep only the first word.
	 */
	private si.quasara.blagajna.party.data.common.Party createRelatedPerson(String person, Session session) {
		String[] name = person.split(" ");
		String lastName = "";
		if (name.length == 2)
			lastName = name[1];
		si.quasara.blagajna.party.data.common.Party personParty = new Person(name[0], lastName, Gender.NOTSPECIFIED);
		personParty.save(session);
		return personParty; 
	}

	private void addElectronicAddress(Organization organization,
			ElectronicAddressType type, String address) {
		
		if (address == null || address.length() == 0)
			return;
		organization.getElectronicAddresses().add(new ElectronicAddress(type, address));
	}

	private void addPhoneNumber(Organization organization,
			PhoneNumberType type, String number) {
		
		if (number == null || number.length() == 0)
			return;
		organization.getPhoneNumbers().add(new PhoneNumber(type, number));
	}

	private GeographicAddress convert(
			si.quasara.importexport.excel.data.GeographicAddress address) {
		
		// EMPTY is compared by identity, so only that exact instance counts as no address.
		if (address == null || address == si.quasara.importexport.excel.data.GeographicAddress.EMPTY)
			return null;
		return new GeographicAddress(
				GeographicAddressType.MAIN,
				address.getAddressLine1(), 
				address.getZipCode(),
				address.getCity(), 
				covert(address.getCountry()));
	}

	/**
	 * Maps the sheet's country to the domain Country by its code.
	 */
	private Country covert(si.quasara.importexport.excel.data.Country country) {
		return Country.getCountryByCode(country.getCode());
	}

	private Money convert(si.quasara.importexport.excel.data.Money money) {
		if (money == null)
			return null;
		return new Money(money.toBigDecimal());
	}
	
	/**
	 * The sheet percentage is passed as the discount value unchanged.
	 */
	private Discount convert(si.quasara.importexport.excel.data.Discount discount) {
		if (discount == null)
			return null;
		return new Discount(discount.getPercentage().getValue());
	}
	
}
