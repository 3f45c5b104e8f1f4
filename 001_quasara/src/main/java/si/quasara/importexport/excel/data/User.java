/*
 * Holds one user's person data, login data and address as mutable fields set through setters;
 * UsersExporter reads them back in column order.
 */
package si.quasara.importexport.excel.data;

import java.util.Date;

/**
 * A user, with the person behind it, in a sheet of users.
 */
public class User {

    private String name;
    private String surname;
    /**
     * A mutable java.util.Date that is stored and returned as the same object, so changing it
     * outside also changes this user's value.
     */
    private Date dateOfBirth;
    private String username;
    /**
     * Kept as the string that was given; UsersExporter writes it unchanged into its column.
     */
    private String password;
    private String publicName;
    private String taxNumber;
    /**
     * Kept as text rather than a number, so any leading zeros survive.
     */
    private String emso;
    /**
     * Defaults to false, and the exporter writes it as a boolean cell.
     */
    private boolean foreignCitizen;
    /**
     * Null until it is set; the object passed to the setter is kept, not copied.
     */
    private GeographicAddress geographicAddress;


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public Date getDateOfBirth() {
        return dateOfBirth;
    }

    public void setDateOfBirth(Date dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPublicName() {
        return publicName;
    }

    public void setPublicName(String publicName) {
        this.publicName = publicName;
    }

    public String getTaxNumber() {
        return taxNumber;
    }

    public void setTaxNumber(String taxNumber) {
        this.taxNumber = taxNumber;
    }

    public String getEmso() {
        return emso;
    }

    public void setEmso(String emso) {
        this.emso = emso;
    }

    public boolean isForeignCitizen() {
        return foreignCitizen;
    }

    public void setForeignCitizen(boolean foreignCitizen) {
        this.foreignCitizen = foreignCitizen;
    }

    public GeographicAddress getGeographicAddress() {
        return geographicAddress;
    }

    public void setGeographicAddress(GeographicAddress geographicAddress) {
        this.geographicAddress = geographicAddress;
    }
}
