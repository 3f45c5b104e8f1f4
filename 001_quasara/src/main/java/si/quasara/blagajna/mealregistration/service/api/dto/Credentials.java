/*
 * Holds the username and password that Jackson writes straight into the fields from the login
 * body, skipping unknown properties. isEmpty tells whether either value is absent.
 */
package si.quasara.blagajna.mealregistration.service.api.dto;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import si.quasara.common.util.StringUtils;

/**
 * Body of the login request.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Credentials {

    /**
     * Stays null when the body lacks it, since only Jackson sets these fields and the class has no
     * setter.
     */
    private String username;

    private String password;

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    /**
     * True when the username or the password is missing.
     */
    public boolean isEmpty() {
        return StringUtils.isEmptyOrNull(username) || StringUtils.isEmptyOrNull(password);
    }
}
