package si.quasara.bankart.terminal;

import si.quasara.bankart.communication.LrcException;
import si.quasara.bankart.communication.ProtocolException;
import si.quasara.bankart.communication.TerminalTimeOutException;

/**
 * Gets each complete message read from the terminal: STX, data, ETX and the LRC byte. An empty
 * message means the read timed out.
 */
public interface DataReceivedListener {

    void handleMessage(byte[] message) throws LrcException, ProtocolException, TerminalTimeOutException;
}
