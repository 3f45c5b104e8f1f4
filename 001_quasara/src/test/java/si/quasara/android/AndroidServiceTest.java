package si.quasara.android;

import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import javax.xml.ws.Endpoint;

import org.junit.After;
import org.junit.Test;

import si.quasara.blagajna.common.util.schema.AdvantikDatabaseUtils;
import si.quasara.blagajna.testsupport.ProgramDatabase;

/**
 * The Android POS service as the program publishes it at the workstation's Android service url,
 * asked by a handheld registered as a workstation of type ANDROID.
 */
public class AndroidServiceTest {

	private Endpoint endpoint;

	@After
	public void stop() throws Exception {
		if (endpoint != null) {
			endpoint.stop();
		}
		ProgramDatabase.drop();
	}

	@Test
	public void aHandheldDownloadsTheUsersOfANewDatabase() throws Exception {
		ProgramDatabase.start("t_android_" + System.currentTimeMillis());
		try (Connection conn = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/"
				+ AdvantikDatabaseUtils.getDatabaseName(), "postgres", "")) {
			conn.createStatement().execute("CREATE TEMP TABLE w AS SELECT * FROM workstations WHERE code = 'default'");
			PreparedStatement stat = conn.prepareStatement("UPDATE w SET id = id + 1, guid = guid + 1, code = ?,"
					+ " workstation_type = 'ANDROID', mobile_device_id = ?");
			stat.setString(1, "and1");
			stat.setString(2, "dev1");
			stat.executeUpdate();
			conn.createStatement().execute("INSERT INTO workstations SELECT * FROM w");
		}
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		endpoint = Endpoint.publish("http://127.0.0.1:" + port + "/android", new AndroidServiceImpl(false));

		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/android/dev1/writeUsers").openConnection();
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write("<csv></csv>".getBytes(StandardCharsets.UTF_8));
		}
		String answer = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

		// The first user, whom the first start makes, with no error beside.
		assertTrue(answer, answer.contains(",admin,") && !answer.contains("error="));
	}
}
