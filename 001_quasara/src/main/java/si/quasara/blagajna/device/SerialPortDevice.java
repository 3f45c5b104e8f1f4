/*
 * Opens and configures a serial port for a device subclass from a ComPortSetting, leaving the
 * result in the protected serialPort field for the subclass to hand on to its readers. initComPort
 * logs the settings and catches every failure, so serialPort keeps its previous value (null on a
 * fresh object) when no setting is given or opening fails. openSerialPort looks the port up, opens
 * it, applies the line parameters and turns on data-available notification.
 */
package si.quasara.blagajna.device;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import org.apache.log4j.Logger;

import si.quasara.common.data.ComPortSetting;

public abstract class SerialPortDevice {

    private static final Logger LOG = Logger.getLogger(SerialPortDevice.class);

    /** serial port reference */
    protected SerialPort serialPort;

    /**
     * Callers must check serialPort afterwards, since a null setting or any exception from opening
     * is only logged and never reaches the caller.
     */
    protected void initComPort(String owner, String comPort, ComPortSetting comPortSetting, String deviceName) {

        if (comPortSetting == null) {
            LOG.info("No COM port specified. Serial port device will NOT be initialized!");
            return;
        }

        try {

            LOG.info("Initializing " + owner + ": device=" + deviceName + "; comPort=" + comPort
                    + "; baudRate=" + comPortSetting.getBaudRate() + "; dataBits=" + comPortSetting.getDataBits()
                    + "; stopBits=" + comPortSetting.getStopBits() + "; parity=" + comPortSetting.getParity()
                    + "; flowControl=" + comPortSetting.getFlowControl() + "; timeout=" + comPortSetting.getTimeout());

            serialPort = openSerialPort(comPort, comPortSetting.getBaudRate(),
                    comPortSetting.getDataBits(), comPortSetting.getStopBits(), comPortSetting.getParity(),
                    comPortSetting.getFlowControl(), comPortSetting.getTimeout());
        } catch (Exception ex) {
            LOG.error("Could not initialize device: " + deviceName, ex);
        }
    }

    private SerialPort openSerialPort(String comPort, int baudRate, int dataBits,
        int stopBits, int parity, int flowControl, int timeout)
            throws NoSuchPortException, PortInUseException, UnsupportedCommOperationException {

        // Throws NoSuchPortException when the name is not a port known to the comm library.
        CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier(comPort);

        // The timeout is how long open waits for the port in milliseconds; PortInUseException is
        // thrown if another owner still holds it.
        SerialPort serialPort = (SerialPort) portId.open("CardReader", timeout);
        try {
            serialPort.setSerialPortParams(baudRate, dataBits, stopBits, parity);
            serialPort.setFlowControlMode(flowControl);
            // A receive threshold of 1 lets a blocking read return as soon as a single byte has
            // arrived.
            serialPort.enableReceiveThreshold(1);
        } catch (UnsupportedCommOperationException ex) {
            // Closing before rethrowing releases the port, so a later attempt to open it is not
            // refused as in use.
            serialPort.close();
            throw ex;
        }
        // Notification is switched on only once configuration has succeeded, so port event
        // listeners get data-available events only on a fully set up port.
        serialPort.notifyOnDataAvailable(true);
        return serialPort;
    }

}
