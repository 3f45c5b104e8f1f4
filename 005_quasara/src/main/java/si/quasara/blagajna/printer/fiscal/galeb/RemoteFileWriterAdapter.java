/*
 * Appends text to a file through a remote file manager web service at the address in
 * FiskalPrinter.RemoteFileManagerIp. A new service client and port are created on every write. A
 * WebServiceException is rewrapped as RemoteFileManagerException_Exception with the same message,
 * so callers handle one checked type.
 */
package si.quasara.blagajna.printer.fiscal.galeb;

import java.net.MalformedURLException;

import javax.xml.ws.WebServiceException;

import si.quasara.blagajna.common.Configuration;
import si.quasara.remotefilemanager.RemoteFileManager;
import si.quasara.remotefilemanager.RemoteFileManagerException;
import si.quasara.remotefilemanager.RemoteFileManagerException_Exception;
import si.quasara.remotefilemanager.RemoteFileManagerService;

public class RemoteFileWriterAdapter implements WriterAdapter {

    @Override
    public void write(String outputFile, String content) throws MalformedURLException,
            RemoteFileManagerException_Exception {
        // A MalformedURLException is not caught here and reaches the caller unchanged.
        try {
            RemoteFileManagerService service = new RemoteFileManagerService(
                    Configuration.getProperty("FiskalPrinter.RemoteFileManagerIp"));
            RemoteFileManager manager = service.getRemoteFileManagerPort();
            manager.append(outputFile, content, "UTF-8");
        } catch (WebServiceException e) {
            RemoteFileManagerException remoteFileManagerException = new RemoteFileManagerException();
            remoteFileManagerException.setMessage(e.getMessage());
            throw new RemoteFileManagerException_Exception(e.getMessage(), remoteFileManagerException);
        }
    }
}
