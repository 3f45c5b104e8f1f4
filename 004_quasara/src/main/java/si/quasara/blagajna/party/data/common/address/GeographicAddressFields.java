package si.quasara.blagajna.party.data.common.address;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Embedded;

import org.hibernate.annotations.Type;
import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.BusinessException;
import si.quasara.common.UserException;
import si.quasara.common.util.ObjectUtils;
import si.quasara.common.util.StringUtils;

/**
 * Contains data for geographic address: address line, post, municipality, country and state.
 * <p/>
 * When no country is given, the country of the default party's first geographic address is used.
 *
 * @see GeographicAddress
 */
@Embeddable
public class GeographicAddressFields {
    /**
     * The same limit is enforced in setAddressLine and is used for the column length, so the two
     * always agree.
     */
    public static final int MAX_ADDRESS_LINE_LENGTH = 160;
    @Column(length = MAX_ADDRESS_LINE_LENGTH)
    private String addressLine = "";
    @Embedded
    private Post post = new Post();
    public static final int MAX_STATE_LENGTH = 100;
    @Column(length = MAX_STATE_LENGTH)
    private String state = ""; //Examples: Drava oblast, Karlovac county, Tokyo-to, Blaine county
    /**
     * Municipality is a more accurate element of address then zip code and city. It is used only in some countries.
     */
    @Type(type = "si.quasara.blagajna.party.data.common.address.MunicipalityUserType")
    @Column(length = 100)
    private Municipality municipality;
    /**
     * The country is stored as its code through CountryUserType, which fits in two characters.
     */
    @Type(type = "si.quasara.blagajna.party.data.common.address.CountryUserType")
    @Column(length = 2) //maximum number of chars/country code is 2
    private Country country;
    //In some countries it is possible to write second address lines, like c/o company/foundation/etc.
    @Basic
    private String additionalAddressLine;

    /**
     * Fields start as an empty address line, an empty state and an empty Post. Municipality and
     * country start as null.
     */
    public GeographicAddressFields() {
    }

    /**
     * Passes a null country, so the constructor below takes the country from the default party.
     */
    public GeographicAddressFields(String addressLine, String zipCode, String city) {
        this(addressLine, zipCode, city, null);
    }


    public GeographicAddressFields(@NotNull String addressLine, String zipCode, String city, Country country) {
        this(addressLine, zipCode, city, country, "");
    }

    public GeographicAddressFields(@NotNull String addressLine, String zipCode, String city, Country country, String state) {
        this(addressLine, new Post(zipCode, city), country, state);
    }

    public GeographicAddressFields(@NotNull String addressLine, Post post, Country country, String state) {
        this(addressLine, post, country, state, null);
    }

    /**
     * Like createCopy, this shares the source's Post instance, so changing it through one object
     * affects both. A null country in the source is replaced with the default party's country.
     */
    public GeographicAddressFields(GeographicAddressFields fields) {
        this(fields.getAddressLine(), fields.getPost(), fields.getMunicipality(), fields.getCountry(), fields.getState(),
                fields.getAdditionalAddressLine());
    }

    public GeographicAddressFields(@NotNull String addressLine, Post post, Country country, String state,
                                   String additionalAddressLine) {
        this(addressLine, post, null, country, state, additionalAddressLine);
    }

    /**
     * A null address line throws UserException, and an address line over 160 characters throws
     * BusinessException, before any other field is set. A null state is turned into "" because
     * setState rejects null.
     */
    public GeographicAddressFields(@NotNull String addressLine, Post post, Municipality municipality, Country country, String state,
                                   String additionalAddressLine) {
        setAddressLine(addressLine);
        setPost(post);
        setState(state == null ? "" : state);
        setMunicipality(municipality);
        // With no country given, three outcomes: the default party's first address country; null
        // when there is no default party; or null (left as is) when the default party has no
        // geographic addresses.
        if (country == null) {
            Party defaultParty = Party.defaultParty();
            if (defaultParty != null) {
                // take the country of the default party's first address
                if (!defaultParty.getGeographicAddresses().isEmpty()) {
                    // "First" is whatever the address collection's iterator yields first.
                    setCountry(defaultParty.getGeographicAddresses().iterator().next().getCountry());
                }
            } else {
                setCountry(null);
            }
        } else {
            setCountry(country);
        }
        setAdditionalAddressLine(additionalAddressLine);
    }

    /**
     * Returns true if both addresses contain same data. Unlike {@link #equals(Object)}, both addresses need not be of the
     * same class.
     */
    public boolean isEqualAs(GeographicAddressFields address) {
        if (address == null) {
            return false;
        }
        // Identical class and fields is enough. Otherwise the fields are compared directly, so a
        // subclass instance can match a plain fields object.
        if (this.equals(address)) {
            return true;
        }
        return ObjectUtils.equalOrBothNull(getAddressLine(), address.addressLine) &&
                getPost().equals(address.post) &&
                ObjectUtils.equalOrBothNull(getState(), address.state) &&
                ObjectUtils.equalOrBothNull(this.municipality, address.municipality) &&
                ObjectUtils.equalOrBothNull(getCountry(), address.country) &&
                ObjectUtils.equalOrBothNull(getAdditionalAddressLine(), address.additionalAddressLine);
    }

    /**
     * @return Address post, e.g. 1000 Ljubljana. If you know only city or zip-code but not the other, omit other one.
     */
    public Post getPost() {
        return post;
    }

    public void setPost(Post post) {
        this.post = post;
    }

    /**
     * @return Municipality = občina or null.
     */
    public Municipality getMunicipality() {
        return municipality;
    }

    public void setMunicipality(Municipality municipality) {
        this.municipality = municipality;
    }

    /**
     * @return Country or null (e.g. only partial address).
     */
    public Country getCountry() {
        return country;
    }

    public void setCountry(Country country) {
        this.country = country;
    }

    public String getState() {
        return state;
    }

    /**
     * The constructors map a null state to "" before calling this. Direct callers must pass "" for
     * no state.
     */
    public void setState(String state) {
        if (state == null) {
            throw new NullPointerException("State should not be null!");
        }
        if (state.length() > MAX_STATE_LENGTH) {
            throw new BusinessException(I18n.i18n("GeographicAddressFields.StateTooLong", "State may contain only up to {0} characters",
                    MAX_STATE_LENGTH), getClass(), "state");
        }
        this.state = state;
    }

    /**
     * See {@link #getFullAddress()}.
     *
     * @return Address line, e.g. street and house number.
     */
    public String getAddressLine() {
        return addressLine;
    }

    /**
     * A null line is reported as a user error with a prompt to enter it. A line that is too long
     * is reported as a business error on the "addressLine" field.
     */
    public void setAddressLine(@NotNull String addressLine) {
        if (addressLine == null) {
            throw new UserException(I18n.i18n("GeographicAddressFields.AddressLineNull", "Address without address line. Please enter it."));
        }
        if (addressLine.length() > MAX_ADDRESS_LINE_LENGTH) {
            throw new BusinessException(I18n.i18n("GeographicAddressFields.AddressLine", "Address line may contain only up to {0} characters",
                    MAX_ADDRESS_LINE_LENGTH), getClass(), "addressLine");
        }
        this.addressLine = addressLine;
    }

    /**
     * @return Address line, where more data is required.
     */
    public String getAdditionalAddressLine() {
        return additionalAddressLine;
    }

    /**
     * No length check is applied here, and null is allowed.
     */
    public void setAdditionalAddressLine(String additionalAddressLine) {
        this.additionalAddressLine = additionalAddressLine;
    }

    /**
     * Carries all six fields, including municipality. The Post is shared, and a null country is
     * replaced by the default party's country, so a copy can differ from its source.
     */
    public GeographicAddressFields createCopy() {
        return new GeographicAddressFields(getAddressLine(), getPost(), getMunicipality(), getCountry(), getState(), getAdditionalAddressLine());
    }


    /**
     * Requires exactly the same class. Use isEqualAs to compare across subclasses.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GeographicAddressFields that = (GeographicAddressFields) o;

        if (additionalAddressLine != null ? !additionalAddressLine.equals(that.additionalAddressLine) : that.additionalAddressLine != null)
            return false;
        if (municipality != null ? !municipality.equals(that.municipality) : that.municipality != null)
            return false;
        if (country != null ? !country.equals(that.country) : that.country != null) return false;
        if (post != null ? !post.equals(that.post) : that.post != null) return false;
        if (state != null ? !state.equals(that.state) : that.state != null) return false;
        return addressLine != null ? addressLine.equals(that.addressLine) : that.addressLine == null;

    }

    /**
     * Uses the same six fields as equals. Keep the two in step when fields are added.
     */
    @Override
    public int hashCode() {
        int result = addressLine != null ? addressLine.hashCode() : 0;
        result = 31 * result + (post != null ? post.hashCode() : 0);
        result = 31 * result + (state != null ? state.hashCode() : 0);
        result = 31 * result + (municipality != null ? municipality.hashCode() : 0);
        result = 31 * result + (country != null ? country.hashCode() : 0);
        result = 31 * result + (additionalAddressLine != null ? additionalAddressLine.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return super.toString() + " fullAddress=" + getFullAddress();
    }

    /**
     * Defines how this address shall look on display, print, mail, when contacted etc.
     *
     * @return full address of this address in one line, starting with address line
     */
    public String getFullAddress() {
        return getFullAddress(true);
    }

    /**
     * Defines how this address shall look on display, print, mail, when contacted etc.
     *
     * @param addCountryIfEqualAsCurrentCountry If true will add country even if it equals to the current country (defined in {@link Country#currentCountry()}).
     * @return full address of this address in one line, starting with address line
     */
    public String getFullAddress(boolean addCountryIfEqualAsCurrentCountry) {
        return getFullAddress(addCountryIfEqualAsCurrentCountry, false);
    }

    /**
     * Defines how this address shall look on display, print, mail, when contacted etc.
     *
     * @param addCountryIfEqualAsCurrentCountry If true will add country even if it equals to the current country (defined in {@link Country#currentCountry()}).
     * @param multiLine                         Defines whether full address should be formatted as multi line. Otherwise it is formatted as one line ( each line is separated by ", " )
     * @return full address of this address, starting with address line
     */
    public String getFullAddress(boolean addCountryIfEqualAsCurrentCountry, boolean multiLine) {
        // Parts in order: address line, additional line, post, state, country. A null Post
        // contributes "". A null country is never added. A country equal to
        // Country.currentCountry() is left out unless the flag is true.
        return StringUtils.build(multiLine ? "\n" : ", ", getAddressLine(), getAdditionalAddressLine(), getPost() == null ? "" : getPost().getFullPost(),
                getState(), getCountry() != null && (addCountryIfEqualAsCurrentCountry || !getCountry().equals(Country.currentCountry()))
                ? getCountry().toLocalizedString() : null);
    }

    /**
     * Municipality is not checked, so an address holding only a municipality counts as empty.
     */
    public boolean isEmpty() {
        return (getAddressLine() == null || getAddressLine().isEmpty()) &&
                (getAdditionalAddressLine() == null || getAdditionalAddressLine().isEmpty()) &&
                (getPost() == null || getPost().isEmpty()) &&
                (getState() == null || getState().isEmpty()) &&
                getCountry() == null;
    }
}
