/*
 * A JVM shutdown hook that marks the external server as shutting down, then destroys its driver
 * process if one was started.
 */
package si.quasara.mobile.orderman.driver.external;

import org.apache.log4j.Logger;

public class OrdermanShutdown extends Thread {
    
    private static final Logger LOG = Logger.getLogger(OrdermanShutdown.class);
    
    private ExternalOrdermanServer ordermanServer;
    
    public OrdermanShutdown(ExternalOrdermanServer ordermanServer) {
        this.ordermanServer = ordermanServer;
    }

    @Override
    public void run() {
        // The flag is set first, so any restart called after this point returns false instead of
        // launching a new process.
        ordermanServer.driverShutdown = true;
        LOG.warn("Orderman shutdown hook activated:");
        if (ordermanServer.driver != null) {
            LOG.warn(" driver killed! ");
            ordermanServer.driver.destroy();
        } else {
            LOG.warn(" driver already inactive? ");
        }
    }
}
