package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.epos.monetaservis;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "ePOS", targetNamespace = "http://schemas.e-pay.si/ePos/1.0/")
public class EPOS
    extends Service
{

    /**
     * Resolved once, when the class is loaded. Every instance made by the no-arg constructor
     * shares it.
     */
    private final static URL EPOS_WSDL_LOCATION;
    /**
     * Must equal the service name and namespace declared in that WSDL, or building the Service
     * fails.
     */
    private final static QName EPOS_QNAME = new QName("http://schemas.e-pay.si/ePos/1.0/", "ePOS");

    static {
        // The WSDL is bundled on the classpath next to this class
        URL url = EPOS.class.getResource("/si/quasara/blagajna/common/cashregister/externalinvoicing/plugin/epos/monetaservis/moneta-onyx.wsdl");
        EPOS_WSDL_LOCATION = url;
    }

    public EPOS() {
        super(EPOS_WSDL_LOCATION, EPOS_QNAME);
    }

    /**
     * 
     * @return
     *     returns IePos
     */
    @WebEndpoint(name = "ePosIntermediate.Https_IePos")
    public IePos getEPosIntermediateHttpsIePos() {
        // The port's local name, dot included, has to match the port declared in the WSDL exactly.
        return super.getPort(new QName("http://schemas.e-pay.si/ePos/1.0/", "ePosIntermediate.Https_IePos"), IePos.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns IePos
     */
    @WebEndpoint(name = "ePosIntermediate.Https_IePos")
    public IePos getEPosIntermediateHttpsIePos(WebServiceFeature... features) {
        // Features not passed here keep their default values on the proxy.
        return super.getPort(new QName("http://schemas.e-pay.si/ePos/1.0/", "ePosIntermediate.Https_IePos"), IePos.class, features);
    }

}
