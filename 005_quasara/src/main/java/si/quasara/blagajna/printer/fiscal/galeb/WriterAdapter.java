/*
 * Single-method contract for appending text to a named output file, declaring both local and
 * remote failure types.
 */
package si.quasara.blagajna.printer.fiscal.galeb;

import java.io.IOException;

import si.quasara.remotefilemanager.RemoteFileManagerException_Exception;

public interface WriterAdapter {
    void write(String outputFile, String content) throws IOException, RemoteFileManagerException_Exception;
}
