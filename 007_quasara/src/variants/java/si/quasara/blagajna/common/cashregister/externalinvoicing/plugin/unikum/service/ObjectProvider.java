/*
 * Lazily created singleton; getObject reads the "Unikum.Object" property from Configuration on
 * every call, so nothing is cached here.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.unikum.service;

import si.quasara.blagajna.common.Configuration;

public class ObjectProvider {

    private static ObjectProvider instance;

    private ObjectProvider() {
    }

    public static ObjectProvider getInstance() {
        if (instance == null) {
            instance = new ObjectProvider();
        }

        return instance;
    }

    public String getObject() {
        return Configuration.getProperty("Unikum.Object");
    }
}
