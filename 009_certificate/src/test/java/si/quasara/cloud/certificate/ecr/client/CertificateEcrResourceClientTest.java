/*
 * Tests the certificate client against a JDK HttpServer on the loopback address. Before each test,
 * the server starts and the hostname system property points at it. The handler records the last
 * request URI and answers either 304 or a fixed CertPack JSON. After each test, the server stops
 * and the property is cleared, so every test has a fresh server.
 */
package si.quasara.cloud.certificate.ecr.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.RedirectionException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import si.quasara.advantik.cloud.certificate.CertPack;
import si.quasara.advantik.cloud.certificate.ChecksumAlgorithm;
import si.quasara.advantik.cloud.certificate.MyDate;
import si.quasara.cloud.certificate.Environment;

public class CertificateEcrResourceClientTest {

	private HttpServer server;
	private String request;

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			request = exchange.getRequestURI().toString();
			if (request.contains("existingChecksum=abc")) {
				// A length of -1 sends the 304 status with no body.
				exchange.sendResponseHeaders(304, -1);
			} else {
				byte[] body = "{\"certFile\":\"AQID\",\"password\":\"pw\",\"checksum\":{\"algorithm\":\"MD5\",\"value\":\"5289df73\"}}"
						.getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().add("Content-Type", "application/json");
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		System.setProperty(HostnameProvider.HOSTNAME_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	@After
	public void stopServer() {
		server.stop(0);
		// Clearing the property keeps the local URL from leaking into later tests.
		System.clearProperty(HostnameProvider.HOSTNAME_PROPERTY);
	}

	@Test
	public void claimsCertificate() {
		// The environment has no effect here, because the system property overrides the host.
		CertificateEcrResourceClient client = new CertificateEcrResourceClient(Environment.STAGING, false);
		try {
			CertPack pack = client.getJavaxApi().claimCertificate("12345678", new MyDate("31.12.2030"));
			assertEquals("/rest/json/claimCertificate2/12345678?existingCertificateValidTo=31.12.2030", request);
			assertArrayEquals(new byte[] {1, 2, 3}, pack.getCertFile());
			assertEquals("pw", pack.getPassword());
			assertEquals(ChecksumAlgorithm.MD5, pack.getChecksum().getAlgorithm());
		} finally {
			client.close();
		}
	}

	@Test
	public void unchangedBundleIsARedirection() {
		CertificateEcrResourceClient client = new CertificateEcrResourceClient(Environment.PRODUCTION, true);
		try {
			client.getJavaxApi().getTrustedCaCertificatesBundle("abc");
			// Reached only if the 304 reply did not raise an exception.
			fail();
		} catch (RedirectionException e) {
			assertEquals(304, e.getResponse().getStatus());
		} finally {
			client.close();
		}
	}
}
