/*
 * Builds JAX-WS proxies for the statement header port. A static initializer resolves the bundled
 * WSDL location once. The constructors that take no URL use that location, and they rethrow the
 * stored exception if the URL could not be built. Callers then obtain proxies through
 * getStatementHeaderExtPort.
 */
package si.quasara.harveynorman.service;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "StatementHeaderExt_Service", targetNamespace = "urn:microsoft-dynamics-schemas/page/statementheaderext", wsdlLocation = "file:./wsdl/ms-dynamics-statementheaderext.wsdl")
public class StatementHeaderExtService
    extends Service
{

    /**
     * Either this location or the exception below is set, never both, because the static block
     * assigns exactly one of them a non-null value.
     */
    private final static URL STATEMENTHEADEREXTSERVICE_WSDL_LOCATION;
    private final static WebServiceException STATEMENTHEADEREXTSERVICE_EXCEPTION;
    private final static QName STATEMENTHEADEREXTSERVICE_QNAME = new QName("urn:microsoft-dynamics-schemas/page/statementheaderext", "StatementHeaderExt_Service");

    static {
        // The locals let both final fields be assigned exactly once, whichever branch runs.
        URL url = null;
        WebServiceException e = null;
        try {
            url = new URL("file:./wsdl/ms-dynamics-statementheaderext.wsdl");
        } catch (MalformedURLException ex) {
            // The failure is wrapped and kept rather than thrown here, so class loading still
            // succeeds. Only a constructor that needs the default location will fail.
            e = new WebServiceException(ex);
        }
        STATEMENTHEADEREXTSERVICE_WSDL_LOCATION = url;
        STATEMENTHEADEREXTSERVICE_EXCEPTION = e;
    }

    /**
     * Uses the default relative file location, so it depends on the directory the process runs
     * from.
     */
    public StatementHeaderExtService() {
        super(__getWsdlLocation(), STATEMENTHEADEREXTSERVICE_QNAME);
    }

    public StatementHeaderExtService(WebServiceFeature... features) {
        super(__getWsdlLocation(), STATEMENTHEADEREXTSERVICE_QNAME, features);
    }

    /**
     * Skips the static location entirely, so a malformed default URL does not affect this
     * constructor.
     */
    public StatementHeaderExtService(URL wsdlLocation) {
        super(wsdlLocation, STATEMENTHEADEREXTSERVICE_QNAME);
    }

    public StatementHeaderExtService(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, STATEMENTHEADEREXTSERVICE_QNAME, features);
    }

    public StatementHeaderExtService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public StatementHeaderExtService(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     * 
     * @return
     *     returns StatementHeaderExtPort
     */
    @WebEndpoint(name = "StatementHeaderExt_Port")
    public StatementHeaderExtPort getStatementHeaderExtPort() {
        // Builds a new proxy on each call, using the port name from the service description.
        return super.getPort(new QName("urn:microsoft-dynamics-schemas/page/statementheaderext", "StatementHeaderExt_Port"), StatementHeaderExtPort.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns StatementHeaderExtPort
     */
    @WebEndpoint(name = "StatementHeaderExt_Port")
    public StatementHeaderExtPort getStatementHeaderExtPort(WebServiceFeature... features) {
        return super.getPort(new QName("urn:microsoft-dynamics-schemas/page/statementheaderext", "StatementHeaderExt_Port"), StatementHeaderExtPort.class, features);
    }

    /**
     * Surfaces the deferred static-initialization failure at the point where the default location
     * is actually used.
     */
    private static URL __getWsdlLocation() {
        if (STATEMENTHEADEREXTSERVICE_EXCEPTION!= null) {
            throw STATEMENTHEADEREXTSERVICE_EXCEPTION;
        }
        return STATEMENTHEADEREXTSERVICE_WSDL_LOCATION;
    }

}
