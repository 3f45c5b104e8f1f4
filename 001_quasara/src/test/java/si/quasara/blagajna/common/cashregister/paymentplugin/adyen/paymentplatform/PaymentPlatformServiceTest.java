/*
 * Starts a loopback HTTP server that answers 404 to every request and records the path asked for,
 * and points the platform client at it through a system property. It then asks
 * PaymentPlatformService for an invoice's refund data. The test expects the NO_DATA constant and a
 * status path that carries the four-digit year and the invoice's full number.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.adyen.paymentplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.net.InetSocketAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.testsupport.ProgramDatabase;
import si.quasara.payment.platform.ecr.client.HostnameProvider;

/**
 * The platform look-ups that settle an Adyen payment or void left open, against a server that
 * records the path asked for and knows no transaction.
 */
public class PaymentPlatformServiceTest {

	/**
	 * The server is shared by the class and stopped in stop().
	 */
	private static HttpServer server;
	/**
	 * The handler writes this on the server's thread, and the test reads it after the look-up
	 * returns.
	 */
	private static String path;

	@BeforeClass
	public static void startProgramAndPlatform() throws Exception {
		ProgramDatabase.start("t_ppservice_" + System.currentTimeMillis());
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			path = exchange.getRequestURI().getPath();
			// The 404 with no body is what makes the service return NO_DATA.
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
		// Pointing the hostname property at the local port makes the client's requests go to this
		// server; the property is cleared in stop().
		System.setProperty(HostnameProvider.HOSTNAME_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
		// A merchant id is set on the cached settings before any look-up runs.
		OrganizationUnitSettings.getInstance().setAdyenMerchantId("M1");
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop(0);
		System.clearProperty(HostnameProvider.HOSTNAME_PROPERTY);
		ProgramDatabase.drop();
	}

	@Test
	public void theRefundOfAnInvoiceIsAskedForByItsFullYear() throws Exception {
		Invoice voided = new Invoice() {};
		// The document number carries 26, and the expected path below carries 2026.
		voided.setNumber(new DocumentNumber("", 26, 1, 5, "", "26-1-5"));

		// assertSame checks that the very NO_DATA instance is returned.
		assertSame(PaymentPlatformService.NO_DATA, PaymentPlatformService.getInstance().getDataForRefund(voided));
		assertEquals("/rest/ecr/v1/transaction/status/relatedDocumentNumber/2026/" + voided.getNumber().getFullNumber(), path);
	}
}
