/*
 * Talks to a TWN4 card reader over a serial port with hex-text commands, each ended by a carriage
 * return. A daemon thread sets the accepted tag types, plays a welcome beep, and then polls the
 * reader with search-tag commands forever. Each command blocks until processLine queues one
 * response line, so commands and responses pair up strictly in order. A newly detected card id is
 * passed to the owning reader once, and it is reported again only after a poll finds no card.
 */
package si.quasara.blagajna.device.multireader;

import gnu.io.SerialPort;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import si.quasara.common.util.ByteUtils;

class Twn4SerialPortEventListener
        extends ExternalDeviceSerialPortEventListener
{
    public static final int VOLUME_PERCENT = 100;

    public static final String CMD_RESET = "0001";
    public static final String CMD_SEARCH_TAG = "0500";
    public static final String CMD_SET_TAG_TYPES = "0502";
    public static final String CMD_BEEP = "0407";

    /**
     * Tag type codes. tagMask keeps only the low 5 bits, so LF types 0x40 to 0x53 map to mask bits
     * 0 to 19, and HF types 0x80 to 0x87 map to bits 0 to 7.
     */
    public static final int LFTAG_EM4102 = 0x40;
    public static final int LFTAG_HITAG1S = LFTAG_EM4102 + 1;
    public static final int LFTAG_HITAG2 = LFTAG_EM4102 + 2;
    public static final int LFTAG_EM4150 = LFTAG_EM4102 + 3;
    public static final int LFTAG_AT5555 = LFTAG_EM4102 + 4;
    public static final int LFTAG_ISOFDX = LFTAG_EM4102 + 5;
    public static final int LFTAG_EM4026 = LFTAG_EM4102 + 6;
    public static final int LFTAG_HITAGU = LFTAG_EM4102 + 7;
    public static final int LFTAG_EM4305 = LFTAG_EM4102 + 8;
    public static final int LFTAG_HIDPROX = LFTAG_EM4102 + 9;
    public static final int LFTAG_TIRIS = LFTAG_EM4102 + 10;
    public static final int LFTAG_COTAG = LFTAG_EM4102 + 11;
    public static final int LFTAG_IOPROX = LFTAG_EM4102 + 12;
    public static final int LFTAG_INDITAG = LFTAG_EM4102 + 13;
    public static final int LFTAG_HONEYTAG = LFTAG_EM4102 + 14;
    public static final int LFTAG_AWID = LFTAG_EM4102 + 15;
    public static final int LFTAG_GPROX = LFTAG_EM4102 + 16;
    public static final int LFTAG_PYRAMID = LFTAG_EM4102 + 17;
    public static final int LFTAG_KERI = LFTAG_EM4102 + 18;
    public static final int LFTAG_DEISTER = LFTAG_EM4102 + 19;

    public static final int HFTAG_MIFARE = 0x80;
    public static final int HFTAG_ISO14443B = HFTAG_MIFARE + 1;
    public static final int HFTAG_ISO15693 = HFTAG_MIFARE + 2;
    public static final int HFTAG_LEGIC = HFTAG_MIFARE + 3;
    public static final int HFTAG_HIDICLASS = HFTAG_MIFARE + 4;
    public static final int HFTAG_FELICA = HFTAG_MIFARE + 5;
    public static final int HFTAG_SRX = HFTAG_MIFARE + 6;
    public static final int HFTAG_NFCP2P = HFTAG_MIFARE + 7;

    /**
     * Stays null when the listener is built without a serial port.
     */
    private SerialCardAndIButtonReader serialCardAndIButtonReader;
    private final PrintStream out;

    /**
     * Unbounded queue that hands response lines from processLine to the polling thread.
     */
    private BlockingQueue<String> inputQueue = new LinkedBlockingQueue<>();
    private String previousCardId;

    public Twn4SerialPortEventListener(SerialCardAndIButtonReader serialCardAndIButtonReader, SerialPort serialPort)
            throws IOException
    {
        super(serialPort);
        setLogEveryReceivedLine(false);

        // With no serial port, commands are printed to standard output instead.
        if (serialPort != null)
        {
            this.serialCardAndIButtonReader = serialCardAndIButtonReader;
            out = new PrintStream(new BufferedOutputStream(serialPort.getOutputStream()));
        }
        else
        {
            out = System.out;
        }

        Thread thread = new Thread("TWN4 communication thread")
        {
            @Override
            public void run()
            {
                try
                {
                    // Only INDITAG is enabled: 0x40 + 13 keeps low bits 13, so the LF mask is 1 <<
                    // 13 = 0x2000, and the HF mask is 0.
                    sendSetTagTypes(new int[] {LFTAG_INDITAG}, new int[]{});
                    sendWelcomeBeep();

                    // Polling has no delay of its own; each search waits for the reader's reply
                    // before the next one is sent.
                    while (true)
                    {
                        sendSearchTag(10);
                    }
                }
                catch (IOException e)
                {
                    // A write failure ends the polling thread for good, after this single warning.
                    LOG.warn("Cannot communicate with TWN4", e);
                }
                catch (InterruptedException e)
                {
                    // Restores the interrupt flag and lets the thread end.
                    Thread.currentThread().interrupt();
                }
            }
        };
        // Daemon, so the endless polling loop does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    private void sendWelcomeBeep() throws IOException, InterruptedException
    {
        sendBeep(VOLUME_PERCENT, 1000, 100, 20);
        sendBeep(VOLUME_PERCENT, 2000, 100, 20);
        sendBeep(VOLUME_PERCENT, 3000, 100, 20);
    }

    private void sendBeep(int volumePercent, int frequency, int beepMs, int pauseAfterBeepMs) throws IOException, InterruptedException
    {
        // Volume goes as one byte; frequency, beep length and pause each go as two bytes, low byte
        // first.
        send(out, CMD_BEEP,
                lowByte(volumePercent), lowByte(frequency), highByte(frequency), lowByte(beepMs), highByte(beepMs),
                lowByte(pauseAfterBeepMs), highByte(pauseAfterBeepMs));
        String response = waitForResponse();

        if (!response.equals("00"))
        {
            LOG.warn("Got error response from TWN4: " + response);
        }
    }

    private void sendSearchTag(int maxIdLength) throws IOException, InterruptedException
    {
        send(out, CMD_SEARCH_TAG, lowByte(maxIdLength));
        String response = waitForResponse();

        // The response is read by character position: 0-1 status ("00" is success), 2-3 result
        // ("01" means a card was read), 4-5 and 6-7 per-band data, 8-9 the id type, and 10 onward
        // the card id.
        if (response.startsWith("00"))
        {
            String result = response.substring(2, 4);
            boolean cardRead = "01".equals(result);

            if (cardRead && response.length() > 8)
            {
                String lfData = response.substring(4, 6);
                String hfData = response.substring(6, 8);
                String idType = response.substring(8, 10);
                String cardId = response.substring(10);

                // The reader is polled continuously, so a card held in the field returns the same
                // id every time. Only a change of id beeps and fires the event.
                if (!cardId.equals(previousCardId))
                {
                    LOG.info("New card scanned with TWN4. Received packet: " + response);
                    sendScanConfirmationBeep();
                    serialCardAndIButtonReader.fireRfidCardSwiped(cardId);
                    previousCardId = cardId;
                }
            }
            else
            {
                // A poll with no card clears the remembered id, so presenting the same card again
                // fires again.
                previousCardId = null;
            }
        }
        else
        {
            LOG.warn("Got error response from TWN4: " + response);
        }
    }

    private void sendSetTagTypes(int[] lfTagTypes, int[] hfTagTypes) throws IOException, InterruptedException
    {
        int lfTagMask = tagMask(lfTagTypes);
        int hfTagMask = tagMask(hfTagTypes);
        send(out, CMD_SET_TAG_TYPES, getByte(lfTagMask, 0), getByte(lfTagMask, 1), getByte(lfTagMask, 2), getByte(lfTagMask, 3),
                getByte(hfTagMask, 0), getByte(hfTagMask, 1), getByte(hfTagMask, 2), getByte(hfTagMask, 3));
        String response = waitForResponse();

        if (!response.equals("00"))
        {
            LOG.warn("Got error response from TWN4: " + response);
        }
    }

    private void sendScanConfirmationBeep() throws IOException, InterruptedException
    {
        sendBeep(VOLUME_PERCENT, 3000, 200, 0);
    }

    private void sendReset() throws IOException, InterruptedException
    {
        send(out, CMD_RESET);
        String response = waitForResponse();

        if (!response.equals("00"))
        {
            LOG.warn("Got error response from TWN4: " + response);
        }
    }

    /**
     * Each argument is already a hex string; all of them are sent upper-cased and joined, then a
     * carriage return ends the command.
     */
    private static void send(PrintStream out, String... bytes) throws IOException
    {
        for (String b : bytes)
        {
            out.print(b.toUpperCase());
        }

        out.print("\r");
        out.flush();

        // PrintStream does not throw on write errors, so checkError is the only way a failed write
        // surfaces, as an IOException.
        if (out.checkError())
        {
            throw new IOException("Cannot write command to TWN4");
        }
    }

    private String getByte(int uint32, int index)
    {
        return ByteUtils.toHex(ByteUtils.getByte(uint32, index));
    }

    private String lowByte(int uint16)
    {
        return ByteUtils.toHex(ByteUtils.lowByte(uint16));
    }

    private String highByte(int uint16)
    {
        return ByteUtils.toHex(ByteUtils.highByte(uint16));
    }

    private int tagMask(int[] tagTypes)
    {
        int tagMask = 0;
        for (int lfTagType : tagTypes)
        {
            tagMask |= tagMask(lfTagType);
        }
        return tagMask;
    }

    /**
     * Example: HFTAG_MIFARE + 2 = 0x82; 0x82 & 0x1f = 2, giving mask 0x4.
     */
    private int tagMask(int tagType)
    {
        return 1 << (tagType & 0x001f);
    }

    private String waitForResponse() throws InterruptedException
    {
        // Blocks until processLine supplies the next line. If the reader never answers, the
        // polling thread waits here forever.
        String response = inputQueue.take();
        return response;
    }

    @Override
    protected void processLine(String line)
    {
        // offer on an unbounded LinkedBlockingQueue always succeeds, so this never blocks the
        // caller.
        inputQueue.offer(line);
    }
}
