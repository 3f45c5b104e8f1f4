/*
 * Appends text to a file through the remote file manager web service, as a WriterAdapter. Each
 * write builds a new service client from serviceIp, takes its port and appends the content in the
 * given charset. Nothing is kept between writes.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing;

import java.net.MalformedURLException;

import javax.xml.ws.WebServiceException;

import si.quasara.remotefilemanager.RemoteFileManager;
import si.quasara.remotefilemanager.RemoteFileManagerException;
import si.quasara.remotefilemanager.RemoteFileManagerException_Exception;
import si.quasara.remotefilemanager.RemoteFileManagerService;

public class RemoteFileWriterAdapter implements WriterAdapter {

  private String serviceIp;

  public RemoteFileWriterAdapter(String serviceIp) {
    this.serviceIp = serviceIp;
  }

  @Override
  public void write(String outputFile, String content, String charset)
      throws MalformedURLException, RemoteFileManagerException_Exception {
    try {
      // A new service and port are created on every call, so each write pays the cost of setting
      // up the client.
      RemoteFileManagerService remoteFileManagerService = new RemoteFileManagerService(serviceIp);
      RemoteFileManager remoteFileManagerPort = remoteFileManagerService.getRemoteFileManagerPort();
      // The content is appended, so earlier content already in outputFile stays in place.
      remoteFileManagerPort.append(outputFile, content, charset);
    } catch (WebServiceException e) {
      // The unchecked WebServiceException is wrapped in the service's checked exception, with a
      // fault bean that carries the same message, so callers deal with one exception type.
      // MalformedURLException is not caught here and reaches the caller unwrapped.
      RemoteFileManagerException remoteFileManagerException = new RemoteFileManagerException();
      remoteFileManagerException.setMessage(e.getMessage());
      throw new RemoteFileManagerException_Exception(e.getMessage(), remoteFileManagerException);
    }
  }

}
