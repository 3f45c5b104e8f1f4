/*
 * Reads a whole file through a remote file manager web service at the configured address and hands
 * its text back as a buffered reader. Web service failures are turned into the service's declared
 * exception.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing;

import java.io.BufferedReader;
import java.io.StringReader;
import java.net.MalformedURLException;

import javax.xml.ws.WebServiceException;

import si.quasara.remotefilemanager.RemoteFileManager;
import si.quasara.remotefilemanager.RemoteFileManagerException;
import si.quasara.remotefilemanager.RemoteFileManagerException_Exception;
import si.quasara.remotefilemanager.RemoteFileManagerService;

public class RemoteFileReaderAdapter implements ReaderAdapter {

  private String serviceIp;

  public RemoteFileReaderAdapter(String serviceIp) {
    this.serviceIp = serviceIp;
  }

  @Override
  public BufferedReader getBufferedReader(String filename, String encoding) throws MalformedURLException,
      RemoteFileManagerException_Exception {

    try {
      // Each call builds a new service proxy and port. The full file content comes back as one
      // string, which is wrapped in an in-memory reader.
      RemoteFileManagerService remoteFileManagerService = new RemoteFileManagerService(serviceIp);
      RemoteFileManager remoteFileManagerPort = remoteFileManagerService.getRemoteFileManagerPort();
      return new BufferedReader(new StringReader(remoteFileManagerPort.read(filename, encoding)));
    } catch (WebServiceException e) {
      RemoteFileManagerException remoteFileManagerException = new RemoteFileManagerException();
      remoteFileManagerException.setMessage(e.getMessage());
      throw new RemoteFileManagerException_Exception(e.getMessage(), remoteFileManagerException);
    }

  }

}
