/*
 * Carries one venue's identifiers, display name, order API key, client id and tax number as a JSON
 * data object, and declares Bean Validation rules that apply once something validates it, such as
 * the @Valid return types of the ECR resource interface.
 */
package si.quasara.advantik.cloud.client.ecr.dto.v1;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

/**
 * Jackson reads and writes the fields directly and ignores the accessors, so renaming a field
 * changes the JSON property while renaming a getter does not; unknown incoming properties are
 * skipped instead of failing.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class WoltVenue {

    @NotBlank
    private String id;

    @NotBlank
    private String name;

    @NotBlank
    @Size(min = 24, max = 24)
    private String venueId;

    @NotBlank
    @Size(min = 44, max = 44)
    private String orderApiKey;

    @NotBlank
    private String quasaraClientId;

    @NotBlank
    private String taxNumber;

    /**
     * Lets Jackson create an empty instance before filling the fields.
     */
    public WoltVenue() {
    }

    public WoltVenue(String id, String name, String venueId,
            String orderApiKey, String quasaraClientId, String taxNumber) {
        this.id = id;
        this.name = name;
        this.venueId = venueId;
        this.orderApiKey = orderApiKey;
        this.quasaraClientId = quasaraClientId;
        this.taxNumber = taxNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVenueId() {
        return venueId;
    }

    public void setVenueId(String venueId) {
        this.venueId = venueId;
    }

    public String getOrderApiKey() {
        return orderApiKey;
    }

    public void setOrderApiKey(String orderApiKey) {
        this.orderApiKey = orderApiKey;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getQuasaraClientId() {

        return quasaraClientId;
    }

    public void setQuasaraClientId(String quasaraClientId) {
        this.quasaraClientId = quasaraClientId;
    }

    public String getTaxNumber() {
        return taxNumber;
    }

    public void setTaxNumber(String taxNumber) {
        this.taxNumber = taxNumber;
    }
}
