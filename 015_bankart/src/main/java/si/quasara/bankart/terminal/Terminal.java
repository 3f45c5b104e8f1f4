/*
 * Contract for a terminal link that sends requests and acknowledgements, waits under timeouts for
 * replies, and hands received messages to registered listeners; in LanTerminal, connect must run
 * first because the streams are null until then.
 */
package si.quasara.bankart.terminal;

import java.io.Closeable;
import java.io.IOException;

import si.quasara.bankart.communication.LrcException;
import si.quasara.bankart.communication.OnAckReceived;
import si.quasara.bankart.communication.ProtocolException;
import si.quasara.bankart.communication.TerminalTimeOutException;
import si.quasara.bankart.protocol.RequestMessage;

public interface Terminal extends Closeable {

	public abstract void connect() throws IOException;

	public abstract TerminalType getType();

	public abstract void sendAck() throws IOException;

	public abstract void sendMessage(RequestMessage message) throws IOException;

	public abstract void addOnDataReceivedListener(DataReceivedListener dataReceivedListener);

	public abstract boolean isConnected();

	/**
	 * In LanTerminal this closes only the streams, while close also closes the socket.
	 */
	public abstract void closeStreams() throws IOException;

	/**
	 * timeoutEpoch is an absolute deadline compared against System.currentTimeMillis, unlike
	 * waitForAck's relative timeoutMillis.
	 */
	public abstract void waitForMessage(long timeoutEpoch)
			throws IOException, LrcException, ProtocolException, TerminalTimeOutException;

	/**
	 * The result comes through onAckReceived; LanTerminal returns silently without calling it when
	 * nothing arrives in time.
	 */
	public abstract void waitForAck(int timeoutMillis, OnAckReceived onAckReceived)
			throws IOException, ProtocolException, LrcException, TerminalTimeOutException;

	public abstract String getTid();

}
