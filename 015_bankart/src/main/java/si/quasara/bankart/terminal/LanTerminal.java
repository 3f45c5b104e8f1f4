package si.quasara.bankart.terminal;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

import si.quasara.bankart.ByteBufferUtils;
import si.quasara.bankart.communication.LrcException;
import si.quasara.bankart.communication.OnAckReceived;
import si.quasara.bankart.communication.ProtocolException;
import si.quasara.bankart.communication.TerminalTimeOutException;
import si.quasara.bankart.protocol.Message;
import si.quasara.bankart.protocol.RequestMessage;

public class LanTerminal implements Terminal {

	private final String ip;
	private final int port;
	private final Logger logger;
	
	private Socket socket;
	private DataOutputStream out;
	private InputStream in;
	private List<DataReceivedListener> listeners = new ArrayList<>();
	private String tid;
	
	public LanTerminal(String ip, int port, String tid) {
		this(ip, port, tid, null);
	}

	public LanTerminal(String ip, int port, String tid, Logger logger) {
		this.ip = ip;
		this.port = port;
		this.tid = tid;
		this.logger = logger;
	}	
	
	/* (non-Javadoc)
	 * @see si.quasara.bankart.terminal.Terminal#connect()
	 */
	@Override
	public void connect() throws IOException {
		log("Connecting to terminal on " + ip + " ...");
		socket = new Socket(ip, port);
		out = new DataOutputStream(socket.getOutputStream());
		in = socket.getInputStream();
	}

	/* (non-Javadoc)
	 * @see si.quasara.bankart.terminal.Terminal#getType()
	 */
	@Override
	public TerminalType getType() {
		return TerminalType.LAN;
	}

	/* (non-Javadoc)
	 * @see si.quasara.bankart.terminal.Terminal#sendAck()
	 */
	@Override
	public void sendAck() throws IOException {
		byte[] array = new byte[1];
		array[0] = 6;
		sendData(array);
	}
	
	/* (non-Javadoc)
	 * @see si.quasara.bankart.terminal.Terminal#sendMessage(si.quasara.bankart.protocol.RequestMessage)
	 */
	@Override
	public void sendMessage(RequestMessage message) throws IOException {
		this.sendData(message.serialize());
	}	
	

	/* (non-Javadoc)
	 * @see si.quasara.bankart.terminal.Terminal#waitForAck(int, si.quasara.bankart.communication.OnAckReceived)
	 */
	@Override
	public synchronized void waitForAck(int timeoutMillis, OnAckReceived onAckReceived) 
			throws IOException, ProtocolException, LrcException, TerminalTimeOutException {
		
		long timeoutTimeMillis = System.currentTimeMillis() + timeoutMillis;
		log("Waiting for ack/nak ...");
		while(System.currentTimeMillis() < timeoutTimeMillis ) {
			int lengthToRead = Math.min(in.available(), 1);
			if(lengthToRead > 0) {
				log("ACK/NAK length = " + lengthToRead);
				byte[] chunk = new byte[lengthToRead];
				in.read(chunk, 0, lengthToRead);		
				log("ACK/NAK read = " + new String(chunk, Message.CHARSET));
				log("ACK/NAK hex = " + encodeHexString(chunk));				
				if(chunk[0] == 6) {
					onAckReceived.onPositiveAck();
				} else {
					onAckReceived.onNegativeAck();
				}
				return; //ack or nak received, no need to loop again			
			}
		}		
	}
	
	private void log(String message) {
		System.out.println(new Date() + " - " + message);
		if(logger != null) logger.info(message);
	}

	/* (non-Javadoc)
	 * @see si.quasara.bankart.terminal.Terminal#getTid()
	 */
	@Override
	public String getTid() {
		return tid;
	}

	
	/**
	 * Reads message from the socket stream until the buffer is full, the end of text
	 * character followed by one more byte is received, or the timeout passes.
	 *
	 * @return number of bytes put into the buffer
	 */
	private synchronized int readMessageWithTimeout(ByteBuffer buffer, long timeoutEpoch, Character endOfTextChar) throws IOException {

		log("Waiting for data ...");
		int charactersRead = 0;
		while(System.currentTimeMillis() < timeoutEpoch) {
			int lengthToRead = Math.min(in.available(), buffer.remaining());
			if(lengthToRead > 0) {
				log("Data length = " + lengthToRead);
				byte[] chunk = new byte[lengthToRead];
				int readResult = in.read(chunk, 0, lengthToRead);				
				log("Data read = " + new String(chunk, Message.CHARSET));
				log("Data hex = " + encodeHexString(chunk));					
				//A lone ACK byte is skipped.
				if(!(chunk.length == 1 && chunk[0] == 6)) {
					buffer.put(chunk);
					charactersRead += readResult;				
				} // else ACK
			}
			if(buffer.limit() == charactersRead) break;
			if(	endOfTextChar != null && buffer.position() > 1 &&
					endOfTextChar == buffer.get(buffer.position() - 2)) break;
		}
		
		return charactersRead;
	}	
	
	
	private void sendData(byte[] data) throws IOException {
		log("Sending data to terminal: '" + new String(data) + "'");
		log("Hex: " + encodeHexString(data) + "");
		out.write(data);
		out.flush();
	}	
	
	/* (non-Javadoc)
	 * @see si.quasara.bankart.terminal.Terminal#addOnDataReceivedListener(si.quasara.bankart.terminal.DataReceivedListener)
	 */
	@Override
	public void addOnDataReceivedListener(DataReceivedListener dataReceivedListener) {
		listeners.add(dataReceivedListener);
	}

	/* (non-Javadoc)
	 * @see si.quasara.bankart.terminal.Terminal#isConnected()
	 */
	@Override
	public boolean isConnected() {
		return socket != null && !socket.isClosed();
	}

	/* (non-Javadoc)
	 * @see si.quasara.bankart.terminal.Terminal#close()
	 */
	@Override
	public void close() throws IOException {
		closeStreams(); 
		log("Closing socket.");
		socket.close();
	}

	/* (non-Javadoc)
	 * @see si.quasara.bankart.terminal.Terminal#closeStreams()
	 */
	@Override
	public void closeStreams() throws IOException {
		log("Closing streams.");
		in.close(); 
		out.close();
	}

	/* (non-Javadoc)
	 * @see si.quasara.bankart.terminal.Terminal#waitForMessage(long)
	 */
	@Override
	public synchronized void waitForMessage(long timeoutEpoch) 
			throws IOException, LrcException, ProtocolException, TerminalTimeOutException {
		
		log("waitForMessage("+ timeoutEpoch + ") called");
		ByteBuffer buffer= ByteBuffer.allocate(3840); // Max expected message: 3840b
		int charactersRead = readMessageWithTimeout(buffer, timeoutEpoch, new Character('\u0003'));
		
		if(charactersRead == 0) { 
			throw new TerminalTimeOutException(true);
		}	   
		log(charactersRead + " characters read.");
		
		byte[] message = findLastMessage(buffer);
		if(message == null) {
			throw new TerminalTimeOutException(true);
		}
	     
	     for(DataReceivedListener listener : listeners) {
	    	 listener.handleMessage(message);
	     }		
	}

	
	/*
	 * Returns the last complete message (STX ... ETX followed by the LRC byte)
	 * found in the buffer, or null if there is none.
	 */
	private byte[] findLastMessage(ByteBuffer buffer) {
		byte[] message = ByteBufferUtils.trim(buffer);
		ByteBuffer last = ByteBuffer.allocate(message.length);
		List<byte[]> messages = new ArrayList<>();
		boolean readingMessage = false;
		for(int i = 0; i < message.length; i++ ) {
			byte currentByte = message[i];
			if(currentByte == 2) {
				// STX Found, allocate new bytebuffer
				last = ByteBuffer.allocate(message.length);
				last.put(currentByte);
				readingMessage = true;
			} else if(readingMessage) {
				last.put(currentByte);
				if(currentByte == 3) {
					// ETX Found, the following LRC byte completes the message
					if(i + 1 >= message.length) {
						break;
					}
					i++;
					last.put(message[i]);
					messages.add(ByteBufferUtils.trim(last));
					readingMessage = false;
				}
			}
		}
		
		if(messages.isEmpty()) {
			log("Last received message not complete!");
			return null;
		}		
		
		return messages.get(messages.size() -1);
	}
	
	
	public String encodeHexString(byte[] byteArray) {
		StringBuffer hexStringBuffer = new StringBuffer();
		for (int i = 0; i < byteArray.length; i++) {
			hexStringBuffer.append(byteToHex(byteArray[i]));
			hexStringBuffer.append(" ");
		}
		return hexStringBuffer.toString();
	}
	public String byteToHex(byte num) {
		char[] hexDigits = new char[2];
		hexDigits[0] = Character.forDigit((num >> 4) & 0xF, 16);
		hexDigits[1] = Character.forDigit((num & 0xF), 16);
		return new String(hexDigits);
	}	

	public String getIp() {
		return ip;
	}

	public int getPort() {
		return port;
	}

}
