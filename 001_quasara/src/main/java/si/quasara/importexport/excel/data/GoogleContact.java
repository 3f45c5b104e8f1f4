/*
 * Carries one contact as plain text fields filled through setters: a full name, its given and
 * family parts, and up to three phone numbers. Nothing ties the full name to its parts, and fields
 * that are never set stay null.
 */
package si.quasara.importexport.excel.data;

/**
 * A contact in a Google contacts CSV file.
 */
public class GoogleContact {

    private String name;
    private String givenName;
    private String familyName;
    /**
     * Three separate slots rather than a list; a contact with fewer numbers leaves the later slots
     * null.
     */
    private String phone1;
    private String phone2;
    private String phone3;


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGivenName() {
        return givenName;
    }

    public void setGivenName(String givenName) {
        this.givenName = givenName;
    }

    public String getFamilyName() {
        return familyName;
    }

    public void setFamilyName(String familyName) {
        this.familyName = familyName;
    }

    public String getPhone1() {
        return phone1;
    }

    public void setPhone1(String phone1) {
        this.phone1 = phone1;
    }

    public String getPhone2() {
        return phone2;
    }

    public void setPhone2(String phone2) {
        this.phone2 = phone2;
    }

    public String getPhone3() {
        return phone3;
    }

    public void setPhone3(String phone3) {
        this.phone3 = phone3;
    }
}
