/*
 * Every call returns a new Rentlio client, built with the current API key.
 */
package si.quasara.blagajna.externalservices.rentlio;

public class RentlioServiceProvider {

    public static si.quasara.rentlio.RentlioServiceApiClient getClient() {
        return new RentlioServiceApiClient();
    }
}
