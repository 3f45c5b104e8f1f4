/*
 * Exercises Communication end to end over loopback sockets against scripted terminals. One
 * terminal answers after a hold, another replays canned frames after acknowledging the request,
 * and a third never acknowledges. Handler callbacks push answers and hold texts into lists that
 * the assertions inspect afterwards, and error or cancel callbacks fail the test. Each test first
 * sets up its terminal side. run then connects a LanTerminal, drives the exchange and closes the
 * connection. stopServer closes any ServerSocket once each test ends.
 */
package si.quasara.bankart.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import si.quasara.bankart.LrcCalculator;
import si.quasara.bankart.protocol.ErrorMessage;
import si.quasara.bankart.protocol.HoldMessage;
import si.quasara.bankart.protocol.Message;
import si.quasara.bankart.protocol.PrinterFlag;
import si.quasara.bankart.protocol.RequestTransactionMessage;
import si.quasara.bankart.protocol.RequestTransactionResponse;
import si.quasara.bankart.protocol.TransactionFlag;
import si.quasara.bankart.protocol.TransactionType;
import si.quasara.bankart.standin.CardTerminalStandIn;
import si.quasara.bankart.terminal.LanTerminal;

public class CommunicationTest {

    /**
     * Character 28 is the same separator MessageReader splits parts on.
     */
    private static final char FS = 28;
    /**
     * The canned data of a transaction answer, without STX, ETX and LRC, which frame adds. Header
     * fields come first, then separator-delimited parts; the part 000000001250 is an amount of
     * 12.50 in twelve digits.
     */
    private static final String ANSWER = "510000004201000123000124240615123000" + FS + "000000001250" + FS + FS + "978" + FS
            + FS + "************1234" + FS + "2812" + FS + "AB12CD" + FS + "TID00001" + FS + "MID000000000001" + FS
            + "MASTERCARD" + FS + "ODOBRENO" + FS + FS + "4F07A00000000410109F2701809F260811223344556677889503000000" + FS
            + "0" + FS + FS + FS + FS + "000000";

    private ServerSocket server;
    private final List<RequestTransactionResponse> answers = new ArrayList<>();
    private final List<String> holds = new ArrayList<>();
    /**
     * Written on the server thread, hence volatile.
     */
    private volatile String request;

    @After
    public void stopServer() throws Exception {
        // Null in tests that never create a ServerSocket, such as saleIsAnsweredAfterHold.
        if (server != null) {
            server.close();
        }
    }

    @Test
    public void saleIsAnsweredAfterHold() throws Exception {
        CardTerminalStandIn terminal = new CardTerminalStandIn(0, false);
        terminal.start();
        try {
            run(new RequestTransactionMessage(42, TransactionType.SALE, PrinterFlag.PRINTED_BY_ECR, new BigDecimal("12.50")), terminal.getPort());
        } finally {
            terminal.stop();
        }

        // Exactly one hold message is expected before the answer.
        assertEquals("[VSTAVITE KARTICO]", holds.toString());
        RequestTransactionResponse answer = answers.get(0);
        assertEquals(Integer.valueOf(42), answer.getSequentialNumber());
        assertEquals(TransactionFlag.TRANSACTION_ACCEPTED_WITH_AUTHORIZATION, answer.getTransactionFlag());
        assertEquals(new BigDecimal("12.50"), answer.getTransactionAmount());
        assertEquals("STANDIN1", answer.getTID());
        assertEquals(Integer.valueOf(1), answer.getTransactionNumber());
    }

    @Test
    public void corruptAnswerIsRefused() throws Exception {
        byte[] corrupt = frame(ANSWER);
        // Changing only the LRC byte keeps the frame well formed but fails the LRC check.
        // Communication must then throw LrcException without passing an answer to onSuccess.
        corrupt[corrupt.length - 1]++;
        startTerminal(corrupt);
        try {
            run(new RequestTransactionMessage(43, TransactionType.SALE, PrinterFlag.PRINTED_BY_ECR, BigDecimal.ONE));
            fail();
        } catch (LrcException e) {
            assertTrue(answers.isEmpty());
        }
    }

    @Test
    public void silentTerminalIsGivenUpAfterTheSetRetries() throws Exception {
        // Port 0 lets the system pick a free port, with a backlog of 1 on loopback only.
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        final int[] requests = {0};
        Thread thread = new Thread(() -> {
            try (Socket socket = server.accept()) {
                InputStream in = socket.getInputStream();
                int b;
                while ((b = in.read()) != -1) {
                    // Each ETX (3) ends a request, and the following LRC byte is read before
                    // counting. This thread never sends an ACK, so every request waits out its
                    // timeout.
                    if (b == 3) {
                        in.read();
                        requests[0]++;
                    }
                }
            } catch (Exception e) {
                // the register closed the connection
            }
        });
        thread.start();
        try {
            // The expectation is 2 retries with a 100 ms timeout on the last one, and exactly 2
            // requests seen.
            run(new RequestTransactionMessage(44, TransactionType.SALE, PrinterFlag.PRINTED_BY_ECR, BigDecimal.ONE), 2, 100);
            fail();
        } catch (TerminalNotRespondingException e) {
            // The count is read only after the socket closes, so it is final.
            thread.join(5000);
            assertEquals(2, requests[0]);
        }
    }

    private void run(RequestTransactionMessage message) throws Exception {
        // Defaults are 3 retries and the library's ACK timeout.
        run(message, 3, Communication.ACK_TIMEOUT);
    }

    private void run(RequestTransactionMessage message, int port) throws Exception {
        run(message, port, 3, Communication.ACK_TIMEOUT);
    }

    private void run(RequestTransactionMessage message, int maxRetryCount, int lastRetryTimeoutMs) throws Exception {
        run(message, server.getLocalPort(), maxRetryCount, lastRetryTimeoutMs);
    }

    private void run(RequestTransactionMessage message, int port, int maxRetryCount, int lastRetryTimeoutMs) throws Exception {
        LanTerminal terminal = new LanTerminal("127.0.0.1", port, "");
        terminal.connect();
        try {
            // onError and onCancelled fail the test, since every scenario here expects either an
            // answer or an exception.
            new Communication(message, terminal, new MessagesHandler() {
                @Override
                public void onSuccess(RequestTransactionResponse response) {
                    answers.add(response);
                }

                @Override
                public void onHold(HoldMessage holdMessage) {
                    holds.add(holdMessage.getMessage());
                }

                @Override
                public void onError(ErrorMessage errorMessage) {
                    fail(errorMessage.getMessage());
                }

                @Override
                public void onCancelled(String message) {
                    fail(message);
                }
            }).start(maxRetryCount, lastRetryTimeoutMs);
        } finally {
            terminal.close();
        }
    }

    /**
     * A terminal that acknowledges the request and then sends each message, waiting for the
     * register's ACK after each one.
     */
    private void startTerminal(byte[]... messages) throws Exception {
        // The request is read up to ETX (3), then its LRC byte, and acknowledged with ACK (6).
        // Each message is then sent after a 50 ms pause, followed by a one-byte read for the
        // register's ACK.
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            try (Socket socket = server.accept()) {
                InputStream in = socket.getInputStream();
                OutputStream out = socket.getOutputStream();
                ByteArrayOutputStream received = new ByteArrayOutputStream();
                int b;
                while ((b = in.read()) != 3) {
                    received.write(b);
                }
                in.read();
                request = new String(received.toByteArray(), Message.CHARSET);
                out.write(6);
                out.flush();
                for (byte[] message : messages) {
                    Thread.sleep(50);
                    out.write(message);
                    out.flush();
                    in.read();
                }
            } catch (Exception e) {
                // the register closed the connection
            }
        });
        // A daemon thread still blocked on a read does not keep the JVM alive after the test.
        thread.setDaemon(true);
        thread.start();
    }

    private static byte[] frame(String data) {
        // The frame is laid out as STX, data, ETX and LRC. The LRC covers the data and ETX, the
        // same span LrcValidator checks.
        byte[] dataWithEtx = (data + (char) 3).getBytes(Message.CHARSET);
        byte[] frame = new byte[dataWithEtx.length + 2];
        frame[0] = 2;
        System.arraycopy(dataWithEtx, 0, frame, 1, dataWithEtx.length);
        frame[frame.length - 1] = new LrcCalculator().calculate(dataWithEtx);
        return frame;
    }
}
