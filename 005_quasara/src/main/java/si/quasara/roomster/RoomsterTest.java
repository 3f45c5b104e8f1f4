/*
 * Manually exercises a serial link on COM9 at 38400 baud, 8 data bits, 1 stop bit, no parity and
 * no flow control. The serial event listener logs each received burst as hex. After sending one
 * fixed frame, main turns each hex line typed on standard input into a framed packet and writes
 * it. The loop ends when standard input closes, and the port is closed in finally.
 */
package si.quasara.roomster;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.apache.log4j.Logger;

import si.quasara.common.util.ByteUtils;
import si.quasara.common.util.NativeLibraryUtils;

public class RoomsterTest {
    private static final Logger LOG = Logger.getLogger(RoomsterTest.class);

    public static void main(String[] args) throws Exception {
        NativeLibraryUtils.enableNativeLibraryLoadingFromClassPath();
        CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier("COM9");
        SerialPort serialPort = (SerialPort) portId.open("CaSi", 1000);
        try {
        serialPort.setSerialPortParams(38400, 8, 1, 0);
        serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
        // A one-byte receive threshold plus data-available notification makes the listener fire as
        // soon as any byte arrives.
        serialPort.enableReceiveThreshold(1);
        serialPort.notifyOnDataAvailable(true);
        final InputStream inputStream = serialPort.getInputStream();
        final OutputStream outputStream = serialPort.getOutputStream();
        serialPort.addEventListener(new SerialPortEventListener() {
            public void serialEvent(SerialPortEvent ev) {
                try {
                    if (ev.getEventType() == SerialPortEvent.DATA_AVAILABLE) {
                        LOG.info("Receiving packet...");
                        int read;
                        StringBuilder sbuf = new StringBuilder();
                        // Reads only while bytes are available, so one event logs what has arrived
                        // so far without blocking for more.
                        while (inputStream.available() > 0 && (read = inputStream.read()) != -1) {
                            sbuf.append(ByteUtils.toHex((byte)read));
                        }
                        LOG.info("Received packet " + sbuf);
                    } else {
                        LOG.info("Received event " + ev.getEventType());
                    }
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        });
        outputStream.write(ByteUtils.fromHex("1A09 000000FF 0F 00 E30D"));
        BufferedReader in=new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            byte[] bytes = ByteUtils.fromHex(line);
            bytes = addHeadAndTail(bytes);
            outputStream.write(bytes);
            LOG.info("Sent packet " + ByteUtils.toHex(bytes));
        }
        } finally {
            serialPort.close();
        }
    }

    private static byte[] addHeadAndTail(byte[] bytes) {
        // The frame is 0x1a, 0x09, six payload bytes, a checksum and 0x0d; the six-byte copy and
        // the fixed positions 8 and 9 require exactly six input bytes.
        byte[] buf = new byte[4 + bytes.length];
        buf[0] = 0x1a;
        buf[1] = 9;
        System.arraycopy(bytes, 0, buf, 2, 6);
        buf[8] = calculateChecksum(buf[0], buf[1], bytes);
        buf[9] = 0x0d;
        return buf;
    }

    private static byte calculateChecksum(byte b1, byte b2, byte[] bytes) {
        // XOR of both header bytes and every payload byte, with the mask reducing sign-extended
        // values back to one byte. For the startup frame: 0x1a^0x09 = 0x13, ^0xFF = 0xEC, ^0x0F =
        // 0xE3, which matches its checksum byte.
        int checksum = b1 ^ b2;
        for (byte aByte : bytes) {
            checksum ^= aByte;
        }
        return (byte) (checksum & 0xff);
    }
}
