/*
 * Represents a natural person as a persisted Party row with discriminator value P, holding name
 * parts, gender, birth data, type and citizenship. Name setters run a length check through
 * ValidationUtils with a translated message before storing, and the full name goes into the
 * inherited name. Persons sort by last name, then first name, then guid. Asking a person for a VAT
 * liable type throws.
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
import si.quasara.blagajna.party.data.organization.VatLiableType;
import si.quasara.common.hibernate.AdditionalSql;
import si.quasara.common.hibernate.ValidationUtils;
import si.quasara.common.util.ObjectUtils;

@Entity
@AdditionalSql("CREATE INDEX persons_last_name_idx ON parties (LOWER(last_name));")
@DiscriminatorValue("P")
public class Person extends Party implements Resource, Comparable<Person> {

    @Column(length = 50)
    private String firstName;
    @Column(length = 50)
    private String lastName;
    @Column(length = 50)
    private String nickName;
    /**
     * Starts as NOTKNOWN and is declared non-optional, so a person without a known gender still
     * has a value to persist.
     */
    @Basic(optional = false)
    @Enumerated(EnumType.STRING)
    private Gender gender = Gender.NOTKNOWN;
    @Temporal(TemporalType.TIMESTAMP)
    private Date birthDate;
    @Enumerated(EnumType.STRING)
    private PersonType personType = PersonType.STANDARD;
    @Column(length = 100)
    private String placeOfBirth;
    /**
     * Mapped through a custom Hibernate user type into a two-character column.
     */
    @Type(type = "si.quasara.blagajna.party.data.common.address.CountryUserType")
    @Column(length = 2)
    private Country citizenship;

    /**
     * Names start as empty strings rather than null.
     */
    public Person() {
        firstName = "";
        lastName = "";
        nickName = "";
    }

    public Person(String firstName, String lastName, Gender gender) {
        this(firstName, lastName, firstName + " " + lastName, gender);
    }

    public Person(String firstName, String lastName, String fullName, Gender gender) {
        this(null, firstName, lastName, fullName, "", gender, null, "");
    }

    public Person(String code, String firstName, String lastName, String fullName, String nickName, Gender gender,
                  Date birthDate, String description) {
        // The superclass gets a placeholder name, which the setName call below replaces with the
        // full name.
        super(code, "temp", description);
        setFirstName(firstName);
        setLastName(lastName);
        setName(fullName);
        setNickName(nickName);
        setGender(gender);
        setBirthDate(birthDate);
    }

    /**
     * Builds a person whose full name is the first and last names joined by a space, so Ana and
     * Novak give Ana Novak. The emso value becomes the registration number, and a null birth date
     * or address is skipped.
     */
    public static Person createPerson(String firstName, String lastName, String emso, String vatNumber, GeographicAddress address, Gender gender, Date birthDate) {
        Person person = new Person(firstName, lastName, gender);
        person.setVatNumber(vatNumber);
        person.setRegistrationNumber(emso);
        if (birthDate != null)
            person.setBirthDate(birthDate);
        if (address != null)
            person.getGeographicAddresses().add(address);
        return person;
    }

    public Gender getGender() {
        return gender;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }

    @Override
    public String getLastName() {
        // An empty string is passed to coalesce as the fallback for a null field.
        return (String) ObjectUtils.coalesce(new String[]{lastName, ""});
    }

    public void setLastName(String lastName) {

        // A null last name is rejected outright, but an empty string is allowed.
        if (lastName == null) {
            throw new NullPointerException("LastName should not be null!");
        }

        // The check runs against the field named lastName, whose column holds at most 50
        // characters.
        ValidationUtils.checkFieldLength(this, "lastName", lastName, I18n.i18n("Person.LastNameTooLong", "LastName may contain only up to {0} characters"));
        this.lastName = lastName;
    }

    @Override
    public String getNickName() {
        return (String) ObjectUtils.coalesce(new String[]{nickName, ""});
    }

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

    @Override
    public String getFirstName() {
        return (String) ObjectUtils.coalesce(new String[]{firstName, ""});
    }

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

    /**
     * Null or an empty string clears the place of birth.
     */
    public void setPlaceOfBirth(String placeOfBirth) {
        ValidationUtils.checkFieldLength(this, "placeOfBirth", placeOfBirth, I18n.i18n("Person.PlaceOfBirthTooLong", "PlaceOfBirth may contain only up to {0} characters"));
        // The length check runs on the raw argument. An empty string is then stored as null, so
        // the getter returns null in both cases.
        this.placeOfBirth = placeOfBirth == null || placeOfBirth.length() == 0 ? null : placeOfBirth;
    }

    public Country getCitizenship() {
        return citizenship;
    }

    public void setCitizenship(Country citizenship) {
        this.citizenship = citizenship;
    }

    @Override
    public int compareTo(Person other) {
        // A new collator for the default locale is fetched on every call.
        Collator collator = Collator.getInstance();
        collator.setStrength(Collator.PRIMARY);

        int lastNameCompare = collator.compare(getLastName(), other.getLastName());
        if (lastNameCompare == 0) { // last names are equal, so compare first names
            int firstNameCompare = collator.compare(getFirstName(), other.getFirstName());
            if (firstNameCompare == 0) {
                // same names: fall back to the guid
                return Long.compare(getGuid(), other.getGuid());
            }
            return firstNameCompare;
        }
        return lastNameCompare;
    }

    @Override
    public VatLiableType getVatLiableType() {
        // This always throws, so callers must branch on isPerson or isOrganization before asking
        // for a VAT liable type.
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
}
