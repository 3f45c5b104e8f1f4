/*
 * Wraps the remote sync resource with two calls. initialSync posts a complete initialization
 * packet for a venue and returns the response. listCategories fetches the categories the remote
 * side holds for a venue. Both obtain the Javax API from a client built once from the class-load
 * environment and convert any Exception into SlorderServiceException.
 */
package si.quasara.blagajna.common.cashregister.slorder;

import java.util.List;

import org.apache.log4j.Logger;

import si.quasara.slorder.client.Environment;
import si.quasara.slorder.client.ecr.client.SyncResourceClient;
import si.quasara.slorder.client.ecr.client.resource.JavaxSyncResource;
import si.quasara.slorder.ecr.v1.InitializationResponse;
import si.quasara.slorder.ecr.v1.PosInitPacket;
import si.quasara.slorder.ecr.v1.SlorderCategory;

public class SlorderSyncService {

    private static final Logger LOG = Logger.getLogger(SlorderSyncService.class);

    public static final Environment ENVIRONMENT = SlorderEnvironmentProvider.getInstance().getEnvironment();
    private static SlorderSyncService instance;

    /**
     * Created together with the instance, so the first getInstance call constructs it using
     * ENVIRONMENT.
     */
    private final SyncResourceClient resourceClient = new SyncResourceClient(ENVIRONMENT);

    private SlorderSyncService(){
    }

    public static SlorderSyncService getInstance() {
        if (instance == null) {
            instance = new SlorderSyncService();
        }
        return instance;
    }

    /**
     * Called by SlorderInitialSync after its session has closed; the packet is forwarded exactly
     * as built, with no checks here.
     */
    public InitializationResponse initialSync(String clientServiceVenueId, PosInitPacket posInitPacket) throws SlorderServiceException {
        try{
            JavaxSyncResource javaxSyncResource = resourceClient.getJavaxApi();
            return javaxSyncResource.initialize(clientServiceVenueId, posInitPacket);
        }catch(Exception e){
            throw new SlorderServiceException(e);
        }
    }

    public List<SlorderCategory> listCategories(String venueId) throws SlorderServiceException {
        try{
            JavaxSyncResource javaxSyncResource = resourceClient.getJavaxApi();
            return javaxSyncResource.listCategories(venueId);
        }catch(Exception e){
            throw new SlorderServiceException(e);
        }
    }

}
