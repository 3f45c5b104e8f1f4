package si.quasara.blagajna.card.plugin.vecer.service;

import java.net.MalformedURLException;
import java.net.URL;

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

    /**
     * The service describes itself at its address with ?WSDL, as an ASMX service does; without a
     * location, the runtime would read the annotation's empty one, the working folder.
     */
    public Zvestoba() {
        super(wsdlLocation(), ZVESTOBA_QNAME);
    }

    private static URL wsdlLocation() {
        try {
            return new URL(getAddress() + "?WSDL");
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Invalid vecer.zvestoba.url: " + getAddress(), e);
        }
    }

    private static String getAddress() {
        return System.getProperty("vecer.zvestoba.url", DEFAULT_URL);
    }

    @WebEndpoint(name = "ZvestobaSoap")
    public ZvestobaSoap getZvestobaSoap() {
        ZvestobaSoap port = super.getPort(ZVESTOBA_SOAP_QNAME, ZvestobaSoap.class);
        ((BindingProvider) port).getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, getAddress());
        return port;
    }
}
