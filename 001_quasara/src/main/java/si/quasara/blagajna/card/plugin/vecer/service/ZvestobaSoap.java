/*
 * JAX-WS port for the loyalty service; Zvestoba.getZvestobaSoap returns an implementation aimed at
 * the configured address, and each method is one SOAP call answered by an OdgovorModel.
 */
package si.quasara.blagajna.card.plugin.vecer.service;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;

/**
 * The loyalty service's SOAP port: reports the points of a sale and checks a card number.
 */
@WebService(name = "ZvestobaSoap", targetNamespace = Zvestoba.NAMESPACE)
public interface ZvestobaSoap {

    /**
     * Reports a sale: id and xml go as the two SOAP parameters, and the sale's XML travels as a
     * plain string.
     */
    @WebMethod(operationName = "KupciTockeVecerXML", action = Zvestoba.NAMESPACE + "KupciTockeVecerXML")
    @WebResult(name = "KupciTockeVecerXMLResult", targetNamespace = Zvestoba.NAMESPACE)
    OdgovorModel kupciTockeVecerXML(@WebParam(name = "id", targetNamespace = Zvestoba.NAMESPACE) String id,
                                    @WebParam(name = "xml", targetNamespace = Zvestoba.NAMESPACE) String xml);

    /**
     * Checks one card number, sent as stKartice.
     */
    @WebMethod(operationName = "PreveriStKartice", action = Zvestoba.NAMESPACE + "PreveriStKartice")
    @WebResult(name = "PreveriStKarticeResult", targetNamespace = Zvestoba.NAMESPACE)
    OdgovorModel preveriStKartice(@WebParam(name = "stKartice", targetNamespace = Zvestoba.NAMESPACE) String stKartice);
}
