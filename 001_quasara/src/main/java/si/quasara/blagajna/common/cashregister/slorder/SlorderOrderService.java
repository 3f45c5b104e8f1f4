/*
 * Sends the remote order resource a request that sets the POS-side ID of an order. The client is
 * built once per instance from the environment resolved when the class loads. Any failure is
 * rethrown as SlorderServiceException.
 */
package si.quasara.blagajna.common.cashregister.slorder;

import org.apache.log4j.Logger;

import si.quasara.slorder.client.Environment;
import si.quasara.slorder.client.ecr.client.EcrOrderResourceClient;
import si.quasara.slorder.client.ecr.client.resource.JavaxEcrOrderResource;

public class SlorderOrderService {

    private static final Logger LOG = Logger.getLogger(SlorderOrderService.class);

    /**
     * Being static final, this is resolved once at class initialization, and later changes are not
     * seen by this class.
     */
    public static final Environment ENVIRONMENT = SlorderEnvironmentProvider.getInstance().getEnvironment();
    private static SlorderOrderService instance;

    private final EcrOrderResourceClient resourceClient = new EcrOrderResourceClient(ENVIRONMENT);

    private SlorderOrderService(){
    }

    public static SlorderOrderService getInstance() {
        if (instance == null) {
            instance = new SlorderOrderService();
        }
        return instance;
    }

    /**
     * Catches every Exception, including runtime ones thrown by the client, so callers only have
     * to handle SlorderServiceException.
     */
    public void setOrderPosId(String slorderOrderId, String advantikOrderId) throws SlorderServiceException {
        try{
            JavaxEcrOrderResource javaxEcrOrderResource = resourceClient.getJavaxApi();
            javaxEcrOrderResource.setPosId(slorderOrderId, advantikOrderId);
        }catch(Exception e){
            throw new SlorderServiceException(e);
        }
    }

}
