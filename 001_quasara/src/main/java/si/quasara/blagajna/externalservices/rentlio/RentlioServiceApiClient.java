/*
 * Gives the delegating Rentlio client base a concrete implementation. It is built from the
 * organization unit's API key, which is read once in the constructor. Each instance therefore
 * keeps the key that was current when it was created.
 */
package si.quasara.blagajna.externalservices.rentlio;

import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.rentlio.DelegatingRentlioServiceApiClient;
import si.quasara.rentlio.RentlioServiceApiClientImpl;

public class RentlioServiceApiClient extends DelegatingRentlioServiceApiClient {

    private final si.quasara.rentlio.RentlioServiceApiClient delegate;

    public RentlioServiceApiClient() {
        final OrganizationUnitSettings orgUnitSettings = OrganizationUnitSettings.getInstance();
        delegate = new RentlioServiceApiClientImpl(orgUnitSettings.getRentlioApiKey());
    }

    @Override
    protected si.quasara.rentlio.RentlioServiceApiClient getDelegate() {
        return delegate;
    }
}
