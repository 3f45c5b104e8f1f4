/*
 * A persistent geographic address that keeps its address line, post, country, state, municipality
 * and second line in an embedded fields object, with its own type and description alongside. Most
 * accessors delegate to that fields object, which also builds the full address text and reports
 * whether the address is empty. Factory methods turn a free-text address plus a post string into
 * an instance. An optional geographic location is stored as JSON in an inherited string column.
 */
package si.quasara.blagajna.party.data.common.address;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;

import si.quasara.blagajna.user.data.JsonSerDeserializer;
import si.quasara.common.util.ObjectUtils;
import si.quasara.common.util.StringUtils;

/**
 * Represents a geographic address.
 * 
 */
@Entity
@Table(name = "geographic_addresses")
public class GeographicAddress extends Address {

    /**
     * Both the no-arg constructor and the full constructor assign this object, and every other
     * constructor chains to the full one.
     */
    @Embedded
    private GeographicAddressFields fields;
    @Enumerated(EnumType.STRING)
    @Column(nullable = false)
    private GeographicAddressType type;
    /**
     * Required by the mapping; setDescription refuses null, and the shorter constructors pass an
     * empty string.
     */
    @Basic(optional = false)
    private String description;

    public GeographicAddress() {
        this.fields = new GeographicAddressFields();
    }
    
    public GeographicAddress(GeographicAddressType type, String addressLine, String zipCode, String city) {
        this(type, addressLine, zipCode, city, null);
    }
    
    public GeographicAddress(GeographicAddressType type, String addressLine, String zipCode, String city, Country country) {
        // Country may be null here; state and description default to empty strings.
        this(type, addressLine, zipCode, city, country, "", "");
    }

    public GeographicAddress(GeographicAddressType type, String addressLine, String zipCode, String city, Country country,
                             String state, String description) {
        this(type, addressLine, new Post(zipCode, city), country, state, description);
    }

    public GeographicAddress(GeographicAddressType type, String addressLine, Post post, Country country, String state,
                             String description) {
        this(type, addressLine, post, country, state, description, null);
    }

    /**
     * Every chained constructor ends here, so a null description throws NullPointerException
     * before the fields object is built.
     */
    public GeographicAddress(GeographicAddressType type, String addressLine, Post post, Country country, String state,
                             String description, String additionalAddressLine) {
        setType(type);
        setDescription(description);
        this.fields = new GeographicAddressFields(addressLine, post, country, state, additionalAddressLine);
    }

    /**
     * A null post string is treated as empty, and a null zip code or city from the resulting Post
     * becomes an empty string; state and description also end up empty.
     */
    public static GeographicAddress getGeographicAddress(GeographicAddressType geographicAddressType,
            String fullAddress, Country country, String postString) {
        Post post = new Post(postString == null ? "" : postString);
        return new GeographicAddress(geographicAddressType, fullAddress, post.getZipCode() == null ? "" : post.getZipCode(), post.getCity() == null ? "" : post.getCity(), country);    
    }
    
    public static GeographicAddress getGeographicAddress(String fullAddress, String vatNumber, String postString) {
        
        // A null or blank full address yields null, not an empty address object.
        if (fullAddress == null || fullAddress.trim().isEmpty()) return null;
        
        // Country comes only from the VAT number: a value starting with an uppercase "SI" gives
        // Slovenia, while any other or null VAT number leaves the country null.
        Pattern patternToVATCountry = Pattern.compile("^SI.*");
        Matcher matchVATNumber = patternToVATCountry.matcher(vatNumber == null ? "" : vatNumber);
                
        return getGeographicAddress(GeographicAddressType.MAIN, fullAddress,
                matchVATNumber.matches() ? Country.SLOVENIA : null, postString);
    }
    
    /**
     * True for null-safe identity by equals, or when both the embedded fields and the type match;
     * the description is not compared, and a null argument gives false.
     */
    public boolean isEqualAs(GeographicAddress address) {
        if (address == null) return false;
        if (equals(address)) return true;
        return !ObjectUtils.isDifferent(this.fields, address.fields)
                && !ObjectUtils.isDifferent(getType(), address.getType());
    }
    
    public Post getPost() {
        return this.fields.getPost();
    }

    public void setPost(Post post) {
        this.fields.setPost(post);
    }

    public GeographicAddressType getType() {
        return type;
    }

    public void setType(GeographicAddressType type) {
        this.type = type;
    }

    public Municipality getMunicipality() {
        return this.fields.getMunicipality();
    }

    public void setMunicipality(Municipality municipality) {
        this.fields.setMunicipality(municipality);
    }

    public Country getCountry() {
        return this.fields.getCountry();
    }

    public void setCountry(Country country) {
        this.fields.setCountry(country);
    }

    public String getState() {
        return this.fields.getState();
    }

    public void setState(String state) {
        this.fields.setState(state);
    }

    public String getAddressLine() {
        return this.fields.getAddressLine();
    }

    public void setAddressLine(String addressLine) {
        this.fields.setAddressLine(addressLine);
    }
    
    public String getAdditionalAddressLine() {
        return this.fields.getAdditionalAddressLine();
    }
    
    public void setAdditionalAddressLine(String additionalAddressLine) {
        this.fields.setAdditionalAddressLine(additionalAddressLine);
    }
    
    public GeographicAddress createCopy() {
        // The copy keeps the type, address lines, post, country and state but gets an empty
        // description; municipality is not passed to the constructor.
        return new GeographicAddress(getType(), getAddressLine(), getPost(), getCountry(), getState(), "", getAdditionalAddressLine());
    }

    @Override
    public String toString() {
        return super.toString() + " fullAddress=" + getFullAddress();
    }

    public String getFullAddress() {
        return this.fields.getFullAddress();
    }

    public String getFullAddress(boolean addCountryIfEqualAsCurrentCountry) {
        return this.fields.getFullAddress(addCountryIfEqualAsCurrentCountry);
    }

    public GeographicAddressFields getFields() {
        return fields;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Refuses null so that the non-optional column never receives one; an empty string is
     * accepted.
     */
    public void setDescription(String description) {
        if (description == null) {
            throw new NullPointerException("Description should not be null!");
        }
        this.description = description;
    }

    public boolean isEmpty() {
        return this.fields.isEmpty();
    }

    /*
     * The location is kept as JSON in the zzString1 field.
     */
    public boolean hasLocation() {
    	// Presence is judged only by the stored string being non-empty; the JSON is not parsed
    	// here.
    	return !StringUtils.isEmptyOrNull(zzString1);
    }

    public void setLocation(GeoLocation location) {
    	JsonSerDeserializer<GeoLocation> serializer = new JsonSerDeserializer<>();
    	try {
	    	zzString1 = serializer.toJson(location);
    	} catch (JsonProcessingException e) {
    		// On a serialization failure the stack trace is printed and the previously stored
    		// value stays unchanged.
    		e.printStackTrace();
    	}
    }

    /**
     * Parses the stored JSON on every call; returns null both when nothing is stored and when
     * parsing fails.
     */
    public GeoLocation getLocation() {
    	if (hasLocation()) {
        	JsonSerDeserializer<GeoLocation> parser = new JsonSerDeserializer<>();
        	try {
            	return parser.fromJson(zzString1, GeoLocation.class);
        	} catch (IOException e) {
        		e.printStackTrace();
        		return null;
        	}
        }
    	return null;
    }

}
