/*
 * Lazily created singleton; getSellingPoint reads "Unikum.SellingPoint" from Configuration on
 * every call, and UnikumApi.transferToRoom puts that value into its request envelope.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.unikum.service;

import si.quasara.blagajna.common.Configuration;

public class SellingPointProvider {

    private static SellingPointProvider instance;

    private SellingPointProvider() {
    }

    public static SellingPointProvider getInstance() {
        if (instance == null) {
            instance = new SellingPointProvider();
        }

        return instance;
    }

    public String getSellingPoint() {
        return Configuration.getProperty("Unikum.SellingPoint");
    }
}
