/*
 * Builds JAX-WS client proxies for the iPayCRRService SOAP service. The static block parses the
 * built-in WSDL URL once when the class loads. The constructors that take no URL fetch it through
 * __getWsdlLocation, which rethrows any stored parse failure. The getter methods ask the Service
 * base class for an IiPayCRRRequest port bound to the BasicHttpBinding_IiPayCRRRequest endpoint.
 */
package si.quasara.mypos.service;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "iPayCRRService", 
                  wsdlLocation = "http://203.0.113.10:34206/?wsdl",
                  targetNamespace = "urnIPayService") 
public class IPayCRRService extends Service {

    private final static URL WSDL_LOCATION;
    private final static WebServiceException WSDL_EXCEPTION;

    /**
     * The namespace and local name must match the WSDL's service element exactly; every
     * constructor without a serviceName argument uses this QName.
     */
    private final static QName SERVICE = new QName("urnIPayService", "iPayCRRService");
    static {
        URL url = null;
        WebServiceException e = null;
        // A malformed URL is caught and kept rather than thrown, so loading the class never fails;
        // the stored error surfaces only when a default-URL constructor runs.
        try {
            url = new URL("http://203.0.113.10:34206/?wsdl");
        } catch (MalformedURLException ex) {
            e = new WebServiceException(ex);
        }
        WSDL_LOCATION = url;
        WSDL_EXCEPTION = e;
    }

    public IPayCRRService(URL wsdlLocation) {
        super(wsdlLocation, SERVICE);
    }

    public IPayCRRService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    /**
     * Throws the stored WebServiceException at this point if the default WSDL URL could not be
     * parsed.
     */
    public IPayCRRService() {
        super(__getWsdlLocation(), SERVICE);
    }
    
    public IPayCRRService(WebServiceFeature ... features) {
        super(__getWsdlLocation(), SERVICE, features);
    }

    public IPayCRRService(URL wsdlLocation, WebServiceFeature ... features) {
        super(wsdlLocation, SERVICE, features);
    }

    public IPayCRRService(URL wsdlLocation, QName serviceName, WebServiceFeature ... features) {
        super(wsdlLocation, serviceName, features);
    }    


    /**
     *
     * @return
     *     returns IiPayCRRRequest
     */
    @WebEndpoint(name = "BasicHttpBinding_IiPayCRRRequest")
    public IiPayCRRRequest getBasicHttpBindingIiPayCRRRequest() {
        // The port QName must name a port in the WSDL under the same namespace as SERVICE,
        // otherwise getPort throws a WebServiceException.
        return super.getPort(new QName("urnIPayService", "BasicHttpBinding_IiPayCRRRequest"), IiPayCRRRequest.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.
     * @return
     *     returns IiPayCRRRequest
     */
    @WebEndpoint(name = "BasicHttpBinding_IiPayCRRRequest")
    public IiPayCRRRequest getBasicHttpBindingIiPayCRRRequest(WebServiceFeature... features) {
        // Does the same port lookup, but applies the given features to the returned proxy.
        return super.getPort(new QName("urnIPayService", "BasicHttpBinding_IiPayCRRRequest"), IiPayCRRRequest.class,
                features);
    }

    // Default WSDL location; rethrows the error if the built-in URL could not be parsed.
    private static URL __getWsdlLocation() {
        if (WSDL_EXCEPTION != null) {
            throw WSDL_EXCEPTION;
        }
        return WSDL_LOCATION;
    }

}
