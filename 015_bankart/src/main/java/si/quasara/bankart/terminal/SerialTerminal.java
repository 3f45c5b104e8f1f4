/*
 * Implements the Terminal contract with empty bodies, so connecting, sending and waiting do
 * nothing, isConnected reports false and getTid returns an empty string, while getType still
 * reports SERIAL.
 */
package si.quasara.bankart.terminal;

import java.io.IOException;

import si.quasara.bankart.communication.OnAckReceived;
import si.quasara.bankart.protocol.RequestMessage;

public class SerialTerminal implements Terminal {

	@Override
	public void connect() throws IOException {
	}

	@Override
	public TerminalType getType() {
		return TerminalType.SERIAL;
	}

	@Override
	public void sendAck() throws IOException {
	}

	@Override
	public void sendMessage(RequestMessage message) throws IOException {
	}

	@Override
	public void addOnDataReceivedListener(DataReceivedListener dataReceivedListener) {
	}

	@Override
	public boolean isConnected() {
		return false;
	}

	@Override
	public void closeStreams() throws IOException {
	}

	@Override
	public void waitForMessage(long messageTimeout) throws IOException {
	}

	@Override
	public void waitForAck(int waitForAckTimeout, OnAckReceived onAckReceived) throws IOException {
	}

	@Override
	public String getTid() {
		return "";
	}

	@Override
	public void close() throws IOException {
	}

}
