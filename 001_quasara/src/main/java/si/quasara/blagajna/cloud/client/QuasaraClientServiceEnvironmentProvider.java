/*
 * Decides once whether cloud calls go to production or staging. Production is chosen only when the
 * application is not in development mode and the default party is not a demo fiscalisation party,
 * and the result is cached in a lazily created single instance.
 */
package si.quasara.blagajna.cloud.client;

import si.quasara.advantik.cloud.client.ecr.client.Environment;
import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.party.data.common.Party;

public class QuasaraClientServiceEnvironmentProvider {

    private static QuasaraClientServiceEnvironmentProvider instance = null;
    private final boolean production;

    public static QuasaraClientServiceEnvironmentProvider getInstance() {

        if (instance == null)
            instance = new QuasaraClientServiceEnvironmentProvider();

        return instance;
    }

    // Private constructor
    private QuasaraClientServiceEnvironmentProvider() {

        this.production = !Application.isDevelopmentMode()
                && !Party.defaultParty().isDemoFiscalisationParty();
    }

    public boolean isProduction() {
        return production;
    }

    /**
     * Maps the cached flag to the same choice that QuasaraClientService.ENVIRONMENT makes.
     */
    public Environment getEnvironment() {
        return production ? Environment.PRODUCTION : Environment.STAGING;
    }
}
