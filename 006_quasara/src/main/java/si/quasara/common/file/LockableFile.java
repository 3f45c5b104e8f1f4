/*
 * Opens a file for reading and writing, creating it if absent, and writes strings encoded in the
 * given charset through its channel. Methods synchronize on the instance, so writes from threads
 * sharing one object do not interleave, and lock offers a non-blocking lock for coordinating with
 * other processes.
 */
package si.quasara.common.file;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

public class LockableFile {

    private RandomAccessFile file;
    private String charsetName;
    private FileChannel channel;

    public LockableFile(String path, String charsetName) throws FileNotFoundException {
        this.charsetName = charsetName;
        file = new RandomAccessFile(path, "rw");
        channel = file.getChannel();
    }

    /**
     * Returns null at once if another program holds an overlapping lock; the caller owns the
     * returned lock and must release it.
     */
    public synchronized FileLock lock() throws IOException {
        return this.channel.tryLock();
    }

    public synchronized void append(String content) throws IOException {
        // Moves the shared channel position to the current end, so the following write lands after
        // existing content.
        this.channel.position(this.file.length());
        write(content);
    }

    /**
     * Writes at the current channel position, overwriting any bytes already there.
     */
    public synchronized void write(String content) throws IOException {
        this.channel.write(ByteBuffer.wrap((content.getBytes(charsetName))));
    }

    public synchronized void close() throws IOException {
        this.file.close();
    }

}
