package si.quasara.remotefilemanager;

import javax.xml.ws.WebFault;

/**
 * This name and namespace must match the fault element declared in ObjectFactory for the runtime
 * to turn a SOAP fault into this exception.
 */
@WebFault(name = "RemoteFileManagerException", targetNamespace = "http://remotefilemanager.quasara.si/")
public class RemoteFileManagerException_Exception
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private RemoteFileManagerException faultInfo;

    /**
     * 
     * @param message
     * @param faultInfo
     */
    public RemoteFileManagerException_Exception(String message, RemoteFileManagerException faultInfo) {
        super(message);
        // The reference is stored as given and returned unchanged by getFaultInfo, so it is null
        // if the caller passed null.
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @param message
     * @param faultInfo
     * @param cause
     */
    public RemoteFileManagerException_Exception(String message, RemoteFileManagerException faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: si.quasara.remotefilemanager.RemoteFileManagerException
     */
    public RemoteFileManagerException getFaultInfo() {
        return faultInfo;
    }

}
