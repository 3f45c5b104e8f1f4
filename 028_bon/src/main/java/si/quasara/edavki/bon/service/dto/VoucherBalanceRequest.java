/*
 * Request for a voucher balance that identifies a person by emso, name and surname. Jackson reads
 * the fields directly and skips unknown keys. The NotNull constraints take effect only when a Bean
 * Validation validator checks the object.
 */
package si.quasara.edavki.bon.service.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.validation.constraints.NotNull;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class VoucherBalanceRequest {
    @JsonProperty("emso")
    @NotNull
    private String emso;

    @JsonProperty("name")
    @NotNull
    private String name;
    @JsonProperty("surname")
    @NotNull
    private String surname;


    /**
     * The constructor does no null checks itself; null values pass through until validation runs.
     */
    public VoucherBalanceRequest(String emso, String name, String surname) {
        this.emso = emso;
        this.name = name;
        this.surname = surname;
    }

    public String getEmso() {
        return emso;
    }

    public String getName() {
        return name;
    }

    public String getSurname() {
        return surname;
    }
}
