package si.quasara.bankart.communication;

/**
 * Called with the terminal's answer to a sent message: ACK or NAK.
 */
public interface OnAckReceived {

    void onPositiveAck() throws LrcException, ProtocolException, TerminalTimeOutException;

    void onNegativeAck() throws ProtocolException;
}
