package si.quasara.bankart.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stands in for a Bankart card payment terminal on the LAN: it listens on 127.0.0.1 and speaks the
 * terminal's framing (STX, data, ETX, LRC; ACK or NAK for each frame). A transaction request is
 * acknowledged, answered with a hold ("insert card") and then with the transaction answer for the
 * requested amount, approved, or rejected when started with "decline". A terminal id request is
 * answered with its id, a cancel request with its answer, any other request with an error
 * message. No card is read: each sale is made with one made-up card (see CARD).
 * <p>
 * Start: {@code java -cp stubs/target/classes si.quasara.bankart.standin.CardTerminalStandIn <port> [decline]}
 */
public class CardTerminalStandIn {

    private static final char FS = 28;
    /**
     * This terminal's id (TID), given in each answer.
     */
    private static final String TERMINAL_ID = "STANDIN1";
    /**
     * The card that each sale is made with: its masked number, its scheme and its EMV data (the
     * application id, tag 4F), as a sale's answer carries them.
     */
    private static final String[] CARD = {"************1111", "VISA", "4F07A0000000031010"};
    private static final int STX = 2, ETX = 3, ACK = 6, NAK = 21;

    private final ServerSocket server;
    private final boolean decline;
    private int transactionNumber;

    public CardTerminalStandIn(int port, boolean decline) throws IOException {
        this.server = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"));
        this.decline = decline;
    }

    public static void main(String[] args) throws IOException {
        CardTerminalStandIn terminal = new CardTerminalStandIn(Integer.parseInt(args[0]), args.length > 1 && args[1].equals("decline"));
        System.out.println("Card terminal stand-in on 127.0.0.1:" + terminal.getPort() + (terminal.decline ? ", declining" : ""));
        terminal.run();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /**
     * Serves one register connection after another until the server socket is closed.
     */
    public void run() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                serve(socket.getInputStream(), socket.getOutputStream());
            } catch (IOException e) {
                // the register closed the connection, or the stand-in was stopped
            }
        }
    }

    public void start() {
        Thread thread = new Thread(this::run);
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() throws IOException {
        server.close();
    }

    private void serve(InputStream in, OutputStream out) throws IOException {
        String data;
        while ((data = readFrame(in, out)) != null) {
            String identifier = data.substring(0, 2);
            if (identifier.equals("01")) {
                send(in, out, "900000" + pad("VSTAVITE KARTICO", 25));
                send(in, out, answer(data));
            } else if (identifier.equals("03")) {
                send(in, out, answer("0300000000000"));
            } else if (identifier.equals("02")) {
                send(in, out, "520000");
            } else {
                send(in, out, "990000" + pad("NEZNANA ZAHTEVA", 25));
            }
        }
    }

    /**
     * The answer to a transaction request, or to a terminal id request (all zeros): identifier,
     * terminal and source id, the request's sequential number and type, the transaction number,
     * flag, batch number and date, then the parts: amount, currency, card number, authorization
     * code, this terminal's id, card scheme, the display message, EMV data and the response code.
     */
    private String answer(String request) {
        String[] parts = request.split(String.valueOf(FS), -1);
        String amount = parts.length > 1 ? parts[1] : "";
        String currency = parts.length > 4 ? parts[4] : "";
        boolean sale = request.startsWith("01");
        boolean approved = !decline || !sale;
        String authorizationCode = approved && request.startsWith("01") ? String.format("%06d", ++transactionNumber) : "";
        return "510000" + request.substring(6, 12) + String.format("%06d", transactionNumber) + (approved ? "00" : "02") + "0001"
                + new SimpleDateFormat("yyMMddHHmmss").format(new Date()) + FS + amount + FS + FS + currency + FS + FS + (sale ? CARD[0] : "") + FS + FS
                + authorizationCode + FS + TERMINAL_ID + FS + FS + (sale ? CARD[1] : "") + FS + (approved ? "ODOBRENO" : "ZAVRNJENO") + FS + FS
                + (sale ? CARD[2] : "") + FS + "0"
                + FS + FS + FS + FS + (approved ? "00" : "05");
    }

    /**
     * Reads one frame and acknowledges it; null when the connection ends.
     */
    private String readFrame(InputStream in, OutputStream out) throws IOException {
        int b;
        while ((b = in.read()) != STX) {
            if (b == -1) {
                return null;
            }
        }
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        while ((b = in.read()) != ETX) {
            if (b == -1) {
                return null;
            }
            if (b != STX || received.size() > 0) {
                received.write(b);
            }
        }
        received.write(ETX);
        int lrc = in.read();
        byte[] dataWithEtx = received.toByteArray();
        boolean valid = lrc(dataWithEtx) == (byte) lrc;
        out.write(valid ? ACK : NAK);
        out.flush();
        return valid ? new String(dataWithEtx, 0, dataWithEtx.length - 1, StandardCharsets.US_ASCII) : readFrame(in, out);
    }

    /**
     * Sends one frame and waits for the register's ACK.
     */
    private void send(InputStream in, OutputStream out, String data) throws IOException {
        byte[] dataWithEtx = (data + (char) ETX).getBytes(StandardCharsets.US_ASCII);
        out.write(STX);
        out.write(dataWithEtx);
        out.write(lrc(dataWithEtx));
        out.flush();
        in.read();
    }

    private static byte lrc(byte[] bytes) {
        byte lrc = 0;
        for (byte b : bytes) {
            lrc ^= b;
        }
        return lrc;
    }

    private static String pad(String text, int length) {
        return String.format("%-" + length + "s", text);
    }
}
