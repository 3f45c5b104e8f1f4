/*
 * Declares the client-side SOAP contract for an ePos payment service, from which JAX-WS builds a
 * proxy that turns each Java call into one SOAP operation in the schemas.e-pay.si ePos namespace.
 * Every operation except Hello is void and returns its output through javax.xml.ws.Holder
 * arguments: the runtime sends the current value of each INOUT holder and then overwrites it from
 * the reply, while it only fills OUT holders. Callers therefore pass a non-null Holder for every
 * such argument and read the values after the call returns. InitiateTransaction, StatusCheck,
 * ApproveSale and CancelTransaction each take a Transaction_ReferenceID. Those four and
 * GetPosStatus report their outcome in a FunctionResult holder, and every operation except Hello
 * also fills an ExceptionMsg holder.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.epos.monetaservis;

import java.math.BigDecimal;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.Holder;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

@WebService(name = "IePos", targetNamespace = "http://schemas.e-pay.si/ePos/1.0/")
@XmlSeeAlso({ObjectFactory.class})
public interface IePos {


    /**
     * 
     * @param transactionToken
     * @param transactionAmount
     * @param transactionReferenceID
     * @param transactionDelaySaleSeconds
     * @param customersOwnID
     * @param exceptionMsg
     * @param initiateTransactionResult
     * @param transactionDelaySale
     */
    @WebMethod(operationName = "InitiateTransaction", action = "http://schemas.e-pay.si/ePos/1.0/InitiateTransaction")
    @RequestWrapper(localName = "InitiateTransaction", targetNamespace = "http://schemas.e-pay.si/ePos/1.0/", className = "si.quasara.blagajna.epos.InitiateTransaction")
    @ResponseWrapper(localName = "InitiateTransactionResponse", targetNamespace = "http://schemas.e-pay.si/ePos/1.0/", className = "si.quasara.blagajna.epos.InitiateTransactionResponse")
    void initiateTransaction(
        @WebParam(name = "Transaction_Amount", targetNamespace = "http://schemas.e-pay.si/ePos/1.0/")
        BigDecimal transactionAmount,
        @WebParam(name = "Transaction_ReferenceID", targetNamespace = "http://schemas.e-pay.si/ePos/1.0/")
        String transactionReferenceID,
        @WebParam(name = "CustomersOwnID", targetNamespace = "http://schemas.e-pay.si/ePos/1.0/")
        String customersOwnID,
        @WebParam(name = "Transaction_DelaySale", targetNamespace = "http://schemas.e-pay.si/ePos/1.0/")
        boolean transactionDelaySale,
        @WebParam(name = "Transaction_DelaySaleSeconds", targetNamespace = "http://schemas.e-pay.si/ePos/1.0/")
        int transactionDelaySaleSeconds,
        @WebParam(name = "Transaction_Token", targetNamespace = "http://schemas.e-pay.si/ePos/1.0/", mode = WebParam.Mode.INOUT)
        Holder<String> transactionToken,
        @WebParam(name = "ExceptionMsg", targetNamespace = "http://schemas.e-pay.si/ePos/1.0/", mode = WebParam.Mode.INOUT)
        Holder<String> exceptionMsg,
        @WebParam(name = "InitiateTransactionResult", targetNamespace = "http://schemas.e-pay.si/ePos/1.0/", mode = WebParam.Mode.OUT)
        Holder<FunctionResult> initiateTransactionResult);

    /**
     * 
     * @param returnStatus
     * @param exceptionMsg
     * @param statusCheckResult
     * @param transactionReferenceID
     */
    @WebMethod(operationName = "StatusCheck", action = "http://schemas.e-pay.si/ePos/1.0/StatusCheck")
    @RequestWrapper(localName = "StatusCheck", targetNamespace = "http://schemas.e-pay.si/ePos/1.0/", className = "si.quasara.blagajna.epos.StatusCheck")
    @ResponseWrapper(localName = "StatusCheckResponse", targetNamespace = "http://schemas.e-pay.si/ePos/1.0/", className = "si.quasara.blagajna.epos.StatusCheckResponse")
    void statusCheck(
        @WebParam(name = "Transaction_ReferenceID", targetNamespace = "http://schemas.e-pay.si/ePos/1.0/")
        String transactionReferenceID,
        @WebParam(name = "ReturnStatus", targetNamespace = "http://schemas.e-pay.si/ePos/1.0/", mode = WebParam.Mode.INOUT)
        Holder<StatusObject> returnStatus,
        @WebParam(name = "ExceptionMsg", targetNamespace = "http://schemas.e-pay.si/ePos/1.0/", mode = WebParam.Mode.INOUT)
        Holder<String> exceptionMsg,
        @WebParam(name = "StatusCheckResult", targetNamespace = "http://schemas.e-pay.si/ePos/1.0/", mode = WebParam.Mode.OUT)
        Holder<FunctionResult> statusCheckResult);

    /**
     * 
     * @param transactionAmount
     * @param exceptionMsg
     * @param returnStatus
     * @param approveSaleResult
     * @param transactionReferenceID
     */
    @WebMethod(operationName = "ApproveSale", action = "http://schemas.e-pay.si/ePos/1.0/ApproveSale")
    @RequestWrapper(localName = "ApproveSale", targetNamespace = "http://schemas.e-pay.si/ePos/1.0/", className = "si.quasara.blagajna.epos.ApproveSale")
    @ResponseWrapper(localName = "ApproveSaleResponse", targetNamespace = "http://schemas.e-pay.si/ePos/1.0/", className = "si.quasara.blagajna.epos.ApproveSaleResponse")
    void approveSale(
        @WebParam(name = "Transaction_ReferenceID", targetNamespace = "http://schemas.e-pay.si/ePos/1.0/")
        String transactionReferenceID,
        @WebParam(name = "ReturnStatus", targetNamespace = "http://schemas.e-pay.si/ePos/1.0/", mode = WebParam.Mode.INOUT)
        Holder<Integer> returnStatus,
        @WebParam(name = "Transaction_Amount", targetNamespace = "http://schemas.e-pay.si/ePos/1.0/")
        BigDecimal transactionAmount,
        @WebParam(name = "ExceptionMsg", targetNamespace = "http://schemas.e-pay.si/ePos/1.0/", mode = WebParam.Mode.INOUT)
        Holder<String> exceptionMsg,
        @WebParam(name = "ApproveSaleResult", targetNamespace = "http://schemas.e-pay.si/ePos/1.0/", mode = WebParam.Mode.OUT)
        Holder<FunctionResult> approveSaleResult);

    /**
     * 
     * @param transactionReferenceID
     * @param returnStatus
     * @param exceptionMsg
     * @param cancelTransactionResult
     */
    @WebMethod(operationName = "CancelTransaction", action = "http://schemas.e-pay.si/ePos/1.0/CancelTransaction")
    @RequestWrapper(localName = "CancelTransaction", targetNamespace = "http://schemas.e-pay.si/ePos/1.0/", className = "si.quasara.blagajna.epos.CancelTransaction")
    @ResponseWrapper(localName = "CancelTransactionResponse", targetNamespace = "http://schemas.e-pay.si/ePos/1.0/", className = "si.quasara.blagajna.epos.CancelTransactionResponse")
    void cancelTransaction(
        @WebParam(name = "Transaction_ReferenceID", targetNamespace = "http://schemas.e-pay.si/ePos/1.0/")
        String transactionReferenceID,
        @WebParam(name = "ReturnStatus", targetNamespace = "http://schemas.e-pay.si/ePos/1.0/", mode = WebParam.Mode.INOUT)
        Holder<Integer> returnStatus,
        @WebParam(name = "ExceptionMsg", targetNamespace = "http://schemas.e-pay.si/ePos/1.0/", mode = WebParam.Mode.INOUT)
        Holder<String> exceptionMsg,
        @WebParam(name = "CancelTransactionResult", targetNamespace = "http://schemas.e-pay.si/ePos/1.0/", mode = WebParam.Mode.OUT)
        Holder<FunctionResult> cancelTransactionResult);

    /**
     * 
     * @param transactionFilter
     * @param getPosTransactionListResult
     * @param exceptionMsg
     */
    @WebMethod(operationName = "GetPosTransactionList", action = "http://schemas.e-pay.si/ePos/1.0/GetPosTransactionList")
    @RequestWrapper(localName = "GetPosTransactionList", targetNamespace = "http://schemas.e-pay.si/ePos/1.0/", className = "si.quasara.blagajna.epos.GetPosTransactionList")
    @ResponseWrapper(localName = "GetPosTransactionListResponse", targetNamespace = "http://schemas.e-pay.si/ePos/1.0/", className = "si.quasara.blagajna.epos.GetPosTransactionListResponse")
    void getPosTransactionList(
        @WebParam(name = "Transaction_Filter", targetNamespace = "http://schemas.e-pay.si/ePos/1.0/")
        TransactionFilter transactionFilter,
        @WebParam(name = "ExceptionMsg", targetNamespace = "http://schemas.e-pay.si/ePos/1.0/", mode = WebParam.Mode.INOUT)
        Holder<String> exceptionMsg,
        @WebParam(name = "GetPosTransactionListResult", targetNamespace = "http://schemas.e-pay.si/ePos/1.0/", mode = WebParam.Mode.OUT)
        Holder<ArrayOfTransaction4GetList> getPosTransactionListResult);

    /**
     * 
     * @param transactionFilter
     * @param getPosTransactionListCountResult
     * @param exceptionMsg
     */
    @WebMethod(operationName = "GetPosTransactionListCount", action = "http://schemas.e-pay.si/ePos/1.0/GetPosTransactionListCount")
    @RequestWrapper(localName = "GetPosTransactionListCount", targetNamespace = "http://schemas.e-pay.si/ePos/1.0/", className = "si.quasara.blagajna.epos.GetPosTransactionListCount")
    @ResponseWrapper(localName = "GetPosTransactionListCountResponse", targetNamespace = "http://schemas.e-pay.si/ePos/1.0/", className = "si.quasara.blagajna.epos.GetPosTransactionListCountResponse")
    void getPosTransactionListCount(
        @WebParam(name = "Transaction_Filter", targetNamespace = "http://schemas.e-pay.si/ePos/1.0/")
        TransactionFilter transactionFilter,
        @WebParam(name = "ExceptionMsg", targetNamespace = "http://schemas.e-pay.si/ePos/1.0/", mode = WebParam.Mode.INOUT)
        Holder<String> exceptionMsg,
        @WebParam(name = "GetPosTransactionListCountResult", targetNamespace = "http://schemas.e-pay.si/ePos/1.0/", mode = WebParam.Mode.OUT)
        Holder<Integer> getPosTransactionListCountResult);

    /**
     * 
     * @param operation
     * @param getPosResult
     * @param receivedID
     * @param exceptionMsg
     */
    @WebMethod(operationName = "GetPos", action = "http://schemas.e-pay.si/ePosMain/1.0/GetPos")
    @RequestWrapper(localName = "GetPos", targetNamespace = "http://schemas.e-pay.si/ePos/1.0/", className = "si.quasara.blagajna.epos.GetPos")
    @ResponseWrapper(localName = "GetPosResponse", targetNamespace = "http://schemas.e-pay.si/ePos/1.0/", className = "si.quasara.blagajna.epos.GetPosResponse")
    void getPos(
        @WebParam(name = "ReceivedID", targetNamespace = "http://schemas.e-pay.si/ePos/1.0/")
        String receivedID,
        @WebParam(name = "Operation", targetNamespace = "http://schemas.e-pay.si/ePos/1.0/")
        int operation,
        @WebParam(name = "ExceptionMsg", targetNamespace = "http://schemas.e-pay.si/ePos/1.0/", mode = WebParam.Mode.INOUT)
        Holder<String> exceptionMsg,
        @WebParam(name = "GetPosResult", targetNamespace = "http://schemas.e-pay.si/ePos/1.0/", mode = WebParam.Mode.OUT)
        Holder<PosDataObject> getPosResult);

    /**
     * 
     * @param getPosStatusResult
     * @param posEnabled
     * @param exceptionMsg
     */
    @WebMethod(operationName = "GetPosStatus", action = "http://schemas.e-pay.si/ePos/1.0/GetPosStatus")
    @RequestWrapper(localName = "GetPosStatus", targetNamespace = "http://schemas.e-pay.si/ePos/1.0/", className = "si.quasara.blagajna.epos.GetPosStatus")
    @ResponseWrapper(localName = "GetPosStatusResponse", targetNamespace = "http://schemas.e-pay.si/ePos/1.0/", className = "si.quasara.blagajna.epos.GetPosStatusResponse")
    void getPosStatus(
        @WebParam(name = "PosEnabled", targetNamespace = "http://schemas.e-pay.si/ePos/1.0/", mode = WebParam.Mode.INOUT)
        Holder<Boolean> posEnabled,
        @WebParam(name = "ExceptionMsg", targetNamespace = "http://schemas.e-pay.si/ePos/1.0/", mode = WebParam.Mode.INOUT)
        Holder<String> exceptionMsg,
        @WebParam(name = "GetPosStatusResult", targetNamespace = "http://schemas.e-pay.si/ePos/1.0/", mode = WebParam.Mode.OUT)
        Holder<FunctionResult> getPosStatusResult);

    /**
     * 
     * @return
     *     returns java.lang.String
     */
    @WebMethod(operationName = "Hello", action = "http://schemas.e-pay.si/ePos/1.0/Hello")
    @WebResult(name = "HelloResult", targetNamespace = "http://schemas.e-pay.si/ePos/1.0/")
    @RequestWrapper(localName = "Hello", targetNamespace = "http://schemas.e-pay.si/ePos/1.0/", className = "si.quasara.blagajna.epos.Hello")
    @ResponseWrapper(localName = "HelloResponse", targetNamespace = "http://schemas.e-pay.si/ePos/1.0/", className = "si.quasara.blagajna.epos.HelloResponse")
    String hello();

}
