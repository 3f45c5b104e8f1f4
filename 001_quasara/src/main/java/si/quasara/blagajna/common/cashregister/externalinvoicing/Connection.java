package si.quasara.blagajna.common.cashregister.externalinvoicing;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * TCP connection to a PMS service (Protel, Fidelity). Nothing is connected until open().
 */
public class Connection {

	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 60000;

	private final String host;
	private final int port;
	private Socket socket;

	public Connection(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public void open() throws IOException {
		socket = new Socket();
		socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
		socket.setSoTimeout(READ_TIMEOUT);
	}

	public OutputStream getOutputStream() throws IOException {
		return socket.getOutputStream();
	}

	public InputStream getInputStream() throws IOException {
		return socket.getInputStream();
	}

	/**
	 * Does nothing when the connection was never opened.
	 */
	public void close() throws IOException {
		if (socket != null) {
			socket.close();
		}
	}
}
