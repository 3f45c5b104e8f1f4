/*
 * Reads NFC tag data through the first smart-card terminal that the Java smartcardio API reports,
 * and passes each accepted read to registered listeners as an NFC-sourced RFID read. One shared
 * instance is created on the first getInstance call. It sets up the reader only when the current
 * workstation's card reader type is ACR122, and starts a polling thread only if a terminal was
 * found. The thread blocks in the inner reader's waitForCard and then fetches its result. lastRead
 * and lastReadTimestamp keep the last accepted value and its time so that repeat reads are
 * dropped.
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

import si.quasara.blagajna.common.workstation.data.CardReaderType;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.device.cardreader.CardSwipedEvent;

/**
 * Bralnik NFC znack
 */
public class Acr122NfcReader {

	private static final Logger LOG = Logger.getLogger(Acr122NfcReader.class);
	private static Acr122NfcReader instance;

	private EventListenerList listenerList = new EventListenerList();

	private NfcCardReader reader;

	private String lastRead = "";

	private long lastReadTimestamp = 0;

	/**
	 * Without the ACR122 type, reader stays null and no thread starts, so listeners can register
	 * but are never called.
	 */
	private Acr122NfcReader() {
		if (isConfigured()) {
			init();
			if (reader.isReady()) {
				start();
			}
		} else {
			LOG.info("Workstation's card reader is not ACR122. NFC reader will " +
							"NOT be initialized!");
		}
	}

	private boolean isConfigured() {
		// The start moves the conf file's Acr122NfcReader.Present into the workstation's card reader type.
		return Workstation.currentWorkstation().getCardReaderType() == CardReaderType.ACR122;
	}

	private void init() {
		reader = new NfcCardReader();
	}

	private void start() {
		new Thread(new Runnable() {
			public void run() {
				while (!Thread.interrupted()) {
					reader.waitForCard();
					// Reads within 1000 ms of the last accepted one are dropped without fetching
					// the result. With an accepted read at 5000 ms, a card at 5800 is skipped
					// (5800 > 6000 is false), while one at 6001 is processed.
					long millis = System.currentTimeMillis();
					// prepread dvakratno citanje iste kartice v razmiku krajsem od 1s
					if (millis > lastReadTimestamp + 1000 ) {
						lastRead = "";
						String result = reader.getResult();
						// A reply is accepted only if its hex text ends in "9000"; those four
						// characters are cut off and the rest is published, so "04A1B29000" gives
						// "04A1B2". An empty result from a failed read never passes this check.
						if (result.endsWith("9000") && !result.equals(lastRead)) {
							lastRead = result.substring(0, result.length() - 4); // odreze zadnje 4 znake
							lastReadTimestamp = millis;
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
	 * Wraps one CardTerminal; getResult returns the hex reply that the latest waitForCard stored.
	 */
	private static class NfcCardReader {

		private static final byte[] ID_COMMAND = {
				(byte) 0xFF, (byte) 0xCA, (byte) 0x00, (byte) 0x00, (byte) 0x00
		};

		private String result = "";

		private CardTerminal terminal;

		/**
		 * A CardException while listing terminals is only logged; terminal stays null and isReady
		 * reports false.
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
				// Both waits use timeout 0, which smartcardio treats as no limit. The thread first
				// blocks until any card still on the reader is taken away, so a card left lying
				// there is read only once, and then blocks until the next card arrives.
				terminal.waitForCardAbsent(0);
				terminal.waitForCardPresent(0);
				// "*" lets the terminal use any protocol the card supports, and disconnect(false)
				// leaves the card unreset. On any exception, result becomes "" so the caller's
				// suffix check rejects it.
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
			// Only the first listed terminal is used; an empty list gives null.
			return terminals.isEmpty() ? null : terminals.get(0);
		}

		private String send(byte[] cmd, CardChannel channel) {
			String res = "";
			// transmit returns the count of reply bytes written into this 258-byte buffer; if it
			// throws, the count stays 0 and the method returns "".
			byte[] response = new byte[258];
			ByteBuffer bufCmd = ByteBuffer.wrap(cmd);
			ByteBuffer bufResp = ByteBuffer.wrap(response);
			int output = 0;
			try {
				output = channel.transmit(bufCmd, bufResp);
			} catch (CardException ex) {
				LOG.debug("Error while reading the card");
			}
			// Each byte becomes two uppercase hex digits, so bytes 0x04, 0xA1 give "04A1".
			for (int i = 0; i < output; i++) {
				res = res + String.format("%02X", response[i]);
			}
			return res;
		}
	}
}
