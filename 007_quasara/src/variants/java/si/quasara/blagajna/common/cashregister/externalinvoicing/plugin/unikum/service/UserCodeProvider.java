/*
 * Lazily created singleton; getCode reads "Unikum.Usercode" from Configuration on each call, and
 * UnikumApi puts it into both the GetGuests and AddAdditionalService envelopes.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.unikum.service;

import si.quasara.blagajna.common.Configuration;

public class UserCodeProvider {

    private static UserCodeProvider instance;

    private UserCodeProvider() {
    }

    public static UserCodeProvider getInstance() {
        if (instance == null) {
            instance = new UserCodeProvider();
        }

        return instance;
    }

    public String getCode() {
        return Configuration.getProperty("Unikum.Usercode");
    }
}
