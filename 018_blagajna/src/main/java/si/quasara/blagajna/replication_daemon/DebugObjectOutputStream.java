/*
 * Wraps an ObjectOutputStream so that each primitive, UTF string and object written through it is
 * first written to the debug log.
 */
package si.quasara.blagajna.replication_daemon;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class DebugObjectOutputStream extends ObjectOutputStream {

  public static final Logger LOG = Logger.getLogger(DebugObjectOutputStream.class);
  
  public DebugObjectOutputStream(OutputStream outputStream) throws IOException {
    super(outputStream);
  }

  /**
   * writeObject is final in ObjectOutputStream, so object writes are logged only when they are
   * made through this method.
   */
  public void writeDebugObject(Object obj) throws IOException {
    LOG.debug("writeObject: " + obj);
    super.writeObject(obj);
  }
  
  public void writeUTF(String text) throws IOException {
    // Logging comes before the write, so a value is logged even when the write then fails.
    LOG.debug("writeUTF: " + text);
    super.writeUTF(text);
  }

  public void writeDouble(double value) throws IOException {
    LOG.debug("writeDouble: " + value);
    super.writeDouble(value);
  }
  
  public void writeFloat(float value) throws IOException {
    LOG.debug("writeFloat: " + value);
    super.writeFloat(value);
  }
  
  public void writeLong(long value) throws IOException {
    LOG.debug("writeLong: " + value);
    super.writeLong(value);
  }

  public void writeInt(int value) throws IOException {
    LOG.debug("writeInt: " + value);
    super.writeInt(value);
  }

}
