/*
 * Declares the SOAP operations of the urnIPayService port as a JAX-WS endpoint interface, and
 * IPayCRRService.getBasicHttpBindingIiPayCRRRequest returns a proxy that implements it. Each call
 * is marshalled into its request wrapper class, whose elements carry the @WebParam names, and is
 * sent with the action string as its SOAPAction. The named result element is then unwrapped from
 * the matching response wrapper. All six operations begin with the same version, login, key_index,
 * tid and ruid fields and end with a byte[] signature, which JAXB writes as base64.
 */
package si.quasara.mypos.service;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

@WebService(targetNamespace = "urnIPayService", name = "IiPayCRRRequest")
@XmlSeeAlso({ObjectFactory.class})
public interface IiPayCRRRequest {

    // Adds a currency string and an Integer action after the five common fields and returns the
    // ICMPRSubscribeResult read from the MPRSubscribeResult element. The action value is passed on
    // without any check here, so any rule on its range is left to the service.
    @WebMethod(operationName = "MPRSubscribe", action = "urnIPayService/IiPayCRRRequest/MPRSubscribe")
    @WebResult(name = "MPRSubscribeResult", targetNamespace = "urnIPayService")
    @RequestWrapper(localName = "MPRSubscribe", targetNamespace = "urnIPayService", className = "si.quasara.mypos.service.MPRSubscribe")
    @ResponseWrapper(localName = "MPRSubscribeResponse", targetNamespace = "urnIPayService", className = "si.quasara.mypos.service.MPRSubscribeResponse")
    public ICMPRSubscribeResult mprSubscribe(
        @WebParam(name = "version", targetNamespace = "urnIPayService")
        String version,
        @WebParam(name = "login", targetNamespace = "urnIPayService")
        String login,
        @WebParam(name = "key_index", targetNamespace = "urnIPayService")
        Integer keyIndex,
        @WebParam(name = "tid", targetNamespace = "urnIPayService")
        String tid,
        @WebParam(name = "ruid", targetNamespace = "urnIPayService")
        String ruid,
        @WebParam(name = "currency", targetNamespace = "urnIPayService")
        String currency,
        @WebParam(name = "action", targetNamespace = "urnIPayService")
        Integer action,
        @WebParam(name = "signature", targetNamespace = "urnIPayService")
        byte[] signature
    );

    // Sends the amount as a String, so this side applies no numeric format or rounding. It also
    // sends a reference_number together with an Integer reference_number_type, and the signature
    // comes last, as in every other operation here.
    @WebMethod(operationName = "MPRPurchase", action = "urnIPayService/IiPayCRRRequest/MPRPurchase")
    @WebResult(name = "MPRPurchaseResult", targetNamespace = "urnIPayService")
    @RequestWrapper(localName = "MPRPurchase", targetNamespace = "urnIPayService", className = "si.quasara.mypos.service.MPRPurchase")
    @ResponseWrapper(localName = "MPRPurchaseResponse", targetNamespace = "urnIPayService", className = "si.quasara.mypos.service.MPRPurchaseResponse")
    public ICMPRPurchaseResult mprPurchase(
        @WebParam(name = "version", targetNamespace = "urnIPayService")
        String version,
        @WebParam(name = "login", targetNamespace = "urnIPayService")
        String login,
        @WebParam(name = "key_index", targetNamespace = "urnIPayService")
        Integer keyIndex,
        @WebParam(name = "tid", targetNamespace = "urnIPayService")
        String tid,
        @WebParam(name = "ruid", targetNamespace = "urnIPayService")
        String ruid,
        @WebParam(name = "amount", targetNamespace = "urnIPayService")
        String amount,
        @WebParam(name = "reference_number", targetNamespace = "urnIPayService")
        String referenceNumber,
        @WebParam(name = "reference_number_type", targetNamespace = "urnIPayService")
        Integer referenceNumberType,
        @WebParam(name = "signature", targetNamespace = "urnIPayService")
        byte[] signature
    );

    // After the common fields, the refund carries only an amount. Unlike mprLastTxnVoid and
    // mprCancel, it passes no ruid_original. Each @WebParam name must stay identical to the
    // element name in the wrapper class, or the proxy cannot map the argument.
    @WebMethod(operationName = "MPRRefund", action = "urnIPayService/IiPayCRRRequest/MPRRefund")
    @WebResult(name = "MPRRefundResult", targetNamespace = "urnIPayService")
    @RequestWrapper(localName = "MPRRefund", targetNamespace = "urnIPayService", className = "si.quasara.mypos.service.MPRRefund")
    @ResponseWrapper(localName = "MPRRefundResponse", targetNamespace = "urnIPayService", className = "si.quasara.mypos.service.MPRRefundResponse")
    public ICMPRRefundResult mprRefund(
        @WebParam(name = "version", targetNamespace = "urnIPayService")
        String version,
        @WebParam(name = "login", targetNamespace = "urnIPayService")
        String login,
        @WebParam(name = "key_index", targetNamespace = "urnIPayService")
        Integer keyIndex,
        @WebParam(name = "tid", targetNamespace = "urnIPayService")
        String tid,
        @WebParam(name = "ruid", targetNamespace = "urnIPayService")
        String ruid,
        @WebParam(name = "amount", targetNamespace = "urnIPayService")
        String amount,
        @WebParam(name = "signature", targetNamespace = "urnIPayService")
        byte[] signature
    );

    // Sends ruid_original as well as ruid, plus an amount. In the MPRLastTxnVoid wrapper, all
    // three are optional JAXBElement fields, while key_index is a plain Integer element that JAXB
    // leaves out when it is null.
    @WebMethod(operationName = "MPRLastTxnVoid", action = "urnIPayService/IiPayCRRRequest/MPRLastTxnVoid")
    @WebResult(name = "MPRLastTxnVoidResult", targetNamespace = "urnIPayService")
    @RequestWrapper(localName = "MPRLastTxnVoid", targetNamespace = "urnIPayService", className = "si.quasara.mypos.service.MPRLastTxnVoid")
    @ResponseWrapper(localName = "MPRLastTxnVoidResponse", targetNamespace = "urnIPayService", className = "si.quasara.mypos.service.MPRLastTxnVoidResponse")
    public ICMPRLastTxnVoidResult mprLastTxnVoid(
        @WebParam(name = "version", targetNamespace = "urnIPayService")
        String version,
        @WebParam(name = "login", targetNamespace = "urnIPayService")
        String login,
        @WebParam(name = "key_index", targetNamespace = "urnIPayService")
        Integer keyIndex,
        @WebParam(name = "tid", targetNamespace = "urnIPayService")
        String tid,
        @WebParam(name = "ruid", targetNamespace = "urnIPayService")
        String ruid,
        @WebParam(name = "ruid_original", targetNamespace = "urnIPayService")
        String ruidOriginal,
        @WebParam(name = "amount", targetNamespace = "urnIPayService")
        String amount,
        @WebParam(name = "signature", targetNamespace = "urnIPayService")
        byte[] signature
    );

    // Takes exactly the same arguments as mprGetTxnStatus, in the same order. Only the operation
    // name and the SOAPAction string tell the server which of the two is meant, so when one
    // declaration is copied from the other, both values must be changed.
    @WebMethod(operationName = "MPRCancel", action = "urnIPayService/IiPayCRRRequest/MPRCancel")
    @WebResult(name = "MPRCancelResult", targetNamespace = "urnIPayService")
    @RequestWrapper(localName = "MPRCancel", targetNamespace = "urnIPayService", className = "si.quasara.mypos.service.MPRCancel")
    @ResponseWrapper(localName = "MPRCancelResponse", targetNamespace = "urnIPayService", className = "si.quasara.mypos.service.MPRCancelResponse")
    public ICMPRCancelResult mprCancel(
        @WebParam(name = "version", targetNamespace = "urnIPayService")
        String version,
        @WebParam(name = "login", targetNamespace = "urnIPayService")
        String login,
        @WebParam(name = "key_index", targetNamespace = "urnIPayService")
        Integer keyIndex,
        @WebParam(name = "tid", targetNamespace = "urnIPayService")
        String tid,
        @WebParam(name = "ruid", targetNamespace = "urnIPayService")
        String ruid,
        @WebParam(name = "ruid_original", targetNamespace = "urnIPayService")
        String ruidOriginal,
        @WebParam(name = "signature", targetNamespace = "urnIPayService")
        byte[] signature
    );

    // Shares its argument list with mprCancel, and its MPRGetTxnStatus wrapper declares the same
    // seven elements in the same propOrder. The result is unwrapped from the optional
    // MPRGetTxnStatusResult element of MPRGetTxnStatusResponse.
    @WebMethod(operationName = "MPRGetTxnStatus", action = "urnIPayService/IiPayCRRRequest/MPRGetTxnStatus")
    @WebResult(name = "MPRGetTxnStatusResult", targetNamespace = "urnIPayService")
    @RequestWrapper(localName = "MPRGetTxnStatus", targetNamespace = "urnIPayService", className = "si.quasara.mypos.service.MPRGetTxnStatus")
    @ResponseWrapper(localName = "MPRGetTxnStatusResponse", targetNamespace = "urnIPayService", className = "si.quasara.mypos.service.MPRGetTxnStatusResponse")
    public ICMPRGetTxnStatusResult mprGetTxnStatus(
        @WebParam(name = "version", targetNamespace = "urnIPayService")
        String version,
        @WebParam(name = "login", targetNamespace = "urnIPayService")
        String login,
        @WebParam(name = "key_index", targetNamespace = "urnIPayService")
        Integer keyIndex,
        @WebParam(name = "tid", targetNamespace = "urnIPayService")
        String tid,
        @WebParam(name = "ruid", targetNamespace = "urnIPayService")
        String ruid,
        @WebParam(name = "ruid_original", targetNamespace = "urnIPayService")
        String ruidOriginal,
        @WebParam(name = "signature", targetNamespace = "urnIPayService")
        byte[] signature
    );
}
