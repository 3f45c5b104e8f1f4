/*
 * Lets callers get a buffered reader for a file name and encoding without knowing whether the text
 * comes from a local file or a remote service.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;

import si.quasara.remotefilemanager.RemoteFileManagerException_Exception;

public interface ReaderAdapter {

  BufferedReader getBufferedReader(String filename, String encoding) throws FileNotFoundException, IOException,
      RemoteFileManagerException_Exception;

}
