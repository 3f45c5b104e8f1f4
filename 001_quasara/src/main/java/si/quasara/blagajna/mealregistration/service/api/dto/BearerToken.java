/*
 * Sends a login's token to the client as JSON. Jackson reads only the fields, so the value and
 * validTo are written, while userId is marked ignored and stays on the server side.
 */
package si.quasara.blagajna.mealregistration.service.api.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Date;

import si.quasara.common.util.DateUtils;

/**
 * A login's token: the client sends its value as "Authorization: Bearer value" until validTo.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
public class BearerToken {

    private String value;

    private Date validTo;

    @JsonIgnore
    private Long userId;

    public BearerToken(String value, int validityHours, Long userId) {
        this.value = value;
        // validTo is the current time plus validityHours hours. The long literal keeps the product
        // from overflowing int, so 24 hours puts validTo 86,400,000 ms after now.
        this.validTo = new Date(DateUtils.now().getTime() + validityHours * 3600000L);
        this.userId = userId;
    }

    public String getValue() {
        return value;
    }

    public Date getValidTo() {
        return validTo;
    }

    public Long getUserId() {
        return userId;
    }
}
