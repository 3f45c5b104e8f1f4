/*
 * Reads card UIDs from the first smart card terminal found through javax.smartcardio. If one is
 * present, a background thread loops: it waits for a card, sends ID_COMMAND and hex-encodes the
 * reply. Replies ending in "9000" are passed on with that suffix removed, as NFC-sourced RFID
 * reads, at most one per second. The single instance is created lazily and does this setup in its
 * constructor.
 */
package si.quasara.blagajna.device.multireader;

import java.nio.ByteBuffer;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;
import javax.swing.event.EventListenerList;

import org.apache.log4j.Logger;

import si.quasara.blagajna.device.cardreader.CardSwipedEvent;

/**
 * The class for reading unique IDs from NFC cards.
 */
public class Acr122NfcReader {
	
	private static final Logger LOG = Logger.getLogger(Acr122NfcReader.class);
	
	private static Acr122NfcReader instance;
	
	private EventListenerList listenerList = new EventListenerList();
	
	private NfcCardReader reader;

	private String lastRead = "";
	
	/**
	 * Time of the last read that was fired; read and written only by the reader thread.
	 */
	private long lastReadTimestamp = 0;
	
	/**
	 * Without a terminal no thread is started; listeners may register but are never called.
	 */
	private Acr122NfcReader() {
		if (init()) {
			if (reader.isReady()) {
				start();
				LOG.info("NFC reader is initialized.");
			} else {
				LOG.warn("NFC reader is NOT initialized!");
			}
		}
	}
	
	private boolean init() {
		reader = new NfcCardReader();
		return true;
	}

	private void start() {
		new Thread(new Runnable() {
			@Override public void run() {
				// Runs until interrupted; waitForCard blocks with no timeout until the last card is
				// removed and a card is present.
				while (!Thread.interrupted()) {
					reader.waitForCard();
					long millis = System.currentTimeMillis();
					
					// Debounce: after a read fired at t=5000 ms, a card at 5800 is skipped and one
					// at 6001 is handled. Failed reads do not move the window.
					if (millis > lastReadTimestamp + 1000L) {
						lastRead = "";
						String result = reader.getResult();
						// sometimes the card is read multiple times 
						// this prevents triggering events for the same card over and over, in rapid succession
						// sometimes the read is errorneous, we do not want to parse those
						if (result.endsWith("9000") && !result.equals(lastRead)) {
							lastRead = result.substring(0, result.length() - 4); // we're removing the last 4 chars (9000 = code for NO ERROR or simple OK)
							lastReadTimestamp = millis;
							// Fired on the reader thread, not the event dispatch thread.
							fireRfidCardSwiped(lastRead);
						}
					}
				}
			}
		}).start();
	}

	public void addSerialCardAndIButtonReaderListener(SerialCardAndIButtonReaderListener listener) {
		listenerList.add(SerialCardAndIButtonReaderListener.class, listener);
	}
	
	public void removeSerialCardAndIButtonReaderListener(SerialCardAndIButtonReaderListener listener) {
		listenerList.remove(SerialCardAndIButtonReaderListener.class, listener);
	}
	
	private SerialCardAndIButtonReaderListener[] getSerialCardAndIButtonReaderListeners() {
		return listenerList.getListeners(SerialCardAndIButtonReaderListener.class);
	}
	
	protected void fireRfidCardSwiped(String data) {
		for (SerialCardAndIButtonReaderListener listener : getSerialCardAndIButtonReaderListeners()) {
			listener.rfidCardRead(data, CardSwipedEvent.Source.NFC);
		}
	}
	
	public static Acr122NfcReader getInstance() {
		if (instance == null) {
			instance = new Acr122NfcReader();
		}
		return instance;
	}
	
	/**
	 * Wraps the terminal; result holds the hex reply of the last exchange, or "" if it failed.
	 */
	private static class NfcCardReader {

		private static final byte[] ID_COMMAND = new byte[]{(byte) 0xFF, (byte) 0xCA, 0, 0, 0};
		
		private String result = "";
		private CardTerminal terminal;

		/**
		 * A lookup error or an empty terminal list leaves terminal null, so isReady reports false.
		 */
		private NfcCardReader() {
			try {
				terminal = getTerminal();
			} catch (CardException e) {
				LOG.info("Error finding NFC terminal!");
			}
		}

		private boolean isReady() {
			return terminal != null;
		}

		private void waitForCard() {
			try {
				if (!isReady()) {
					return;
				}

				// Waiting for absence first means a card left on the reader is reported once and
				// must be lifted and presented again.
				terminal.waitForCardAbsent(0);
				terminal.waitForCardPresent(0);
				// "*" accepts any protocol; disconnect(false) below does not reset the card.
				Card card = terminal.connect("*");
				CardChannel channel = card.getBasicChannel();
				result = send(ID_COMMAND, channel);
				card.disconnect(false);
			} catch (Exception ex) {
				result = "";
				LOG.debug("Error while processing the card");
			}
		}

		public String getResult() {
			return result;
		}

		private CardTerminal getTerminal() throws CardException {
			List<CardTerminal> terminals = TerminalFactory.getDefault().terminals().list();
			// Only the first terminal is used.
			return terminals.isEmpty() ? null : terminals.get(0);
		}

		private String send(byte[] cmd, CardChannel channel) {
			String res = "";

			byte[] response = new byte[0x102];
			ByteBuffer bufCmd = ByteBuffer.wrap(cmd);
			ByteBuffer bufResp = ByteBuffer.wrap(response);
			int output = 0;

			try {
				// transmit returns how many bytes it put in response; on failure output stays 0
				// and the reply is "".
				output = channel.transmit(bufCmd, bufResp);
			} catch (CardException ex) {
				LOG.debug("Error while reading the card");
			}

			for (int i = 0; i < output; i++) {
				// Each byte becomes two uppercase hex digits, e.g. a byte 0xA1 gives "A1".
				res = res + String.format("%02X", response[i]);
			}
			return res;
		}
	}
}
