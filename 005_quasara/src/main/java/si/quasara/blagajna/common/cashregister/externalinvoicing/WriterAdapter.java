/*
 * Writes text content to a named output file in a given charset; implementations may throw I/O or
 * remote file manager errors.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing;

import java.io.IOException;

import si.quasara.remotefilemanager.RemoteFileManagerException_Exception;

public interface WriterAdapter {

  void write(String outputFile, String content, String charset)
      throws IOException, RemoteFileManagerException_Exception;

}
