package si.quasara.blagajna.card.plugin.vecer.service;

import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;

/**
 * Client of the Vecer loyalty (zvestoba) SOAP service. The system property "vecer.zvestoba.url"
 * sets the service address.
 */
@WebServiceClient(name = "Zvestoba", targetNamespace = Zvestoba.NAMESPACE)
public class Zvestoba extends Service {
    static final String NAMESPACE = "http://tempuri.org/";
    private static final QName ZVESTOBA_QNAME = new QName(NAMESPACE, "Zvestoba");
    private static final QName ZVESTOBA_SOAP_QNAME = new QName(NAMESPACE, "ZvestobaSoap");
    private static final String DEFAULT_URL = "https://zvestoba.vecer.com/Zvestoba.asmx";

    public Zvestoba() {
        super(null, ZVESTOBA_QNAME);
    }

    @WebEndpoint(name = "ZvestobaSoap")
    public ZvestobaSoap getZvestobaSoap() {
        ZvestobaSoap port = super.getPort(ZVESTOBA_SOAP_QNAME, ZvestobaSoap.class);
        ((BindingProvider) port).getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY,
                System.getProperty("vecer.zvestoba.url", DEFAULT_URL));
        return port;
    }
}
