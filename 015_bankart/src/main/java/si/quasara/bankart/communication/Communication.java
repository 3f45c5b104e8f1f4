/*
 * Drives one request through a connected terminal and reports the outcome to a MessagesHandler. A
 * listener registered on the terminal checks each incoming frame, acks it and dispatches on its
 * identifier; it sets the shared finalMessageReceived flag when an answer, an error or a cancel
 * reply ends the exchange. The send loop resends the request until an ack arrives, and the
 * positive-ack callback then waits up to the message timeout while that flag stays clear. At the
 * end start turns the two flags into an exception: no ack means the terminal is not responding,
 * and an ack without a final message means a timeout.
 */
package si.quasara.bankart.communication;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

import org.apache.log4j.Logger;

import si.quasara.bankart.protocol.CancelCurrentTransactionMessage;
import si.quasara.bankart.protocol.ErrorMessage;
import si.quasara.bankart.protocol.ErrorMessageDeserializer;
import si.quasara.bankart.protocol.HoldMessage;
import si.quasara.bankart.protocol.HoldMessageDeserializer;
import si.quasara.bankart.protocol.Message;
import si.quasara.bankart.protocol.MessageIdentifier;
import si.quasara.bankart.protocol.RequestMessage;
import si.quasara.bankart.protocol.RequestTransactionMessage;
import si.quasara.bankart.protocol.RequestTransactionResponse;
import si.quasara.bankart.protocol.RequestTransactionResponseDeserializer;
import si.quasara.bankart.terminal.DataReceivedListener;
import si.quasara.bankart.terminal.LrcValidator;
import si.quasara.bankart.terminal.Terminal;

/**
 * Runs one request/response exchange with a connected terminal. It sends the request up to three
 * times (or the given retry count) until it is acknowledged, then blocks until a final answer or the
 * message timeout.
 */
public class Communication {

    /**
     * Milliseconds to wait for an ack on every attempt except the last, whose wait is passed to
     * start.
     */
    public static final int ACK_TIMEOUT = 1000;
    /**
     * Milliseconds, counted from the positive ack, that the exchange waits for a final message:
     * 140 seconds.
     */
    public static final int MESSAGE_TIMEOUT = 140000;

    private RequestMessage message;
    private Terminal terminal;
    private MessagesHandler messagesHandler;
    private Logger logger;

    /**
     * Set only by the data listener, for an answer, an error, a cancel reply or a hold during a
     * status check. Both waiting loops stop once it is true, and start throws a timeout if it is
     * still false at the end.
     */
    private boolean finalMessageReceived = false;
    /**
     * Decides whether a HOLD ends the exchange with a cancel or is passed on to onHold.
     */
    private boolean isStatusCheck;

    public Communication(RequestMessage message, Terminal terminal, MessagesHandler messagesHandler) {
        this(message, terminal, messagesHandler, null);
    }

    public Communication(RequestMessage message, Terminal terminal, MessagesHandler messagesHandler, Logger logger) {
        this.message = message;
        this.terminal = terminal;
        this.messagesHandler = messagesHandler;
        this.logger = logger;

        // Read only here, so the request's check-status flag must be set before this constructor
        // runs.
        isStatusCheck = message instanceof RequestTransactionMessage && ((RequestTransactionMessage)message).isCheckStatusMessage();
    }

    public void start() throws TerminalTimeOutException, ProtocolException, LrcException, TerminalNotRespondingException {
        start(3, ACK_TIMEOUT);
    }

    /**
     * Sends the request at most maxRetryCount times; the last attempt waits lastRetryTimeoutMs for
     * the ack, the others ACK_TIMEOUT.
     */
    public void start(int maxRetryCount, int lastRetryTimeoutMs) throws TerminalTimeOutException, ProtocolException, LrcException, TerminalNotRespondingException {
        // Fails with an unchecked exception before any listener is registered or any bytes are
        // sent.
        if (!terminal.isConnected()) {
            throw new RuntimeException("Please connect terminal first.");
        }

        // The listener is added before the request is sent; it validates, acks and dispatches each
        // incoming frame.
        terminal.addOnDataReceivedListener(new DataReceivedListener() {

            @Override
            public void handleMessage(byte[] message) throws LrcException, ProtocolException, TerminalTimeOutException {
                try {
                    // A zero-length frame stands for a read timeout, so it is raised as a timeout
                    // instead of being parsed.
                    boolean isTimeout = message.length == 0;
                    if (isTimeout) {
                        log("Empty message received. Connection timed out.");
                        throw new TerminalTimeOutException(true);
                    }

                    boolean isMessageValid = new LrcValidator().isLrcValid(message);
                    if (!isMessageValid) {
                        log("Invalid LRC in message: " + new String(message, Message.CHARSET));
                        throw new LrcException();
                    }

                    // The ack goes out only after the LRC check passes and before the identifier
                    // is decoded, so a frame with an unknown identifier is acked before the
                    // default branch throws.
                    terminal.sendAck();

                    // The identifier sits at indexes 1 and 2 of the incoming frame; the end index
                    // 3 is exclusive.
                    byte[] identifierBytes = Arrays.copyOfRange(message, 1, 3);
                    MessageIdentifier identifier = MessageIdentifier.forValue(identifierBytes);
                    log("Received message: " + identifier);
                    switch (identifier) {
                        case TRANSACTION_ANSWER:
                            RequestTransactionResponse response = new RequestTransactionResponseDeserializer().deserialize(message);
                            // The flag is set before the handler runs, so the wait loop ends after
                            // this frame.
                            finalMessageReceived = true;
                            messagesHandler.onSuccess(response);
                            break;
                        case HOLD:
                            if (isStatusCheck) {
                                log("Checked transaction does not exist on terminal. Aborting started transaction.");
                                // During a status check a hold means the checked transaction is
                                // absent, so onHold is not called. Instead the flag is set, the
                                // terminal is told to cancel, the handler gets onCancelled, and
                                // the reply to the cancel is awaited.
                                finalMessageReceived = true;
                                terminal.sendMessage(new CancelCurrentTransactionMessage());
                                messagesHandler.onCancelled("Checked transaction does not exists on terminal. Aborting started transaction.");

                                // give the terminal up to 5 seconds to answer the cancel request
                                terminal.waitForMessage(System.currentTimeMillis() + 5000);
                            } else {
                                HoldMessage holdMessage = new HoldMessageDeserializer().deserialize(message);
                                messagesHandler.onHold(holdMessage);
                            }
                            break;
                        case ERROR:
                            ErrorMessage errorMessage = new ErrorMessageDeserializer().deserialize(message);
                            finalMessageReceived = true;
                            messagesHandler.onError(errorMessage);
                            break;
                        // The reply to the cancel sent in the HOLD branch only ends the exchange;
                        // no handler is called.
                        case CANCEL_CURRENT_TRANSACTION_ANSWER:
                            finalMessageReceived = true;
                            break;
                        // Any other identifier raises an unchecked exception out of the listener,
                        // after the frame was already acked.
                        default:
                            throw new RuntimeException("Not implemented for identifier " + identifier);
                    }
                } catch (IOException e) {
                    // An I/O failure while handling a frame becomes a timeout that carries true,
                    // the same flag used for an empty frame.
                    e.printStackTrace();
                    throw new TerminalTimeOutException(e, true);
                }
            }
        });

        // A one-element array so the anonymous ack callback can set it; it records whether any
        // positive ack arrived.
        final boolean[] firstAckReceived = {false};
        // At most maxRetryCount attempts, and no resend once an ack or a final message has arrived.
        for (int retryCount = 0; retryCount < maxRetryCount && !firstAckReceived[0] && !finalMessageReceived; retryCount++) {
            log("Sending message. Retry count = " + retryCount);

            try {
                terminal.sendMessage(message);
                // Example: start(3, 5000) waits 1000 ms after attempts 0 and 1 and 5000 ms after
                // attempt 2. start() passes ACK_TIMEOUT, so all three attempts wait 1000 ms.
                terminal.waitForAck(retryCount == maxRetryCount - 1 ? lastRetryTimeoutMs : ACK_TIMEOUT, new OnAckReceived() {

                    @Override
                    public void onPositiveAck() throws LrcException, ProtocolException, TerminalTimeOutException {
                        firstAckReceived[0] = true;
                        // The deadline is taken once, so repeated waitForMessage calls share one
                        // 140-second window instead of each getting a fresh one.
                        long timeoutEpoch = System.currentTimeMillis() + MESSAGE_TIMEOUT;
                        try {
                            while (System.currentTimeMillis() < timeoutEpoch && !finalMessageReceived) {
                                log("Waiting for message ...");
                                terminal.waitForMessage(timeoutEpoch);
                            }
                        } catch (IOException e) {
                            throw new TerminalTimeOutException(e, true);
                        }
                    }

                    @Override
                    public void onNegativeAck() throws ProtocolException {
                        // A negative ack is not retried; the exception ends start.
                        throw new ProtocolException();
                    }
                });
            } catch (IOException e) {
                // A failure while sending or waiting for the ack passes false, unlike the
                // listener's I/O failures, and it ends the loop.
                throw new TerminalTimeOutException(e, false);
            }
        }

        // No ack after the last attempt means the terminal is not responding. An ack with no final
        // answer means a timeout.
        if (!firstAckReceived[0]) {
            // A maxRetryCount of zero also ends here, because the loop never runs.
            throw new TerminalNotRespondingException();
        }
        if (!finalMessageReceived) {
            throw new TerminalTimeOutException(true);
        }
    }

    /**
     * Every message goes to standard output with the current date. The Logger gets it too when
     * present; it is null when the three-argument constructor is used.
     */
    private void log(String message) {
        System.out.println(new Date() + " - " + message);
        if (logger != null) {
            logger.info(message);
        }
    }
}
