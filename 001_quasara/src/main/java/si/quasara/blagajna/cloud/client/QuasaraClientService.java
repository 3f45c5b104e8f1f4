/*
 * Queries the cloud backend for venues registered under the default party's tax number, with one
 * method per venue kind. A single lazily created instance holds one resource client bound to the
 * environment fixed in ENVIRONMENT. Each lookup turns a not-found response into an empty list and
 * wraps every other failure in the checked QuasaraClientServiceException, so callers deal with one
 * exception type.
 */
package si.quasara.blagajna.cloud.client;

import java.util.Collections;
import java.util.List;

import javax.ws.rs.NotFoundException;

import org.apache.log4j.Logger;

import si.quasara.advantik.cloud.client.ecr.client.EcrResourceClient;
import si.quasara.advantik.cloud.client.ecr.client.EcrResourceClientImpl;
import si.quasara.advantik.cloud.client.ecr.client.Environment;
import si.quasara.advantik.cloud.client.ecr.dto.v1.OrgUnitDerivedVenue;
import si.quasara.advantik.cloud.client.ecr.dto.v1.WoltVenue;
import si.quasara.blagajna.party.data.common.Party;

/**
 * Quasara client service that sends requests to Advantik cloud server.
 */
public class QuasaraClientService {

    private static final Logger LOG = Logger.getLogger(QuasaraClientService.class);
    /**
     * Computed once when the class loads, so the target environment stays the same for the life of
     * the JVM. Loading this class may create the environment provider, which reads the default
     * party.
     */
    public static final Environment ENVIRONMENT = QuasaraClientServiceEnvironmentProvider.getInstance().isProduction() ? Environment.PRODUCTION : Environment.STAGING;

    private static QuasaraClientService instance;

    private final EcrResourceClient resourceClient;

    // Private constructor
    private QuasaraClientService() {

        this.resourceClient = new EcrResourceClientImpl(ENVIRONMENT);
    }

    /**
     * Creates the instance on the first call and returns that same instance on later calls.
     */
    public static QuasaraClientService getInstance() {

        if (instance == null)
            instance = new QuasaraClientService();

        return instance;
    }

    public List<WoltVenue> getAvailableWoltVenues() throws QuasaraClientServiceException {
        try {
            return this.resourceClient.getJavaxApi().findWoltVenuesByTaxNumber(String.valueOf(Party.defaultParty().getTaxNumber()));
        } catch (NotFoundException ex) {
            return Collections.emptyList();
        } catch (Exception e) {
            throw new QuasaraClientServiceException(e);
        }
    }

    public List<OrgUnitDerivedVenue> getAvailableSlorderVenues() throws QuasaraClientServiceException {
        try {
            return this.resourceClient.getJavaxApi().findSlorderVenuesByTaxNumber(String.valueOf(Party.defaultParty().getTaxNumber()));
        } catch (NotFoundException ex) {
            return Collections.emptyList();
        } catch (Exception e) {
            throw new QuasaraClientServiceException(e);
        }
    }

    public List<OrgUnitDerivedVenue> getAvailableInventoryRevisionVenues() throws QuasaraClientServiceException {
        try {
            return this.resourceClient.getJavaxApi().findInventoryRevisionVenuesByTaxNumber(String.valueOf(Party.defaultParty().getTaxNumber()));
        } catch (NotFoundException ex) {
            return Collections.emptyList();
        } catch (Exception e) {
            throw new QuasaraClientServiceException(e);
        }
    }


}
