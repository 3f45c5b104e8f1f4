/*
 * Copies the four credential fields (username, password, tax number and accommodation
 * establishment id) between the domain and service Credentials, in both directions. TokenProvider
 * calls toDto once at init. A null input throws NullPointerException.
 */
package si.quasara.edavki.bon.service.converters;

import si.quasara.edavki.bon.data.Credentials;

public class CredentialsConverter implements Converter<Credentials, si.quasara.edavki.bon.service.dto.Credentials> {

    @Override
    public si.quasara.edavki.bon.service.dto.Credentials toDto(Credentials credentials) {
        return new si.quasara.edavki.bon.service.dto.Credentials(
                credentials.getUsername(),
                credentials.getPassword(),
                credentials.getTaxNumber(),
                credentials.getAccommodationEstablishmentId());
    }

    @Override
    public Credentials fromDto(si.quasara.edavki.bon.service.dto.Credentials credentials) {
        return new Credentials(
                credentials.getUsername(),
                credentials.getPassword(),
                credentials.getTaxNumber(),
                credentials.getAccommodationEstablishmentId());
    }
}
