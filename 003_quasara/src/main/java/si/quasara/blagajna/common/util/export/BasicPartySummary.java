package si.quasara.blagajna.common.util.export;

import si.quasara.blagajna.party.data.common.address.Country;
import si.quasara.blagajna.party.data.common.address.GeographicAddressFields;
import si.quasara.common.util.StringUtils;

/**
 * Basic party summary, display-level data about a party.
 */
public class BasicPartySummary {

	// ------------------------------------------
	// Attributes
	// ------------------------------------------
	
	private Long id;
	
	private String code;
	
	private String name;
    
    private String vatId;

    private String emso;
        
    private GeographicAddressFields geographicAddressFields;


    // ------------------------------------------
    // Constructors and initialization
    // ------------------------------------------


    /**
     * Constructor.
     * 
     * @param id
     *            id of the party.
     * @param vatId
     *            party vat id.
     * @param code
     *            party code.
     * @param name
     *            party name.
     * @param emso
     *            party emso.
     * @param geographicAddressFields
     *            party address.
     */
    public BasicPartySummary(Long id, String vatId, String code, String name, String emso, GeographicAddressFields geographicAddressFields)
    {
        // The constructor takes vatId before code, unlike the field order; callers must pass the
        // arguments in this order.
        this.id = id;
        this.vatId = vatId;
        this.geographicAddressFields = geographicAddressFields;
        this.code = code;
        this.name = name;
        this.emso = emso;
    }


    // ------------------------------------------
    // Getters, setters, serialization...
    // ------------------------------------------

    public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

    
    public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

    public String getVatId() {
        return vatId;
    }

    public boolean isVatIdSet() {
        // A value made only of spaces counts as not set.
        return vatId != null && !vatId.trim().isEmpty(); 
    }

    public void setVatId(String vatId) {
        this.vatId = vatId;
    }

    public String getEmso() {
        return emso;
    }

    public void setEmso(String emso) {
        this.emso = emso;
    }


    /**
     * Returns geographic address fields of the party.
     * 
     * @return geographic address fields.
     */
    public GeographicAddressFields getGeographicAddressFields() {
        return geographicAddressFields;
    }

    /**
     * Sets geographic address fields.
     * 
     * @param geographicAddressFields
     *            geographic address fields.
     */
    public void setGeographicAddressFields(GeographicAddressFields geographicAddressFields) {
        this.geographicAddressFields = geographicAddressFields;
    }

    /**
     * Country from party address.
     * 
     * @return country, or null if no party address exists.
     */
    public Country getCountry() {
        return geographicAddressFields == null ? null : geographicAddressFields.getCountry();
    }

    /**
     * Address line from party address.
     * 
     * @return address line, or null if no party address exists.
     */
    public String getAddressLine() {
        return geographicAddressFields == null ? null : geographicAddressFields.getAddressLine();
    }

    /**
     * City part of party address.
     * 
     * @return party address city, or null if party address is empty.
     */
    public String getCity() {
        // Null when there is no address or the address has no post.
        return (geographicAddressFields != null && geographicAddressFields.getPost() != null) ? geographicAddressFields.getPost().getCity() : null;
    }

    /**
     * Zip code from party address.
     * 
     * @return zip code, or null if no zip code.
     */
    public String getZipCode() {
        // Null when there is no address or the address has no post.
        return (geographicAddressFields != null && geographicAddressFields.getPost() != null) ? geographicAddressFields.getPost().getZipCode() : null;
    }


    /**
     * Returns party identification string by given type.
     *
     * @param partyCodingType party code type to return.
     * @param defaultValue default value to return.
     *
     * @return party identification string, by given party code type, or default value, if that piece of information is unknown.
     */
    public String getIdentByType(PartyCodingType partyCodingType, String defaultValue) {
        // Any type not listed below, including null, returns defaultValue.
        if(partyCodingType == PartyCodingType.INTERNAL_ID) {
            // The numeric id is returned as a string. A missing id yields defaultValue.
            return getId() != null ? getId().toString() : defaultValue;
        }
        else if(partyCodingType == PartyCodingType.PARTY_CODE) {
            return !StringUtils.isEmptyOrNull(getCode()) ? getCode() : defaultValue;
        }
        else if(partyCodingType == PartyCodingType.VAT_NUMBER) {
            return !StringUtils.isEmptyOrNull(getVatId()) ? getVatId() : defaultValue;
        }
        else if(partyCodingType == PartyCodingType.VAT_NUMBER_WITHOUT_COUNTRY_CODE){
            // A missing vat id yields defaultValue; otherwise only the result of
            // StringUtils.extractDigits on the vat id is returned.
            return !StringUtils.isEmptyOrNull(getVatId()) ? StringUtils.extractDigits(getVatId()) : defaultValue;
        }
        else {
            return defaultValue;
        }
    }

}
