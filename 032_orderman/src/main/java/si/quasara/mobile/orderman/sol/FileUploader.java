/*
 * Moves one named file to or from the device through OrdermanSolStateMachine, using a handle it
 * gets on open. open registers the uploader to get a handle and sends the open command with the
 * mode bits. close sends the close command and releases the handle. Both upload paths open the
 * file, write it in chunks and close it in a finally block. Reading is event-driven: read opens
 * the file and a ReadHelper requests 229-byte blocks, processReadEvent passes each block to it,
 * and a short block ends the read, closes the file and runs the callback.
 */
package si.quasara.mobile.orderman.sol;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

import si.quasara.mobile.orderman.sol.protocol.ArgReader;
import si.quasara.mobile.orderman.sol.protocol.EventHandler;
import si.quasara.mobile.orderman.sol.protocol.EventParseException;
import si.quasara.mobile.orderman.sol.protocol.commands.FileIOCommand;
import si.quasara.mobile.orderman.util.Escape;

public class FileUploader {
    private static final Logger LOG = Logger.getLogger(EventHandler.class);

    public static final int READ_EVENT = 0x21;

    public static final int MODE_READ   = 1;
    public static final int MODE_WRITE  = 2;
    public static final int MODE_ERASE  = 4;

    private String name;
    private Integer address = null;
    private int mode;
    private ReadHelper helper = null;

    public FileUploader(String name, boolean read, boolean write, boolean erase) {
        // Rejects erase without write, and any mode with neither read nor erase. For example,
        // write only (false, true, false) is rejected, while read plus write passes.
        if((!write && erase) || (!read && !erase)) {
            throw new IllegalArgumentException("Illegal flag combination");
        }

        this.name = name;
        // Example: read and write give 1 | 2 = 3.
        this.mode = (read ? MODE_READ : 0) | (write ? MODE_WRITE : 0) | (erase ? MODE_ERASE : 0);
    }

    public void open() {
        if(address != null) {
            throw new IllegalStateException("File already open");
        }

        OrdermanSolStateMachine orderman = OrdermanSolStateMachine.getInstance();
        // A non-null address is what marks the file as open for close, a repeated open and
        // processReadEvent.
        address = orderman.registerFileUploader(this);
        orderman.send(FileIOCommand.openFile(address, name, mode));
    }

    public void close() {
        if(address == null) {
            throw new IllegalStateException("File not open");
        }

        OrdermanSolStateMachine orderman = OrdermanSolStateMachine.getInstance();
        orderman.send(FileIOCommand.close(address));
        orderman.unregisterFileUploader(address);
        address = null;
    }

    public void upload(File file) {
        final String data = file.getData();
        // Example: 1000 characters are sent as chunks of 458, 458 and 84.
        final int count = 458;

        open();

        try {
            for(int i = 0; i < data.length(); i += count) {
                String chunk;
                // The last chunk takes whatever remains. Empty data sends no write, but the file
                // is still opened and closed.
                if(i+count < data.length()) {
                    chunk = data.substring(i, i+count);
                } else {
                    chunk = data.substring(i);
                }

                OrdermanSolStateMachine.getInstance().send(FileIOCommand.write(address, chunk));
            }
        } finally {
            close();
        }
    }

    public void uploadFrom(InputStream stream) throws IOException {
        if(stream == null) {
            throw new NullPointerException("stream should not be null");
        }

        open();

        try {
            OrdermanSolStateMachine orderman = OrdermanSolStateMachine.getInstance();
            byte[] buffer = new byte[229];
            int count;
            // Stops when read returns 0 or -1. Each write sends only the first count bytes of the
            // reused buffer.
            while((count = stream.read(buffer)) > 0) {
                System.out.println("READ " + count +" BYTES!");
                orderman.send(FileIOCommand.write(address, buffer, count));
            }
        } finally {
            close();
        }
    }

    public void read(OutputStream stream, Callback callback) throws IOException {
        open();
        if(helper != null) {
            throw new IllegalStateException("Read already in progress");
        }
        // The ReadHelper constructor sends the first read request right away.
        helper = new ReadHelper(stream, callback);
    }

    /**
     * len is the event length, and the data part must be exactly len - 5 bytes long.
     */
    public void processReadEvent(int len, ArgReader reader) throws EventParseException {
        try {
            int command = reader.readByte();
            if(command != READ_EVENT) {
                throw new EventParseException("Unknown file event: " + Escape.toHex(command));
            }

            int reserved = reader.readByte();
            if(reserved != 0) {
                throw new EventParseException("Unknown value for reserved field: " + Escape.toHex(reserved));
            }

            // An event that arrives with no read in progress is dropped after its command and
            // reserved bytes have been consumed.
            if(helper == null) {
                LOG.error("Received a read event without a read in progress, ignoring");
                return;
            }

            byte[] data = reader.readGenuineByteArray();
            // Example: an event with len 234 must carry 229 data bytes.
            if(data.length != len - 5) {
                throw new EventParseException("Data lengths doesn't match!");
            }

            try {
                helper.read(data);
            } catch (IOException e) {
                // A stream write failure is logged and not rethrown. ReadHelper has already cleared
                // itself, and the file handle is closed here.
                LOG.error("Error writing to stream on file handle " + address, e);
                close();
            }
        } catch(RuntimeException e) {
            helper = null;
            if(address != null) {
                close();
            }

            throw e;
        }
    }

    public interface Callback {
        public void readComplete();
    }

    private class ReadHelper {
        private OutputStream stream;
        private Callback callback;

        private ReadHelper(OutputStream stream, Callback callback) {
            this.stream = stream;
            this.callback = callback;
            sendReadCommand();
        }

        public void read(byte[] data) throws IOException {
            try {
                stream.write(data);
            } catch (IOException e) {
                stream.close();

                FileUploader.this.helper = null;

                throw e;
            }

            // A full 229-byte block means more data may follow, so the next block is requested.
            // Anything shorter is treated as the end of the file.
            if(data.length >= 229) {
                sendReadCommand();
            } else {
                stream.close();
                // The file is closed before the helper is cleared and the callback runs.
                FileUploader.this.close();

				FileUploader.this.helper = null;

				if(callback != null) {
					callback.readComplete();
				}
			}
        }

        private void sendReadCommand() {
            OrdermanSolStateMachine.getInstance().send(FileIOCommand.read(address, 229));
            // Each request is flushed at once, and the block it asks for comes back through
            // processReadEvent.
            OrdermanSolStateMachine.getInstance().flush();
        }
	}
}
