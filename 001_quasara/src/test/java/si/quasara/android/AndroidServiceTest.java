/*
 * Creates a fresh database and clones the default workstation row into an ANDROID workstation with
 * device id dev1, using raw SQL. It then publishes AndroidServiceImpl on a free local port and
 * posts to it as that handheld would. ask builds each URL from the base URL, the device id and the
 * operation path, and always sends the same empty CSV body. Both tests share the one endpoint and
 * database set up for the class.
 */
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

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import si.quasara.blagajna.common.util.schema.AdvantikDatabaseUtils;
import si.quasara.blagajna.testsupport.ProgramDatabase;

/**
 * The Android POS service as the program publishes it at the workstation's Android service url,
 * asked by a handheld registered as a workstation of type ANDROID.
 */
public class AndroidServiceTest {

	private static Endpoint endpoint;
	private static String url;

	@BeforeClass
	public static void start() throws Exception {
		ProgramDatabase.start("t_android_" + System.currentTimeMillis());
		try (Connection conn = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/"
				+ AdvantikDatabaseUtils.getDatabaseName(), "postgres", "")) {
			// Copying through a temp table keeps every column of the default row. Only the changed
			// columns are then rewritten before the copy is inserted.
			conn.createStatement().execute("CREATE TEMP TABLE w AS SELECT * FROM workstations WHERE code = 'default'");
			// id and guid are raised by one so the copy differs from the original row. The code
			// and device id are set by the two parameters below.
			PreparedStatement stat = conn.prepareStatement("UPDATE w SET id = id + 1, guid = guid + 1, code = ?,"
					+ " workstation_type = 'ANDROID', mobile_device_id = ?");
			stat.setString(1, "and1");
			stat.setString(2, "dev1");
			stat.executeUpdate();
			conn.createStatement().execute("INSERT INTO workstations SELECT * FROM w");
		}
		// Port 0 lets the system pick a free port. The socket is closed at once so the endpoint
		// can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			url = "http://127.0.0.1:" + socket.getLocalPort() + "/android";
		}
		endpoint = Endpoint.publish(url, new AndroidServiceImpl(false));
	}

	@AfterClass
	public static void stop() throws Exception {
		endpoint.stop();
		ProgramDatabase.drop();
	}

	private static String ask(String request) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url + "/dev1/" + request).openConnection();
		// With output enabled the connection sends a POST carrying the body written below.
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write("<csv>\n</csv>".getBytes(StandardCharsets.UTF_8));
		}
		// The whole response body is returned as text. The tests then search it for values and
		// error attributes.
		return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	public void aHandheldDownloadsTheUsersOfANewDatabase() throws Exception {
		String answer = ask("writeUsers");
		// The first user, whom the first start makes, with no error beside.
		assertTrue(answer, answer.contains(",admin,") && !answer.contains("error="));
	}

	@Test
	public void aRefusalReachesTheHandheldWithItsMessage() throws Exception {
		// The new database holds no invoice issued on this workstation, so the service answers
		// with its refusal message in the body.
		String answer = ask("getLastInvoice/10000");
		assertTrue(answer, answer.contains("error=\"No invoice issued on this workstation.\""));
	}
}
