/*
 * Appends text to a file while holding a file lock, releasing the lock and closing the file even
 * when appending fails.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing;

import java.io.IOException;
import java.nio.channels.FileLock;

import si.quasara.common.file.LockableFile;

public class FileWriterAdapter implements WriterAdapter {

  @Override
  public void write(String outputFile, String content, String charset) throws IOException {
    LockableFile file = new LockableFile(outputFile, charset);
    try {
      FileLock lock = file.lock();
      try {
        file.append(content);
      } finally {
        // Only a still-valid lock is released, and the outer finally closes the file whether or
        // not locking succeeded.
        if (lock.isValid()) {
          lock.release();
        }
      }
    } finally {
      file.close();
    }
  }

}
