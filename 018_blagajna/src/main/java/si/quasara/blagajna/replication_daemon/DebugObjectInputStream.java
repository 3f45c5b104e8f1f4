/*
 * Wraps an ObjectInputStream so that each primitive, UTF string and object read through it is also
 * written to the debug log.
 */
package si.quasara.blagajna.replication_daemon;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

import org.apache.log4j.Logger;

public class DebugObjectInputStream extends ObjectInputStream {

  public static final Logger LOG = Logger.getLogger(DebugObjectInputStream.class);
  
  public DebugObjectInputStream(InputStream inputStream) throws IOException {
    super(inputStream);
  }
  
  /**
   * A separately named method is needed because readObject is final in ObjectInputStream; calls to
   * plain readObject are not logged.
   */
  public Object readDebugObject() throws IOException, ClassNotFoundException {
    Object ret = super.readObject();
    LOG.debug("readObject: " + ret);
    return ret;
  }
  
  public String readUTF() throws IOException {
    String ret = super.readUTF();
    LOG.debug("readUTF: " + ret);
    return ret;
  }

  public double readDouble() throws IOException {
    // The value is boxed only for the log message and is unboxed again on return.
    Double ret = super.readDouble();
    LOG.debug("readDouble: " + ret);
    return ret;
  }
  
  public float readFloat() throws IOException {
    Float ret = super.readFloat();
    LOG.debug("readFloat: " + ret);
    return ret;
  }
  
  public long readLong() throws IOException {
    Long ret = super.readLong();
    LOG.debug("readLong: " + ret);
    return ret;
  }

  public int readInt() throws IOException {
    Integer ret = super.readInt();
    LOG.debug("readInteger: " + ret);
    return ret;
  }

}
