/*
 * Holds a party's id, code, name, VAT id, EMSO and address for export. Address getters return null
 * when data is missing, and getIdentByType picks one identifier according to a coding type.
 */
package si.quasara.blagajna.common.util.export;

import si.quasara.blagajna.party.data.common.address.Country;
import si.quasara.blagajna.party.data.common.address.GeographicAddressFields;
import si.quasara.common.util.StringUtils;

/**
 * Summary for {@link Party}.
 */
public class BasicPartySummary {
    private Long id;
    private String code;
    private String name;
    private String vatId;
    /**
     * Optional (may be null). Value is taken from 
     * {@link si.quasara.common.data.RegisteredIdentifier} with type = EMSO.
     */
    private String emso;
    private GeographicAddressFields geographicAddressFields;

    
    /**
     * The argument order is id, vatId, code, name: vatId comes before code and name, unlike the
     * field order. Swapping these strings still compiles.
     */
    public BasicPartySummary(Long id, String vatId, String code, String name, String emso, GeographicAddressFields geographicAddressFields) {
        this.id = id;
        this.vatId = vatId;
        this.geographicAddressFields = geographicAddressFields;

        this.code = code;
        this.name = name;
        this.emso = emso;
    }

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

    /**
     * Blank values count as unset, so "  " gives false.
     */
    public boolean isVatIdSet() {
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

    public GeographicAddressFields getGeographicAddressFields() {
        return geographicAddressFields;
    }

    public void setGeographicAddressFields(GeographicAddressFields geographicAddressFields) {
        this.geographicAddressFields = geographicAddressFields;
    }

    /**
     * Returns null rather than failing when no address fields are set.
     */
    public Country getCountry() {
        return geographicAddressFields == null ? null : geographicAddressFields.getCountry();
    }

    public String getAddressLine() {
        return geographicAddressFields == null ? null : geographicAddressFields.getAddressLine();
    }

    /**
     * A city is returned only when both the address and its post are present, otherwise null.
     * getZipCode follows the same rule.
     */
    public String getCity() {
        if(geographicAddressFields != null && geographicAddressFields.getPost() != null) {
            return geographicAddressFields.getPost().getCity();
        }
        return null;
    }

    public String getZipCode() {
        if(geographicAddressFields != null && geographicAddressFields.getPost() != null) {
            return geographicAddressFields.getPost().getZipCode();
        }
        return null;
    }
    
    /**
     * INTERNAL_ID with a null id falls through to defaultValue. PARTY_CODE and VAT_NUMBER return
     * the field even when it is null. VAT_NUMBER_WITHOUT_COUNTRY_CODE passes the VAT id through
     * StringUtils.extractDigits and falls back to the default only when the VAT id is null. Any
     * other coding type, including null, returns defaultValue.
     */
    public String getIdentByType(PartyCodingType partyCodingType, String defaultValue) {
        if(partyCodingType == PartyCodingType.INTERNAL_ID && getId() != null) {
            return getId().toString();
        }
        else if(partyCodingType == PartyCodingType.PARTY_CODE) {
            return getCode();
        }
        else if(partyCodingType == PartyCodingType.VAT_NUMBER) {
            return getVatId();
        }
        else if(partyCodingType == PartyCodingType.VAT_NUMBER_WITHOUT_COUNTRY_CODE) {
            String purchaserVATId = getVatId();
            if(purchaserVATId != null) {
                return StringUtils.extractDigits(purchaserVATId);
            }
        }
        return defaultValue;
    }
}
