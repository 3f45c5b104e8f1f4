/*
 * Repeatedly polls a device on COM9 and prints, with a timestamp, each byte it answers with. The
 * port uses the same 38400 8N1 settings, but it reads with a timeout instead of events. Each cycle
 * writes one fixed frame, reads until a read returns -1, prints a blank line and waits 50 ms. The
 * loop runs until the process is stopped or an exception escapes, and the port is closed in
 * finally.
 */
package si.quasara.roomster;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.io.InputStream;
import java.io.OutputStream;

import si.quasara.common.util.ByteUtils;
import si.quasara.common.util.NativeLibraryUtils;

public class RoomsterTest2 {

    public static void main(String[] args) throws Exception {
        NativeLibraryUtils.enableNativeLibraryLoadingFromClassPath();
        // Look at the list of ports
        CommPortIdentifier.getPortIdentifiers();
        CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier("COM9");
        SerialPort serialPort = (SerialPort) portId.open("CaSi", 1000);
        try {
            serialPort.setSerialPortParams(38400, 8, 1, 0);
            serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
            serialPort.disableReceiveThreshold();
            // Disabling the threshold and setting a 1000 ms timeout bounds each blocking read. The
            // inner loop stops at the first -1, and because it is a do-while, that -1 is printed
            // too.
            serialPort.enableReceiveTimeout(1000);
            final InputStream inputStream = serialPort.getInputStream();
            final OutputStream outputStream = serialPort.getOutputStream();
            while (true) {
                outputStream.write(ByteUtils.fromHex("1a09000011460200460d"));
                System.out.println(System.currentTimeMillis() + " Sent");
                int b;
                do {
                    b = inputStream.read();
                    System.out.println(System.currentTimeMillis() + " Read 1 byte: " + b);
                } while (b != -1);
                System.out.println();
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        } finally {
            serialPort.close();
        }
    }

    private static byte[] addHeadAndTail(byte[] bytes) {
        byte[] buf = new byte[4 + bytes.length];
        buf[0] = 0x1a;
        buf[1] = 9;
        System.arraycopy(bytes, 0, buf, 2, 6);
        buf[8] = calculateChecksum(buf[0], buf[1], bytes);
        buf[9] = 0x0d;
        return buf;
    }

    private static byte calculateChecksum(byte b1, byte b2, byte[] bytes) {
        int checksum = b1 ^ b2;
        for (byte aByte : bytes) {
            checksum ^= aByte;
        }
        return (byte) (checksum & 0xff);
    }
}
