package si.quasara.common.data;

import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

/**
 * This pairs a serial port name with the settings applied when it is opened.
 */
public class ComPortParameters {

    private String comPort;
    private ComPortSetting comPortSetting;

    public ComPortParameters(String comPort, ComPortSetting comPortSetting) {
        this.comPort = comPort;
        this.comPortSetting = comPortSetting;
    }

    public String getComPort() {
        return comPort;
    }

    public void setComPort(String comPort) {
        this.comPort = comPort;
    }

    public ComPortSetting getComPortSetting() {
        return comPortSetting;
    }

    public void setComPortSetting(ComPortSetting comPortSetting) {
        this.comPortSetting = comPortSetting;
    }

    /**
     * comPortSetting must be set. Line parameters are applied before flow control, and the driver
     * throws if it rejects either.
     */
    public void configureComPort(SerialPort serialPort) throws UnsupportedCommOperationException {
        serialPort.setSerialPortParams(comPortSetting.getBaudRate(), comPortSetting.getDataBits(),
                comPortSetting.getStopBits(), comPortSetting.getParity());
        serialPort.setFlowControlMode(comPortSetting.getFlowControl());
    }

    /**
     * Names are matched case-insensitively. Any other text is parsed as the raw constant, and
     * non-numeric or null text throws NumberFormatException.
     */
    private static int getParityInt(String parity) {
        if ("NONE".equalsIgnoreCase(parity)) return SerialPort.PARITY_NONE;
        if ("ODD".equalsIgnoreCase(parity)) return SerialPort.PARITY_ODD;
        if ("EVEN".equalsIgnoreCase(parity)) return SerialPort.PARITY_EVEN;
        if ("MARK".equalsIgnoreCase(parity)) return SerialPort.PARITY_MARK;
        if ("SPACE".equalsIgnoreCase(parity)) return SerialPort.PARITY_SPACE;
        return Integer.parseInt(parity);
    }

    /**
     * The same rule applies as for parity: known names first, otherwise the raw numeric constant.
     */
    private static int getFlowControlInt(String flowControl) {
        if ("NONE".equalsIgnoreCase(flowControl)) return SerialPort.FLOWCONTROL_NONE;
        if ("RTSCTS_IN".equalsIgnoreCase(flowControl)) return SerialPort.FLOWCONTROL_RTSCTS_IN;
        if ("RTSCTS_OUT".equalsIgnoreCase(flowControl)) return SerialPort.FLOWCONTROL_RTSCTS_OUT;
        if ("XONXOFF_IN".equalsIgnoreCase(flowControl)) return SerialPort.FLOWCONTROL_XONXOFF_IN;
        if ("XONXOFF_OUT".equalsIgnoreCase(flowControl)) return SerialPort.FLOWCONTROL_XONXOFF_OUT;
        return Integer.parseInt(flowControl);
    }
}
