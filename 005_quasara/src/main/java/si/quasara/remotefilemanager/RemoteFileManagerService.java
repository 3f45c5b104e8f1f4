/*
 * Builds the JAX-WS client service that reads the remote WSDL and hands out proxies implementing
 * RemoteFileManager. Callers use the public constructor with a host string; the WSDL URL is then
 * formed with a fixed port and path. getRemoteFileManagerPort returns the proxy whose method calls
 * become SOAP requests.
 */
package si.quasara.remotefilemanager;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;

/**
 * The wsdlLocation here only feeds the static default; the public constructor ignores it.
 */
@WebServiceClient(name = "RemoteFileManagerService", targetNamespace = "http://remotefilemanager.quasara.si/", wsdlLocation = "http://localhost:8182/RemoteFileManager?wsdl")
public class RemoteFileManagerService
    extends Service
{

    /**
     * Null when the URL could not be built; only the private no-argument constructor reads it.
     */
    private final static URL REMOTEFILEMANAGERSERVICE_WSDL_LOCATION;
    private final static Logger logger = Logger.getLogger(si.quasara.remotefilemanager.RemoteFileManagerService.class.getName());

    static {
        URL url = null;
        try {
            URL baseUrl;
            baseUrl = si.quasara.remotefilemanager.RemoteFileManagerService.class.getResource(".");
            // The second argument is an absolute URL, so URL(URL, String) ignores the base taken
            // from the class location.
            url = new URL(baseUrl, "http://localhost:8182/RemoteFileManager?wsdl");
        } catch (MalformedURLException e) {
            logger.warning("Failed to create URL for the wsdl Location: 'http://localhost:8182/RemoteFileManager?wsdl', retrying as a local file");
            logger.warning(e.getMessage());
        }
        // Assigned after the try so the final field is set exactly once, whether or not the URL
        // was built.
        REMOTEFILEMANAGERSERVICE_WSDL_LOCATION = url;
    }

    private RemoteFileManagerService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }
    
    /**
     * The host string goes between the scheme and the port unchecked, so it must be a bare host
     * name or IP literal. The WSDL is read when the Service is created, so an unreachable host
     * fails here.
     */
    public RemoteFileManagerService(String serviceIp) throws MalformedURLException{
        super(new URL("http://"+serviceIp+":8182/RemoteFileManager?wsdl"),new QName("http://remotefilemanager.quasara.si/", "RemoteFileManagerService"));
    }

    private RemoteFileManagerService() {
        super(REMOTEFILEMANAGERSERVICE_WSDL_LOCATION, new QName("http://remotefilemanager.quasara.si/", "RemoteFileManagerService"));
    }

    /**
     * 
     * @return
     *     returns RemoteFileManager
     */
    @WebEndpoint(name = "RemoteFileManagerPort")
    public RemoteFileManager getRemoteFileManagerPort() {
        // The port QName must name a port in the fetched WSDL for getPort to return a proxy.
        return super.getPort(new QName("http://remotefilemanager.quasara.si/", "RemoteFileManagerPort"), RemoteFileManager.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns RemoteFileManager
     */
    @WebEndpoint(name = "RemoteFileManagerPort")
    public RemoteFileManager getRemoteFileManagerPort(WebServiceFeature... features) {
        // Any features passed are applied to this proxy only; features not passed keep their
        // defaults.
        return super.getPort(new QName("http://remotefilemanager.quasara.si/", "RemoteFileManagerPort"), RemoteFileManager.class, features);
    }

}
