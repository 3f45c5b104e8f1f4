/*
 * Holds one guest presence as a flat row of display values: the stay interval, guest name and
 * address, service point name and registration time, plus the guest's last name, first name, birth
 * date, birth place and citizenship code. Every constructor except the one taking a GuestPresence
 * funnels through the private eleven-argument constructor, some by way of the public
 * Country-taking one. The entity-based constructor copies only what the entity itself exposes and
 * leaves the personal fields null. getDataObject later reloads the full entity from a Hibernate
 * session by the stored id.
 */
package si.quasara.blagajna.inventory.gui.guestarrivals;

import java.util.Date;

import org.hibernate.Session;

import si.quasara.blagajna.inventory.data.GuestPresence;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.party.data.common.address.Country;
import si.quasara.blagajna.party.data.common.address.GeographicAddressFields;
import si.quasara.common.DataSummary;
import si.quasara.common.data.DateTimeInterval;

public class GuestPresenceSummary implements DataSummary<GuestPresence> {

    /**
     * Only the constructor that takes a trailing Long sets this, so it stays null for every other
     * construction path.
     */
    private Long number;
    /**
     * Zero when built by the constructor without an id, so getDataObject would then look up id 0.
     */
    private long id;
    private DateTimeInterval dateInterval;
    private String guestName;
    private String guestAddress;
    private String lastName;
    private String firstName;
    private Date dateOfBirth;
    private String cityOfBirth;
    /**
     * Stores a country code, not a Country; the Country-taking constructor reduces its argument to
     * getCode().
     */
    private String citizenship;
    private Date registeredOn;
    private String servicePointName;

    public GuestPresenceSummary(long id, DateTimeInterval dateInterval, String guestName, Date registeredOn, String servicePointName, String guestAddress) {
        // The null eighth argument plus the String guestAddress in tenth place match the public
        // Country-taking constructor, not the private one, so all personal fields end up null.
        this(id, dateInterval, guestName, null, null, null, null, null, servicePointName, guestAddress, registeredOn);
    }

    public GuestPresenceSummary(long id, DateTimeInterval dateInterval, String guestName, Date registeredOn, String servicePointName, String guestAddress, Long number) {
        this(id, dateInterval, guestName, registeredOn, servicePointName, guestAddress);
        // Set after delegation because no other constructor accepts a number.
        this.number = number;
    }

    public GuestPresenceSummary(long id, DateTimeInterval dateInterval, String guestName, String lastName, String firstName,
            Date dateOfBirth, String cityOfBirth, Country citizenship, String servicePointName, String guestAddress) {
        // Passes a null registeredOn.
        this(id, dateInterval, guestName, lastName, firstName, dateOfBirth, cityOfBirth, citizenship, servicePointName, guestAddress, null);
    }

    public GuestPresenceSummary(long id, DateTimeInterval dateInterval, String guestName, String lastName, String firstName,
            Date dateOfBirth, String cityOfBirth, Country citizenship, String servicePointName, String guestAddress, Date registeredOn) {
        // A null Country stays null instead of calling getCode(); registeredOn and guestAddress
        // swap places here to fit the private signature.
        this(id, dateInterval, guestName, lastName, firstName, dateOfBirth, cityOfBirth,
             citizenship == null ? null : citizenship.getCode(), servicePointName, registeredOn, guestAddress);

    }

    public GuestPresenceSummary(DateTimeInterval dateInterval, String guestName, String lastName, String firstName,
            Date dateOfBirth, String cityOfBirth, String citizenshipCountryCode, String guestAddress, Date registeredOn) {
        // No id or service point is known on this path, so id becomes 0 and servicePointName null.
        this(0, dateInterval, guestName, lastName, firstName, dateOfBirth, cityOfBirth, citizenshipCountryCode, null, registeredOn, guestAddress);
    }

    private GuestPresenceSummary(long id, DateTimeInterval dateInterval, String guestName, String lastName, String firstName,
                                 Date dateOfBirth, String cityOfBirth, String citizenshipCountryCode, String servicePointName, Date registeredOn, String guestAddress) {
        // number is never touched here, so it keeps its default of null.
        this.id = id;
        this.guestName = guestName;
        this.guestAddress = guestAddress;
        this.dateInterval = dateInterval;
        this.lastName = lastName;
        this.firstName = firstName;
        this.dateOfBirth = dateOfBirth;
        this.cityOfBirth = cityOfBirth;
        this.citizenship = citizenshipCountryCode;
        this.servicePointName = servicePointName;
        this.registeredOn = registeredOn;
    }

    /**
     * Builds the summary from a loaded entity, taking only the guest name, a formatted address,
     * the interval, the service point name and registeredOn; the personal fields stay null.
     */
    public GuestPresenceSummary(GuestPresence data) {
        PartySummary guest = data.getGuest();
        String guestAddress = null;
        if (guest != null) {
            GeographicAddressFields addressFields = guest.getGeographicAddress();
            if (addressFields != null) {
                // Joins the address line and the full post with ", "; with no post the result ends
                // in ", ", e.g. a line "A 1" with a null post gives "A 1, ".
                guestAddress = addressFields.getAddressLine() + ", " + (addressFields.getPost() == null ? "" : addressFields.getPost().getFullPost());
            }
        }

        this.id = data.getId();
        this.guestName = guest == null ? null : guest.getName();
        this.guestAddress = guestAddress;
        this.dateInterval = data.getDateInterval();
        this.lastName = null;
        this.firstName = null;
        this.dateOfBirth = null;
        this.cityOfBirth = null;
        this.citizenship = null;
        // Null-safe, so a presence without a service point yields a null name.
        this.servicePointName = data.getServicePoint() == null ? null : data.getServicePoint().getName();
        this.registeredOn = data.getRegisteredOn();
    }

    public Long getNumber() {
        return number;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getGuestName() {
        return guestName;
    }

    public void setGuestName(String guestName) {
        this.guestName = guestName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public Date getDateOfBirth() {
        return dateOfBirth;
    }

    public void setDateOfBirth(Date dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    /**
     * Reads cityOfBirth; its setter is setCityOfBirth, so the getter and setter names do not pair
     * up.
     */
    public String getPlaceOfBirth() {
        return cityOfBirth;
    }

    public void setCityOfBirth(String cityOfBirth) {
        this.cityOfBirth = cityOfBirth;
    }

    public String getCitizenship() {
        return citizenship;
    }

    public void setCitizenship(String citizenship) {
        this.citizenship = citizenship;
    }

    public DateTimeInterval getDateInterval() {
        return dateInterval;
    }

    public void setDateInterval(DateTimeInterval dateInterval) {
        this.dateInterval = dateInterval;
    }

    /**
     * Needs dateInterval to be non-null, otherwise calling getFromDate() on it throws a
     * NullPointerException; the same holds for getToDate.
     */
    public Date getFromDate() {
        return dateInterval.getFromDate();
    }

    public Date getToDate() {
        return dateInterval.getToDate();
    }

    public Date getRegisteredOn() {
        return registeredOn;
    }

    public String getServicePointName() {
        return servicePointName;
    }

    public void setServicePointName(String servicePointName) {
        this.servicePointName = servicePointName;
    }

    public void setRegisteredOn(Date registeredOn) {
        this.registeredOn = registeredOn;
    }

    public String getGuestAddress() {
        return guestAddress;
    }

    public void setGuestAddress(String guestAddress) {
        this.guestAddress = guestAddress;
    }

    @Override
    public GuestPresence getDataObject(Session session) {
        // Hibernate's Session.get returns null when no row has this id.
        return (GuestPresence) session.get(GuestPresence.class, id);
    }

    public Class<GuestPresence> getDataClass() {
        return GuestPresence.class;
    }

    @Override
    public void update(GuestPresence guestPresence) {}

    /**
     * Copies the new interval into this summary before saving the entity; no transaction is
     * started here, so committing is up to the caller.
     */
    public void updateDateInterval(GuestPresence presence, Session session) {
        this.dateInterval = presence.getDateInterval();
        presence.save(session);
    }
}
