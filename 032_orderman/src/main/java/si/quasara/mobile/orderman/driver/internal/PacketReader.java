/*
 * Turns the serial byte stream into checksummed telegram packets and hands them to callers through
 * a blocking queue. The constructor registers a serial listener that, on each data event, skips
 * bytes up to DLE STX, collects body bytes until DLE ETX, checks a two-byte checksum and offers
 * the decoded packet to the queue. Callers take packets with readPacket, which blocks, or with
 * polling variants that return null when nothing arrives. A nested ring-buffer stream lets a
 * separate thread run the same reading with blocking waits.
 */
package si.quasara.mobile.orderman.driver.internal;

import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.TooManyListenersException;
import java.util.concurrent.LinkedBlockingDeque;

import org.apache.log4j.Logger;

import si.quasara.common.util.CheckSumCalculator;
import si.quasara.common.util.StopWatch;
import si.quasara.mobile.orderman.util.Escape;

class PacketReader {

	private static final Logger LOG = Logger.getLogger(PacketReader.class);

	private boolean insidePacket = false;

	private SerialPort serialPort;
	private InputStream in;

	/**
	 * Filled by the serial listener thread and drained by readPacket callers; the deque is
	 * unbounded and thread-safe, so offer neither blocks nor fails.
	 */
	private LinkedBlockingDeque<OrdermanTelegramPacket> queue = new LinkedBlockingDeque<OrdermanTelegramPacket>();

	public PacketReader(SerialPort serialPort, InputStream in) {
		this.serialPort = serialPort;

		oldHandling(serialPort, in);
	}

	private void oldHandling(SerialPort serialPort, InputStream in) {
		this.in = in;
		try {
			serialPort.addEventListener(new SerialPortEventListener() {

				@Override
				public void serialEvent(SerialPortEvent serialPortEvent) {
					// Each data event reads packets while bytes remain available. If the stream
					// ends part way through a frame, that frame is dropped and nothing is queued.
					if (serialPortEvent.getEventType() == SerialPortEvent.DATA_AVAILABLE) {
						try {
							do {
								OrdermanTelegramPacket pkt = readFromStream();
								if (pkt != null) {
									queue.offer(pkt);
								}
							} while (PacketReader.this.in.available() > 0);
						} catch (IOException e) {
							e.printStackTrace();
							LOG.error(e);
						}
					}
				}
			});
		} catch (TooManyListenersException e) {
			// gnu.io allows one listener per port, so a second registration fails here and
			// construction aborts with an unchecked exception.
			throw new RuntimeException(e);
		}
	}

	private void newHandling(SerialPort serialPort, InputStream in) {
		try {
			this.in = MyInputStream.createFor(serialPort,in);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}

		new Thread() {

			@Override
			public void run() {
				while (true) {
					try {
						OrdermanTelegramPacket pkt = readFromStream();
						if (pkt != null) {
							queue.offer(pkt);
						}
					} catch (IOException e) {
						e.printStackTrace();
						LOG.error(e);
					}
				}
			}
		}.start();
	}

	public void stop() {
		LOG.info("Stopping packetReader");
		// Stops further data events; packets already in the queue can still be read.
		serialPort.removeEventListener();
		LOG.info("packetReader stopped");
	}

	public OrdermanTelegramPacket readPacket() {
		try {
			return queue.take();
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Polls the queue every 10 ms until StopWatch.getTime() reaches timeout, then returns null; a
	 * timeout of zero or less returns null at once, and interrupts during the sleep are ignored.
	 */
	public OrdermanTelegramPacket readPacket(long timeout) {
		StopWatch stopWatch = new StopWatch();
		stopWatch.start();
		while (stopWatch.getTime() < timeout) {
			OrdermanTelegramPacket pkt = readPacketWithoutBlocking();
			if (pkt != null) {
				return pkt;
			}

			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}

		return null;
	}

	public OrdermanTelegramPacket readPacketWithoutBlocking() {
		// If another caller empties the queue between isEmpty and take, this call blocks despite
		// its name.
		return queue.isEmpty() ? null : readPacket();
	}

	private OrdermanTelegramPacket readFromStream() throws IOException {
		try {
			if (!insidePacket) {
				readBytesUntilDleStx();
			}
			return readPacketUntilDleEtx();
		} catch (EOFException e) {
			// Input ended mid-frame, so the partial frame is dropped.
			return null;
		}
	}

	/**
	 * Undoes DLE stuffing: DLE DLE stores one DLE, DLE ETX ends the frame, and DLE followed by any
	 * other byte drops both. The checksum covers the unstuffed body plus ETX, so A DLE DLE B DLE
	 * ETX yields body A DLE B.
	 */
	private OrdermanTelegramPacket readPacketUntilDleEtx() throws IOException {
		CheckSumCalculator checksumCalculator = new Inverted16ChecksumCalculator();
		byte[] buffer = new byte[500];
		int length = 0;

		while (true) {
			byte b = readByte();

			if (b == OrdermanTelegramPacket.DLE) {
				byte second = readByte();
				if (second == OrdermanTelegramPacket.DLE) {
					// Frames over 500 body bytes are abandoned; the next call resynchronises by
					// scanning for DLE STX.
					if (length >= buffer.length) {
						LOG.warn("Packet too long, discarding: " + Escape.toHex(buffer, 0, length));
						return null;
					}
					buffer[length++] = b;
					checksumCalculator.update(b);
				} else if (second == OrdermanTelegramPacket.ETX) {
					checksumCalculator.update(OrdermanTelegramPacket.ETX);
					int receivedCheckSum = readCheckSum();
					if (checksumCalculator.getCheckSum() == receivedCheckSum) {
						return OrdermanTelegramPacket.fromBytes(buffer, length);
					} else {
						LOG.warn("Invalid checksum! Received: " + receivedCheckSum + "; calculated: " + checksumCalculator.getCheckSum()
								+ "; Packet: " + Escape.toHex(buffer, 0, length));
					}

					// After a bad checksum the loop keeps reading without waiting for DLE STX, so
					// the following bytes start a new body directly.
					length = 0;
					checksumCalculator.reset();
				}
			} else {
				if (length >= buffer.length) {
					LOG.warn("Packet too long, discarding: " + Escape.toHex(buffer, 0, length));
					return null;
				}
				buffer[length++] = b;
				checksumCalculator.update(b);
			}
		}
	}

	private byte readByte() throws IOException {
		int b = in.read();
		if (b == -1) {
			throw new EOFException();
		}
		return (byte) b;
	}

	/**
	 * Little-endian: received bytes 0x34 then 0x12 give 0x1234; masking keeps each byte in 0-255.
	 */
	private int readCheckSum() throws IOException {
		int checksumLow = (readByte() & 0xFF);
		int checksumHigh = (readByte() & 0xFF);
		return (checksumHigh << 8) | checksumLow;
	}

	private void readBytesUntilDleStx() throws IOException {
		// Tracks the last byte so only a DLE immediately before STX counts as a frame start.
		byte previousByte = 0;
		while (true) {
			byte b = readByte();
			if (previousByte == OrdermanTelegramPacket.DLE && b == OrdermanTelegramPacket.STX) {
				return;
			}
			previousByte = b;
		}
	}

	/**
	 * Ring buffer fed by a serial listener and drained by read(); one slot stays empty, so equal
	 * indices mean empty and at most 999 bytes are held. Both sides wait and notify on this
	 * object.
	 */
	private static class MyInputStream extends InputStream {

		private InputStream in;
		private byte[] buffer = new byte[1000];

		private int writeIndex;
		private int readIndex;

		public MyInputStream(SerialPort serialPort, InputStream in)
				throws IOException {

			this.in = in;

			try {
				serialPort.addEventListener(new SerialPortEventListener() {

					@Override
					public void serialEvent(SerialPortEvent serialPortEvent) {
						if(serialPortEvent.getEventType() == SerialPortEvent.DATA_AVAILABLE) {
							int b = 0;
							try {
								while ((b = MyInputStream.this.in.read())!=-1){
									synchronized (MyInputStream.this){
										// Blocks the listener thread while the buffer is full,
										// until read() frees a slot.
										waitForSpaceToBeAvailable();
										buffer[writeIndex] = (byte)b;
										writeIndex = getNextIndex(writeIndex);
										MyInputStream.this.notifyAll();
									}
								}
							} catch (IOException e) {
								e.printStackTrace();
								LOG.error(e);
							}
						}
					}
				});
			} catch (TooManyListenersException e) {
				throw new RuntimeException(e);
			}
		}

		private int getNextIndex(int writeIndex) {
			// Wraps the index: 999 becomes 0 with the 1000-byte buffer.
			return (writeIndex+1) == buffer.length ? 0 : writeIndex+1;
		}

		@Override
		public synchronized int read() throws IOException {
			waitForByteToBeAvailable();
			byte b = buffer[readIndex];
			readIndex = getNextIndex(readIndex);
			notifyAll();
			// Masking returns 0-255, so a 0xFF byte is not mistaken for end of stream (-1).
			return b & 0xFF;
		}

		private synchronized void waitForByteToBeAvailable() {
			while (readIndex == writeIndex) {
				try {
					wait();
				} catch (InterruptedException e) {
				}
			}
		}

		private synchronized void waitForSpaceToBeAvailable() {
			while (getNextIndex(writeIndex) == readIndex) {
				try {
					wait();
				} catch (InterruptedException e) {
				}
			}
		}

		public static InputStream createFor(SerialPort serialPort, InputStream in) throws IOException {
			return new MyInputStream(serialPort, in);
		}
	}
}
