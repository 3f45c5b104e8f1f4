/*
 * Carries request/reply exchanges over a serial port opened through the gnu.io API at 38400 baud,
 * 8 data bits, 1 stop bit, no parity and no flow control. The constructor opens and configures the
 * port. Each sendAndReceive call then drains stale input, writes the packet and gathers the reply,
 * which ends once the line stays silent for about a millisecond. The 1 ms port receive timeout
 * makes each stream read a short poll, and readByte repeats those polls until its own deadline.
 * receive and discardBytesOnInput share one buffer and are reached only through the synchronized
 * sendAndReceive.
 */
package si.quasara.roomster.model.device.casi;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

import si.quasara.common.util.ByteUtils;
import si.quasara.common.util.NativeLibraryUtils;

public class RS485Bus {
	private static final Logger LOG = Logger.getLogger(RS485Bus.class);
	private static final int INTER_BYTE_TIMEOUT = 1;
	private static final int DISCARD_BYTE_TIMEOUT = 1;

	private SerialPort serialPort;
	private InputStream in;
	private OutputStream out;
	/**
	 * Scratch space for a reply. Its length caps one reply at 8096 bytes, and any further bytes
	 * stay on the stream until the next discard.
	 */
	private byte[] buffer = new byte[8096];
	private long byteReadStart;
	private String comPort;

	public RS485Bus(final String comPort) {
		this.comPort = comPort;
		openSerialPort(createSerialPort(comPort));
	}

	private void openSerialPort(final SerialPort serialPort) {
		try {
			this.serialPort = serialPort;
			in = serialPort.getInputStream();
			out = serialPort.getOutputStream();
			// A read gives -1 once no byte came for INTER_BYTE_TIMEOUT ms; readByte treats it as
			// "no byte yet" and keeps polling, rather than waiting inside read.
			serialPort.disableReceiveThreshold();
			serialPort.enableReceiveTimeout(INTER_BYTE_TIMEOUT);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (UnsupportedCommOperationException e) {
			throw new RuntimeException(e);
		}
	}

	private static SerialPort createSerialPort(final String comPort) {
		try {
			NativeLibraryUtils.enableNativeLibraryLoadingFromClassPath();
			final CommPortIdentifier portId = CommPortIdentifier.getPortIdentifier(comPort);
			LOG.info(comPort + " Opening com port");
            // Opening waits up to 1000 ms for the port if another owner holds it; a
            // PortInUseException is rethrown as a RuntimeException.
            final SerialPort serialPort = (SerialPort) portId.open("Roomster", 1000);
			serialPort.setSerialPortParams(38400,
					SerialPort.DATABITS_8,
					SerialPort.STOPBITS_1,
					SerialPort.PARITY_NONE);
			serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
			// The hook closes the port when the JVM exits, even if close is never called.
			Runtime.getRuntime().addShutdownHook(new Thread() {
				@Override
				public void run() {
					serialPort.close();
				}
			});
			return serialPort;
		} catch (NoSuchPortException e) {
			throw new RuntimeException("Cannot open COM port " + comPort, e);
		} catch (PortInUseException e) {
			throw new RuntimeException("Cannot open COM port " + comPort, e);
		} catch (UnsupportedCommOperationException e) {
			throw new RuntimeException("Cannot open COM port " + comPort, e);
		}
	}

	/**
	 * A null packet skips both the discard and the send, so the call only listens. receiveTimeout
	 * bounds the wait for the first byte, not the whole reply, and null is returned when nothing
	 * arrives.
	 */
	public synchronized byte[] sendAndReceive(final byte[] packet, long receiveTimeout) throws IOException {
		try {
			if (packet != null) {
				discardBytesOnInput();
				send(packet);
			}
			return receive(receiveTimeout);
		} catch (UnsupportedCommOperationException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Only the first byte gets the long timeout, so a slow device may answer late; later bytes
	 * must follow within INTER_BYTE_TIMEOUT. For example, with 100 ms a reply starting at 40 ms is
	 * accepted, and collection ends at the first gap.
	 */
	private byte[] receive(long initialByteTimeout) throws UnsupportedCommOperationException, IOException {
		long start = System.currentTimeMillis();
		int firstByte = readByte(initialByteTimeout);
		long stop = System.currentTimeMillis();
		if (firstByte == -1) {
			LOG.warn(comPort + " No response in " + (stop -start) + "ms");
			return null;
		} else {
			LOG.debug(comPort + " First byte received in " + (stop -start) + "ms");
		}
		int index = 0;
		buffer[index++] = (byte) firstByte;

		int b;
		while (index < buffer.length && (b = readByte(INTER_BYTE_TIMEOUT)) != -1) {
			buffer[index++] = (byte) b;
		}

		byte[] result = new byte[index];
		System.arraycopy(buffer, 0, result, 0, index);
		LOG.debug(comPort + " Recv: " + ByteUtils.toHex(result));
		return result;
	}

	// readTimeout = 1: expects no more than 1 millisecond between recieving consecutive bytes. Once read method returns
	// -1, there will be no more bytes received, and we know the packet transmission is over.
	private int readByte(long timeout) throws IOException {
		int read = in.read();
		if (read != -1) {
			return read;
		}
		// The first read has already waited about 1 ms. The deadline counts from here: with a
		// timeout of 100, polling goes on until 100 ms have passed since this point, and -1 is
		// returned if nothing came.
		byteReadStart = System.currentTimeMillis();
		long timePassed;
		do {
			read = in.read();
			if (read != -1) {
				break;
			}
			timePassed = System.currentTimeMillis() - byteReadStart;
		} while (timePassed < timeout);

		return read;
	}

	private void send(byte[] packet) throws IOException {
		LOG.debug(comPort + " SEND: " + ByteUtils.toHex(packet));
		out.write(packet, 0, packet.length);
	}

	/**
	 * Drains whatever is pending so that a late or unsolicited reply is not taken as the answer to
	 * the next packet; draining stops after a 1 ms silence.
	 */
	private void discardBytesOnInput() throws IOException, UnsupportedCommOperationException {
		// empty input stream
		int index = 0;
		int b;
		while ((b = readByte(DISCARD_BYTE_TIMEOUT)) != -1) {
			// Every discarded byte is counted, but only the first buffer-length bytes are kept for
			// the warning log.
			if (index < buffer.length) {
				buffer[index] = (byte) b;
			}
			index++;
		}
		if (index > 0) {
			LOG.warn(comPort + " Discarded " + index + " bytes from bus: " +
					ByteUtils.toHex(buffer, 0, Math.min(index, buffer.length)));
		}
	}

	public void close() {
		serialPort.close();
	}
}
