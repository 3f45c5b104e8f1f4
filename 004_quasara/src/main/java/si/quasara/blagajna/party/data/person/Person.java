/*
 * Persistent person kind of party, stored with discriminator "P" in the shared parties table, with
 * an extra index on the lower-cased last name. Each constructor with arguments funnels into the
 * eight-argument one. That constructor hands the base class a placeholder name and then sets every
 * field through the setters, so the setter checks also apply at creation. The factory createPerson
 * adds a VAT number, a birth date, an EMSO registered identifier and an address on top of that.
 * Ordering goes by last name, then first name, then guid.
 */
package si.quasara.blagajna.party.data.person;

import java.text.Collator;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.Type;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.inventory.data.Resource;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.address.Country;
import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.party.data.common.identifier.RegisteredIdentifier;
import si.quasara.blagajna.party.data.common.identifier.RegisteredIdentifierType;
import si.quasara.blagajna.party.data.organization.VatLiableType;
import si.quasara.common.hibernate.AdditionalSql;
import si.quasara.common.hibernate.ValidationUtils;
import si.quasara.common.util.ObjectUtils;

/**
 * The index on LOWER(last_name) serves case-insensitive last-name lookups in the parties table,
 * which person rows share with other parties.
 */
@AdditionalSql(
	value = {		
		"CREATE INDEX persons_last_name_idx ON parties (LOWER(last_name));"
	}
)
@Entity
@DiscriminatorValue("P")
public class Person extends Party implements Resource, Comparable<Person> {

	@Column(length = 50)
	private String firstName;
	
	@Column(length = 50)
	private String lastName;
	
	@Column(length = 50)
	private String nickName;
	
	// Required column, stored by enum name. The no-argument constructor keeps NOTKNOWN; the other
	// constructors overwrite it with whatever gender they are given, including null.
	@Basic(optional = false)
    @Enumerated(EnumType.STRING)
	private Gender gender = Gender.NOTKNOWN;
	
	@Temporal(TemporalType.TIMESTAMP)
	private Date birthDate;
	
	// Stored by enum name and starts as STANDARD; no constructor changes it.
	@Enumerated(EnumType.STRING)
	private PersonType personType = PersonType.STANDARD;

	@Column(length = 100)
	private String placeOfBirth;
	
	// Persisted through the custom CountryUserType in a two-character column.
	@Type(type = "si.quasara.blagajna.party.data.common.address.CountryUserType")
	@Column(length = 2)
	private Country citizenship;

	// Builds a person from the name parts plus optional extras. A null birth date, a null address,
	// or an EMSO that is null or only whitespace is skipped. The VAT number is passed to
	// setVatNumber as given, even when null. The full name is first and last name joined by one
	// space, so "first" and "last" give "first last".
	public static Person createPerson(String firstName, String lastName, String emso, 
			String vatNumber, GeographicAddress address, Gender gender, Date birthDate) {
		
		Person person = new Person(firstName, lastName, gender);

		person.setVatNumber(vatNumber);
		
		if (birthDate != null) {
			person.setBirthDate(birthDate);
		}
		
		if (emso != null && !emso.trim().isEmpty()) {
			person.getRegisteredIdentifiers().add(new RegisteredIdentifier(RegisteredIdentifierType.EMSO, emso));
		}
		
		if (address != null) {
			person.getGeographicAddresses().add(address);
		}
		
		return person;
	}
    
	// A no-argument constructor is required by JPA; this one leaves the three name fields as empty
	// strings rather than null.
	public Person() {
		firstName = "";
		lastName = "";
		nickName = "";
	}

	public Person(String firstName, String lastName, Gender gender) {
		this(firstName, lastName, firstName + " " + lastName, gender);
	}

	// Supplies a null code, an empty nickname and description, and no birth date.
	public Person(String firstName, String lastName, String fullName, Gender gender) {
		this(null, firstName, lastName, fullName, "", gender, null, "");
	}

    public Person(String code, String firstName, String lastName, 
    		String fullName, String nickName, Gender gender, 
    		Date birthDate, String description) {
		
        // The base class receives a placeholder name here; setName a few lines below replaces it
        // with fullName.
        super(code, "temp", description);
        
		// Going through the setters means the length checks run here, and a null last name or
		// nickname throws NullPointerException during construction.
		setFirstName(firstName);
		setLastName(lastName);
		setName(fullName);
		setNickName(nickName);
		setGender(gender);
		setBirthDate(birthDate);
	}
	
	public Gender getGender() {
		return gender;
	}

	public void setGender(Gender gender) {
		this.gender = gender;
	}

	public String getLastName() {
		return ObjectUtils.coalesce(lastName, "");
	}

	// Null is refused before the length check, which reports through a localized message whose {0}
	// stands for the allowed length.
	public void setLastName(String lastName) {
            if (lastName == null) {
                throw new NullPointerException("LastName should not be null!");
            }
            ValidationUtils.checkFieldLength(this, "lastName", lastName, I18n.i18n("Person.LastNameTooLong", "LastName may contain only up to {0} characters"));
            this.lastName = lastName;
	}

	public String getNickName() {
		return ObjectUtils.coalesce(nickName, "");
	}

	// Same rule as setLastName: null is refused before ValidationUtils checks the length.
	public void setNickName(String nickName) {
            if (nickName == null) {
                throw new NullPointerException("NickName should not be null!");
            }
            ValidationUtils.checkFieldLength(this, "nickName", nickName, I18n.i18n("Person.NickNameTooLong", "NickName may contain only up to {0} characters"));
            this.nickName = nickName;
	}

    public Date getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(Date birthDate) {
        this.birthDate = birthDate;
    }

    public String getFirstName() {
		return ObjectUtils.coalesce(firstName, "");
	}

    // Unlike the last-name and nickname setters, this one does not itself refuse null;
    // getFirstName reads a stored null back as an empty string.
    public void setFirstName(String firstName) {
        ValidationUtils.checkFieldLength(this, "firstName", firstName, I18n.i18n("Person.FirstNameTooLong", "FirstName may contain only up to {0} characters"));
		this.firstName = firstName;
	}

	public PersonType getPersonType() {
		return personType;
	}

	public void setPersonType(PersonType personType) {
		this.personType = personType;
	}

	public String getPlaceOfBirth() {
		return placeOfBirth;
	}

	// The length check sees the value as given. Afterwards an empty string is stored as null, so
	// an empty field and a missing value persist the same way.
	public void setPlaceOfBirth(String placeOfBirth) {
            ValidationUtils.checkFieldLength(this, "placeOfBirth", placeOfBirth, I18n.i18n("Person.PlaceOfBirthTooLong", "PlaceOfBirth may contain only up to {0} characters"));
            this.placeOfBirth = placeOfBirth == null || placeOfBirth.length() == 0 ? null : placeOfBirth;
	}

	public Country getCitizenship() {
		return citizenship;
	}

	public void setCitizenship(Country citizenship) {
		this.citizenship = citizenship;
	}

	// Compares last names, then first names, using a default-locale collator at PRIMARY strength,
	// which ignores case and accents: "elan" and "Élan" compare equal and fall through to the next
	// key. When both names tie, the guid decides. Two persons with the same name still get a fixed
	// order, and the result is zero only for equal guids. A new collator is built on every call.
	@Override
	public int compareTo(Person o) {
		final Collator collator = Collator.getInstance();
		collator.setStrength(Collator.PRIMARY);
		
		int lastNameCompare = collator.compare(getLastName(), o.getLastName());
		if (lastNameCompare == 0) {
			int firstNameCompare = collator.compare(getFirstName(), o.getFirstName());
			if (firstNameCompare == 0) {
				return Long.compare(getGuid(), o.getGuid());
			} else {
				return firstNameCompare;
			}
		} else {
            return lastNameCompare;
        }
	}

	// Persons have no VAT liability type, so this always throws UnsupportedOperationException;
	// code holding a Party must not call it for a person.
	@Override
	public VatLiableType getVatLiableType() {
		throw new UnsupportedOperationException("GetVatLiableType can't be called on Person!");
	}

	@Override
    public boolean isPerson() {
        return true;
    }

    @Override
    public boolean isOrganization() {
        return false;
    }

    @Override
	public boolean isHourOnDateIncluded() {
		return true;
	}
	
}
