/*
 * Listens for weight lines that the scale sends on its own over a 1200-baud serial port and turns
 * repeated equal readings into a stable weight. The serial event thread splits incoming bytes into
 * lines at LF, and processLine counts consecutive equal gram values. On the fourth equal reading
 * the value becomes the stable weight, and listeners are notified on the Swing event thread when
 * it differs from the previous one. getGrossWeightInGrams hands the stable weight out once and
 * clears it. lastStableWeight is read and written under a lock on this object.
 */
package si.quasara.blagajna.device.scale;

import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.util.TooManyListenersException;

import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

import si.quasara.blagajna.common.data.Money;

/**
 * Scale that continuously sends weight lines; a weight becomes stable
 * after it has been read repeatedly with the same value.
 */
public class ScaleSartorius extends SerialPortScale {

	private static final int INPUT_BUFFER_SIZE = 256;
	
	/**
	 * Number of equal readings after the first that must arrive before a weight counts as stable;
	 * with 3, the fourth equal reading fires.
	 */
	private static final int MIN_REPEATED_READS = 3;
	/**
	 * Readings below this many grams are dropped without touching the counters or the stable
	 * weight.
	 */
	private static final int MIN_WEIGHT_PRECISION = 3;
	
	private int lastReadWeight;
	private int readsWithEqualWeight;
	/**
	 * Null means no stable weight is pending; it is set from the serial event thread and consumed
	 * by getGrossWeightInGrams.
	 */
	private Integer lastStableWeight;
	
	private final EventListenerList listenerList = new EventListenerList();

	@Override
	public void init(SerialPort serialPort) throws TooManyListenersException, IOException {
		// 1200 baud, 7 data bits, 1 stop bit
		try {
			serialPort.setSerialPortParams(1200, 7, 1, 1);
		} catch (UnsupportedCommOperationException e) {
			throw new IOException("Could not set serial port parameters", e);
		}
		serialPort.setInputBufferSize(INPUT_BUFFER_SIZE);
		// The reader is not kept in a field; registering it as the port's event listener keeps it
		// in use.
		new SerialPortWeightReader(serialPort);
	}

	private class SerialPortWeightReader implements SerialPortEventListener {

		private InputStream inputStream;
		/**
		 * Holds the characters of the current, unfinished line across serial events, since one
		 * line can arrive split over several reads.
		 */
		private StringBuilder stringBuilder = new StringBuilder();
		
		public SerialPortWeightReader(SerialPort serialPort) throws IOException, TooManyListenersException {
			this.inputStream = serialPort.getInputStream();
			serialPort.addEventListener(this);
			serialPort.notifyOnDataAvailable(true);
		}
		
		@Override
		public void serialEvent(SerialPortEvent serialPortEvent) {
			if (serialPortEvent.getEventType() == SerialPortEvent.DATA_AVAILABLE) {
				byte[] readBuffer = new byte[100];
				try {
					// Drains everything available in 100-byte chunks; LF ends a line, CR is
					// dropped, and any other byte is appended as a character.
					while (inputStream.available() > 0) {
						int numBytes = inputStream.read(readBuffer);
						for (int i = 0; i < numBytes; i++) {
							if (readBuffer[i] == 0x0A) {
								String line = stringBuilder.toString().trim();
								stringBuilder = new StringBuilder();
								processLine(line);
							} else if (readBuffer[i] == 0x0D) { 
								// ignore CR 
							} else {
								stringBuilder.append((char) readBuffer[i]);
							}
						}
					}
				} catch (IOException e) {
					// read errors are ignored
				}
			}
		}
		
		private void processLine(String line) {
			if (line.trim().isEmpty()) {
				return;
			}
			if (line.startsWith("+") && line.endsWith("g")) {
				// Strips the leading + and the trailing g: "+  123 g" gives "123".
				String weightString = line.substring(1, line.length()-1).trim(); 
				try {
					int weight = Integer.parseInt(weightString);
					if (weight < MIN_WEIGHT_PRECISION) {
						return;
					}
					// A new value, or the first reading after a weight was taken, restarts the run
					// at one. Trace for 500 g: counts go 1, 2, 3, then the fourth 500 calls
					// setStableWeight and the count moves to 4, so further 500s fire nothing.
					if (readsWithEqualWeight == 0 || lastReadWeight != weight) {
						readsWithEqualWeight = 1;
						lastReadWeight = weight;
					} else {
						if (readsWithEqualWeight == MIN_REPEATED_READS) {
							setStableWeight(weight);
						}
						readsWithEqualWeight++;
					}
				} catch (NumberFormatException e) {
					// Any line that is not a whole-gram "+ ... g" value clears the pending stable
					// weight, while the run counter is left unchanged.
					resetStableWeight();
				}
			} else {
				resetStableWeight();
			}
		}
		
	}
	
	public void setStableWeight(int weight) {
		boolean fireEvent = false;
		synchronized (this) {
			// Listeners are told only when the stable value changes; the comparison unboxes
			// lastStableWeight.
			if (lastStableWeight == null || lastStableWeight != weight) {
				lastStableWeight = weight;
				fireEvent = true;
			}
		}
		// The event is fired outside the lock, so scheduling listeners does not hold it.
		if (fireEvent) {
			fireWeightChange(weight);
		}
	}
	
	public void resetStableWeight() {
		synchronized (this) {
			lastStableWeight = null;
		}
	}
	
	@Override
	public Result getGrossWeightInGrams(String productName, Money grossUnitPrice, int tareWeightGrams)
	{
		synchronized (this) {
			if (lastStableWeight == null) {
				return null;
			} else {
				Result result = new Result(lastStableWeight);
				// Taking the weight clears it and the run counter, so the same weight is not
				// returned twice and needs four readings in a row to become stable again.
				lastStableWeight = null;
				readsWithEqualWeight = 0;
				return result;
			}
		}
	}
	
	public void addWeightChangeListener(WeightChangeListener listener) {
		listenerList.add(WeightChangeListener.class, listener);
	}

	public void removeWeightChangeListener(WeightChangeListener listener) {
		listenerList.remove(WeightChangeListener.class, listener);
	}
	
	private void fireWeightChange(final int weight) {
		for (final WeightChangeListener changeListener : listenerList.getListeners(WeightChangeListener.class)) {
			// Each listener is called later on the Swing event thread, not on the serial thread.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					changeListener.weightChange(new WeightChangeEvent(weight));
				}
			});
		}
	}
	
}
