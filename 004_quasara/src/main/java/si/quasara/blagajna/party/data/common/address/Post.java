package si.quasara.blagajna.party.data.common.address;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.Column;
import javax.persistence.Embeddable;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.BusinessException;

@Embeddable
public class Post {
    /**
     * Both limits are checked in the setters and match the column lengths.
     */
    public static final int MAX_ZIP_CODE_LENGTH = 15;
    @Column(length = MAX_ZIP_CODE_LENGTH)
    private String zipCode;
    public static final int MAX_CITY_LENGTH = 50;
    @Column(length = MAX_CITY_LENGTH)
    private String city;

    public Post() {
        zipCode = "";
        city = "";
    }

    /**
     * Null zip code or city is accepted here, but getFullPost needs both non-null.
     */
    public Post(String zipCode, String city) {
        setZipCode(zipCode);
        setCity(city);
    }

    /**
     * Splits zipCode and city from postDataString if it is possible. If not returns postDataString as city without zip code.
     */
    public Post(String postDataString) {
        splitZipCodeAndCity(postDataString);
    }

    /**
     * Precondition: postDataString is not null. For example, "1000 Ljubljana" gives zip "1000" and
     * city "Ljubljana". "SI-1000 Ljubljana" does not start with digits, so all of it becomes the
     * city.
     */
    private void splitZipCodeAndCity(String postDataString) {
        Pattern pattern = Pattern.compile("\\s*([0-9]+)\\s*(.*?)\\s*");
        Matcher matcher = pattern.matcher(postDataString);
        if (matcher.matches()) {
            setZipCode(matcher.group(1));
            setCity(matcher.group(2));
        } else {
            setCity(postDataString.trim());
            // This constructor sets no defaults, so the zip code must be set to "" rather than
            // left null.
            setZipCode(""); //reset zip code
        }
    }

    /**
     * @return Zip code in String. Zip code is not necessarily only digits.
     */
    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        if (zipCode != null && zipCode.length() > MAX_ZIP_CODE_LENGTH) {
            throw new BusinessException(I18n.i18n("Post.ZipCodeTooLong", "ZipCode may contain only up to {0} characters", MAX_ZIP_CODE_LENGTH),
                    getClass(), "zipCode");
        }
        this.zipCode = zipCode;
    }

    /**
     * Returns city, e.g. Ljubljana. Empty string if not set yet. Its maximal length is retrieved from {@link #MAX_CITY_LENGTH}.
     *
     * @return City name.
     */
    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        if (city != null && city.length() > MAX_CITY_LENGTH) {
            throw new BusinessException(I18n.i18n("Post.CityTooLong", "City may contain only up to {0} characters", MAX_CITY_LENGTH),
                    getClass(), "city");
        }
        this.city = city;
    }

    /**
     * @return Full post - zip code and city - in one string.
     */
    public String getFullPost() {
        // Examples: "1000" and "Ljubljana" give "1000 Ljubljana". "" and "Ljubljana" give
        // "Ljubljana" with no leading space.
        return zipCode + (zipCode.length() == 0 || city.length() == 0 ? "" : " ") + city;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Post post = (Post) o;

        // Null and "" are not equal here, although isEmpty treats both as empty.
        if (city != null ? !city.equals(post.city) : post.city != null) return false;
        return zipCode != null ? zipCode.equals(post.zipCode) : post.zipCode == null;

    }

    @Override
    public int hashCode() {
        int result = zipCode != null ? zipCode.hashCode() : 0;
        result = 31 * result + (city != null ? city.hashCode() : 0);
        return result;
    }

    //see the same in GeographicAddressFields
    public boolean isEmpty() {
        return (getCity() == null || getCity().isEmpty()) && (getZipCode() == null || getZipCode().isEmpty());
    }
}
