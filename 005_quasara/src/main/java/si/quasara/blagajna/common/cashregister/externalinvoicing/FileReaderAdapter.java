/*
 * Opens a local file as a buffered character reader, decoding its bytes with the named charset.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

public class FileReaderAdapter implements ReaderAdapter {

  @Override
  public BufferedReader getBufferedReader(String filename, String encoding) throws FileNotFoundException {
    // A missing file raises FileNotFoundException, and Charset.forName throws an unchecked
    // exception for an unknown or illegal charset name.
    return new BufferedReader(new InputStreamReader(new FileInputStream(filename), Charset.forName(encoding)));
  }

}
