/*
 * Maps one guest element of Fidelity's room info XML onto fields through JAXB field access and
 * presents it through the plugin's common Guest interface. The interface methods mostly return
 * these fields directly. Where Fidelity sends nothing matching, such as a surname or company, they
 * return null or a fixed value. Several fields have both a Fidelity-named getter and an interface
 * getter returning the same value.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.mais;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * A guest element of Fidelity's room info response.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Guest implements si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.Guest {

    /**
     * The identifier element is what the interface exposes as the reservation number.
     */
    @XmlElement(name = "identifier")
    private String reservationNumber;

    @XmlElement(name = "room_number")
    private String roomNumber;

    @XmlElement(name = "name")
    private String name;

    @XmlElement(name = "arrival")
    private Date arrival;

    @XmlElement(name = "departure")
    private Date departure;

    /**
     * An absent vip or limit element leaves the int at 0.
     */
    @XmlElement(name = "vip")
    private int vip;

    @XmlElement(name = "limit")
    private int limit;

    @XmlElement(name = "country_code")
    private String countryCode;

    @XmlElement(name = "meals")
    private String meals;

    @XmlElement(name = "remark")
    private String remark;

    @Override
    public String getReservationNumber() {
        return reservationNumber;
    }

    @Override
    public String getRoomNumber() {
        return roomNumber;
    }

    public String getName() {
        return name;
    }

    public Date getArrival() {
        return arrival;
    }

    public Date getDeparture() {
        return departure;
    }

    public int getVip() {
        return vip;
    }

    public int getLimit() {
        return limit;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getMeals() {
        return meals;
    }

    public String getRemark() {
        return remark;
    }

    @Override
    public String getFullName() {
        // Full name and first name both return the single name element, so a caller joining first
        // and last name gets the same text.
        return name;
    }

    /**
     * Fidelity sends the guest's name as one field.
     */
    @Override
    public String getFirstName() {
        return name;
    }

    @Override
    public String getLastName() {
        // Fidelity gives no separate surname, so the whole name is in getFirstName and this stays
        // null.
        return null;
    }

    @Override
    public boolean acceptCharges() {
        // Always true; nothing in the response is consulted.
        return true;
    }

    @Override
    public String getCompanyName() {
        // No company element is read, so there is never a company name.
        return null;
    }

    @Override
    public Date getArrivalDate() {
        // Same value as getArrival, under the interface's name; getDepartureDate likewise mirrors
        // getDeparture.
        return arrival;
    }

    @Override
    public Date getDepartureDate() {
        return departure;
    }
}
