/*
 * Holds the login and issuer identifiers that BonApiImpl passes to TokenProvider.init. There are
 * getters but no setters, so the values are fixed once the object is built.
 */
package si.quasara.edavki.bon.data;

import javax.validation.constraints.NotNull;

/**
 * Issuer credentials for connecting to E-davki service.
 *
 */
public class Credentials {

    @NotNull
    private String username;
    @NotNull
    private String password;
    @NotNull
    private Long taxNumber;
    @NotNull
    private String accommodationEstablishmentId;

    public Credentials(String username, String password, Long taxNumber, String accommodationEstablishmentId) {
        this.username = username;
        this.password = password;
        this.taxNumber = taxNumber;
        this.accommodationEstablishmentId = accommodationEstablishmentId;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public Long getTaxNumber() {
        return taxNumber;
    }

    public String getAccommodationEstablishmentId() {
        return accommodationEstablishmentId;
    }
}
