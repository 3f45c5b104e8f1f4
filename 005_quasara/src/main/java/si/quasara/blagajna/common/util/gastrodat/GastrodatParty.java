/*
 * Reads guest rows from the Personen.dbf table in the Gastrodat folder and turns each row into a
 * party. A party holds a main person, an optional partner and five child slots. The superclass
 * constructor receives the record, and getFieldNameToDbfColumnMap names the DBF column and Java
 * type for each field. The constructor then builds the person objects from those fields. findAll
 * loads every row into a map keyed by id, and getPresentPerson picks one person of a party from
 * the index on a guest presence record.
 */
package si.quasara.blagajna.common.util.gastrodat;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import si.quasara.blagajna.party.data.organization.VatLiableType;
import si.quasara.common.dbfreader.DBFException;
import si.quasara.common.dbfreader.DBFReader;
import si.quasara.common.dbfreader.DBFRecord;
import si.quasara.common.util.StringUtils;

/**
 * Fields hold the column values. The person objects below are derived from them once, when the
 * object is constructed.
 */
public class GastrodatParty extends GastrodatDbfEntity {

    /**
     * Resolved against getGastrodatFolder() in findAll.
     */
    private final static String PARTIES_FILE_NAME = "Personen.dbf";

    private Long id;
    private String lastName;
    private String name;
    private String addressLine;
    private String zipCode;
    private String city;
    private String countryName;
    private String countryCode;

    /**
     * If the first non-space character of this value is a letter, the party counts as an
     * organization (see isOrganization).
     */
    private String vatNumber;
    private String emso;

    private String nationality;
    private String partnerName;
    private String partnerLastName;

    /**
     * Five numbered child slots. Each matches by position the birth date and birth place fields of
     * the same number below.
     */
    private String childName1;
    private String childName2;
    private String childName3;
    private String childName4;
    private String childName5;

    private Date birthDate;
    private Date partnerBirthDate;
    private Date childBirthDate1;
    private Date childBirthDate2;
    private Date childBirthDate3;
    private Date childBirthDate4;
    private Date childBirthDate5;

    private String birthPlace;
    private String partnerBirthPlace;
    private String childBirthPlace1;
    private String childBirthPlace2;
    private String childBirthPlace3;
    private String childBirthPlace4;
    private String childBirthPlace5;

    private String iban;
    private String swift;

    /**
     * After construction this list always holds five entries, one per child slot. A slot whose
     * name is null or empty holds null, so positions stay aligned with the slot numbers.
     */
    private List<GastrodatPartyPerson> children = new ArrayList<>();
    /**
     * Stays null when the record has no partner first name.
     */
    private GastrodatPartyPerson partner;
    private GastrodatPartyPerson mainPerson;

    /**
     * The person objects copy field values at this point, so they must be built after
     * super(dbfRecord). Calling a setter later changes the field but not mainPerson, partner or
     * children.
     */
    public GastrodatParty(DBFRecord dbfRecord) {
        super(dbfRecord);
        setMainPerson();
        setPartner();
        setChildren();
    }

    @Override
    public Map<String, DbfColumnManager> getFieldNameToDbfColumnMap() {
        // Each key is spelled exactly as a field of this class, and each value gives the DBF
        // column and the Java type it is read as. A new field needs an entry here. A fresh map is
        // built on every call.
        Map<String, DbfColumnManager> fieldNameToDbfColumnMap = new HashMap<>();
        fieldNameToDbfColumnMap.put("id", new DbfColumnManager("LFNUMMER", Long.class));
        fieldNameToDbfColumnMap.put("addressLine", new DbfColumnManager("STRASSE", String.class));
        fieldNameToDbfColumnMap.put("zipCode", new DbfColumnManager("PLZ", String.class));
        fieldNameToDbfColumnMap.put("city", new DbfColumnManager("ORT", String.class));
        fieldNameToDbfColumnMap.put("countryName", new DbfColumnManager("NATION_TXT", String.class));
        fieldNameToDbfColumnMap.put("countryCode", new DbfColumnManager("FELD4", String.class));
        fieldNameToDbfColumnMap.put("vatNumber", new DbfColumnManager("P_ST_CO", String.class));
        fieldNameToDbfColumnMap.put("emso", new DbfColumnManager("P_EMSO", String.class));
        fieldNameToDbfColumnMap.put("iban", new DbfColumnManager("P_IBAN", String.class));
        fieldNameToDbfColumnMap.put("swift", new DbfColumnManager("P_BIC", String.class));

        // Main person fields
        fieldNameToDbfColumnMap.put("nationality", new DbfColumnManager("NATION", String.class));
        fieldNameToDbfColumnMap.put("name", new DbfColumnManager("VORNAME", String.class));
        fieldNameToDbfColumnMap.put("lastName", new DbfColumnManager("FAMNAME", String.class));

        // Partner fields
        fieldNameToDbfColumnMap.put("partnerName", new DbfColumnManager("NAME_FRAU", String.class));
        fieldNameToDbfColumnMap.put("partnerLastName", new DbfColumnManager("FAMNAM_2", String.class));

        // Child fields
        fieldNameToDbfColumnMap.put("childName1", new DbfColumnManager("NAME_K1", String.class));
        fieldNameToDbfColumnMap.put("childName2", new DbfColumnManager("NAME_K2", String.class));
        fieldNameToDbfColumnMap.put("childName3", new DbfColumnManager("NAME_K3", String.class));
        fieldNameToDbfColumnMap.put("childName4", new DbfColumnManager("NAME_K4", String.class));
        fieldNameToDbfColumnMap.put("childName5", new DbfColumnManager("NAME_K5", String.class));

        fieldNameToDbfColumnMap.put("birthDate", new DbfColumnManager("GEB_H", java.util.Date.class));
        fieldNameToDbfColumnMap.put("partnerBirthDate", new DbfColumnManager("GEB_FRAU", java.util.Date.class));

        fieldNameToDbfColumnMap.put("childBirthDate1", new DbfColumnManager("GEB_K1", java.util.Date.class));
        fieldNameToDbfColumnMap.put("childBirthDate2", new DbfColumnManager("GEB_K2", java.util.Date.class));
        fieldNameToDbfColumnMap.put("childBirthDate3", new DbfColumnManager("GEB_K3", java.util.Date.class));
        fieldNameToDbfColumnMap.put("childBirthDate4", new DbfColumnManager("GEB_K4", java.util.Date.class));
        fieldNameToDbfColumnMap.put("childBirthDate5", new DbfColumnManager("GEB_K5", java.util.Date.class));

        fieldNameToDbfColumnMap.put("birthPlace", new DbfColumnManager("GEBORT_P1", String.class));
        fieldNameToDbfColumnMap.put("partnerBirthPlace", new DbfColumnManager("GEBORT_P2", String.class));
        fieldNameToDbfColumnMap.put("childBirthPlace1", new DbfColumnManager("GEBORT_K1", String.class));
        fieldNameToDbfColumnMap.put("childBirthPlace2", new DbfColumnManager("GEBORT_K2", String.class));
        fieldNameToDbfColumnMap.put("childBirthPlace3", new DbfColumnManager("GEBORT_K3", String.class));
        fieldNameToDbfColumnMap.put("childBirthPlace4", new DbfColumnManager("GEBORT_K4", String.class));
        fieldNameToDbfColumnMap.put("childBirthPlace5", new DbfColumnManager("GEBORT_K5", String.class));
        return fieldNameToDbfColumnMap;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * Puts the first name and a space before the last name only when a first name exists. For
     * example, "Ana" and "Novak" give "Ana Novak", while an empty name gives just "Novak".
     */
    public String getFullName() {
        return ((name == null || name.isEmpty()) ? "" : name + " ") + lastName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddressLine() {
        return addressLine;
    }

    public void setAddressLine(String addressLine) {
        this.addressLine = addressLine;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getVatNumber() {
        return vatNumber;
    }

    public void setVatNumber(String vatNumber) {
        this.vatNumber = vatNumber;
    }

    public String getEmso() {
        return emso;
    }

    public void setEmso(String emso) {
        this.emso = emso;
    }

    public String getNationality() {
        return nationality;
    }

    public void setNationality(String nationality) {
        this.nationality = nationality;
    }

    public void setPartnerName(String partnerName) {
        this.partnerName = partnerName;
    }

    public void setPartnerLastName(String partnerLastName) {
        this.partnerLastName = partnerLastName;
    }

    public Date getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(Date birthDate) {
        this.birthDate = birthDate;
    }

    public void setPartnerBirthDate(Date partnerBirthDate) {
        this.partnerBirthDate = partnerBirthDate;
    }

    public String getBirthPlace() {
        return birthPlace;
    }

    public void setBirthPlace(String birthPlace) {
        this.birthPlace = birthPlace;
    }

    public void setPartnerBirthPlace(String partnerBirthPlace) {
        this.partnerBirthPlace = partnerBirthPlace;
    }

    public void setChildName1(String childName1) {
        this.childName1 = childName1;
    }

    public void setChildName2(String childName2) {
        this.childName2 = childName2;
    }

    public void setChildName3(String childName3) {
        this.childName3 = childName3;
    }

    public void setChildName4(String childName4) {
        this.childName4 = childName4;
    }

    public void setChildName5(String childName5) {
        this.childName5 = childName5;
    }

    public void setChildBirthDate1(Date childBirthDate1) {
        this.childBirthDate1 = childBirthDate1;
    }

    public void setChildBirthDate2(Date childBirthDate2) {
        this.childBirthDate2 = childBirthDate2;
    }

    public void setChildBirthDate3(Date childBirthDate3) {
        this.childBirthDate3 = childBirthDate3;
    }

    public void setChildBirthDate4(Date childBirthDate4) {
        this.childBirthDate4 = childBirthDate4;
    }

    public void setChildBirthDate5(Date childBirthDate5) {
        this.childBirthDate5 = childBirthDate5;
    }

    public void setChildBirthPlace1(String childBirthPlace1) {
        this.childBirthPlace1 = childBirthPlace1;
    }

    public void setChildBirthPlace2(String childBirthPlace2) {
        this.childBirthPlace2 = childBirthPlace2;
    }

    public void setChildBirthPlace3(String childBirthPlace3) {
        this.childBirthPlace3 = childBirthPlace3;
    }

    public void setChildBirthPlace4(String childBirthPlace4) {
        this.childBirthPlace4 = childBirthPlace4;
    }

    public void setChildBirthPlace5(String childBirthPlace5) {
        this.childBirthPlace5 = childBirthPlace5;
    }

    public String getIban() {
        return iban;
    }

    /**
     * Spaces are stripped from the stored code when it is read. getIban, by contrast, returns its
     * stored value unchanged.
     */
    public String getSwift() {
        return StringUtils.removeSpaces(swift);
    }

    public void setIban(String iban) {
        this.iban = iban;
    }

    public void setSwift(String swift) {
        this.swift = swift;
    }

    /**
     * Returns the live list, null slots included, not a copy.
     */
    public List<GastrodatPartyPerson> getChildren() {
        return children;
    }

    public GastrodatPartyPerson getPartner() {
        return partner;
    }

    /**
     * Returns YES exactly when isOrganization is true, otherwise NO.
     */
    public VatLiableType getVatLiableType() {
        return isOrganization() ? VatLiableType.YES : VatLiableType.NO;
    }

    /**
     * Spaces are removed first, so "SI 123" is judged by its first character 'S' and counts as an
     * organization, while "123" does not. A null value or one made only of spaces gives false.
     */
    public boolean isOrganization() {
        if (vatNumber == null) {
            return false;
        }
        String spaceLessVatNumber = StringUtils.removeSpaces(vatNumber);
        return !spaceLessVatNumber.isEmpty() && Character.isLetter(spaceLessVatNumber.charAt(0));
    }

    public GastrodatPartyPerson getMainPerson() {
        return mainPerson;
    }

    private void setMainPerson() {
        // The main person is always created, even when every name field is empty.
        mainPerson = new GastrodatPartyPerson(getName(), getLastName(), getBirthDate(), getBirthPlace(), getNationality());
    }

    private void setPartner() {
        // A partner exists only when the partner first name is non-empty. The partner's last name
        // falls back to the party's last name when partnerLastName is empty, and the nationality
        // is always the main person's.
        if (partnerName != null && !partnerName.isEmpty()) {
            partner = new GastrodatPartyPerson(partnerName, partnerLastName != null && !partnerLastName.isEmpty() ? partnerLastName : lastName, partnerBirthDate, partnerBirthPlace, nationality);
        }
    }

    private void setChildren() {
        // Called in slot order, so each add(index, …) lands at the end of the list. List index i
        // holds child slot i+1.
        addChild(0, childName1, childBirthDate1, childBirthPlace1);
        addChild(1, childName2, childBirthDate2, childBirthPlace2);
        addChild(2, childName3, childBirthDate3, childBirthPlace3);
        addChild(3, childName4, childBirthDate4, childBirthPlace4);
        addChild(4, childName5, childBirthDate5, childBirthPlace5);
    }

    private void addChild(int index, String childName, Date childBirthDate, String childBirthPlace) {
        if (childName != null && !childName.isEmpty()) {
            // Children take the party's last name and nationality. Only the name, birth date and
            // birth place come from the slot.
            children.add(index, new GastrodatPartyPerson(childName, lastName, childBirthDate, childBirthPlace, nationality));
        } else {
            // Empty slots are kept as null so that a child can be addressed by its fixed position.
            children.add(index, null);
        }
    }

    public static Map<Long, GastrodatParty> findAll() {
        // Keyed by the id column. When two rows share an id, the later row replaces the earlier
        // one.
        Map<Long, GastrodatParty> parties = new HashMap<>();
        try {
            DBFReader dbfReader = new DBFReader(new File(getGastrodatFolder(), PARTIES_FILE_NAME));
            try {
                while (dbfReader.hasNextRecord()) {
                    GastrodatParty line = new GastrodatParty(dbfReader.nextRecord());
                    parties.put(line.getId(), line);
                }
            } finally {
                // Closes the reader whether the loop finishes or reading a record throws.
                dbfReader.close();
            }
            return parties;
        } catch (DBFException e) {
            // Wraps the checked DBF error in an unchecked one, so callers need not declare it. A
            // failure while opening the file ends the same way.
            throw new RuntimeException(e);
        }
    }

    /**
     * Index 1 gives the main person and 2 the partner, which is null when there is none. Indexes 3
     * to 7 give child slots 1 to 5; for example, 4 gives children.get(1). An empty child slot
     * returns null. Any other index falls outside the five-entry list and throws
     * IndexOutOfBoundsException.
     */
    public GastrodatPartyPerson getPresentPerson(GastrodatGuestPresence guestPresence) {
        switch (guestPresence.getPartyIndex().intValue()) {
            case 1:
                return getMainPerson();
            case 2:
                return getPartner();
            default:
                return getChildren().get(guestPresence.getPartyIndex().intValue() - 3);
        }
    }

    /**
     * A non-static inner class, so each instance is tied to the party that created it. It only
     * carries values and has no setters.
     */
    public class GastrodatPartyPerson {
        private String name;
        private String lastName;
        private Date birthDate;
        private String birthPlace;
        private String nationality;

        public GastrodatPartyPerson(String name, String lastName, Date birthDate, String birthPlace, String nationality) {
            this.name = name;
            this.lastName = lastName;
            this.birthDate = birthDate;
            this.birthPlace = birthPlace;
            this.nationality = nationality;
        }

        public String getName() {
            return name;
        }

        public String getLastName() {
            return lastName;
        }

        public Date getBirthDate() {
            return birthDate;
        }

        public String getBirthPlace() {
            return birthPlace;
        }

        public String getNationality() {
            return nationality;
        }
    }
}
