package si.quasara.common.data;

import gnu.io.SerialPort;

/**
 * Line settings of a serial port, with the timeout in milliseconds used both to wait for the port
 * to be released on open and as the receive timeout. Values are the SerialPort constants.
 */
public class ComPortSetting {

    public static final ComPortSetting DEFAULT = new ComPortSetting(9600, SerialPort.DATABITS_8,
            SerialPort.PARITY_NONE, SerialPort.STOPBITS_1, SerialPort.FLOWCONTROL_NONE, 1000);

    private final int baudRate;
    private final int dataBits;
    private final int parity;
    private final int stopBits;
    private final int flowControl;
    private final int timeout;

    public ComPortSetting(int baudRate, int dataBits, int parity, int stopBits, int flowControl, int timeout) {
        this.baudRate = baudRate;
        this.dataBits = dataBits;
        this.parity = parity;
        this.stopBits = stopBits;
        this.flowControl = flowControl;
        this.timeout = timeout;
    }

    public int getBaudRate() {
        return baudRate;
    }

    public int getDataBits() {
        return dataBits;
    }

    public int getParity() {
        return parity;
    }

    public int getStopBits() {
        return stopBits;
    }

    public int getFlowControl() {
        return flowControl;
    }

    public int getTimeout() {
        return timeout;
    }
}
