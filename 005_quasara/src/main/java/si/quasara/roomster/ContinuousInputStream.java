/*
 * Adapts a serial port's event-driven input into a blocking byte stream. A port listener on the
 * serial event thread drains the bytes the port stream yields into one chunk and puts it on a
 * thread-safe queue. read(), called from the consumer's thread, takes chunks off that queue and
 * hands them out one byte at a time. The queue is the only state both threads touch, while current
 * and index are used only by read().
 */
package si.quasara.roomster;

import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.TooManyListenersException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** A serial port input stream that can be continuously read.
 * Data arriving on the port is queued as chunks and handed out byte by byte,
 * blocking until more data is available.
 */
public class ContinuousInputStream extends InputStream {

    private InputStream inputStream;
    private BlockingQueue<byte[]> queue = new LinkedBlockingQueue<byte[]>();
    private int index;
    private byte[] current;

    public ContinuousInputStream(SerialPort serialPort) {
        try {
            inputStream = serialPort.getInputStream();
            serialPort.addEventListener(new SerialPortEventListener() {
                public void serialEvent(SerialPortEvent ev) {
                    try {
                        if (ev.getEventType() == SerialPortEvent.DATA_AVAILABLE) {
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            int read;
                            // Drains until the port's stream reports -1, so each data event
                            // becomes one queued chunk however many bytes arrived.
                            while ((read = inputStream.read()) != -1) {
                                baos.write(read);
                            }
                            byte[] bytes = baos.toByteArray();
                            queue.put(bytes);
                        }
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            });
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (TooManyListenersException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public int read() throws IOException {
        // A new chunk is taken only once the current one is used up; take() blocks until the
        // listener queues more data, so this method never returns -1.
        if (current == null || index >= current.length) {
            try {
                current = queue.take();
                index = 0;
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // The mask maps the signed byte to 0..255; for example, byte -1 is returned as 255.
        return current[index++] & 0xff;
    }
}
