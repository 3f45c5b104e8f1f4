/*
 * Turns a serial port into a request/response channel: bytes are written, and whatever reply
 * arrives within a bounded wait is copied back to the caller. The port and both streams are opened
 * together by connect, first in the constructor and again at the start of any exchange after
 * disconnect has cleared them. Each exchange runs in a fixed order: drop stale input, write, poll
 * for the first reply byte, then read only the bytes present at that moment. Any I/O failure
 * during an exchange closes everything and rethrows, so the next call reopens the port.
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

/**
 * Base for vending machine connections over a serial port.
 */
public abstract class AbstractVendingConnection implements VendingConnection {
	
	private static final Logger LOG = Logger.getLogger(VendingConnection.class);
	
	private ComPortParameters comPortParameters;
	private SerialPort serialPort;
	private InputStream in;
	private OutputStream out;

	/**
	 * Leaves the parameters and port unset, so no port is opened here.
	 */
	protected AbstractVendingConnection() {
	}
	
	/**
	 * An open failure is not thrown to the caller; an error dialog is queued on the Swing event
	 * thread and the port stays null, so the next sendAndReceive tries connect again.
	 */
	protected AbstractVendingConnection(ComPortParameters comPortParameters) {
		this.comPortParameters = comPortParameters;
		
		try {
			connect();
		} catch (IOException e) {
			EventQueue.invokeLater(new Runnable() {
				@Override
				public void run() {
					UserExceptionDialog.showError(I18n.i18n(
							"DrinkomaticConnection.SerialPortOpenFailed",
							"Failed to open the serial port, drinkomatic will not work"));
				}
			});
			
		}
	}
	
	private void connect() throws IOException {
		// A null port means either never opened or cleared by disconnect; an open port is reused
		// as is.
		if(serialPort == null) {
			try {
				CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier(comPortParameters.getComPort());
				// The second argument of open is how many milliseconds to wait for the port to
				// become free; the configured read timeout is reused for it.
				serialPort = (SerialPort) portId.open("Drinkomatic", comPortParameters.getComPortSetting()
						.getTimeout());
				comPortParameters.configureComPort(serialPort);
				
				// With a threshold of one byte plus a receive timeout, a blocking read returns as
				// soon as one byte arrives or when the timeout expires.
				serialPort.enableReceiveThreshold(1);
				serialPort.enableReceiveTimeout(comPortParameters.getComPortSetting().getTimeout());

				in = serialPort.getInputStream();
				out = serialPort.getOutputStream();
			} catch (Throwable e) {
				LOG.error("[DS] Exception caught while connecting to serial port", e);
				disconnect();
				throw new IOException("Error opening serial port", e);
			}
		}
	}
	
	private void disconnect() {
		// If connect failed before the streams were assigned, in is null; the resulting
		// NullPointerException is ignored, and the finally block still releases the port.
		try {
			in.close();
			out.close();
		} catch (NullPointerException e) {
			// ignore
		} catch (IOException e) {
			LOG.warn("Exception thrown while closing serial port streams", e);
		} finally {
			if(serialPort != null) {
				serialPort.close();
				serialPort = null;
			}
			in = null;
			out = null;
		}
	}
	
	@Override
	public int sendAndReceive(byte[] buffer, int size, byte[] outputBuffer)
			throws IOException {
		try {
			connect();
			discardInputDataBeforeWrite();
			writeOutput(buffer, size);
			boolean timedOut = waitForResponse();
			
			// The count is sampled once after the wait; bytes arriving later stay queued and are
			// dropped by the next exchange's discard step.
			int avail = in.available();
			readIntoBuffer(outputBuffer, avail);
			
			// A timeout with no reply is only logged; the caller simply receives 0.
			if(avail == 0 && timedOut)
				LOG.warn("[DS] Read from serial timed out");
			
			// outputBuffer must hold at least avail bytes, since readIntoBuffer fills it from
			// index 0.
			return avail;
		} catch (IOException e) {
			LOG.error("[DS] Caught a serial port exception", e);
			// Releasing the port here makes the next exchange reopen it from scratch.
			disconnect();
			throw e;
		}
	}

	private void readIntoBuffer(byte[] buffer, int avail) throws IOException {
		int i;
		for(i = 0 ; i < avail ; i++)
			buffer[i] = (byte) in.read();
		
		LOG.debug("Read from serial("+i+"): " + new String(buffer, 0, i));
	}

	/**
	 * Poll for available input for at most 2 seconds.
	 * 
	 * @return true if no input arrived before the wait ran out
	 */
	private boolean waitForResponse() throws IOException {
		int maxWait = 2000;
		int interval = 50;
		// With 2000 ms and 50 ms steps this sleeps at most 40 times; it reports a timeout only
		// when maxWait reaches 0, even if a byte arrived during the last sleep.
		while(in.available() == 0 && maxWait > 0) {
			sleepFor(interval);
			maxWait -= interval;
		}
		return maxWait <= 0;			
	}

	private void sleepFor(int interval) {
		try {
			// An interrupt only shortens this sleep; polling continues.
			Thread.sleep(interval);
		} catch (InterruptedException e) {
		}
	}
	
	protected void writeOutput(byte[] buffer, int size) throws IOException {
		LOG.debug("Writing to serial: " + new String(buffer, 0, size));
		out.write(buffer, 0, size);
	}

	/**
	 * Make sure there is no data in the input buffer because we will be looking for a response.
	 */
	private void discardInputDataBeforeWrite() throws IOException {
		// Skips exactly the bytes already buffered, so a reply is not confused with leftovers from
		// an earlier exchange.
		if(in.skip(in.available()) > 0)
			LOG.warn("[DC] Discarding data on serial before write");
	}

	@Override
	public void close() {
		disconnect();
	}
	
	@Override
	protected void finalize() throws Throwable {
		// Releases the port if the object is garbage-collected without close.
		close();
		
		super.finalize();
	}
}
