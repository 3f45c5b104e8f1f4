/*
 * Opens serial port COM8 at 1200 baud, 8 data bits, 1 stop bit, no parity and no flow control,
 * then prints every byte it reads, forever.
 */
import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.io.InputStream;

import si.quasara.common.util.NativeLibraryUtils;

public class ComPortTest {

    public static void main(String[] args) throws Exception {
        // This must run before the gnu.io classes are used, so their native library can be found
        // on the class path.
        NativeLibraryUtils.enableNativeLibraryLoadingFromClassPath();
        CommPortIdentifier comPortIdentifier = CommPortIdentifier.getPortIdentifier("COM8");
        // The port is opened under the owner name "CardReader", and the call waits up to 5000 ms
        // if the port is busy.
        SerialPort serialPort = (SerialPort) comPortIdentifier.open("CardReader", 5000);
        serialPort.setSerialPortParams(
                1200,
                SerialPort.DATABITS_8,
                SerialPort.STOPBITS_1,
                SerialPort.PARITY_NONE
        );
        serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);


        // A maximal timeout together with a threshold of 1 makes each read block until at least
        // one byte arrives.
        serialPort.enableReceiveTimeout(Integer.MAX_VALUE);
        serialPort.enableReceiveThreshold(1);

        System.out.println("Integer.MAX_VALUE = " + Integer.MAX_VALUE);

        InputStream in = serialPort.getInputStream();

        System.out.println("in = " + in);
        int b;

        // The loop has no exit, so the port is never closed.
        while (true) {
            System.out.println("calling in.read()");
            b = in.read();
            System.out.println("in.read() = " + b);
        }
    }

}
