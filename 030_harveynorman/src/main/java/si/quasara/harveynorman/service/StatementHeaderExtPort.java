/*
 * Declares the JAX-WS client contract for one remote SOAP page service that holds statement header
 * records and their sub-lists. The calls fall into four groups: reads (by location code and
 * document number, by record id, or many at once), key helpers, writes, and a Post call that takes
 * a statement string. Reads by filter pass the filter list, bookmark key and set size through as
 * given, and the server decides how paging works. Create and update, single or list, use INOUT
 * Holder parameters, so when the call returns the holder contains the record sent back by the
 * server, not the one the caller passed in. Delete and the seven sub-list delete operations take a
 * string key and return the server's boolean answer. Every operation is bound by its operation
 * name, SOAP action and request/response wrapper class, and JAX-WS does the XML marshalling
 * through these.
 */
package si.quasara.harveynorman.service;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.Holder;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

/**
 * The target namespace here is the same string used in every operation's action, result, wrapper
 * and parameter in this interface. If it is changed here alone, the port type no longer matches
 * the messages those annotations describe, and calls fail to bind against the service description.
 * The name is the port type name. It happens to be the same text as the port name the service
 * class passes to getPort.
 */
@WebService(targetNamespace = "urn:microsoft-dynamics-schemas/page/statementheaderext", name = "StatementHeaderExt_Port")
@XmlSeeAlso({
    // Adds the ObjectFactory, and every class it refers to, to the JAXB context built for this
    // port. This means element types that no method signature mentions directly can still be
    // marshalled and unmarshalled. If it is removed, such types may be unknown at runtime.
    ObjectFactory.class
})
public interface StatementHeaderExtPort {


    /**
     * 
     * @param locationCode
     * @param documentNo
     * @return
     *     returns si.quasara.harveynorman.service.StatementHeaderExt
     */
    @WebMethod(operationName = "Read", action = "urn:microsoft-dynamics-schemas/page/statementheaderext:Read")
    @WebResult(name = "StatementHeaderExt", targetNamespace = "urn:microsoft-dynamics-schemas/page/statementheaderext")
    @RequestWrapper(localName = "Read", targetNamespace = "urn:microsoft-dynamics-schemas/page/statementheaderext", className = "si.quasara.harveynorman.service.Read")
    @ResponseWrapper(localName = "Read_Result", targetNamespace = "urn:microsoft-dynamics-schemas/page/statementheaderext", className = "si.quasara.harveynorman.service.ReadResult")
    public StatementHeaderExt read(
        @WebParam(name = "Location_Code", targetNamespace = "urn:microsoft-dynamics-schemas/page/statementheaderext")
        String locationCode,
        @WebParam(name = "Document_No", targetNamespace = "urn:microsoft-dynamics-schemas/page/statementheaderext")
        String documentNo);

    /**
     * 
     * @param recId
     * @return
     *     returns si.quasara.harveynorman.service.StatementHeaderExt
     */
    @WebMethod(operationName = "ReadByRecId", action = "urn:microsoft-dynamics-schemas/page/statementheaderext:ReadByRecId")
    @WebResult(name = "StatementHeaderExt", targetNamespace = "urn:microsoft-dynamics-schemas/page/statementheaderext")
    @RequestWrapper(localName = "ReadByRecId", targetNamespace = "urn:microsoft-dynamics-schemas/page/statementheaderext", className = "si.quasara.harveynorman.service.ReadByRecId")
    @ResponseWrapper(localName = "ReadByRecId_Result", targetNamespace = "urn:microsoft-dynamics-schemas/page/statementheaderext", className = "si.quasara.harveynorman.service.ReadByRecIdResult")
    public StatementHeaderExt readByRecId(
        @WebParam(name = "recId", targetNamespace = "urn:microsoft-dynamics-schemas/page/statementheaderext")
        String recId);

    /**
     * 
     * @param bookmarkKey
     * @param filter
     * @param setSize
     * @return
     *     returns si.quasara.harveynorman.service.StatementHeaderExtList
     */
    @WebMethod(operationName = "ReadMultiple", action = "urn:microsoft-dynamics-schemas/page/statementheaderext:ReadMultiple")
    @WebResult(name = "ReadMultiple_Result", targetNamespace = "urn:microsoft-dynamics-schemas/page/statementheaderext")
    @RequestWrapper(localName = "ReadMultiple", targetNamespace = "urn:microsoft-dynamics-schemas/page/statementheaderext", className = "si.quasara.harveynorman.service.ReadMultiple")
    @ResponseWrapper(localName = "ReadMultiple_Result", targetNamespace = "urn:microsoft-dynamics-schemas/page/statementheaderext", className = "si.quasara.harveynorman.service.ReadMultipleResult")
    public StatementHeaderExtList readMultiple(
        @WebParam(name = "filter", targetNamespace = "urn:microsoft-dynamics-schemas/page/statementheaderext")
        List<StatementHeaderExtFilter> filter,
        @WebParam(name = "bookmarkKey", targetNamespace = "urn:microsoft-dynamics-schemas/page/statementheaderext")
        String bookmarkKey,
        @WebParam(name = "setSize", targetNamespace = "urn:microsoft-dynamics-schemas/page/statementheaderext")
        int setSize);

    /**
     * 
     * @param key
     * @return
     *     returns boolean
     */
    @WebMethod(operationName = "IsUpdated", action = "urn:microsoft-dynamics-schemas/page/statementheaderext:IsUpdated")
    @WebResult(name = "IsUpdated_Result", targetNamespace = "urn:microsoft-dynamics-schemas/page/statementheaderext")
    @RequestWrapper(localName = "IsUpdated", targetNamespace = "urn:microsoft-dynamics-schemas/page/statementheaderext", className = "si.quasara.harveynorman.service.IsUpdated")
    @ResponseWrapper(localName = "IsUpdated_Result", targetNamespace = "urn:microsoft-dynamics-schemas/page/statementheaderext", className = "si.quasara.harveynorman.service.IsUpdatedResult")
    public boolean isUpdated(
        @WebParam(name = "Key", targetNamespace = "urn:microsoft-dynamics-schemas/page/statementheaderext")
        String key);

    /**
     * 
     * @param key
     * @return
     *     returns java.lang.String
     */
    @WebMethod(operationName = "GetRecIdFromKey", action = "urn:microsoft-dynamics-schemas/page/statementheaderext:GetRecIdFromKey")
    @WebResult(name = "GetRecIdFromKey_Result", targetNamespace = "urn:microsoft-dynamics-schemas/page/statementheaderext")
    @RequestWrapper(localName = "GetRecIdFromKey", targetNamespace = "urn:microsoft-dynamics-schemas/page/statementheaderext", className = "si.quasara.harveynorman.service.GetRecIdFromKey")
    @ResponseWrapper(localName = "GetRecIdFromKey_Result", targetNamespace = "urn:microsoft-dynamics-schemas/page/statementheaderext", className = "si.quasara.harveynorman.service.GetRecIdFromKeyResult")
    public String getRecIdFromKey(
        @WebParam(name = "Key", targetNamespace = "urn:microsoft-dynamics-schemas/page/statementheaderext")
        String key);

    /**
     * 
     * @param statementHeaderExt
     */
    @WebMethod(operationName = "Create", action = "urn:microsoft-dynamics-schemas/page/statementheaderext:Create")
    @RequestWrapper(localName = "Create", targetNamespace = "urn:microsoft-dynamics-schemas/page/statementheaderext", className = "si.quasara.harveynorman.service.Create")
    @ResponseWrapper(localName = "Create_Result", targetNamespace = "urn:microsoft-dynamics-schemas/page/statementheaderext", className = "si.quasara.harveynorman.service.CreateResult")
    public void create(
        @WebParam(name = "StatementHeaderExt", targetNamespace = "urn:microsoft-dynamics-schemas/page/statementheaderext", mode = WebParam.Mode.INOUT)
        Holder<StatementHeaderExt> statementHeaderExt);

    /**
     * 
     * @param statementHeaderExtList
     */
    @WebMethod(operationName = "CreateMultiple", action = "urn:microsoft-dynamics-schemas/page/statementheaderext:CreateMultiple")
    @RequestWrapper(localName = "CreateMultiple", targetNamespace = "urn:microsoft-dynamics-schemas/page/statementheaderext", className = "si.quasara.harveynorman.service.CreateMultiple")
    @ResponseWrapper(localName = "CreateMultiple_Result", targetNamespace = "urn:microsoft-dynamics-schemas/page/statementheaderext", className = "si.quasara.harveynorman.service.CreateMultipleResult")
    public void createMultiple(
        @WebParam(name = "StatementHeaderExt_List", targetNamespace = "urn:microsoft-dynamics-schemas/page/statementheaderext", mode = WebParam.Mode.INOUT)
        Holder<StatementHeaderExtList> statementHeaderExtList);

    /**
     * 
     * @param statementHeaderExt
     */
    @WebMethod(operationName = "Update", action = "urn:microsoft-dynamics-schemas/page/statementheaderext:Update")
    @RequestWrapper(localName = "Update", targetNamespace = "urn:microsoft-dynamics-schemas/page/statementheaderext", className = "si.quasara.harveynorman.service.Update")
    @ResponseWrapper(localName = "Update_Result", targetNamespace = "urn:microsoft-dynamics-schemas/page/statementheaderext", className = "si.quasara.harveynorman.service.UpdateResult")
    public void update(
        @WebParam(name = "StatementHeaderExt", targetNamespace = "urn:microsoft-dynamics-schemas/page/statementheaderext", mode = WebParam.Mode.INOUT)
        Holder<StatementHeaderExt> statementHeaderExt);

    /**
     * 
     * @param statementHeaderExtList
     */
    @WebMethod(operationName = "UpdateMultiple", action = "urn:microsoft-dynamics-schemas/page/statementheaderext:UpdateMultiple")
    @RequestWrapper(localName = "UpdateMultiple", targetNamespace = "urn:microsoft-dynamics-schemas/page/statementheaderext", className = "si.quasara.harveynorman.service.UpdateMultiple")
    @ResponseWrapper(localName = "UpdateMultiple_Result", targetNamespace = "urn:microsoft-dynamics-schemas/page/statementheaderext", className = "si.quasara.harveynorman.service.UpdateMultipleResult")
    public void updateMultiple(
        @WebParam(name = "StatementHeaderExt_List", targetNamespace = "urn:microsoft-dynamics-schemas/page/statementheaderext", mode = WebParam.Mode.INOUT)
        Holder<StatementHeaderExtList> statementHeaderExtList);

    /**
     * 
     * @param key
     * @return
     *     returns boolean
     */
    @WebMethod(operationName = "Delete", action = "urn:microsoft-dynamics-schemas/page/statementheaderext:Delete")
    @WebResult(name = "Delete_Result", targetNamespace = "urn:microsoft-dynamics-schemas/page/statementheaderext")
    @RequestWrapper(localName = "Delete", targetNamespace = "urn:microsoft-dynamics-schemas/page/statementheaderext", className = "si.quasara.harveynorman.service.Delete")
    @ResponseWrapper(localName = "Delete_Result", targetNamespace = "urn:microsoft-dynamics-schemas/page/statementheaderext", className = "si.quasara.harveynorman.service.DeleteResult")
    public boolean delete(
        @WebParam(name = "Key", targetNamespace = "urn:microsoft-dynamics-schemas/page/statementheaderext")
        String key);

    /**
     * 
     * @param statement
     */
    @WebMethod(operationName = "Post", action = "urn:microsoft-dynamics-schemas/page/statementheaderext:Post")
    @RequestWrapper(localName = "Post", targetNamespace = "urn:microsoft-dynamics-schemas/page/statementheaderext", className = "si.quasara.harveynorman.service.Post")
    @ResponseWrapper(localName = "Post_Result", targetNamespace = "urn:microsoft-dynamics-schemas/page/statementheaderext", className = "si.quasara.harveynorman.service.PostResult")
    public void post(
        @WebParam(name = "statement", targetNamespace = "urn:microsoft-dynamics-schemas/page/statementheaderext")
        String statement);

    /**
     * 
     * @param statementLinesExternalKey
     * @return
     *     returns boolean
     */
    @WebMethod(operationName = "Delete_StatementLinesExternal", action = "urn:microsoft-dynamics-schemas/page/statementheaderext:Delete_StatementLinesExternal")
    @WebResult(name = "Delete_StatementLinesExternal_Result", targetNamespace = "urn:microsoft-dynamics-schemas/page/statementheaderext")
    @RequestWrapper(localName = "Delete_StatementLinesExternal", targetNamespace = "urn:microsoft-dynamics-schemas/page/statementheaderext", className = "si.quasara.harveynorman.service.DeleteStatementLinesExternal")
    @ResponseWrapper(localName = "Delete_StatementLinesExternal_Result", targetNamespace = "urn:microsoft-dynamics-schemas/page/statementheaderext", className = "si.quasara.harveynorman.service.DeleteStatementLinesExternalResult")
    public boolean deleteStatementLinesExternal(
        @WebParam(name = "StatementLinesExternal_Key", targetNamespace = "urn:microsoft-dynamics-schemas/page/statementheaderext")
        String statementLinesExternalKey);

    /**
     * 
     * @param safeStatementLineFormKey
     * @return
     *     returns boolean
     */
    @WebMethod(operationName = "Delete_SafeStatementLineForm", action = "urn:microsoft-dynamics-schemas/page/statementheaderext:Delete_SafeStatementLineForm")
    @WebResult(name = "Delete_SafeStatementLineForm_Result", targetNamespace = "urn:microsoft-dynamics-schemas/page/statementheaderext")
    @RequestWrapper(localName = "Delete_SafeStatementLineForm", targetNamespace = "urn:microsoft-dynamics-schemas/page/statementheaderext", className = "si.quasara.harveynorman.service.DeleteSafeStatementLineForm")
    @ResponseWrapper(localName = "Delete_SafeStatementLineForm_Result", targetNamespace = "urn:microsoft-dynamics-schemas/page/statementheaderext", className = "si.quasara.harveynorman.service.DeleteSafeStatementLineFormResult")
    public boolean deleteSafeStatementLineForm(
        @WebParam(name = "SafeStatementLineForm_Key", targetNamespace = "urn:microsoft-dynamics-schemas/page/statementheaderext")
        String safeStatementLineFormKey);

    /**
     * 
     * @param statementShipmentLineFormKey
     * @return
     *     returns boolean
     */
    @WebMethod(operationName = "Delete_StatementShipmentLineForm", action = "urn:microsoft-dynamics-schemas/page/statementheaderext:Delete_StatementShipmentLineForm")
    @WebResult(name = "Delete_StatementShipmentLineForm_Result", targetNamespace = "urn:microsoft-dynamics-schemas/page/statementheaderext")
    @RequestWrapper(localName = "Delete_StatementShipmentLineForm", targetNamespace = "urn:microsoft-dynamics-schemas/page/statementheaderext", className = "si.quasara.harveynorman.service.DeleteStatementShipmentLineForm")
    @ResponseWrapper(localName = "Delete_StatementShipmentLineForm_Result", targetNamespace = "urn:microsoft-dynamics-schemas/page/statementheaderext", className = "si.quasara.harveynorman.service.DeleteStatementShipmentLineFormResult")
    public boolean deleteStatementShipmentLineForm(
        @WebParam(name = "StatementShipmentLineForm_Key", targetNamespace = "urn:microsoft-dynamics-schemas/page/statementheaderext")
        String statementShipmentLineFormKey);

    /**
     * 
     * @param statementIncExpExternalFormKey
     * @return
     *     returns boolean
     */
    @WebMethod(operationName = "Delete_StatementIncExpExternalForm", action = "urn:microsoft-dynamics-schemas/page/statementheaderext:Delete_StatementIncExpExternalForm")
    @WebResult(name = "Delete_StatementIncExpExternalForm_Result", targetNamespace = "urn:microsoft-dynamics-schemas/page/statementheaderext")
    @RequestWrapper(localName = "Delete_StatementIncExpExternalForm", targetNamespace = "urn:microsoft-dynamics-schemas/page/statementheaderext", className = "si.quasara.harveynorman.service.DeleteStatementIncExpExternalForm")
    @ResponseWrapper(localName = "Delete_StatementIncExpExternalForm_Result", targetNamespace = "urn:microsoft-dynamics-schemas/page/statementheaderext", className = "si.quasara.harveynorman.service.DeleteStatementIncExpExternalFormResult")
    public boolean deleteStatementIncExpExternalForm(
        @WebParam(name = "StatementIncExpExternalForm_Key", targetNamespace = "urn:microsoft-dynamics-schemas/page/statementheaderext")
        String statementIncExpExternalFormKey);

    /**
     * 
     * @param statementLinesExternalSpecKey
     * @return
     *     returns boolean
     */
    @WebMethod(operationName = "Delete_StatementLinesExternalSpec", action = "urn:microsoft-dynamics-schemas/page/statementheaderext:Delete_StatementLinesExternalSpec")
    @WebResult(name = "Delete_StatementLinesExternalSpec_Result", targetNamespace = "urn:microsoft-dynamics-schemas/page/statementheaderext")
    @RequestWrapper(localName = "Delete_StatementLinesExternalSpec", targetNamespace = "urn:microsoft-dynamics-schemas/page/statementheaderext", className = "si.quasara.harveynorman.service.DeleteStatementLinesExternalSpec")
    @ResponseWrapper(localName = "Delete_StatementLinesExternalSpec_Result", targetNamespace = "urn:microsoft-dynamics-schemas/page/statementheaderext", className = "si.quasara.harveynorman.service.DeleteStatementLinesExternalSpecResult")
    public boolean deleteStatementLinesExternalSpec(
        @WebParam(name = "StatementLinesExternalSpec_Key", targetNamespace = "urn:microsoft-dynamics-schemas/page/statementheaderext")
        String statementLinesExternalSpecKey);

    /**
     * 
     * @param statementNivelationExternalKey
     * @return
     *     returns boolean
     */
    @WebMethod(operationName = "Delete_StatementNivelationExternal", action = "urn:microsoft-dynamics-schemas/page/statementheaderext:Delete_StatementNivelationExternal")
    @WebResult(name = "Delete_StatementNivelationExternal_Result", targetNamespace = "urn:microsoft-dynamics-schemas/page/statementheaderext")
    @RequestWrapper(localName = "Delete_StatementNivelationExternal", targetNamespace = "urn:microsoft-dynamics-schemas/page/statementheaderext", className = "si.quasara.harveynorman.service.DeleteStatementNivelationExternal")
    @ResponseWrapper(localName = "Delete_StatementNivelationExternal_Result", targetNamespace = "urn:microsoft-dynamics-schemas/page/statementheaderext", className = "si.quasara.harveynorman.service.DeleteStatementNivelationExternalResult")
    public boolean deleteStatementNivelationExternal(
        @WebParam(name = "StatementNivelationExternal_Key", targetNamespace = "urn:microsoft-dynamics-schemas/page/statementheaderext")
        String statementNivelationExternalKey);

    /**
     * 
     * @param statementDivisionExternalKey
     * @return
     *     returns boolean
     */
    @WebMethod(operationName = "Delete_StatementDivisionExternal", action = "urn:microsoft-dynamics-schemas/page/statementheaderext:Delete_StatementDivisionExternal")
    @WebResult(name = "Delete_StatementDivisionExternal_Result", targetNamespace = "urn:microsoft-dynamics-schemas/page/statementheaderext")
    @RequestWrapper(localName = "Delete_StatementDivisionExternal", targetNamespace = "urn:microsoft-dynamics-schemas/page/statementheaderext", className = "si.quasara.harveynorman.service.DeleteStatementDivisionExternal")
    @ResponseWrapper(localName = "Delete_StatementDivisionExternal_Result", targetNamespace = "urn:microsoft-dynamics-schemas/page/statementheaderext", className = "si.quasara.harveynorman.service.DeleteStatementDivisionExternalResult")
    public boolean deleteStatementDivisionExternal(
        @WebParam(name = "StatementDivisionExternal_Key", targetNamespace = "urn:microsoft-dynamics-schemas/page/statementheaderext")
        String statementDivisionExternalKey);

}
