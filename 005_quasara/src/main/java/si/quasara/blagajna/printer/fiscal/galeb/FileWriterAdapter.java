/*
 * Appends text to a local file as UTF-8 while holding a file lock. The file is closed even if
 * locking or appending throws.
 */
package si.quasara.blagajna.printer.fiscal.galeb;

import java.io.IOException;
import java.nio.channels.FileLock;

import si.quasara.common.file.LockableFile;

public class FileWriterAdapter implements WriterAdapter {

    @Override
    public void write(String outputFile, String content) throws IOException {
        LockableFile file = new LockableFile(outputFile, "UTF-8");

        try {
            FileLock lock = file.lock();
            try {
                file.append(content);
            } finally {
                // A lock that is no longer valid is not released again.
                if (lock.isValid()) {
                    lock.release();
                }
            }
        } finally {
            file.close();
        }
    }

}
