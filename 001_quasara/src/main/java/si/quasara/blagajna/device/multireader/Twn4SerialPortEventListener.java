/*
 * Talks to a TWN4 reader through a text command and response protocol in hex. The constructor
 * starts a daemon thread that sets the accepted tag types, plays a welcome beep and then polls for
 * tags without end. Each command is written as hex followed by a carriage return, and its reply is
 * taken from inputQueue, which processLine fills with received lines. Replies are matched to
 * commands only by order, so every send must be followed by exactly one waitForResponse on this
 * thread. A card ID that differs from the previous one triggers a confirmation beep and
 * fireRfidCardSwiped.
 */
package si.quasara.blagajna.device.multireader;

import gnu.io.SerialPort;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import si.quasara.common.util.ByteUtils;

class Twn4SerialPortEventListener extends ExternalDeviceSerialPortEventListener {


    /**
     * Command codes are sent exactly as these hex strings, ahead of their parameter bytes.
     */
    public static final int VOLUME_PERCENT = 100;
    public static final String CMD_RESET = "0001";
    public static final String CMD_SEARCH_TAG = "0500";
    public static final String CMD_SET_TAG_TYPES = "0502";
    public static final String CMD_BEEP = "0407";

    /**
     * Tag type numbers. tagMask uses only their low five bits as a bit index. For example,
     * LFTAG_INDITAG is 77, 77 & 0x1f is 13, and the result is 1 << 13 = 0x2000.
     */
    public static final int LFTAG_EM4102 = 64;
    public static final int LFTAG_HITAG1S = 65;
    public static final int LFTAG_HITAG2 = 66;
    public static final int LFTAG_EM4150 = 67;
    public static final int LFTAG_AT5555 = 68;
    public static final int LFTAG_ISOFDX = 69;
    public static final int LFTAG_EM4026 = 70;
    public static final int LFTAG_HITAGU = 71;
    public static final int LFTAG_EM4305 = 72;
    public static final int LFTAG_HIDPROX = 73;
    public static final int LFTAG_TIRIS = 74;
    public static final int LFTAG_COTAG = 75;
    public static final int LFTAG_IOPROX = 76;
    public static final int LFTAG_INDITAG = 77;
    public static final int LFTAG_HONEYTAG = 78;
    public static final int LFTAG_AWID = 79;
    public static final int LFTAG_GPROX = 80;
    public static final int LFTAG_PYRAMID = 81;
    public static final int LFTAG_KERI = 82;
    public static final int LFTAG_DEISTER = 83;

    /**
     * HF types map the same way, so HFTAG_MIFARE (128) becomes bit 0.
     */
    public static final int HFTAG_MIFARE = 128;
    public static final int HFTAG_ISO14443B = 129;
    public static final int HFTAG_ISO15693 = 130;
    public static final int HFTAG_LEGIC = 131;
    public static final int HFTAG_HIDICLASS = 132;
    public static final int HFTAG_FELICA = 133;
    public static final int HFTAG_SRX = 134;
    public static final int HFTAG_NFCP2P = 135;

    /**
     * Assigned only when a port is supplied. It receives the card IDs found by sendSearchTag.
     */
    private SerialCardAndIButtonDevice serialCardAndIButtonReader;

    /**
     * Commands go to the buffered port output stream, or to System.out when no port is given.
     */
    private final PrintStream out;
    
    /**
     * An unbounded queue, so offer in processLine never rejects a line. take in waitForResponse
     * blocks the communication thread until the next line arrives.
     */
    private BlockingQueue<String> inputQueue = new LinkedBlockingQueue<String>();

    /**
     * The last card ID that was reported. It stops a card that stays on the reader from firing
     * again on every poll.
     */
    private String previousCardId;

    /**
     *
     * @param serialCardAndIButtonReader
     * @param serialPort
     * @throws IOException
     */
    public Twn4SerialPortEventListener(SerialCardAndIButtonDevice serialCardAndIButtonReader, SerialPort serialPort) throws IOException {
        super(serialPort);
        setLogEveryReceivedLine(false);
        if (serialPort != null) {
            this.serialCardAndIButtonReader = serialCardAndIButtonReader;
            out = new PrintStream(new BufferedOutputStream(serialPort.getOutputStream()));
        } else {
            out = System.out;
        }
        // The loop has no exit. The thread ends only on an IOException from send or on an
        // interrupt while it waits for a reply.
        Thread thread = new Thread("TWN4 communication thread") {

            @Override
            public void run() {
                try {
                    // Enables the single LF type INDITAG and no HF types. The empty HF array gives
                    // a mask of 0.
                    sendSetTagTypes(new int[]{LFTAG_INDITAG}, new int [0]);
                    sendWelcomeBeep();
                    for (;;) {
                        // Each poll blocks until its reply arrives, so the reader's reply rate
                        // sets the polling pace.
                        sendSearchTag(10);
                    }
                } catch (IOException ex) {
                    LOG.warn("Cannot communicate with TWN4", ex);
                } catch (InterruptedException ex) {
                    // Restores the interrupt flag, and the thread then finishes.
                    Thread.currentThread().interrupt();
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    /**
     *
     * @throws IOException
     * @throws InterruptedException
     */
    private void sendWelcomeBeep() throws IOException, InterruptedException {
        // Three rising tones at 1000, 2000 and 3000 Hz, each 100 ms long with a 20 ms pause after
        // it. Each tone waits for its own reply.
        sendBeep(VOLUME_PERCENT, 1000, 100, 20);
        sendBeep(VOLUME_PERCENT, 2000, 100, 20);
        sendBeep(VOLUME_PERCENT, 3000, 100, 20);
    }

    /**
     *
     * @param volumePercent
     * @throws IOException
     */
    private void sendBeep(int volumePercent, int frequency, int beepMs, int pauseAfterBeepMs) throws IOException, InterruptedException {
        // Each 16-bit value is sent as lowByte then highByte. For example, frequency 3000 is
        // 0x0BB8, so its low byte 0xB8 is sent before 0x0B.
        send(out, CMD_BEEP, lowByte(volumePercent), lowByte(frequency), highByte(frequency), lowByte(beepMs), highByte(beepMs), lowByte(pauseAfterBeepMs), highByte(pauseAfterBeepMs));
        // Consumes the one reply for this command. Any reply other than "00" is only logged.
        String response = waitForResponse();
        if (!response.equals("00")) {
            LOG.warn("Got error response from TWN4: " + response);
        }
    }

    /**
     *
     * @param maxIdLength
     * @throws IOException
     * @throws InterruptedException
     */
    private void sendSearchTag(int maxIdLength) throws IOException, InterruptedException {
        send(out, CMD_SEARCH_TAG, lowByte(maxIdLength));
        String response = waitForResponse();
        // Reply layout: characters 0 to 1 are the status ("00" is success), 2 to 3 the search
        // result ("01" means a tag was found), then three two-character fields at 4, 6 and 8, and
        // the card ID from index 10 to the end.
        if (response.startsWith("00")) {
            String result = response.substring(2, 4);
            boolean cardRead = "01".equals(result);
            if (cardRead && response.length()>8) {
                String responseLf = response.substring(4, 6);
                String responseHfA = response.substring(6, 8);
                String responseHfB = response.substring(8, 10);
                String cardId = response.substring(10);
                // The same card held on the reader returns the same ID on every poll, so only a
                // change is reported.
                if (!cardId.equals(previousCardId)) {
                    LOG.info("New card scanned with TWN4. Received packet: " + response);
                    // The beep's own reply is taken here before firing, which keeps the command
                    // and reply order intact.
                    sendScanConfirmationBeep();
                    serialCardAndIButtonReader.fireRfidCardSwiped(cardId);
                    previousCardId = cardId;
                }
            } else {
                // A successful poll with no tag, or a too-short reply, forgets the last ID.
                // Presenting the same card again then fires again.
                previousCardId = null;
            }
        } else {
            LOG.warn("Got error response from TWN4: " + response);
        }
    }

    /**
     *
     * @param lfTagTypes
     * @param hfTagTypes
     * @throws IOException
     * @throws InterruptedException
     */
    private void sendSetTagTypes(int[] lfTagTypes, int[] hfTagTypes) throws IOException, InterruptedException {
        int lfTagMask = tagMask(lfTagTypes);
        int hfTagMask = tagMask(hfTagTypes);

        // Each 32-bit mask is sent as four bytes, index 0 to 3, LF mask first, then HF mask.
        send(out, CMD_SET_TAG_TYPES, getByte(lfTagMask, 0), getByte(lfTagMask, 1), getByte(lfTagMask, 2), getByte(lfTagMask, 3), getByte(hfTagMask, 0), getByte(hfTagMask, 1), getByte(hfTagMask, 2), getByte(hfTagMask, 3));
        String response = waitForResponse();
        if (!response.equals("00")) {
            LOG.warn("Got error response from TWN4: " + response);
        }
    }

    private void sendScanConfirmationBeep() throws IOException, InterruptedException {
        sendBeep(VOLUME_PERCENT, 3000, 200, 0);
    }
    
    private void sendReset() throws IOException, InterruptedException {
        send(out, CMD_RESET);
        String response = waitForResponse();
        if (!response.equals("00")) {
            LOG.warn("Got error response from TWN4: " + response);
        }
    }

    /**
     * Sends the given hex strings in upper case, terminated by a carriage return.
     *
     * @param out
     * @param bytes
     * @throws IOException 
     */
    private static void send(PrintStream out, String... bytes) throws IOException {
        // The parameters are already hex text, and they are upper-cased before writing.
        // PrintStream does not throw on write errors, so checkError after flush is the only way a
        // port failure becomes an IOException.
        for (String b : bytes) {
            out.print(b.toUpperCase());
        }
        out.print("\r");
        out.flush();
        if (out.checkError()) {
            throw new IOException("Cannot write to TWN4 serial port");
        }
    }

    /**
     *
     * @param uint32
     * @param index
     * @return
     */
    private String getByte(int uint32, int index) {
        return ByteUtils.toHex(ByteUtils.getByte(uint32, index));
    }

    /**
     *
     * @param uint16
     * @return
     */
    private String lowByte(int uint16) {
        return ByteUtils.toHex(ByteUtils.lowByte(uint16));
    }

    /**
     *
     * @param uint16
     * @return
     */
    private String highByte(int uint16) {
        return ByteUtils.toHex(ByteUtils.highByte(uint16));
    }

    /**
     * ORs the bit for every type together. An empty array gives 0.
     */
    private int tagMask(int[] tagTypes) {
        int tagMask = 0;
        for(int lfTagType : tagTypes) {
            tagMask |= tagMask(lfTagType);
        }
        return tagMask;
    }
    /**
     * 
     * @param tagType
     * @return 
     */
    private int tagMask(int tagType) {
        // The mask keeps only the low five bits of the type, so the result is always one of the 32
        // bits.
        return 1 << (tagType & 0x1f);
    }
    
    /**
     * 
     * @return
     * @throws InterruptedException 
     */
    private String waitForResponse() throws InterruptedException {
        // Blocks with no timeout. If the device never answers, the communication thread waits here
        // indefinitely.
        return inputQueue.take();
    }

    /**
     *
     * @param line
     */
    @Override
    protected void processLine(String line) {
        // Only queues the line. Interpretation happens on the communication thread in the method
        // that sent the command.
        inputQueue.offer(line);
    }
}
