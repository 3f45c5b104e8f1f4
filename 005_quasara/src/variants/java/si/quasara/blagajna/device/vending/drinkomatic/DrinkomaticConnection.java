/*
 * Holds one serial-port link to the vending machine, opened lazily from configuration and reopened
 * on the next call after any failure. sendAndReceive() clears stale input, then writes the
 * command. It polls for up to two seconds for a reply and copies the bytes available at that
 * moment back into the same buffer. Access goes through getInstance(), which refuses when the
 * workstation has the machine disabled.
 */
package si.quasara.blagajna.device.vending.drinkomatic;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.awt.EventQueue;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.exception.UserExceptionDialog;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.common.BusinessException;
import si.quasara.common.data.ComPortParameters;

public class DrinkomaticConnection {
    private SerialPort serialPort;
    private InputStream in;
    private OutputStream out;
    private static final Logger LOG = Logger.getLogger(DrinkomaticConnection.class);

    private static DrinkomaticConnection instance;

    /**
     * If opening fails, the error dialog is shown later on the event thread, yet the instance is
     * still created; sendAndReceive tries to open the port again.
     */
    private DrinkomaticConnection() {
        try {
            connect();
        } catch (IOException e) {
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    UserExceptionDialog.showError(I18n.i18n("DrinkomaticConnection.SerialPortOpenFailed", "Failed to open the serial port, drinkomatic will not work"));
                }
            });

        }
    }

    private void connect() throws IOException {
        // Does nothing while a port is already open.
        if (serialPort == null) {
            try {
                ComPortParameters comPortParameters = ComPortParameters.create(Configuration.getProperties(), "Drinkomatic.SerialPort");
                CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier(comPortParameters.getComPort());

                serialPort = (SerialPort) portId.open("Drinkomatic", comPortParameters.getTimeout());
                comPortParameters.configureComPort(serialPort);

                // A read returns as soon as one byte arrives, or after the configured timeout.
                serialPort.enableReceiveThreshold(1);
                serialPort.enableReceiveTimeout(comPortParameters.getTimeout());

                in = serialPort.getInputStream();
                out = serialPort.getOutputStream();

            } catch (Exception e) {
                LOG.error("[DS] Exception caught while connecting to serial port", e);
                // Closes whatever was opened before the failure, so the next attempt starts clean.
                disconnect();
                throw new IOException("Error opening serial port", e);
            }
        }
    }

    private void disconnect() {
        try {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        } catch (IOException e) {
            LOG.warn("Exception thrown while closing serial port streams", e);
        } finally {
            if (serialPort != null) {
                serialPort.close();
            }
            in = null;
            out = null;
            serialPort = null;
        }

    }

    /**
     * Opens nothing; lets a subclass replace the serial link, as the tester does.
     */
    protected DrinkomaticConnection(int i) {
    }

    /**
     * Throws BusinessException when the current workstation does not have the machine enabled.
     */
    public static DrinkomaticConnection getInstance() {
        if (!Workstation.currentWorkstation().isDrinkomaticEnabled()) {
            throw new BusinessException("Connection to the drinkomatic should be enabled in settings or disabled in advantik.conf");
        }
        if (instance == null) {
            instance = new DrinkomaticConnection();
        }
        return instance;
    }

    /**
     * Returns the number of reply bytes, 0 when nothing arrived within two seconds. The reply
     * overwrites the start of the input buffer.
     */
    public int sendAndReceive(byte[] buffer, int size, byte[] outputBuffer) throws IOException {
        try {
            connect();
            discardInputDataBeforeWrite();
            writeOutput(buffer, size);
            boolean timedOut = waitForResponse();

            // Only bytes already available are read, so later parts of a slow reply are left for
            // the next call to discard.
            int avail = in.available();
            readIntoBuffer(buffer, avail);

            if (avail == 0 && timedOut) {
                LOG.warn("[DS] Read from serial timed out");
            }

            return avail;
        } catch (IOException e) {
            LOG.error("[DS] Caught a serial port exception", e);
            // After disconnecting, the next call reopens the port through connect().
            disconnect();
            throw e; // rethrow
        }
    }

    /**
     * The buffer must hold at least avail bytes.
     */
    private void readIntoBuffer(byte[] buffer, int avail) throws IOException {
        int i;
        for (i = 0; i < avail; i++) {
            buffer[i] = (byte) in.read();
        }

        LOG.debug("Read from serial(" + i + "): " + new String(buffer, 0, i));
    }

    private boolean waitForResponse() throws IOException {
        int maxWait = 2000;
        int interval = 50;

        // At most 40 polls of 50 ms; returns true only when the full 2000 ms passed without data.
        while (in.available() == 0 && maxWait > 0) {
            sleepFor(interval);
            maxWait -= interval;

        }
        return maxWait <= 0;
    }

    private void sleepFor(int interval) {
        try {
            Thread.sleep(interval);
        } catch (InterruptedException e) {
            // ignore;
        }
    }

    private void writeOutput(byte[] buffer, int size) throws IOException {
        LOG.debug("Writing to serial: " + new String(buffer, 0, size));
        out.write(buffer, 0, size);
    }

    private void discardInputDataBeforeWrite() throws IOException {
        // Stale bytes from an earlier reply would otherwise be read as the answer to this command.
        if (in.skip(in.available()) > 0) {
            LOG.warn("[DC] Discarding data on serial before write");
        }
    }

    public void close() {
        disconnect();
    }

    @Override
    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }
}
