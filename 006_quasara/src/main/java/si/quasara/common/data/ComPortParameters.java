/*
 * Pairs a serial port name with a ComPortSetting, builds both from Properties keys under a prefix,
 * and applies the setting to a gnu.io SerialPort. create falls back to ComPortSetting.DEFAULT
 * field by field for each missing key, so a partial configuration keeps the default values for the
 * rest. Parity and flow control accept either a constant name or a raw integer.
 */
package si.quasara.common.data;

import java.util.Properties;

import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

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

    public void configureComPort(SerialPort serialPort) throws UnsupportedCommOperationException {
        // setSerialPortParams takes stop bits before parity, which is the reverse of the
        // ComPortSetting constructor order used in create.
        serialPort.setSerialPortParams(comPortSetting.getBaudRate(), comPortSetting.getDataBits(),
                comPortSetting.getStopBits(), comPortSetting.getParity());
        serialPort.setFlowControlMode(comPortSetting.getFlowControl());
    }

    /**
     * Reads the port and its line settings from the keys prefix.ComPort, .BaudRate, .DataBits,
     * .StopBits, .Parity, .FlowControl and .Timeout; a missing key keeps the DEFAULT setting.
     */
    public static ComPortParameters create(Properties properties, String prefix) {
        ComPortSetting d = ComPortSetting.DEFAULT;
        // Parity and flow control are read as raw strings first, so a missing key selects the
        // default before any name lookup runs.
        String parity = properties.getProperty(prefix + ".Parity");
        String flowControl = properties.getProperty(prefix + ".FlowControl");
        // The port name has no default, so a missing ComPort key leaves comPort null.
        return new ComPortParameters(properties.getProperty(prefix + ".ComPort"), new ComPortSetting(
                getInt(properties, prefix + ".BaudRate", d.getBaudRate()),
                getInt(properties, prefix + ".DataBits", d.getDataBits()),
                parity == null ? d.getParity() : getParityInt(parity),
                getInt(properties, prefix + ".StopBits", d.getStopBits()),
                flowControl == null ? d.getFlowControl() : getFlowControlInt(flowControl),
                getInt(properties, prefix + ".Timeout", d.getTimeout())));
    }

    private static int getInt(Properties properties, String key, int defaultValue) {
        String value = properties.getProperty(key);
        // Surrounding whitespace is trimmed, so " 9600 " gives 9600, while non-numeric text throws
        // NumberFormatException.
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }

    private static int getParityInt(String parity) {
        if ("NONE".equalsIgnoreCase(parity)) return SerialPort.PARITY_NONE;
        if ("ODD".equalsIgnoreCase(parity)) return SerialPort.PARITY_ODD;
        if ("EVEN".equalsIgnoreCase(parity)) return SerialPort.PARITY_EVEN;
        if ("MARK".equalsIgnoreCase(parity)) return SerialPort.PARITY_MARK;
        if ("SPACE".equalsIgnoreCase(parity)) return SerialPort.PARITY_SPACE;
        // Names match case-insensitively but are not trimmed, so "odd" maps to PARITY_ODD, "2"
        // parses to 2, and "ODD " or other text throws NumberFormatException.
        return Integer.parseInt(parity);
    }

    private static int getFlowControlInt(String flowControl) {
        if ("NONE".equalsIgnoreCase(flowControl)) return SerialPort.FLOWCONTROL_NONE;
        if ("RTSCTS_IN".equalsIgnoreCase(flowControl)) return SerialPort.FLOWCONTROL_RTSCTS_IN;
        if ("RTSCTS_OUT".equalsIgnoreCase(flowControl)) return SerialPort.FLOWCONTROL_RTSCTS_OUT;
        if ("XONXOFF_IN".equalsIgnoreCase(flowControl)) return SerialPort.FLOWCONTROL_XONXOFF_IN;
        if ("XONXOFF_OUT".equalsIgnoreCase(flowControl)) return SerialPort.FLOWCONTROL_XONXOFF_OUT;
        // Unmatched text is parsed as a number, so a raw SerialPort flow-control value such as "0"
        // works, and anything else throws NumberFormatException.
        return Integer.parseInt(flowControl);
    }
}
