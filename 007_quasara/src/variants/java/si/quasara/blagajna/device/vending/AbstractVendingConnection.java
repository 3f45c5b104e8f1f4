/*
 * Serial-port version of the request-reply link, with the port opened from ComPortParameters. Each
 * sendAndReceive reopens the port if needed, drains stale input, writes the request, polls up to
 * two seconds for a reply and reads the bytes waiting. An I/O failure during an exchange closes
 * the port, so the next call starts with a fresh open. The port, its two streams and the
 * parameters are instance state that all these steps share.
 */
package si.quasara.blagajna.device.vending;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.awt.EventQueue;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.exception.UserExceptionDialog;
import si.quasara.common.data.ComPortParameters;

public abstract class AbstractVendingConnection implements VendingConnection {
	
	private static final Logger LOG = Logger.getLogger(VendingConnection.class);
	
	private ComPortParameters comPortParameters;
	
	private SerialPort serialPort;
	private InputStream in;
	private OutputStream out;
	
	/**
	 * Leaves the parameters unset and opens no port; connect then fails, so sendAndReceive throws
	 * IOException.
	 */
	protected AbstractVendingConnection() { }
	
	/**
	 * Opens the port at once. If that fails, the error dialog is queued on the Swing event thread
	 * and the object is still built, so the next sendAndReceive tries to open the port again.
	 */
	protected AbstractVendingConnection(ComPortParameters comPortParameters) {
		this.comPortParameters = comPortParameters;
		try {
			connect();
		} catch (IOException e) {
			EventQueue.invokeLater(new Runnable() { public void run() {
				UserExceptionDialog.showError(I18n.i18n("DrinkomaticConnection.SerialPortOpenFailed", "Failed to open the serial port, drinkomatic will not work"));
			}});
		}
	}

	private void connect() throws IOException {
		// Does nothing while a port is open, which lets every exchange call it first.
		if (serialPort == null) {
			try {
				CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier(comPortParameters.getComPort());
				serialPort = (SerialPort) portId.open("Drinkomatic", comPortParameters.getTimeout());
				comPortParameters.configureComPort(serialPort);
				// With a one-byte threshold and the configured timeout, a read returns once a byte
				// arrives or gives up after the timeout.
				serialPort.enableReceiveThreshold(1);
				serialPort.enableReceiveTimeout(comPortParameters.getTimeout());
				in = serialPort.getInputStream();
				out = serialPort.getOutputStream();
			} catch(Exception e) {
				LOG.error("[DS] Exception caught while connecting to serial port", e);
				throw new IOException("Error opening serial port", e);
			}
		}
	}
	
	/**
	 * A NullPointerException from the streams means the port was never opened. The finally block
	 * always drops the port and both streams so that connect opens a new one.
	 */
	private void disconnect() {
		try {
			in.close();
			out.close();
		} catch (NullPointerException e) {
			/* ignore, nothing to close */
		} catch (IOException e) {
			LOG.warn("Exception thrown while closing serial port streams", e);
		} finally {
			if (serialPort != null) {
				serialPort.close();
				serialPort = null;
			}
			in = null;
			out = null;
		}
	}

	@Override
	public int sendAndReceive(byte[] buffer, int size, byte[] outputBuffer) throws IOException {
		try {
			connect();
			discardInputDataBeforeWrite();
			writeOutput(buffer, size);
			boolean timedOut = waitForResponse();
			int avail = in.available();
			readIntoBuffer(outputBuffer, avail);
			// timedOut alone is not enough, because a byte may arrive during the last 50 ms sleep;
			// only an empty input after the full wait is logged.
			if (avail == 0 && timedOut) {
				LOG.warn("[DS] Read from serial timed out");
			}
			return avail;
		} catch (IOException e) {
			LOG.error("[DS] Caught a serial port exception", e);
			// Closing on failure forces a full reopen on the next call.
			disconnect();
			throw e;
		}
	}

	private void readIntoBuffer(byte[] buffer, int avail) throws IOException {
		int i;
		for (i = 0; i < avail; i++) {
			buffer[i] = (byte) in.read();
		}
		LOG.debug("Read from serial(" + i + "): " + new String(buffer, 0, i));
	}

	private boolean waitForResponse() throws IOException {
		// Polls every 50 ms for at most 2000 ms, which is 40 sleeps, and returns true when that
		// budget ran out, even if data arrived during the last sleep.
		int maxWait = 2000;
		int interval = 50;
		while (in.available() == 0 && maxWait > 0) {
			sleepFor(interval);
			maxWait -= interval;
		}
		return maxWait <= 0;
	}

	private void sleepFor(int interval) {
		try {
			Thread.sleep(interval);
		} catch (InterruptedException e) { /* interruption is ignored */ }
	}

	protected void writeOutput(byte[] buffer, int size) throws IOException {
		LOG.debug("Writing to serial: " + new String(buffer, 0, size));
		out.write(buffer, 0, size);
	}

	private void discardInputDataBeforeWrite() throws IOException {
		// Drops anything left in the input, such as late bytes of an earlier reply, so the read
		// that follows holds only the answer to this write.
		if (in.skip(in.available()) > 0) {
			LOG.warn("[DC] Discarding data on serial before write");
		}
	}

	@Override
	public void close() {
		disconnect();
	}

	@Override
	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}

}
