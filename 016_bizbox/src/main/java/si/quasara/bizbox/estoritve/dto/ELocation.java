/*
 * Carries an address record: a nested PhysicalAddress plus strings for two e-addresses and an
 * e-location. Jackson reads and writes the private fields directly, because field visibility is
 * ANY and getter and setter detection are off, and it ignores undeclared keys on input. The
 * getters and setters therefore serve Java callers only: renaming them leaves the JSON unchanged,
 * but renaming a @JsonProperty value changes it.
 */
package si.quasara.bizbox.estoritve.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Methods to get/set posted physical address, e-addresses and e-location.
 *
 */
@JsonAutoDetect(fieldVisibility =  JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ELocation {

    /**
     * A nested JSON object bound to PhysicalAddress; it stays null when the key is missing.
     */
    @JsonProperty("physicalAddress")
    private PhysicalAddress physicalAddress;

    @JsonProperty("eaddress")
    private String eaddress;

    @JsonProperty("eaddress1")
    private String eaddress1;

    @JsonProperty("elocation")
    private String elocation;

    /**
     * Get physical address
     * @return Physical address instance
     */
    public PhysicalAddress getPhysicalAddress() {
        return physicalAddress;
    }

    /**
     * Set physical address
     * @param physicalAddress Physical address instance
     */
    public void setPhysicalAddress(PhysicalAddress physicalAddress) {
        this.physicalAddress = physicalAddress;
    }

    public String getEaddress() {
        return eaddress;
    }

    public void setEaddress(String eaddress) {
        this.eaddress = eaddress;
    }

    public String getEaddress1() {
        return eaddress1;
    }

    public void setEaddress1(String eaddress1) {
        this.eaddress1 = eaddress1;
    }

    public String getElocation() {
        return elocation;
    }

    public void setElocation(String elocation) {
        this.elocation = elocation;
    }
}
