/*
 * Declares the client-side JAX-WS contract for a remote file service with six operations: get
 * address, write, append, read, check existence and get file size. A call on a proxy from
 * RemoteFileManagerService is packed into the request wrapper bean named in its RequestWrapper,
 * such as Write or Read. The bean's fields carry the arguments under their WebParam names. The
 * reply is unpacked from the matching Response bean. A server-side failure arrives as a SOAP fault
 * and is thrown as RemoteFileManagerException_Exception, whose fault bean holds the message. The
 * Java parameter encoding travels as the element charset, which matches the charset field of
 * Write, Read and Append.
 */
package si.quasara.remotefilemanager;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

/**
 * The name and namespace here must match the port type in the server's WSDL and the namespace of
 * the QNames in ObjectFactory. RemoteFileManagerService asks getPort for a port in this same
 * namespace, and a mismatch there makes the proxy lookup fail instead of producing calls with
 * wrong element names.
 */
@WebService(name = "RemoteFileManager", targetNamespace = "http://remotefilemanager.quasara.si/")
@XmlSeeAlso({
    // Pulling in ObjectFactory puts every wrapper bean and the RemoteFileManagerException fault
    // bean into the JAXB context built for this interface. Its element declarations then let the
    // runtime map the root elements, including the fault detail, back to these classes.
    ObjectFactory.class
})
public interface RemoteFileManager {


    /**
     * 
     * @return
     *     returns java.lang.String
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getAddress", targetNamespace = "http://remotefilemanager.quasara.si/", className = "si.quasara.remotefilemanager.GetAddress")
    @ResponseWrapper(localName = "getAddressResponse", targetNamespace = "http://remotefilemanager.quasara.si/", className = "si.quasara.remotefilemanager.GetAddressResponse")
    public String getAddress();

    /**
     * 
     * @param encoding
     * @param content
     * @param outputFileWithPath
     * @throws RemoteFileManagerException_Exception
     */
    @WebMethod
    @RequestWrapper(localName = "write", targetNamespace = "http://remotefilemanager.quasara.si/", className = "si.quasara.remotefilemanager.Write")
    @ResponseWrapper(localName = "writeResponse", targetNamespace = "http://remotefilemanager.quasara.si/", className = "si.quasara.remotefilemanager.WriteResponse")
    public void write(
        @WebParam(name = "outputFileWithPath", targetNamespace = "")
        String outputFileWithPath,
        @WebParam(name = "content", targetNamespace = "")
        String content,
        @WebParam(name = "charset", targetNamespace = "")
        String encoding)
        throws RemoteFileManagerException_Exception
    ;

    /**
     * 
     * @param fileWithPath
     * @return
     *     returns boolean
     * @throws RemoteFileManagerException_Exception
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "exists", targetNamespace = "http://remotefilemanager.quasara.si/", className = "si.quasara.remotefilemanager.Exists")
    @ResponseWrapper(localName = "existsResponse", targetNamespace = "http://remotefilemanager.quasara.si/", className = "si.quasara.remotefilemanager.ExistsResponse")
    public boolean exists(
        @WebParam(name = "fileWithPath", targetNamespace = "")
        String fileWithPath)
        throws RemoteFileManagerException_Exception
    ;

    /**
     * 
     * @param encoding
     * @param fileWithPath
     * @return
     *     returns java.lang.String
     * @throws RemoteFileManagerException_Exception
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "read", targetNamespace = "http://remotefilemanager.quasara.si/", className = "si.quasara.remotefilemanager.Read")
    @ResponseWrapper(localName = "readResponse", targetNamespace = "http://remotefilemanager.quasara.si/", className = "si.quasara.remotefilemanager.ReadResponse")
    public String read(
        @WebParam(name = "fileWithPath", targetNamespace = "")
        String fileWithPath,
        @WebParam(name = "charset", targetNamespace = "")
        String encoding)
        throws RemoteFileManagerException_Exception
    ;

    /**
     * 
     * @param fileWithPath
     * @return
     *     returns long
     * @throws RemoteFileManagerException_Exception
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getFileSize", targetNamespace = "http://remotefilemanager.quasara.si/", className = "si.quasara.remotefilemanager.GetFileSize")
    @ResponseWrapper(localName = "getFileSizeResponse", targetNamespace = "http://remotefilemanager.quasara.si/", className = "si.quasara.remotefilemanager.GetFileSizeResponse")
    public long getFileSize(
        @WebParam(name = "fileWithPath", targetNamespace = "")
        String fileWithPath)
        throws RemoteFileManagerException_Exception
    ;

    /**
     * 
     * @param encoding
     * @param content
     * @param outputFileWithPath
     * @throws RemoteFileManagerException_Exception
     */
    @WebMethod
    @RequestWrapper(localName = "append", targetNamespace = "http://remotefilemanager.quasara.si/", className = "si.quasara.remotefilemanager.Append")
    @ResponseWrapper(localName = "appendResponse", targetNamespace = "http://remotefilemanager.quasara.si/", className = "si.quasara.remotefilemanager.AppendResponse")
    public void append(
        @WebParam(name = "outputFileWithPath", targetNamespace = "")
        String outputFileWithPath,
        @WebParam(name = "content", targetNamespace = "")
        String content,
        @WebParam(name = "charset", targetNamespace = "")
        String encoding)
        throws RemoteFileManagerException_Exception
    ;

}
